/*
 * Holds one History row: a database id, a shortcut code, a description and a timestamp, and can
 * render that timestamp as local date-time text.
 */
package tw.com.teltenix.info.tideqlink.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Record {

    // 資料庫識別ID
    private long id;

    // 快速鍵
    private String code;

    // 動作說明
    private String description;

    // 時間戳記，long
    private long time;

    // 日期格式
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public String formatTime() {
        // Treats time as epoch milliseconds in the default time zone, using a 24-hour clock. For
        // example, time 0 in a UTC+8 zone formats as 1970/01/01 08:00:00.
        return dateFormat.format(new Date(this.time));
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Record {" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", description='" + description + '\'' +
                ", time=" + time +
                '}';
    }
}
