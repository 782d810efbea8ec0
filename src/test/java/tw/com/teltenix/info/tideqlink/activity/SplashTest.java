package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.standin.Phone;

/** The launch screen opens the guide on a first run and the scanner once a dongle is paired. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Intent launch() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // The main looper's clock must advance so the splash's posted work runs before it
        // finishes.
        Scanner.run(3000);
        assertTrue(splash.get().isFinishing());
        assertTrue(splash.get().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("supportedFlash", false));
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void opensTheGuideWithoutADongleAndTheScannerWithOne() {
        Phone phone = Phone.setUp();
        assertEquals(Navigation.class.getName(), launch().getComponent().getClassName());

        // Saving the address between the launches is what turns the target from Navigation to
        // Main.
        new TideQConnection(phone.application).saveLastDeviceAddress(Phone.DONGLE_ADDRESS);
        assertEquals(Main.class.getName(), launch().getComponent().getClassName());
    }
}
