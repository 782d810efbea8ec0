/*
 * Tests of offline mode on an unpaired Scanner, each reading the History records back through
 * RecordDao. A plain offline scan is stored at once. With scan-once mode and a held screen, each
 * scan opens an edit dialog instead. Its confirm button stores the code with the typed
 * description, and its cancel button stores nothing and lets the next scan open a new dialog.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.database.RecordDao;
import tw.com.teltenix.info.tideqlink.model.Record;

/** Without a dongle, the offline button scans codes into the History table. */
@RunWith(RobolectricTestRunner.class)
public class MainOfflineTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own Scanner and Main.
     */
    private final Scanner scanner = new Scanner(false);

    private List<Record> stored() {
        return new RecordDao(scanner.main).getAll();
    }

    /** Offline mode with scan-once on, the screen held. */
    private void scanOnce() {
        scanner.click(R.id.button_offline);
        scanner.click(R.id.button_scan_mode);
        // The down event has no matching up, so the screen stays held for the rest of the test.
        scanner.main.statusView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    /** Shows a code and answers the edit dialog that opens with a description and a button. */
    private Dialog scanAndAnswer(String code, String description, int button) throws Exception {
        scanner.show(code, BarcodeFormat.CODE_128);
        // The latest dialog is the editor this scan opened; Scanner.run(600) comes before the
        // isShowing check after the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_description)).setText(description);
        dialog.findViewById(button).performClick();
        Scanner.run(600);
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void anOfflineScanIsStoredAtOnce() throws Exception {
        scanner.click(R.id.button_offline);
        scanner.show("OFF123", BarcodeFormat.CODE_128);
        assertEquals(1, stored().size());
        // Scanned as OFF123, but stored with a newline appended.
        assertEquals("OFF123\n", stored().get(0).getCode());
    }

    @Test
    public void scanOnceStoresWhatTheEditDialogConfirms() throws Exception {
        scanOnce();
        scanAndAnswer("ONCE1", "shelf 4", R.id.button_confirm);
        assertEquals(1, stored().size());
        assertEquals("ONCE1\n", stored().get(0).getCode());
        assertEquals("shelf 4", stored().get(0).getDescription());
    }

    @Test
    public void cancelStoresNothingAndScanningResumes() throws Exception {
        scanOnce();
        Dialog cancelled = scanAndAnswer("GONE1", "x", R.id.button_cancel);
        assertTrue(stored().isEmpty());
        // A different dialog object shows that scanning resumed after the cancel; an empty
        // description still confirms.
        assertNotSame(cancelled, scanAndAnswer("KEPT1", "", R.id.button_confirm));
        assertEquals(1, stored().size());
        assertEquals("KEPT1\n", stored().get(0).getCode());
    }
}
