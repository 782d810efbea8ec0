/*
 * Drives decoded codes through Scanner into Main and checks what the dongle reports as typed,
 * along with the toast, overlay outline, beep player and vibrator. The first test runs on default
 * settings. The second test writes preferences through Scanner.settings() between scans. Its
 * expectations build on one another because awaitTyped returns the whole text typed so far, not
 * just the latest scan.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A code the camera decodes is typed on the computer through the dongle, by the rules set. */
@RunWith(RobolectricTestRunner.class)
public class MainScanTest {
    @Test
    public void aShownBarcodeIsTypedWithToastBeepAndVibration() throws Exception {
        Scanner s = new Scanner(true);
        s.show("Tide-Q 42", BarcodeFormat.QR_CODE);
        assertEquals("format: QR_CODE\ncontent: Tide-Q 42", ShadowToast.getTextOfLatestToast());
        // The overlay outlines the code where the preview shows it: the middle of the screen.
        Rect outline = ReflectionHelpers.getField(ReflectionHelpers.getField(s.main.statusView, "overlay"), "highlight");
        // The point (160, 235) is the center of Robolectric's default 320 by 470 screen, and a
        // width under 160 keeps the outline to less than half of the screen.
        assertTrue(outline.contains(160, 235) && outline.width() < 160);
        // The default action after a scan is Enter.
        assertEquals("Tide-Q 42\n", s.phone.dongle.awaitTyped("Tide-Q 42\n"));
        // Defaults prepare no beep but vibrate for 100 ms; the second test sets notifySound and
        // notifyVibration to 1 and gets the reverse.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(s.main.beepPlayer).getState());
        assertEquals(100, shadowOf((Vibrator) s.main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void rulesShapeWhatIsTyped() throws Exception {
        // With these values caseCaps 2 upper-cases the code, ActionAfterScan 2 appends a tab and
        // repeatTimes 1 types the code one extra time. Lengths from 2 to 6 are accepted, and
        // CODE_39 is the only chosen code type.
        Scanner.settings().putInt("caseCaps", 2).putInt("ActionAfterScan", 2).putInt("repeatTimes", 1)
                .putBoolean("limitDataLength", true).putInt("limitDataLengthMin", 2).putInt("limitDataLengthMax", 6)
                .putInt("notifySound", 1).putInt("notifyVibration", 1).putString("scannerFormatIds", "CODE_39").commit();
        Scanner s = new Scanner(true);
        s.show("ab1", BarcodeFormat.QR_CODE);
        // The code "ab1" has three characters, inside 2..6, so it becomes "AB1" with a tab and is
        // typed twice.
        assertEquals("AB1\tAB1\t", s.phone.dongle.awaitTyped("AB1\tAB1\t"));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(s.main.beepPlayer).getState());
        assertEquals(0, shadowOf((Vibrator) s.main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Seven characters is over the maximum of 6, so nothing is typed and a tip is shown
        // instead.
        s.show("abcdefg", BarcodeFormat.QR_CODE);
        assertEquals("字碼不在限制範圍內", s.tip());
        Scanner.run(600);
        // The code has a length of 2, which is in range, but é is rejected with a different tip.
        s.show("a\u00e9", BarcodeFormat.QR_CODE);
        assertEquals("內含不支援的字碼", s.tip());
        Scanner.run(600);
        // CODE_93 is not a chosen type, so "NO" is never typed. QR_CODE was accepted above though
        // not chosen.
        s.show("NO", BarcodeFormat.CODE_93);
        s.show("XY", BarcodeFormat.CODE_39);
        assertEquals("AB1\tAB1\tXY\tXY\t", s.phone.dongle.awaitTyped("AB1\tAB1\tXY\tXY\t"));

        // The TideQ formatter reads escapes; without it every character is typed as it is.
        Scanner.settings().putInt("caseCaps", 0).putInt("ActionAfterScan", 0).putInt("repeatTimes", 0)
                .putBoolean("limitDataLength", false).putBoolean("enabledTideQFormatter", true).commit();
        // With caseCaps, the action and the repeat count back at 0, the code is typed once, in its
        // own case, with nothing appended. The lctl escape joins the following c into one entry,
        // <01+c>.
        s.show("a![lctl]c![f5]", BarcodeFormat.QR_CODE);
        String typed = "AB1\tAB1\tXY\tXY\ta<01+c><F5>";
        assertEquals(typed, s.phone.dongle.awaitTyped(typed));
        Scanner.settings().putBoolean("enabledTideQFormatter", false).commit();
        s.show("a![lctl]c![f5]", BarcodeFormat.QR_CODE);
        assertEquals(typed + "a![lctl]c![f5]", s.phone.dongle.awaitTyped(typed + "a![lctl]c![f5]"));
    }
}
