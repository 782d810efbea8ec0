/*
 * Two Robolectric tests drive Main through a paired Scanner. One switches to touch-and-hold mode
 * and checks that a shown code is typed through the dongle only between a touch down and a touch
 * up on the status view, then that the flash button toggles the camera's flash mode. The other
 * checks that back closes the menu and records popups before it finishes the activity, and that
 * offline mode stores scans until the overlay back button returns to typing.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.database.RecordDao;

/** The scanner's buttons: scan mode, flash, back. */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {
    /**
     * Down time and event time are both now, at (160, 150) in the view's coordinates, and
     * Scanner.run(100) follows each touch before the next step.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 160, 150, 0));
        Scanner.run(100);
    }

    @Test
    public void touchAndHoldModeScansOnlyWhileHeldAndFlashSwitchesTheTorch() throws Exception {
        Scanner s = new Scanner(true);
        s.click(R.id.button_scan_mode);
        assertEquals("觸屏開始掃描", s.tip());
        s.show("NO", BarcodeFormat.QR_CODE);
        // Before the hold, the shown code gives no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        touch(s.main.statusView, MotionEvent.ACTION_DOWN);
        s.show("HELD", BarcodeFormat.QR_CODE);
        assertEquals("HELD\n", s.phone.dongle.awaitTyped("HELD\n"));
        touch(s.main.statusView, MotionEvent.ACTION_UP);
        s.show("UP", BarcodeFormat.QR_CODE);
        // The latest toast still names HELD, so the code shown after release gave no new toast.
        assertEquals("format: QR_CODE\ncontent: HELD", ShadowToast.getTextOfLatestToast());

        s.click(R.id.button_flash);
        // Reads CameraView's private camera field by name; each toggle then flips between torch
        // and off.
        Camera camera = ReflectionHelpers.getField(s.main.cameraView, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        s.click(R.id.button_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void backClosesPopupsFirstAndTheOverlayBackLeavesOfflineMode() throws Exception {
        Scanner s = new Scanner(true);
        s.click(R.id.button_setting);
        assertTrue(s.main.menuPopup.isShown());
        s.main.onBackPressed();
        Scanner.run(600);
        assertFalse(s.main.menuPopup.isShown());
        s.click(R.id.button_records);
        assertTrue(s.main.resultDialog.isShown());
        s.main.onBackPressed();
        Scanner.run(600);
        assertFalse(s.main.resultDialog.isShown());
        // Each back press here closed one popup and left the activity running.
        assertFalse(s.main.isFinishing());

        // Offline while the dongle is away, then back: codes are typed again.
        s.phone.dongle.disconnect();
        Scanner.run(100);
        s.click(R.id.button_offline);
        s.show("KEPT", BarcodeFormat.QR_CODE);
        Scanner.run(600);
        // Stored with the same trailing newline the dongle gets when online.
        assertEquals("KEPT\n", new RecordDao(s.main).getAll().get(0).getCode());
        s.click(R.id.button_back);
        Scanner.run(1000);
        s.show("SENT", BarcodeFormat.QR_CODE);
        assertEquals("SENT\n", s.phone.dongle.awaitTyped("SENT\n"));

        // With no popup open and back online, this back press finishes Main.
        s.main.onBackPressed();
        assertTrue(s.main.isFinishing());
        s.controller.pause().stop().destroy();
        Scanner.run(100);
        assertTrue(s.main.isDestroyed());
    }
}
