package app.bluetooth;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenSize {
    /**
     * The display's width and height in pixels, in the current orientation.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
