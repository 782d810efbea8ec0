/*
 * Drives the settings panel of Main the way a user does. It opens the panel from the settings
 * button, taps a row of its RecyclerView, works the dialog that row opens, closes it and returns,
 * then scans to see the setting take effect. Positions used here are 1 for repeat times, 5 for
 * code types and 6 for restoring defaults. Row 0 is only opened and closed. Two tests build
 * ValueBar, Seeker and SettingsDialog directly on a bare Activity, laid out by hand, to check the
 * bars' touch mapping and the limit-length and notify dialogs, which read and write preferences
 * through readInt and readBoolean.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.SettingsDialog;
import tw.com.teltenix.info.tideqlink.view.Seeker;
import tw.com.teltenix.info.tideqlink.view.ValueBar;

/** The settings panel's rows, their dialogs, and the scans that follow them. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    /** Taps the scanner's settings button; the panel grows out of it. */
    private static void open(Scanner s) {
        s.main.statusView.findViewById(R.id.button_setting).performClick();
        // Waits 600 ms before the rows are tapped, long enough for the panel to open.
        Scanner.run(600);
    }

    /** Taps the panel's row at position and returns the dialog it opened. */
    private static Dialog row(Scanner s, int position) {
        RecyclerView rows = (RecyclerView) s.main.menuPopup.findViewById(R.id.function_list);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Scanner.run(100);
        // Only the most recent dialog is returned, so a row that opens nothing would hand back
        // whichever dialog was shown last.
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
        // Down and up carry the same time, so the view sees a tap with no movement rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void back(Scanner s) {
        s.main.menuPopup.findViewById(R.id.button_back).performClick();
        // Helpers that close the panel check it with isShown afterwards, so this 600 ms wait
        // precedes those checks.
        Scanner.run(600);
    }

    @Test
    public void repeatTimesSetOnTheSeekerRepeatsTheNextScan() throws Exception {
        Scanner s = new Scanner(true);
        open(s);
        Dialog dialog = row(s, 1);
        Seeker seeker = (Seeker) dialog.findViewById(R.id.seeker_times);
        // A drag that a parent takes over ends as a lift does: the thumb goes and the listener hears.
        int[] heard = {-1};
        seeker.setOnSeekerChangedListener(selection -> heard[0] = selection);
        long now = SystemClock.uptimeMillis();
        seeker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seeker.getWidth() - 20, 10, 0));
        seeker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, seeker.getWidth() - 20, 10, 0));
        // The cancel lands 20 px from the right end, nearest the last step, selection 4. That
        // implies five steps, 0 to 4, matching the width divided by 4 below.
        assertEquals(4, heard[0]);
        assertEquals(0f, (float) ReflectionHelpers.getField(seeker, "touchX"), 0f);
        // Steps start a dot's radius (15 px) in; 0.4 of a step right of the third (twice) picks it.
        float step = (seeker.getWidth() - seeker.getPaddingLeft() - seeker.getPaddingRight() - 30) / 4f;
        // Selection 2 means the code is typed three times, once plus two repeats, as the
        // Enter-terminated "ab1" below shows.
        touch(seeker, seeker.getPaddingLeft() + 15 + 2.4f * step);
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
        // After cancel all, no code type is ticked, which leaves only the types that are always
        // scanned.
        dialog.findViewById(R.id.button_cancel_all).performClick();
        close(dialog);
        back(s);
        s.show("96385074", BarcodeFormat.CODE_39);
        s.show("96385074", BarcodeFormat.EAN_8);
        s.show("Q1", BarcodeFormat.QR_CODE);
        // CODE_39 and EAN_8 are not typed, since the text so far is only the QR code. QR_CODE,
        // CODE_128 and EAN_13 still are.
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
        // Each box is unticked first, so the ticks checked below can only come from the taps.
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
            // The tap goes through the dialog's decor view at the box's center, so the box must
            // really be reachable there and not covered.
            touch(dialog.getWindow().getDecorView(), at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f);
            Scanner.run(100);
            assertTrue(box.isChecked());
        }
    }

    @Test
    public void restoreDefaultsKeepsOnlyTheDefaultsAndOpensTheGuide() throws Exception {
        Scanner s = new Scanner(true);
        // These four non-default entries must be gone after confirming.
        s.main.getPreferences(0).edit().putInt("caseCaps", 2).putInt("ActionAfterScan", 0)
                .putString("scannerFormatIds", "").putBoolean("enabledTideQFormatter", true).commit();
        open(s);
        // A dialog closed before must not write its choice back after the reset.
        close(row(s, 0));
        row(s, 6).findViewById(R.id.button_cancel).performClick();
        Scanner.run(100);
        // Cancel starts nothing and leaves five entries, the four written above plus one from
        // closing row 0.
        assertEquals(5, s.main.getPreferences(0).getAll().size());
        assertNull(shadowOf(s.main).getNextStartedActivity());

        row(s, 6).findViewById(R.id.button_confirm).performClick();
        Scanner.run(100);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("default", true);
        defaults.put("ActionAfterScan", 3);
        // After the reset only "default" and ActionAfterScan 3 remain, the value under which a
        // scan ends with Enter in the other tests.
        assertEquals(defaults, s.main.getPreferences(0).getAll());
        assertEquals(Navigation.class.getName(), shadowOf(s.main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.main.isFinishing());
    }

    /** Ranges above zero: the bar's right end gives the maximum with the thumb on it, and the first step is selectable. */
    @Test
    public void rangesAboveZeroSpanTheWholeBarAndEveryStep() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ValueBar bar = new ValueBar(host);
        bar.setPadding(10, 0, 0, 0);
        bar.setMinValue(10);
        bar.setMaxValue(20);
        layout(bar);
        // The touch lands at the far right, past the bar's end, and clamps to the maximum of 20
        // rather than reading past it.
        touch(bar, bar.getWidth());
        assertEquals(20, bar.getValue());
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        // 230 px: 10 px of padding, then the 200 px bar with half of the 20 px thumb at each end.
        assertTrue(((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription().endsWith("setting_23 at (210,0)"));

        Seeker seeker = new Seeker(host);
        seeker.setMinValue(2);
        seeker.setMaxValue(6);
        layout(seeker);
        // The first dot's center is 15 px in with no padding, so x = 15 must select step 0 even
        // though the minimum is 2.
        touch(seeker, 15);
        assertEquals(0, seeker.getSelection());
    }

    private static void layout(View view) {
        // An unspecified spec lets the view choose its own size, since a view outside a window
        // hierarchy is never measured otherwise.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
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
        // The max bar starts disabled and is enabled only after the limited button is pressed.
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
        // The dialog writes its values when closed, so the stored maximum (under 100) equals the
        // minimum.
        assertEquals(settings.readInt("limitDataLengthMax"), settings.readInt("limitDataLengthMin"));

        shadowOf((Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        settings.showNotifyDialog();
        close(ShadowDialog.getLatestDialog());
        // Without a vibrator the notify dialog stores notifyVibration 1, the value that leaves the
        // vibrator unused in MainScanTest.
        assertEquals(1, settings.readInt("notifyVibration"));
    }
}
