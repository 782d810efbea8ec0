/*
 * Opens record.db at schema version 1 and creates the History table with RecordDao's SQL when the
 * file is first created.
 */
package tw.com.teltenix.info.tideqlink.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDbHelper extends SQLiteOpenHelper {

    public RecordDbHelper(Context context) {
        super(context, "record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file is created, not on every open.
        db.execSQL(RecordDao.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
