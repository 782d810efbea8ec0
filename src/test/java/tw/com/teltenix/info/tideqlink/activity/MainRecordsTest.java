/*
 * Tests of the records panel over records written straight into RecordDao rather than scanned. The
 * open helper keeps the panel's RecyclerView, and the row and text helpers read views out of its
 * laid-out holders. The tests check newest-first rows and tapping a row to edit or cancel,
 * swipe-to-delete and delete all, editors on rows reused after a delete, delete all over an
 * already emptied store, and the send button that shows only when paired.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.database.RecordDao;
import tw.com.teltenix.info.tideqlink.model.Record;

/** The records panel lists, edits, deletes and sends the stored records. */
@RunWith(RobolectricTestRunner.class)
public class MainRecordsTest {
    private Scanner scanner;
    private RecordDao store;
    private RecyclerView list;

    /** Opens Main (offline unless paired), stores the codes a second apart and opens the panel. */
    private void open(boolean paired, String... codes) {
        scanner = new Scanner(paired);
        if (!paired) {
            scanner.click(R.id.button_offline);
        }
        store = new RecordDao(scanner.main);
        for (String code : codes) {
            Record record = new Record();
            record.setCode(code);
            record.setTime(System.currentTimeMillis());
            store.insert(record);
            Scanner.run(1000);
        }
        scanner.click(R.id.button_records);
        list = scanner.main.resultDialog.findViewById(R.id.records_list);
    }

    private View row(int position, int id) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so
        // only rows on screen can be read.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    private List<Record> stored() {
        return store.getAll();
    }

    private void touch(int action, float x, float y) {
        // Coordinates are in the list's own frame, with down time and event time both 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void deleteAll() {
        scanner.main.resultDialog.findViewById(R.id.button_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Scanner.run(600);
    }

    @Test
    public void rowsShowTheRecordsNewestFirstAndATapEditsOne() {
        open(false, "OLD1", "NEW2");
        assertTrue(scanner.main.resultDialog.isShown());
        assertEquals(1f, scanner.main.resultDialog.findViewById(R.id.layout_setting).getAlpha(), 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // NEW2 was stored last, a second after OLD1, so it heads the list.
        assertEquals("NEW2", text(0, R.id.text_code));
        assertEquals("OLD1", text(1, R.id.text_code));
        assertTrue(text(1, R.id.text_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Without a paired dongle, the send button is gone from the row.
        assertEquals(View.GONE, row(0, R.id.button_send).getVisibility());

        row(1, R.id.root).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_description)).setText("aisle 7");
        dialog.findViewById(R.id.button_confirm).performClick();
        Scanner.run(200);
        // stored() is newest first as well, so index 1 is OLD1, the row just edited.
        assertEquals("aisle 7", stored().get(1).getDescription());
        // NEW2 was never edited and keeps a null description, not an empty one.
        assertNull(stored().get(0).getDescription());
        // Cancel closes the editor and keeps the record as it was.
        row(0, R.id.root).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_description)).setText("aisle 9");
        dialog.findViewById(R.id.button_cancel).performClick();
        Scanner.run(200);
        assertFalse(dialog.isShowing());
        assertNull(stored().get(0).getDescription());
    }

    @Test
    public void aSwipedRowDeletesItsRecordAndDeleteAllClearsTheTable() {
        open(false, "A1", "B2", "C3");
        // Rows C3 B2 A1: the second row is swiped open twice, and each time a tap where the row's
        // right end was lands on the delete button the swipe revealed.
        for (int left = 2; left > 0; left--) {
            // The row is read again on each pass: the first pass deletes B2 and leaves C3 A1, so
            // the second finds A1 at position 1, deletes it and leaves one row.
            View rowView = list.findViewHolderForAdapterPosition(1).itemView;
            float y = rowView.getTop() + rowView.getHeight() / 2f;
            float x = rowView.getRight() - 5;
            touch(MotionEvent.ACTION_DOWN, x, y);
            // Five 40 px moves drag the row 200 px left, and the up lands at that same 200 px.
            for (int i = 1; i <= 5; i++) {
                touch(MotionEvent.ACTION_MOVE, x - i * 40, y);
            }
            touch(MotionEvent.ACTION_UP, x - 200, y);
            Scanner.run(400);
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
            Scanner.run(600);
            // The adapter and the store shrink together, by one record per pass.
            assertEquals(left, list.getAdapter().getItemCount());
            assertEquals(left, stored().size());
        }
        assertEquals("C3", stored().get(0).getCode());

        deleteAll();
        assertTrue(stored().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowReusedAfterADeleteStillOpensItsEditor() {
        String[] codes = new String[15];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = "R" + i;
        }
        open(false, codes);
        // Deletes R14, the newest; 14 rows remain, so position 13 is R0, the last one.
        row(0, R.id.button_delete_record).performClick();
        Scanner.run(600);
        list.scrollToPosition(13);
        Scanner.run(600);
        // Every child now on screen must open a fresh dialog, compared by identity with the one
        // before it.
        for (int i = 0; i < list.getChildCount(); i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            list.getChildAt(i).findViewById(R.id.root).performClick();
            assertTrue(ShadowDialog.getLatestDialog() != before);
        }
    }

    @Test
    public void deleteAllKeepsTheRowsWhenTheStoreDeletesNothing() {
        open(false, "K1", "K2");
        // The store is emptied behind the panel's back, so delete all removes nothing and both
        // rows stay.
        store.deleteAll();
        deleteAll();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theSendButtonTypesTheRecordThroughTheDongle() throws Exception {
        // Paired, so offline mode is not entered and the row's send button shows.
        open(true, "SEND42");
        View send = row(0, R.id.button_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Typed as stored, without the newline that scans append, since the record was inserted
        // directly; the progress dialog is gone once typing is done.
        assertEquals("SEND42", scanner.phone.dongle.awaitTyped("SEND42"));
        assertTrue(!progress.isShowing());
    }
}
