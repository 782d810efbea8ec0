package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;

/** J8: the signal gates scanning, a lost or failed link is found again, retry picks another dongle. */
@RunWith(RobolectricTestRunner.class)
public class MainSignalTest {
    /** The link polls the signal every 2.5 s on its own thread. */
    private static void waitFor(boolean weak, Scanner s) throws InterruptedException {
        for (int i = 0; i < 40 && s.main.statusView.isWeakSignalVisible() != weak; i++) {
            Thread.sleep(100);
            Scanner.run(100);
        }
        assertEquals(weak, s.main.statusView.isWeakSignalVisible());
    }

    @Test
    public void weakSignalStopsScansAndALostLinkIsFoundAgain() throws Exception {
        Scanner s = new Scanner(true);
        // Unplugged, then the first attempt fails: the scanner looks for the dongle until it answers.
        s.phone.dongle.setRssi(-95);
        s.phone.dongle.refuseNextConnection();
        s.phone.dongle.disconnect();
        Scanner.run(100);
        assertNotNull(s.main.statusView.findViewById(R.id.button_offline));
        assertFalse(s.main.cameraStarted);
        Scanner.run(1500);
        assertTrue(s.main.deviceLink.isConnected());

        waitFor(true, s);
        s.show("WEAK", BarcodeFormat.QR_CODE);
        assertNull(ShadowToast.getTextOfLatestToast());
        s.phone.dongle.setRssi(-60);
        waitFor(false, s);
        assertEquals(R.drawable.signal_02, shadowOf(((ImageView) s.main.statusView
                .findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId());
        s.show("OK", BarcodeFormat.QR_CODE);
        assertEquals("OK\n", s.phone.dongle.awaitTyped("OK\n"));

        // Retry forgets the dongle and opens the guide's list of dongles.
        s.phone.dongle.disconnect();
        Scanner.run(100);
        s.click(R.id.icon_button);
        Intent next = shadowOf(s.phone.application).getNextStartedActivity();
        assertEquals(Navigation.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("changeDevice", false));
        assertNull(new TideQConnection(s.phone.application).getLastDeviceAddress());
        assertTrue(s.main.isFinishing());
    }
}
