/*
 * Shows the launch screen. The logo bounces twice by scaling, then zooms and fades, and when that
 * ends the app opens Main if a device address was saved before, or Navigation otherwise. onCreate
 * also starts crash reporting and stores whether the camera has a flash under the "Setting"
 * preferences, which Main reads to set up its overlay.
 */
package tw.com.teltenix.info.tideqlink.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;

public class Splash extends BaseActivity {
    ImageView logoView;

    /**
     * Extra bounces after the first; with 1, the logo shrinks and grows twice before the exit
     * animation.
     */
    int bounceCount = 1;

    /**
     * Chains the two sets through end listeners: shrink leads to grow, and each grow end either
     * restarts shrink or runs the exit animation.
     */
    void playLogoAnimation() {
        final AnimatorSet shrinkSet = new AnimatorSet();
        final AnimatorSet growSet = new AnimatorSet();

        /**
         * Shrink animations
         */
        Animator xShrink = ObjectAnimator.ofFloat(logoView, "scaleX", 1.5f, 0.5f);
        xShrink.setDuration(250).setInterpolator(new DecelerateInterpolator());

        Animator yShrink = ObjectAnimator.ofFloat(logoView, "scaleY", 1.5f, 0.5f);
        yShrink.setDuration(250).setInterpolator(new DecelerateInterpolator());

        /** Grow animations */
        Animator xGrow = ObjectAnimator.ofFloat(logoView, "scaleX", 0.5f, 1.5f);
        xGrow.setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());

        Animator yGrow = ObjectAnimator.ofFloat(logoView, "scaleY", 0.5f, 1.5f);
        yGrow.setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());

        /** Add shrink animations to shrinkSet */
        shrinkSet.playTogether(xShrink, yShrink);

        /** Add grow animations to {@code growSet} */
        growSet.playTogether(xGrow, yGrow);

        // when shrink animation is done, start growSet
        shrinkSet.start();
        shrinkSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                growSet.start();
            }
        });

        // when grow animation is done, start shrinkSet if bounceCount > 0
        growSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The post-decrement tests the old value: 1 > 0 restarts the shrink and leaves 0,
                // then 0 > 0 fails and the exit animation runs.
                if (bounceCount-- > 0) {
                    shrinkSet.start();
                } else {
                    // when bouncing is done, zoom in and fade out, then open the next screen
                    logoView.animate()
                            // zoom in
                            .scaleX(50)
                            .scaleY(50)
                                    // fade away
                            .alpha(0.1f)
                            .setDuration(500)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    // A connection object is built only to read the stored
                                    // address; Main's retry clears that address, which sends the
                                    // next launch to Navigation.
                                    TideQConnection deviceLink = new TideQConnection(Splash.this.getApplicationContext());
                                    String lastDeviceAddress = deviceLink.getLastDeviceAddress();
                                    // TextUtils.isEmpty treats null and "" alike, so a missing
                                    // address also leads to Navigation.
                                    if (TextUtils.isEmpty(lastDeviceAddress)) {
                                        startActivity(new Intent(Splash.this, Navigation.class));
                                    } else {
                                        startActivity(new Intent(Splash.this, Main.class));
                                    }

                                    // finish takes the splash off the back stack, so Back from the
                                    // next screen does not return to it.
                                    finish();
                                }
                            })
                            .start();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up first, before the layout loads.
        Fabric.with(this, new Crashlytics());

        // hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        logoView = (ImageView) findViewById(R.id.splash_image);

        playLogoAnimation();

        PackageManager pm = getPackageManager();
        // Checked once per launch and saved with apply, which writes asynchronously; Main reads it
        // with a default of false.
        boolean supportedFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        getSharedPreferences("Setting", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("supportedFlash", supportedFlash)
                .apply();
    }
}
