/*
 * Parent class for the app's screens. It records the screen size on create and keeps the system
 * bars hidden by posting one shared runnable on the handler after window focus returns or a volume
 * key is pressed. Every startActivity and finish first dismisses the progress dialog and then
 * plays a fade transition. Subclasses create progressDialog themselves.
 */
package tw.com.teltenix.info.tideqlink.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.bluetooth.ScreenSize;

public abstract class BaseActivity
        extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    /**
     * Set by subclasses; dismissProgress skips it while it is null.
     */
    protected ProgressDialog progressDialog;

    /**
     * The activity is constructed on the main thread, so runnables posted here run on the UI
     * thread, where the decor view may be changed.
     */
    protected Handler handler = new Handler();

    /**
     * Zero until onCreate fills them from elements 0 and 1 of the ScreenSize result.
     */
    protected int screenWidth, screenHeight;

    /**
     * With sticky immersive mode, a swipe shows the bars only briefly before they hide again. The
     * layout flags size the content as if the bars were absent, so showing them does not reflow
     * the views.
     */
    protected Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = ScreenSize.getScreenSize(this)[0];
        screenHeight = ScreenSize.getScreenSize(this)[1];

        //force to set virtual keyboard unshown when app was launched
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // volume keys bring the system bars back, so hide them again shortly after
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The key still goes to super, so the volume changes as usual. Repeated presses
                // queue more runs, and each run reapplies the same flags.
                this.handler.postDelayed(this.hideSystemUiRunnable, 100);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Nothing is posted when focus is lost. When focus comes back, for example after a
            // dialog closes, the bars are hidden 50 ms later.
            this.handler.postDelayed(this.hideSystemUiRunnable, 50);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Dismissing before leaving keeps a showing dialog from outliving the window it is
        // attached to.
        dismissProgress();
        super.startActivity(intent);
        // The override has to come straight after the call that starts the transition for it to
        // take effect.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        dismissProgress();
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Empty hook that subclasses may override; by default messages are ignored.
     */
    protected void onMessage(String message) {

    }
}
