/*
 * Runs the guide activity, Navigation, on the Phone set up for each test, with touches at y = 30
 * dispatched to the activity. The clock is advanced in 32 ms steps that also draw the decor view,
 * because the pager only scrolls while frames are drawn. Helpers drag from near the right edge
 * toward smaller x to turn pages forward, wait for the Bluetooth scan to fill deviceAdapter, and
 * send adapter state broadcasts. The tests check page locks, the device list, pairing and the
 * activities started next. downTime ties the move, up and cancel events of one gesture to its
 * down.
 */
package tw.com.teltenix.info.tideqlink.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.standin.Dongle;
import tw.com.teltenix.info.tideqlink.standin.Phone;

/**
 * The guide as Splash opens it on a first run, on the phone's stand-ins, with a finger
 * swiping across the top of the screen while the screen draws its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * A new Phone is set up per test instance, so dongles and adapter state do not carry over
     * between tests.
     */
    private Phone phone = Phone.setUp();
    private ActivityController<Navigation> controller;
    private Navigation nav;
    private ViewPager pager;
    private long downTime;

    private void open() {
        // setup runs the activity through create, start and resume before any touch.
        controller = Robolectric.buildActivity(Navigation.class, new Intent(phone.application, Navigation.class)).setup();
        nav = controller.get();
        pager = nav.pagerLayout.getViewPager();
        frames(100);
    }

    /** Lets the clock run while the screen draws its frames, which a scrolling pager needs. */
    private void frames(int ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // The loop advances in 32 ms steps, rounding up. For example, ms = 100 gives steps at 0,
        // 32, 64 and 96: four frames and 128 ms.
        for (int i = 0; i < ms; i += 32) {
            ShadowLooper.idleMainLooper(32, TimeUnit.MILLISECONDS);
            nav.getWindow().getDecorView().draw(canvas);
        }
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only a down event sets the time; later events reuse it, so they belong to the same
        // gesture.
        downTime = action == MotionEvent.ACTION_DOWN ? now : downTime;
        nav.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, 30, 0));
        // Advancing 10 ms after every event spaces the moves in time, so the pager can work out a
        // velocity for the swipe.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** A finger goes down near the right edge and moves left to x, still touching. */
    private void drag(int x) {
        touch(MotionEvent.ACTION_DOWN, 300);
        // For x = 100 the moves run 280, 260, … 100, ten events. For x = 140 they stop at 140,
        // after eight events.
        for (int moved = 280; moved >= x; moved -= 20) {
            touch(MotionEvent.ACTION_MOVE, moved);
        }
    }

    private void release(int x) {
        touch(MotionEvent.ACTION_UP, x);
        // Drawing frames for 700 ms after the finger lifts lets the pager settle on its page
        // before anything is checked.
        frames(700);
    }

    private void swipe(int pages) {
        for (int page = 0; page < pages; page++) {
            drag(100);
            // One drag and release from 300 to 100 covers 200 of the 320 px width, which is enough
            // to turn one page.
            release(100);
        }
    }

    /** Scanning runs on its own thread; the list is pushed 2.5 s after the first result. */
    private void awaitList() throws InterruptedException {
        awaitList(1);
    }

    private void awaitList(int devices) throws InterruptedException {
        // Each round sleeps 5 ms of real time for the scan thread and advances the looper 100 ms.
        // Over up to 100 rounds that gives 10 s, well past the 2.5 s delay.
        for (int i = 0; i < 100 && nav.deviceAdapter.getItemCount() < devices; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The extra frames lay out the RecyclerView, so its children exist before rows are read.
        frames(100);
    }

    private void bluetooth(boolean on) {
        if (!on) {
            // Turning off sends the turning-off state first, as the adapter does, before the off
            // state; turning on sends only the final state.
            broadcast(BluetoothAdapter.STATE_TURNING_OFF);
        }
        shadowOf(phone.adapter).setEnabled(on);
        broadcast(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void broadcast(int state) {
        phone.application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        frames(700);
    }

    /** The decor over the pager that shows this drawable (or holds, first, a view showing it). */
    private View decor(int drawable) {
        for (int i = 0; i < nav.pagerLayout.getChildCount(); i++) {
            View decor = nav.pagerLayout.getChildAt(i);
            // A FrameLayout decor is matched by its first child; any other decor is matched by
            // itself.
            View shown = decor instanceof FrameLayout ? ((FrameLayout) decor).getChildAt(0) : decor;
            if (shown instanceof ImageView && resource(((ImageView) shown).getDrawable()) == drawable) {
                return decor;
            }
        }
        return null;
    }

    private static int resource(Drawable drawable) {
        // This gives the resource id the drawable was created from, or 0 if it was not created
        // from a resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private String row(int position, int id) {
        return ((TextView) nav.recyclerView.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void swipingTheGuideMovesItsPicturesAndTheIndicator() {
        open();
        View icon = nav.btStatusIcon;
        assertEquals(View.INVISIBLE, icon.getVisibility());
        swipe(1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        Canvas canvas = new Canvas();
        nav.findViewById(R.id.indicator).draw(canvas);
        // Circles 1 and 5 must share a center within half a pixel.
        assertEquals(shadowOf(canvas).getDrawnCircle(1).centerX, shadowOf(canvas).getDrawnCircle(5).centerX, 0.5f);
        float y1 = icon.getTranslationY();
        // A finger holds page 1 part of the way to page 2: the icon rises and fades in with it.
        drag(140);
        // This is the fraction of the way from page 1 toward page 2. For example, a scrollX of 1.5
        // widths gives 0.5.
        float part = pager.getScrollX() / (float) pager.getWidth() - 1;
        float alpha = icon.getAlpha();
        float y = icon.getTranslationY();
        release(140);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(part > 0.2f && part < 0.8f);
        assertEquals(part, alpha, 0.01f);
        // The position is linear in that fraction. At 0.5, for example, the icon's y is halfway
        // between its value on page 1 and its value after settling.
        assertEquals(y1 + part * (icon.getTranslationY() - y1), y, 1f);
        assertEquals(1f, icon.getAlpha(), 0f);
    }

    @Test
    public void aDongleInRangeIsListed() throws Exception {
        open();
        swipe(3);
        awaitList();
        assertEquals(View.VISIBLE, nav.recyclerView.getVisibility());
        assertEquals(1, nav.recyclerView.getChildCount());
        assertEquals(Dongle.NAME, row(0, R.id.text_device_name));
        assertEquals(Phone.DONGLE_ADDRESS, row(0, R.id.text_device_mac));

        // Home, a while away, back: a dongle switched on meanwhile is listed too.
        controller.pause().stop();
        Thread.sleep(50);
        // This advances 5 s of looper time while the activity is stopped, with Thread.sleep giving
        // the scan thread a moment as well.
        frames(5000);
        new Dongle(phone.adapter, "AA:00:00:00:00:02", -60).advertise();
        controller.start().resume();
        // Resuming must scan again, so the dongle that began advertising while the app was away
        // joins the list.
        awaitList(2);
        assertEquals(2, nav.deviceAdapter.getItemCount());
    }

    @Test
    public void tappingTheDongleAndTheTickPairsIt() throws Exception {
        open();
        swipe(3);
        awaitList();
        View row = nav.recyclerView.getChildAt(0);
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_is_checked).getVisibility());
        swipe(1);
        assertEquals(4, pager.getCurrentItem());
        // The tick on page 4 saves the selected address and moves on to Main.
        decor(R.drawable.ani_guide5_tickbg).performClick();
        assertEquals(Phone.DONGLE_ADDRESS, new TideQConnection(phone.application).getLastDeviceAddress());
        assertEquals(Main.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nav.isFinishing());
    }

    @Test
    public void exitOpensTheScannerFindingADevice() {
        open();
        swipe(3);
        assertEquals(View.VISIBLE, nav.exitButton.getVisibility());
        nav.exitButton.performClick();
        assertTrue(nav.isFinishing());
        // Main is built from the intent Navigation started, so it runs with whatever extras the
        // exit button put there.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(nav).getNextStartedActivity()).setup().get();
        Scanner.run(500);
        assertNotNull(main.findViewById(R.id.button_offline));
        // Without a dongle Main leaves Bluetooth alone: turned off, it still shows finding-device.
        bluetooth(false);
        assertNotNull(main.findViewById(R.id.button_offline));
        // Retry opens the guide's list of dongles.
        main.findViewById(R.id.icon_button).performClick();
        Scanner.run(600);
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("changeDevice", false));
        assertTrue(main.isFinishing());
    }

    /** Swipe locks: Bluetooth off holds page 2, no selection holds page 3; the broadcasts move it. */
    @Test
    public void theGuideWaitsForBluetoothAndForASelection() throws Exception {
        shadowOf(phone.adapter).setEnabled(false);
        open();
        swipe(2);
        drag(100);
        // The pager is held at exactly two widths, so the ten moves of the drag produced no scroll
        // at all.
        assertEquals(2 * pager.getWidth(), pager.getScrollX());
        release(100);
        assertSame(nav.failIcon, nav.btStatusIcon.getDrawable());
        nav.btStatusIcon.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(nav).getNextStartedActivity().getAction());

        bluetooth(true);
        // The on broadcast alone moves the pager from page 2 to page 3.
        assertEquals(3, pager.getCurrentItem());
        assertSame(nav.confirmIcon, nav.btStatusIcon.getDrawable());
        drag(100);
        assertEquals(3 * pager.getWidth(), pager.getScrollX());
        release(100);
        decor(R.drawable.ani_guide5_tickbg).performClick();
        // With no row selected, the tick stays on page 3 and starts no activity.
        assertEquals(3, pager.getCurrentItem());
        assertNull(shadowOf(nav).getNextStartedActivity());

        awaitList();
        bluetooth(false);
        // Turning Bluetooth off clears the list and sends the pager back to page 2.
        assertEquals(0, nav.deviceAdapter.getItemCount());
        assertEquals(2, pager.getCurrentItem());
        assertSame(nav.failIcon, nav.btStatusIcon.getDrawable());
        // A gesture that is cancelled, not lifted, still leaves the way back open.
        touch(MotionEvent.ACTION_DOWN, 100);
        // After this cancel, the drag that follows runs left to right, 20 to 220 in ten moves, to
        // go back a page.
        touch(MotionEvent.ACTION_CANCEL, 100);
        touch(MotionEvent.ACTION_DOWN, 20);
        for (int moved = 40; moved <= 220; moved += 20) {
            touch(MotionEvent.ACTION_MOVE, moved);
        }
        release(220);
        assertEquals(1, pager.getCurrentItem());
    }

    /** The dongle heard twice, a second dongle and a device with another name. */
    @Test
    public void scanResultsAreFilteredByNameMergedByAddressAndSorted() throws Exception {
        phone.dongle.setRssi(-58);
        phone.dongle.advertise();
        new Dongle(phone.adapter, "AA:00:00:00:00:02", -95).advertise();
        shadowOf(phone.adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(phone.adapter.getRemoteDevice("00:00:00:00:00:03"),
                ScanRecord.parseFromBytes(new byte[]{6, 9, 'O', 't', 'h', 'e', 'r'}), -40, 0));
        open();
        awaitList();
        assertEquals(2, nav.recyclerView.getChildCount());
        assertEquals("AA:00:00:00:00:02", row(0, R.id.text_device_mac));
        // The -95 dongle is listed before the -58 one, and each address appears once although the
        // first dongle advertised twice.
        assertEquals(Phone.DONGLE_ADDRESS, row(1, R.id.text_device_mac));
        int[] signals = {R.drawable.icon_signal_20, R.drawable.icon_signal_100};
        int[] backgrounds = {R.drawable.ani_lister_1, R.drawable.ani_lister_2};
        for (int i = 0; i < 2; i++) {
            View row = nav.recyclerView.getChildAt(i);
            assertEquals(signals[i], resource(((ImageView) row.findViewById(R.id.icon_signal)).getDrawable()));
            // Rows show signal icon 20 at -95 and 100 at -58, with backgrounds alternating between
            // the two lister drawables.
            assertEquals(backgrounds[i], resource(row.getBackground()));
        }
    }

    @Test
    public void asksForTheLocationPermissionAndLocationServices() throws Exception {
        shadowOf(phone.application).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) phone.application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        String[] asked = shadowOf(nav).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked);
        // The permission request also starts an activity; it is taken here so that the next check
        // reads the location-settings intent instead.
        shadowOf(nav).getNextStartedActivity(); // the system's permission screen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(16);
        // The dialog's positive button sends the user to location settings, because the GPS
        // provider is off.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(nav).getNextStartedActivity().getAction());

        shadowOf(phone.application).grantPermissions(asked);
        nav.onRequestPermissionsResult(shadowOf(nav).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        awaitList();
        assertEquals(1, nav.deviceAdapter.getItemCount());
    }
}
