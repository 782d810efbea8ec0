/*
 * Requests runtime permissions for a single activity and runs a callback once the result shows a
 * grant.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    /**
     * The same fixed code is used for every request, and results that carry any other code are
     * ignored.
     */
    private final int requestCode = 1;
    private Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) return;

        // Only the first result is checked, so with several permissions the callback depends on
        // the first one requested. On denial the callback stays set until the next request
        // replaces it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onGranted();
            }
            callback = null;
        }
    }

    public void requestPermissions(PermissionCallback callback, String...permissions) {
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionCallback {
        void onGranted();
    }
}
