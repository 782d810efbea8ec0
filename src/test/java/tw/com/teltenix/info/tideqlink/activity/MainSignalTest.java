package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;

/** The signal gates scanning, a lost or failed link is found again, retry picks another dongle. */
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
        View[] magnifiers = {s.main.statusView.findViewById(R.id.icon_left_magnifier),
                s.main.statusView.findViewById(R.id.icon_right_magnifier)};
        Scanner.run(1500);
        assertTrue(s.main.deviceLink.isConnected());
        // The finding-device pictures, no longer shown, stand still.
        float[] at = {magnifiers[0].getTranslationX(), magnifiers[1].getTranslationX()};
        for (int i = 0; i < 12; i++) {
            Scanner.run(100);
            assertArrayEquals(at, new float[]{magnifiers[0].getTranslationX(), magnifiers[1].getTranslationX()}, 0f);
        }

        waitFor(true, s);
        s.show("WEAK", BarcodeFormat.QR_CODE);
        assertNull(ShadowToast.getTextOfLatestToast());
        s.phone.dongle.setRssi(-60);
        waitFor(false, s);
        // A weak spell shorter than a poll, as Main shows and hides it: the hidden arrow stands still.
        s.main.statusView.setWeakSignalVisible(true);
        Scanner.run(100);
        s.main.statusView.setWeakSignalVisible(false);
        View arrow = s.main.statusView.findViewById(R.id.no_signal_arrow);
        float arrowX = arrow.getTranslationX();
        Scanner.run(300);
        assertEquals(arrowX, arrow.getTranslationX(), 0f);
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

    /** With Bluetooth off the scanner waits; leaving the app then still closes the camera, and coming back opens it. */
    @Test
    public void leavingWhileBluetoothIsOffClosesTheCamera() {
        Scanner s = new Scanner(true);
        Camera camera = ReflectionHelpers.getField(s.main.cameraView, "camera");
        shadowOf(s.phone.adapter).setEnabled(false);
        s.phone.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Scanner.run(100);
        assertNotNull(s.main.statusView.findViewById(R.id.icon_tag));
        s.controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(s.phone.adapter).setEnabled(true);
        s.controller.start().resume();
        Scanner.run(100);
        assertTrue(s.main.cameraStarted);
    }
}
