package tw.com.teltenix.info.tideqlink.activity;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.standin.CameraScene;
import tw.com.teltenix.info.tideqlink.standin.Phone;

/**
 * Main as the app opens it: on the phone's stand-ins, after Splash (a paired dongle) or after the
 * guide's exit button (no dongle).
 */
class Scanner {
    final Phone phone = Phone.setUp();
    final ActivityController<Main> controller;
    final Main main;

    Scanner(boolean paired) {
        Intent intent = new Intent(phone.application, Main.class);
        if (paired) {
            new TideQConnection(phone.application).saveLastDeviceAddress(Phone.DONGLE_ADDRESS);
        } else {
            intent.putExtra("noDevice", true);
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

    /** Holds a barcode up to the camera and lets the app handle what it decodes. */
    void show(String text, BarcodeFormat format) throws Exception {
        CameraScene.show(main.cameraView, text, format);
        run(200);
    }
}
