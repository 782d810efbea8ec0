/*
 * Chooses a web link from the country of the device's primary locale and logs that country.
 */
package tw.com.teltenix.info.tideqlink.ble;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class TideUrlProvider {

    // 根據地區提供適合的網址連結
    public static String getLinkUrl(Context context) {

        String country;
        // From API 24, the configuration exposes a locale list in place of the single locale
        // field; index 0 is the user's first choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        Log.i("ContentValues", "getTideQUrlLink: lan : " + country);
        if (country.toLowerCase().contains("")) {

            return "http://www.vendor.example/tideqlink";


        } else if (country.toLowerCase().contains("")) {

            return "http://www.partner.example/tideqlink/index.html";

        } else {

            return "http://www.vendor.example/tideqlink-en";
        }
    }

}
