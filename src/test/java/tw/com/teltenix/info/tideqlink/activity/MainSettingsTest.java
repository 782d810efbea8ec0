package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.SettingsDialog;

/** J9: the settings panel's rows, their dialogs, and the scans that follow them. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    /** Taps the scanner's settings button; the panel grows out of it. */
    private static void open(Scanner s) {
        s.main.statusView.findViewById(R.id.button_setting).performClick();
        Scanner.run(600);
    }

    /** Taps the panel's row at position and returns the dialog it opened. */
    private static Dialog row(Scanner s, int position) {
        RecyclerView rows = (RecyclerView) s.main.menuPopup.findViewById(R.id.function_list);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Scanner.run(100);
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        dialog.dismiss();
        Scanner.run(100);
    }

    /** A finger down and up at x on view. */
    private static void touch(View view, float x) {
        touch(view, x, 10);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void back(Scanner s) {
        s.main.menuPopup.findViewById(R.id.button_back).performClick();
        Scanner.run(600);
    }

    @Test
    public void repeatTimesSetOnTheSeekerRepeatsTheNextScan() throws Exception {
        Scanner s = new Scanner(true);
        open(s);
        Dialog dialog = row(s, 1);
        View seeker = dialog.findViewById(R.id.seeker_times);
        // The third step (twice) of five, left to right across the track.
        touch(seeker, seeker.getWidth() / 2f);
        close(dialog);
        back(s);
        assertFalse(s.main.menuPopup.isShown());
        s.show("ab1", BarcodeFormat.QR_CODE);
        assertEquals("ab1\nab1\nab1\n", s.phone.dongle.awaitTyped("ab1\nab1\nab1\n"));
    }

    @Test
    public void noCodeTypeChosenScansOnlyTheFixedOnes() throws Exception {
        Scanner s = new Scanner(true);
        open(s);
        Dialog dialog = row(s, 5);
        dialog.findViewById(R.id.button_cancel_all).performClick();
        close(dialog);
        back(s);
        s.show("96385074", BarcodeFormat.CODE_39);
        s.show("96385074", BarcodeFormat.EAN_8);
        s.show("Q1", BarcodeFormat.QR_CODE);
        assertEquals("Q1\n", s.phone.dongle.awaitTyped("Q1\n"));
        s.show("C1", BarcodeFormat.CODE_128);
        assertEquals("Q1\nC1\n", s.phone.dongle.awaitTyped("Q1\nC1\n"));
        s.show("4006381333931", BarcodeFormat.EAN_13);
        assertEquals("Q1\nC1\n4006381333931\n", s.phone.dongle.awaitTyped("Q1\nC1\n4006381333931\n"));
    }

    @Test
    public void everyCodeTypeShowsWholeAboveTheButtonsAndATapTicksIt() {
        Scanner s = new Scanner(true);
        open(s);
        Dialog dialog = row(s, 5);
        dialog.findViewById(R.id.button_cancel_all).performClick();
        ViewGroup types = (ViewGroup) dialog.findViewById(R.id.selections_code_type);
        int[] at = new int[2];
        dialog.findViewById(R.id.button_select_all).getLocationInWindow(at);
        int buttonsTop = at[1];
        assertEquals(13, types.getChildCount());
        for (int i = 0; i < types.getChildCount(); i++) {
            CheckBox box = (CheckBox) types.getChildAt(i);
            assertTrue(box.getRight() <= types.getWidth() && box.getBottom() <= types.getHeight());
            box.getLocationInWindow(at);
            assertTrue(at[1] + box.getHeight() <= buttonsTop);
            touch(dialog.getWindow().getDecorView(), at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f);
            Scanner.run(100);
            assertTrue(box.isChecked());
        }
    }

    @Test
    public void restoreDefaultsKeepsOnlyTheDefaultsAndOpensTheGuide() throws Exception {
        Scanner s = new Scanner(true);
        s.main.getPreferences(0).edit().putInt("caseCaps", 2).putInt("ActionAfterScan", 0)
                .putString("scannerFormatIds", "").putBoolean("enabledTideQFormatter", true).commit();
        open(s);
        // A dialog closed before must not write its choice back after the reset.
        close(row(s, 0));
        row(s, 6).findViewById(R.id.button_cancel).performClick();
        Scanner.run(100);
        assertEquals(5, s.main.getPreferences(0).getAll().size());
        assertNull(shadowOf(s.main).getNextStartedActivity());

        row(s, 6).findViewById(R.id.button_confirm).performClick();
        Scanner.run(100);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("default", true);
        defaults.put("ActionAfterScan", 3);
        assertEquals(defaults, s.main.getPreferences(0).getAll());
        assertEquals(Navigation.class.getName(), shadowOf(s.main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.main.isFinishing());
    }

    @Test
    public void minLengthFollowsMaxAndNoVibratorMeansVibrationOff() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsDialog settings = new SettingsDialog(host);
        settings.showLimitDataLengthDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Scanner.run(100);
        View max = dialog.findViewById(R.id.bar_max);
        View min = dialog.findViewById(R.id.bar_min);
        assertFalse(max.isEnabled());
        dialog.findViewById(R.id.button_limited).performClick();
        touch(min, min.getWidth() / 2f);
        // Max set below min pulls min down with it.
        touch(max, max.getWidth() / 5f);
        assertEquals(((TextView) dialog.findViewById(R.id.value_max)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.value_min)).getText().toString());
        close(dialog);
        assertTrue(settings.readBoolean("limitDataLength"));
        assertTrue(settings.readInt("limitDataLengthMax") < 100);
        assertEquals(settings.readInt("limitDataLengthMax"), settings.readInt("limitDataLengthMin"));

        shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        settings.showNotifyDialog();
        close(ShadowDialog.getLatestDialog());
        assertEquals(1, settings.readInt("notifyVibration"));
    }
}
