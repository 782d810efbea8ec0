/*
 * Shows a toast after cancelling the previous one, so a new message replaces the old one instead
 * of waiting behind it.
 */
package app.bluetooth;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static Toast toast;

    public static void show(Context context, CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
