package tw.com.teltenix.info.tideqlink.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.standin.CameraScene;
import tw.com.teltenix.info.tideqlink.standin.Phone;

/**
 * Main as the app opens it, on the phone's stand-ins: Splash runs first (it notes the camera's
 * flash) and opens Main when a dongle is paired; without one, Main opens as the guide's exit
 * button opens it (extra "noDevice").
 */
class Scanner {
    final Phone phone = Phone.setUp();
    final ActivityController<Main> controller;
    final Main main;

    Scanner(boolean paired) {
        if (paired) {
            new TideQConnection(phone.application).saveLastDeviceAddress(Phone.DONGLE_ADDRESS);
        }
        Robolectric.buildActivity(Splash.class).setup();
        run(3000);
        Intent intent = shadowOf(phone.application).getNextStartedActivity();
        if (!paired) {
            intent = new Intent(phone.application, Main.class).putExtra("noDevice", true);
        }
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        main = controller.get();
        run(2000);
    }

    /** Lets the main looper's clock run; posts made while it runs are run too. */
    static void run(int millis) {
        for (int i = 0; i < millis; i += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Main's settings (SettingsDialog reads the activity's preferences); "default" keeps them. */
    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activity.Main", 0).edit()
                .putBoolean("default", true);
    }

    /** Taps a view of the overlay. */
    void click(int id) {
        main.statusView.findViewById(id).performClick();
        run(600);
    }

    /** The overlay's tip line. */
    String tip() {
        return ((TextView) main.statusView.findViewById(R.id.tiptext)).getText().toString();
    }

    /** Holds a barcode up to the camera and lets the app handle what it decodes. */
    void show(String text, BarcodeFormat format) throws Exception {
        CameraScene.show(main.cameraView, text, format);
        run(200);
    }
}
