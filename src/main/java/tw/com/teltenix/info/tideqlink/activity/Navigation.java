/*
 * Runs a five-page swipe guide that has the user turn on Bluetooth, scan for devices named "Tide Q
 * Link", pick one and go on to Main. onCreate builds a BleScanner whose callbacks gather results
 * into scanResults, and a handler-driven loop hands them in batches to DeviceListAdapter.
 * Bluetooth state events swap status icons and move or lock the pager through syncPagerWithState.
 * The addPage*Animations methods build decorative views that SparkleMotion moves as pages scroll,
 * and several of them are kept in fields that the listeners later update. onPageSelected and the
 * LockDirectionViewPager swipe limits keep the user before page 3 while Bluetooth is off and off
 * page 4 until a device is selected. activeActivity is set in onResume and cleared in onStop, and
 * every delayed or background step checks it before touching the UI.
 */
package tw.com.teltenix.info.tideqlink.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.bluetooth.BleScanner;
import app.bluetooth.TintHelper;
import app.permission.PermissionHelper;

import com.valvidor.sparklemotion.SparkleViewPagerLayout;
import com.valvidor.sparklemotion.AnimationTarget;
import com.valvidor.sparklemotion.Decor;
import com.valvidor.sparklemotion.animation.TranslationProperty;
import com.valvidor.sparklemotion.SparkleMotion;

import java.util.ArrayList;
import java.util.List;

import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.adapter.DeviceListAdapter;
import tw.com.teltenix.info.tideqlink.animation.ParallaxAnimator;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.ble.TideUrlProvider;
import tw.com.teltenix.info.tideqlink.view.LockDirectionViewPager;
import tw.com.teltenix.info.tideqlink.view.PagerIndicator;

public class Navigation extends BaseActivity {

    /**
     * Supplies only the five page backgrounds; all moving content is added as SparkleMotion decors
     * over the pager, so the adapter keeps no state and every page can be rebuilt at any time.
     */
    private static class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Five pages, positions 0 to 4; onPageSelected, syncPagerWithState and the decor page
            // ranges all rely on this exact count and numbering.
            return 5;
        }

        /**
         * Positions 0 and 4 use the darker layout and 1 to 3 the lighter one, inflated with
         * attachToRoot false so instantiateItem can add the view itself; a position outside 0 to 4
         * gets a bare View.
         */
        View createPage(int position, ViewGroup parent) {
            switch (position) {
                case 0:
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.navi_pager_darker, parent, false);
                case 1:
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.navi_pager_lighter, parent, false);
                case 2:
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.navi_pager_lighter, parent, false);
                case 3:
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.navi_pager_lighter, parent, false);
                case 4:
                    return LayoutInflater.from(parent.getContext()).inflate(R.layout.navi_pager_darker, parent, false);
                default:
            }
            return new View(parent.getContext());
        }

        @Override
        public final Object instantiateItem(ViewGroup parent, int position) {
            // The returned view is also the key object for the page, which is why isViewFromObject
            // compares by identity and destroyItem casts the object straight back to a View.
            View v = createPage(position, parent);
            if (v != null) {
                parent.addView(v);
                // Only page 0 gets guide_bg1 on its R.id.bg image, so the darker layout is
                // expected to hold an ImageView with that id; addPageOneAnimations and
                // addPageTwoAnimations measure the same drawable to line their decors up with it.
                if (position == 0) {
                    ImageView bgV = (ImageView) v.findViewById(R.id.bg);
                    bgV.setImageResource(R.drawable.guide_bg1);
                }
            }
            return v;
        }

        @Override
        public final void destroyItem(ViewGroup parent, int position, Object o) {
            // Removes exactly the view that instantiateItem added for this position.
            parent.removeView((View) o);
        }

        @Override
        public final boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    /**
     * Found in onCreate only when the scanner was built; every later use of the pager goes through
     * its getViewPager(), which the code casts to LockDirectionViewPager to set swipe limits.
     */
    SparkleViewPagerLayout pagerLayout;

    /**
     * Stays null when the builder throws IllegalStateException in onCreate; onResume, onStop and
     * onDestroy test it, and the rest of onCreate is skipped in that case.
     */
    BleScanner bleManager;

    /**
     * Batch of results heard since the last push to the list. The scan callbacks create and fill
     * it; the push code hands it to deviceAdapter and sets it back to null so the next result
     * starts a fresh batch.
     */
    private volatile List<DeviceListAdapter.ScannedDevice> scanResults;
    /**
     * Created with the no-argument constructor while the activity is built, so its posts run on
     * that thread's looper, the UI thread, which is where deviceAdapter and the views are touched.
     */
    Handler uiHandler = new Handler();
    /**
     * Guards against posting scanRunnable more than once: the first result sets it, and onStop
     * clears it, as does the end of the pre-Lollipop loop.
     */
    private boolean scanStarted;
    // Periodically pushes the collected scan results to the list; before Lollipop the scan is cycled by hand
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // On Lollipop and later the platform scan runs continuously and only the list is
            // refreshed. Timeline from the first result: scanRunnable runs at 0.5 s, the first
            // push happens 2 s later at 2.5 s, then every 4.5 s (7.0 s, 11.5 s, ...).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The push loop stops at the first run after onStop has cleared
                        // activeActivity, because it returns without reposting itself.
                        if (activeActivity == null) {
                            return;
                        }
                        deviceAdapter.setDevices(scanResults);
                        scanResults = null;
                        // Reposting itself is what keeps the refresh going; each push hands over
                        // only what was heard in the preceding 4.5 s, and how that batch is merged
                        // into the list is up to setDevices.
                        uiHandler.postDelayed(this, 4500);
                    }
                }, 2000);
            }
            else {
                // Before Lollipop the scan is stopped and restarted by hand on a background
                // thread. One cycle after the initial 2 s wait: stop the scan and push the batch,
                // wait 1.5 s, restart the scan, wait 3 s; so scanning is off for 1.5 s out of each
                // 4.5 s.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            // The loop ends as soon as the activity is stopped, the scanner is
                            // unregistered or Bluetooth is off, which is checked once per 4.5 s
                            // cycle.
                            while (activeActivity != null && !bleManager.isUnregistered() && bleManager.isBluetoothEnabled()) {
                                if (activeActivity != null && !bleManager.isUnregistered() && bleManager.isBluetoothEnabled()) {
                                    bleManager.stopScan();
                                    // The thread only sleeps and drives the scanner; the list
                                    // update is posted back to uiHandler so the adapter is changed
                                    // on the UI thread, and it rechecks activeActivity because the
                                    // activity may stop between post and run.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activeActivity == null) {
                                                return;
                                            }
                                            deviceAdapter.setDevices(scanResults);
                                            scanResults = null;
                                        }
                                    });
                                }
                                Thread.sleep(1500);
                                if (activeActivity != null && !bleManager.isUnregistered() && bleManager.isBluetoothEnabled()) {
                                    // Scanning restarts only if the activity is still active after
                                    // the 1.5 s pause, so a stop during the pause does not turn it
                                    // back on.
                                    bleManager.startScan();
                                }
                                Thread.sleep(3000);
                            }
                            // The loop has ended, so the next scan result starts a new one.
                            scanStarted = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    };
    /**
     * Kept as a field, not a local, because onResume moves its start x once btStatusIcon shows
     * confirmIcon instead of the failIcon its position was measured with; its tag holds the
     * unshifted start x.
     */
    ParallaxAnimator slideAnimator;
    ImageView btStatusIcon;
    ImageView menuIcon;

    /**
     * Both are loaded in onCreate before addPageThreeAnimations runs, since btStatusIcon is first
     * given failIcon there and its centring depends on that drawable's width.
     */
    Drawable confirmIcon;
    Drawable failIcon;
    /**
     * Height the device list gets once it holds at least one entry; set to the phone board height
     * in addPageThreeAnimations, while the list starts at height 0.
     */
    int recyclerHeight;

    RecyclerView recyclerView;
    DeviceListAdapter deviceAdapter;
    ImageView exitButton;
    /**
     * Its tag records which look it has: 0 for the search image while the list is empty, 1 for the
     * plain colour board while devices are listed, and null before the first count change.
     */
    ImageView searchView;
    /**
     * Non-null only between onResume and onStop; used as the "visible" flag by the scan push
     * loops, the Bluetooth state listener and the UI posts.
     */
    private Activity activeActivity;
    /**
     * startScan and stopScan run on new threads, so scanning may not have started or stopped yet
     * when this returns.
     */
    void setScanning(boolean active) {
        // Both branches hand the scanner call to a fresh thread, so the UI thread never waits on
        // it.
        if(active) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bleManager.startScan();
                }
            }).start();
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bleManager.stopScan();
                }
            }).start();
            // Only a pending scanRunnable post is removed here; a batch already being pushed ends
            // through the activeActivity and scanner checks in the loops.
            if(scanStarted) {
                uiHandler.removeCallbacks(scanRunnable);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navi);

        try {
            // The builder takes the activity and throws IllegalStateException when it cannot be
            // set up; the catch below shows that exception's message and closes the activity.
            BleScanner.BleScannerBuilder builder = new BleScanner.BleScannerBuilder(this)
                    .init();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ScanFilter> filters = new ArrayList<>();
                // The platform filter keeps only advertisements whose device name is exactly "Tide
                // Q Link", so the callback below does no name check of its own.
                filters.add(new ScanFilter.Builder().setDeviceName("Tide Q Link").build());
                ScanSettings.Builder sb = new ScanSettings.Builder();
                // Low-latency mode scans continuously, which suits the few seconds the user spends
                // on the device list page.
                sb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                ScanSettings settings = sb.build();
                builder.setScanOptions(filters, settings, new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        // Only the first result since the activity started starts the periodic
                        // list update. onStop resets scanStarted, so later results do not post it
                        // again until then.
                        if (!scanStarted) {
                            scanStarted = true;
                            uiHandler.postDelayed(scanRunnable, 500);
                        }
                        // Created lazily because the push code sets it back to null after each
                        // batch.
                        if (scanResults == null) {
                            scanResults = new ArrayList<>();
                        }
                        DeviceListAdapter.ScannedDevice sd = new DeviceListAdapter.ScannedDevice(result.getDevice(), result.getRssi(), System.currentTimeMillis());
                        boolean replace = false;
                        // Merges by MAC address so each device appears once per batch: if AA:BB
                        // seen at -70 dBm is heard again at -60 dBm, its existing entry gets the
                        // new device, rssi -60 and timestamp, and no second entry is added.
                        for (DeviceListAdapter.ScannedDevice scannedDevice : scanResults) {
                            if (scannedDevice.getDevice().getAddress().equals(sd.getDevice().getAddress())) {
                                scannedDevice.setDevice(sd.getDevice());
                                scannedDevice.setRssi(sd.getRssi());
                                scannedDevice.setTimestamp(sd.getTimestamp());
                                replace = true;
                            }
                        }
                        if (!replace) {
                            scanResults.add(sd);
                        }
                    }
                });
            }
            else {
                builder.setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The legacy callback has no filter here, so the name is checked by hand;
                        // TextUtils.isEmpty also catches a null name, which keeps the equals call
                        // below from running on null.
                        if(TextUtils.isEmpty(device.getName())) {
                            return;
                        }
                        if(!device.getName().equals("Tide Q Link")) {
                            return;
                        }
                        // Same batch logic as the Lollipop callback: first result starts the
                        // periodic push, then results are merged by address into scanResults.
                        if (!scanStarted) {
                            scanStarted = true;
                            uiHandler.postDelayed(scanRunnable, 500);
                        }
                        if (scanResults == null) {
                            scanResults = new ArrayList<>();
                        }
                        DeviceListAdapter.ScannedDevice sd = new DeviceListAdapter.ScannedDevice(device, rssi, System.currentTimeMillis());
                        boolean replace = false;
                        for (DeviceListAdapter.ScannedDevice scannedDevice : scanResults) {
                            if (scannedDevice.getDevice().getAddress().equals(sd.getDevice().getAddress())) {
                                scannedDevice.setDevice(sd.getDevice());
                                scannedDevice.setRssi(sd.getRssi());
                                scannedDevice.setTimestamp(sd.getTimestamp());
                                replace = true;
                            }
                        }
                        if (!replace) {
                            scanResults.add(sd);
                        }
                    }
                });
            }
            // Only these three state events are overridden; the Bluetooth status icon and menu
            // icon may not exist yet because register runs before the pager decors are built,
            // hence the null checks.
            builder.setStateListener(new BleScanner.NoOpStateListener() {
                @Override
                public void onTurningOff() {
                    if (btStatusIcon != null) {
                        btStatusIcon.setImageDrawable(failIcon);
                    }
                    if (menuIcon != null) {
                        menuIcon.setImageResource(R.drawable.menu_btdisable);
                    }
                    if (deviceAdapter != null) {
                        // Clearing the list as Bluetooth turns off makes the item count listener
                        // switch the page back to the search image and show the exit button.
                        deviceAdapter.clear();
                    }
                }

                @Override
                public void onOn() {
                    if (btStatusIcon != null) {
                        btStatusIcon.setImageDrawable(confirmIcon);
                    }
                    if (menuIcon != null) {
                        menuIcon.setImageResource(R.drawable.menu_btenable);
                    }
                    // Permissions are requested only while the activity is visible. When
                    // ensurePermissions returns true, scanning and the page jump happen at once;
                    // the callback's onGranted runs the same pair later, once
                    // onRequestPermissionsResult has forwarded the answer to bleManager.
                    if (activeActivity != null && bleManager.ensurePermissions(new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            setScanning(true);
                            syncPagerWithState(true);
                        }
                    })) {
                        setScanning(true);
                        syncPagerWithState(true);
                    }
                }

                @Override
                public void onOff() {
                    // Turning off stops scanning and pulls the pager back to page 2, but only when
                    // visible; a stopped activity is brought in line by onResume instead.
                    if (activeActivity != null) {
                        setScanning(false);
                        syncPagerWithState(false);
                    }
                }
            });
            bleManager = builder.build();
        } catch (IllegalStateException e) {
            // Without a scanner the activity cannot work, so dismissing the dialog finishes it.
            new AlertDialog.Builder(Navigation.this)
                    .setMessage(e.getMessage())
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
        if(bleManager != null) {
            // Registered before the views below exist, so state callbacks that arrive early must
            // tolerate null views, as the listener above does.
            bleManager.register();

            confirmIcon = ContextCompat.getDrawable(this, R.drawable.ani_confirm);
            failIcon = ContextCompat.getDrawable(this, R.drawable.ani_false);

            pagerLayout = (SparkleViewPagerLayout) findViewById(R.id.sparkle_view_pager);
            PagerIndicator indicator = (PagerIndicator) findViewById(R.id.indicator);
            // The indicator follows the same ViewPager the decors are bound to.
            indicator.setViewPager(pagerLayout.getViewPager());
            deviceAdapter = new DeviceListAdapter();
            // Switches the phone screen between the empty-search look and the device list.
            // Example: the first push with two devices calls this with 2 while the tag is 0, so
            // the search view is resized to the search image's intrinsic size and filled with the
            // board colour, the exit button hidden and the list given recyclerHeight.
            deviceAdapter.setItemCountListener(new DeviceListAdapter.ItemCountListener() {
                @Override
                public void onItemCountChanged(int count) {
                    // searchView is created in addPageThreeAnimations together with exitButton,
                    // and recyclerView before it, so this one null check covers all three.
                    if (searchView != null) {
                        ViewGroup.LayoutParams params;
                        if (count == 0) {
                            searchView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            searchView.setImageResource(R.drawable.ani_phonebg_search);
                            searchView.setTag(0);
                            // An empty list leaves nothing to confirm, so a user on page 4 is sent
                            // back to page 3.
                            if (pagerLayout.getViewPager().getCurrentItem() == 4) {
                                pagerLayout.getViewPager().setCurrentItem(3);
                            }
                            exitButton.setAlpha(1.0f);
                            params = recyclerView.getLayoutParams();
                            // Height 0 hides the list while the search image shows through.
                            params.height = 0;
                        } else if (searchView.getTag() == null || (Integer) searchView.getTag() != 1) {
                            Drawable d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ani_phonebg_search);
                            searchView.setLayoutParams(new FrameLayout.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
                            searchView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.background_board_root_2)));
                            searchView.setTag(1);
                            exitButton.setAlpha(0.0f);
                            params = recyclerView.getLayoutParams();
                            params.height = recyclerHeight;
                        } else {
                            return;
                        }
                        // Setting the params again makes the view apply the changed height.
                        recyclerView.setLayoutParams(params);
                    }
                }
            });
            // Ties swipe limits to the selection: with no device picked only backward swipes are
            // allowed and the pager cannot stay past page 3; selecting a device frees both
            // directions so the user can reach page 4.
            deviceAdapter.setSelectionListener(new DeviceListAdapter.SelectionListener() {
                @Override
                public void onSelectionCleared() {
                    if (pagerLayout.getViewPager().getCurrentItem() > 3) {
                        pagerLayout.getViewPager().setCurrentItem(3);
                    }
                    ((LockDirectionViewPager) pagerLayout.getViewPager()).setAllowedSwipeDirection(LockDirectionViewPager.SwipeDirection.left);
                }

                @Override
                public void onDeviceSelected(DeviceListAdapter.ScannedDevice device) {
                    ((LockDirectionViewPager) pagerLayout.getViewPager()).setAllowedSwipeDirection(LockDirectionViewPager.SwipeDirection.all);
                }
            });
            // Created here, before addPageThreeAnimations, because that method sizes it, pads it
            // and wraps it in a decor.
            recyclerView = new RecyclerView(this);
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(deviceAdapter);
            // Horizontal drags on the list are passed on to the pager as a fake drag
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each gesture on the list opens its own fake drag; returning false at the end
                    // lets the list still handle the touch for scrolling and item taps.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pagerLayout.getViewPager().beginFakeDrag();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (pagerLayout.getViewPager().isFakeDragging()) {
                            pagerLayout.getViewPager().endFakeDrag();
                        }
                        return false;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (pagerLayout.getViewPager().isFakeDragging()) {
                            // The tag holds the raw x of the previous event, stored at the bottom
                            // of this listener on ACTION_DOWN and each handled move. Example:
                            // previous 300, now 280 gives deltaX -20, which is forwarded only if
                            // the pager allows the right direction.
                            float oldRawX = (Float) v.getTag();
                            float deltaX = event.getRawX() - oldRawX;
                            // A positive delta moves the pager toward earlier pages and needs
                            // "left" allowed; a negative one moves toward later pages and needs
                            // "right"; a drag in a locked direction is dropped but the tag still
                            // advances.
                            if (deltaX > 0 &&
                                    ((LockDirectionViewPager) pagerLayout.getViewPager()).isSwipeAllowed(LockDirectionViewPager.SwipeDirection.left)
                                    || deltaX < 0 && ((LockDirectionViewPager) pagerLayout.getViewPager()).isSwipeAllowed(LockDirectionViewPager.SwipeDirection.right)) {
                                pagerLayout.getViewPager().fakeDragBy(deltaX);
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    v.setTag(event.getRawX());
                    return false;
                }
            });
            // All decors are bound to this one SparkleMotion instance on pagerLayout, which moves
            // them as the pager scrolls.
            SparkleMotion sparkle = SparkleMotion.with(pagerLayout);
            // Order matters beyond drawing: addPageThreeAnimations creates searchView, exitButton,
            // btStatusIcon, menuIcon and slideAnimator, which the listeners, the btStatusIcon
            // click below and onResume use.
            addPageTwoAnimations(pagerLayout, sparkle);
            addPageOneAnimations(pagerLayout, sparkle);
            addPageThreeAnimations(pagerLayout, sparkle);
            addPageFourAnimations(pagerLayout, sparkle);

            // The adapter is set after the decors exist, so page 0's first layout already shows
            // them.
            pagerLayout.getViewPager().setAdapter(new GuidePagerAdapter());
            pagerLayout.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    LockDirectionViewPager.SwipeDirection dir;
                    switch (position) {
                        case 0:
                            dir = LockDirectionViewPager.SwipeDirection.all;
                            break;
                        case 1:
                            dir = LockDirectionViewPager.SwipeDirection.all;
                            break;
                        case 2:
                            // With Bluetooth off the user may only go back from page 2; turning it
                            // on lifts the lock when onOn or onResume moves the pager to page 3.
                            if (!bleManager.isBluetoothEnabled()) {
                                dir = LockDirectionViewPager.SwipeDirection.left;
                            } else {
                                dir = LockDirectionViewPager.SwipeDirection.all;
                            }
                            break;
                        case 3:
                            // Page 3 needs Bluetooth; page 3 without a selected device allows only
                            // backward swipes, which stops the user reaching page 4.
                            if (!bleManager.isBluetoothEnabled()) {
                                pagerLayout.getViewPager().setCurrentItem(2);
                                return;
                            } else if (deviceAdapter.getSelectedDevice() == null) {
                                dir = LockDirectionViewPager.SwipeDirection.left;
                            } else {
                                dir = LockDirectionViewPager.SwipeDirection.all;
                            }
                            break;
                        case 4:
                            // Page 4 needs both Bluetooth and a selected device, checked in that
                            // order, so with Bluetooth off the pager falls back to 2 even if a
                            // device is still selected.
                            if (!bleManager.isBluetoothEnabled()) {
                                pagerLayout.getViewPager().setCurrentItem(2);
                                return;
                            }
                            if (deviceAdapter.getSelectedDevice() == null) {
                                pagerLayout.getViewPager().setCurrentItem(3);
                                return;
                            } else {
                                dir = LockDirectionViewPager.SwipeDirection.all;
                            }
                            break;
                        default:
                            dir = LockDirectionViewPager.SwipeDirection.all;
                            break;
                    }
                    ((LockDirectionViewPager) pagerLayout.getViewPager()).setAllowedSwipeDirection(dir);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Tapping the Bluetooth status icon asks the scanner to turn Bluetooth on; the state
            // listener then updates the icons and pager.
            TintHelper.setClickListenerWithTint(btStatusIcon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bleManager.requestEnable();
                }
            });

            // A caller that only wants to change device starts directly on the list page; the page
            // listener is already attached, so with Bluetooth off it falls back to page 2.
            if(getIntent().getBooleanExtra("changeDevice", false)) {
                if(pagerLayout.getViewPager() != null) {
                    pagerLayout.getViewPager().setCurrentItem(3);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when setup failed; otherwise the receiver registered in onCreate is released here.
        if(bleManager != null) {
            bleManager.unregister();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the PermissionCallback given to ensurePermissions can run its onGranted.
        bleManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        // Set first so the scan loops and state listener treat the activity as visible from here
        // on.
        activeActivity = this;
        boolean gotoDeviceList = false;
        if(bleManager != null) {
            // Resume repeats what onOn or onOff would have done, since Bluetooth may have changed
            // while the activity was stopped and onOff does nothing then.
            if(bleManager.isBluetoothEnabled()) {
                if (btStatusIcon != null) {
                    btStatusIcon.setImageDrawable(confirmIcon);
                    if (slideAnimator != null) {
                        // The icon's start x was centred using failIcon's width when btStatusIcon
                        // held failIcon. Swapping in confirmIcon shifts it by half the width
                        // difference. Example: failIcon 120 px and confirmIcon 100 px gives +10.
                        // The unshifted start x is kept in the tag, so a later resume shifts it once.
                        if (slideAnimator.getTag() == null) {
                            slideAnimator.setTag(slideAnimator.getStartX());
                        }
                        slideAnimator.setStartX((Float) slideAnimator.getTag() + (failIcon.getIntrinsicWidth() - confirmIcon.getIntrinsicWidth()) / 2);
                    }
                }
                if(menuIcon != null) {
                    menuIcon.setImageResource(R.drawable.menu_btenable);
                }
                // Same permission pattern as onOn: a true return starts scanning at once, and the
                // callback covers the case where permission is granted later.
                if(bleManager.ensurePermissions(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        setScanning(true);
                        syncPagerWithState(true);
                    }
                })) {
                    // Only the direct path records that the device list can be shown; in the else
                    // branch the flag stays false, which makes syncPagerWithState pull the pager
                    // back to page 2.
                    gotoDeviceList = true;
                    setScanning(true);
                    syncPagerWithState(gotoDeviceList);
                }
            }
            else {
                if(btStatusIcon != null) {
                    btStatusIcon.setImageDrawable(failIcon);
                }
                if(menuIcon != null) {
                    menuIcon.setImageResource(R.drawable.menu_btdisable);
                }
                syncPagerWithState(gotoDeviceList);
            }
        }
        try {
            // Asks for location to be turned on, with the message that location is needed to find
            // the device; OK opens the system location settings and Cancel just closes the dialog.
            if (bleManager != null && !bleManager.isLocationEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
                builder.setMessage("需要開啟定位功能以尋找裝置");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
        catch (NullPointerException e) {
            // A NullPointerException during the location check is treated as the device having no
            // location feature, and the user is told the device may not be found, with no way
            // forward offered.
            AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
            builder.setMessage("本裝置無定位功能，可能無法尋找到裝置");
            builder.show();
        }
    }

    @Override
    protected void onStop() {
        // Cleared first so any push or scan cycle that runs from now on returns without touching
        // the UI or restarting the scan.
        activeActivity = null;
        if(bleManager != null) {
            setScanning(false);
        }
        // Reset so the first result after the next resume starts the periodic push again.
        scanStarted = false;
        super.onStop();
    }
    /**
     * Moves the pager to match Bluetooth state: on, a user waiting on page 2 is taken to page 3;
     * off, anyone past page 2 is locked to backward swipes and sent back to page 2. Pages 0 and 1
     * are left alone either way.
     */
    void syncPagerWithState(boolean btEnable) {
        if(btEnable) {
            if(pagerLayout.getViewPager().getCurrentItem() == 2) {
                pagerLayout.getViewPager().setCurrentItem(3);
            }
        }
        else {
            if(pagerLayout.getViewPager().getCurrentItem() > 2) {
                ((LockDirectionViewPager) pagerLayout.getViewPager()).setAllowedSwipeDirection(LockDirectionViewPager.SwipeDirection.left);
                pagerLayout.getViewPager().setCurrentItem(2);
            }
        }
    }

    /**
     * Builds the six icons for pages 0 and 1. Each sits at a fixed spot on page 0 and, as page 0
     * scrolls away, slides horizontally to x = screenWidth at its own y, so they all leave to the
     * right together.
     */
    private void addPageOneAnimations(SparkleViewPagerLayout parent, SparkleMotion sparkle) {
        ImageView bg = new ImageView(parent.getContext());
        bg.setImageResource(R.drawable.guide_bg1);
        int startX;
        int startY;
        // firstPage and lastPage give the decor range; only page 0 carries movement, so after page
        // 0 the icons stay at their end x.
        int lastPage = 1;
        int firstPage = 0;
        ImageView zoomView = new ImageView(parent.getContext());
        zoomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        zoomView.setImageResource(R.drawable.ani_zoom);
        Decor zoomAnim = new Decor.Builder(zoomView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        // Positions are fractions of the guide_bg1 drawable centred on screen. Example:
        // screenWidth 1080 and background width 900 give (1080 - 600) / 2 = 240, centring a span
        // two thirds of the background wide.
        startX = (screenWidth - bg.getDrawable().getIntrinsicWidth() * 2 / 3) / 2;
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() / 6) / 2 - zoomView.getDrawable().getIntrinsicHeight() * 2 / 3;
        TranslationProperty zoomDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        ImageView checklistView = new ImageView(parent.getContext());
        checklistView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checklistView.setImageResource(R.drawable.ani_checklist);
        Decor checklistAnim = new Decor.Builder(checklistView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        // Example for the checklist: screenWidth 1080 and background width 900 give (4320 - 2700)
        // / 8 = 202, three eighths of the background left of centre.
        startX = (screenWidth * 4 - bg.getDrawable().getIntrinsicWidth() * 3) / 8;
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() / 2) / 2 - checklistView.getDrawable().getIntrinsicHeight();
        TranslationProperty checklistDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        ImageView cloudView = new ImageView(parent.getContext());
        cloudView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cloudView.setImageResource(R.drawable.ani_cloud);
        Decor cloudAnim = new Decor.Builder(cloudView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        startX = (screenWidth - cloudView.getDrawable().getIntrinsicWidth()) / 2;
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() * 3 / 4) / 2 - cloudView.getDrawable().getIntrinsicHeight();
        TranslationProperty cloudDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        ImageView reportView = new ImageView(parent.getContext());
        reportView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reportView.setImageResource(R.drawable.ani_report);
        Decor reportAnim = new Decor.Builder(reportView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        // The report, world and box icons take their x from three eighths right of centre minus a
        // fraction of an icon width; worldView reuses reportView's width, so those two share a
        // right-hand reference.
        startX = (screenWidth * 4 + bg.getDrawable().getIntrinsicWidth() * 3) / 8 - reportView.getDrawable().getIntrinsicWidth() * 5 / 4;
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() * 3 / 5) / 2 - reportView.getDrawable().getIntrinsicHeight() * 5 / 4;
        TranslationProperty reportDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        ImageView worldView = new ImageView(parent.getContext());
        worldView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        worldView.setImageResource(R.drawable.ani_world);
        Decor worldAnim = new Decor.Builder(worldView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        startX = (screenWidth * 4 + bg.getDrawable().getIntrinsicWidth() * 3) / 8 - reportView.getDrawable().getIntrinsicWidth();
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() * 2 / 5) / 2 - worldView.getDrawable().getIntrinsicHeight();
        TranslationProperty worldDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        ImageView boxView = new ImageView(parent.getContext());
        boxView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boxView.setImageResource(R.drawable.ani_box);
        Decor boxAnim = new Decor.Builder(boxView)
                .setPages(AnimationTarget.pageRange(firstPage, lastPage))
                .inFront()
                .build();
        startX = (screenWidth * 4 + bg.getDrawable().getIntrinsicWidth() * 3) / 8 - boxView.getDrawable().getIntrinsicWidth() * 4 / 5;
        startY = (screenHeight - bg.getDrawable().getIntrinsicHeight() / 5) / 2 - boxView.getDrawable().getIntrinsicHeight();
        TranslationProperty boxDown = new TranslationProperty(
                AnimationTarget.singlePage(firstPage),
                startX,
                startY,
                screenWidth,
                startY,
                false);

        // Each TranslationProperty is bound to the decor holding the same view; decors are
        // registered in this order.
        sparkle
                .animate(worldDown)
                .on(worldAnim);
        sparkle
                .animate(zoomDown)
                .on(zoomAnim);
        sparkle
                .animate(checklistDown)
                .on(checklistAnim);
        sparkle
                .animate(cloudDown)
                .on(cloudAnim);
        sparkle
                .animate(reportDown)
                .on(reportAnim);
        sparkle
                .animate(boxDown)
                .on(boxAnim);
    }

    /**
     * Builds the computer, USB, keyboard and hint decors for pages 0 and 1. On page 0 they fly in
     * from the right and above to a stacked layout around mid-screen; on page 1 they move up
     * together and fade out.
     */
    private void addPageTwoAnimations(SparkleViewPagerLayout parent, SparkleMotion sparkle) {
        Drawable phone = ContextCompat.getDrawable(this, R.drawable.guide_bg1);
        int margin;
        ImageView computerView = new ImageView(parent.getContext());
        computerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        computerView.setImageResource(R.drawable.ani_computer);
        Decor computerAnim = new Decor.Builder(computerView)
                .setPages(AnimationTarget.pageRange(0, 1))
                .inFront()
                .build();
        // Example with screenWidth 1080, screenHeight 1920 and computer 600 x 400: the computer
        // settles at (240, 560), with its bottom edge exactly at mid-screen.
        int startX1 = (screenWidth - computerView.getDrawable().getIntrinsicWidth()) / 2;
        int startY1 = screenHeight / 2 - computerView.getDrawable().getIntrinsicHeight();
        // The computer starts at x = screenWidth and y = -screenHeight / 2, which puts its bottom
        // edge just above the screen at its start height.
        TranslationProperty slideInAndDown = new TranslationProperty(
                AnimationTarget.singlePage(0),
                screenWidth,
                -screenHeight / 2,
                startX1,
                startY1,
                false);
        // On page 1 the computer rises to y = -height, so its bottom meets the top edge, while the
        // alpha property fades it from 1 to 0.
        TranslationProperty down = new TranslationProperty(AnimationTarget.singlePage(1), startX1, startY1, startX1,
                -computerView.getDrawable().getIntrinsicHeight(), false);
        com.valvidor.sparklemotion.animation.AlphaProperty disappearing = new com.valvidor.sparklemotion.animation.AlphaProperty(
                AnimationTarget.singlePage(1),
                1f,
                0f
        );

        ImageView usbView = new ImageView(parent.getContext());
        usbView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        usbView.setImageResource(R.drawable.ani_usb);
        // The USB image doubles as a link: a tap opens the URL from TideUrlProvider with
        // ACTION_VIEW, so whatever app handles that URL shows it.
        TintHelper.setClickListenerWithTint(usbView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = TideUrlProvider.getLinkUrl(getApplicationContext());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        // The USB starts horizontally centred on guide_bg1 (which reduces to centred on screen) at
        // four fifths of the screen height, then moves to near the computer's right edge at
        // mid-screen.
        float startX = (screenWidth - phone.getIntrinsicWidth()) / 2 + phone.getIntrinsicWidth() / 2 - usbView.getDrawable().getIntrinsicWidth() / 2;
        float startY = screenHeight * 4.0f / 5.0f;
        float endX = (screenWidth + computerView.getDrawable().getIntrinsicWidth()) / 2 - usbView.getDrawable().getIntrinsicWidth() * 1.2f;
        float endY = screenHeight / 2 - usbView.getDrawable().getIntrinsicHeight() * 0.8f;
        Decor usbInAnim = new Decor.Builder(usbView)
                .setPages(AnimationTarget.pageRange(0, 1))
                .inFront()
                .build();
        TranslationProperty slideUpAndIn = new TranslationProperty(
                AnimationTarget.singlePage(0),
                startX,
                startY,
                endX,
                endY,
                false);
        // While moving into place on page 0 it also turns from 0 to -180 degrees.
        com.valvidor.sparklemotion.animation.RotationProperty leftHalf = new com.valvidor.sparklemotion.animation.RotationProperty(AnimationTarget.singlePage(0), 0f, -180f);
        TranslationProperty down1 = new TranslationProperty(AnimationTarget.singlePage(1), endX, endY, endX,
                -usbView.getDrawable().getIntrinsicHeight() * 0.8f, false);
        com.valvidor.sparklemotion.animation.AlphaProperty disappearing1 = new com.valvidor.sparklemotion.animation.AlphaProperty(
                AnimationTarget.singlePage(1),
                1f,
                0f
        );

        ImageView keyboardView = new ImageView(parent.getContext());
        keyboardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        keyboardView.setImageResource(R.drawable.ani_keyboard);
        Decor keyboardAnim = new Decor.Builder(keyboardView)
                .setPages(AnimationTarget.pageRange(0, 1))
                .inFront()
                .build();
        margin = getResources().getDimensionPixelSize(R.dimen._15sdp);
        int keyboardX = (screenWidth - keyboardView.getDrawable().getIntrinsicWidth()) / 2;
        // The keyboard hangs margin below the computer at both ends of each move. Example:
        // screenHeight 1920, computer height 400, margin 40 give keyboardY 560 + 400 + 40 = 1000
        // and start y -960 + 440 = -520, the same 440 px gap as from the computer's start.
        int keyboardY = startY1 + computerView.getDrawable().getIntrinsicHeight() + margin;
        int startY2 = -screenHeight / 2 + computerView.getDrawable().getIntrinsicHeight() + margin;
        TranslationProperty keyboardSlideIn = new TranslationProperty(
                AnimationTarget.singlePage(0),
                screenWidth,
                startY2,
                keyboardX,
                keyboardY,
                false);
        // On page 1 it ends at y = margin, which is again computer height + margin below the
        // computer's end y of -height, so the stack keeps its spacing while rising.
        TranslationProperty keyboardDown = new TranslationProperty(AnimationTarget.singlePage(1), keyboardX, keyboardY, keyboardX, margin,
                false);
        com.valvidor.sparklemotion.animation.AlphaProperty keyboardDisappearing = new com.valvidor.sparklemotion.animation.AlphaProperty(
                AnimationTarget.singlePage(1),
                1f,
                0f
        );

        ImageView hintView = new ImageView(parent.getContext());
        hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hintView.setImageResource(R.drawable.ani_hint);
        Decor hintAnim = new Decor.Builder(hintView)
                .setPages(AnimationTarget.pageRange(0, 1))
                .inFront()
                .build();
        int hintMargin = getResources().getDimensionPixelSize(R.dimen._25sdp);
        int hintX = (screenWidth - hintView.getDrawable().getIntrinsicWidth()) / 2;
        int hintY = keyboardY + keyboardView.getDrawable().getIntrinsicHeight() + hintMargin;
        // The hint follows the same rule one step further down: keyboard height plus hintMargin
        // below the keyboard, at start, settled and page 1 end positions alike.
        int startY3 = -screenHeight / 2 + computerView.getDrawable().getIntrinsicHeight() + margin + keyboardView.getDrawable().getIntrinsicHeight() + hintMargin;
        TranslationProperty hintSlideIn = new TranslationProperty(
                AnimationTarget.singlePage(0),
                screenWidth,
                startY3,
                hintX,
                hintY,
                false);
        TranslationProperty hintDown = new TranslationProperty(AnimationTarget.singlePage(1), hintX, hintY, hintX,
                margin + keyboardView.getDrawable().getIntrinsicHeight() + hintMargin, false);
        com.valvidor.sparklemotion.animation.AlphaProperty hintDisappearing = new com.valvidor.sparklemotion.animation.AlphaProperty(
                AnimationTarget.singlePage(1),
                1f,
                0f
        );

        // The USB gets four properties: slide and rotate on page 0, rise and fade on page 1.
        sparkle.animate(keyboardSlideIn, keyboardDown, keyboardDisappearing).on(keyboardAnim);
        sparkle.animate(hintSlideIn, hintDown, hintDisappearing).on(hintAnim);
        sparkle.animate(slideUpAndIn, down1, leftHalf, disappearing1).on(usbInAnim);
        sparkle.animate(slideInAndDown, down, disappearing).on(computerAnim);
    }

    /**
     * Builds the phone, list and Bluetooth step decors for pages 0 to 4: the phone rises over
     * pages 0 and 1, Bluetooth status shows on page 1, the search screen, list and exit button on
     * page 2, and the phone background leaves on page 3. It also creates the view fields that
     * onCreate's listeners and onResume rely on.
     */
    private void addPageThreeAnimations(SparkleViewPagerLayout parent, SparkleMotion sparkle) {
        Drawable phone = ContextCompat.getDrawable(this, R.drawable.ani_phonebg);
        // Every vertical gap here is a twelfth of the phone image height; for a 1200 px phone that
        // is 100 px.
        int margin = phone.getIntrinsicHeight() / 12;
        com.valvidor.sparklemotion.animation.AlphaProperty fadeIn = new com.valvidor.sparklemotion.animation.AlphaProperty(
                AnimationTarget.singlePage(1),
                0f,
                1f);
        ImageView phoneView = new ImageView(parent.getContext());
        phoneView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        phoneView.setImageDrawable(phone);
        Decor phoneAnim = new Decor.Builder(phoneView)
                .setPages(AnimationTarget.pageRange(0, 2))
                .inFront()
                .build();
        // The phone comes in from one screen width to the right and just below the screen, then on
        // page 0 stops centred with 3 * margin showing. Example: screenHeight 1920, margin 100
        // gives a rest y of 1620, so 300 px peek above the bottom edge.
        int phoneStartX = screenWidth + (screenWidth - phoneView.getDrawable().getIntrinsicWidth()) / 2;
        int phoneStartY = screenHeight + margin;
        int phoneEndX = (screenWidth - phoneView.getDrawable().getIntrinsicWidth()) / 2;
        int phoneEndY = screenHeight - margin * 3;
        TranslationProperty rise = new TranslationProperty(AnimationTarget.singlePage(0), phoneStartX, phoneStartY, phoneEndX, phoneEndY, false);
        // Page 1 then lifts the phone until its bottom meets the screen bottom, y = screenHeight -
        // phone height.
        int phoneBottomY = screenHeight - phoneView.getDrawable().getIntrinsicHeight();
        TranslationProperty settle = new TranslationProperty(AnimationTarget.singlePage(1), phoneEndX, phoneEndY, phoneEndX, phoneBottomY, false);

        ImageView phoneBGView = new ImageView(parent.getContext());
        phoneBGView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        phoneBGView.setImageResource(R.drawable.ani_phonebg);
        // The separate phone background is the same image, shown only on pages 3 and 4 so the
        // phone outline stays after the pages 0-to-2 phone decor ends; it slides out left during
        // page 3.
        Decor phoneBGAnim = new Decor.Builder(phoneBGView)
                .setPages(AnimationTarget.pageRange(3, 4))
                .inFront()
                .build();
        int phoneBGX = (screenWidth - phoneBGView.getDrawable().getIntrinsicWidth()) / 2;
        int phoneBGY = screenHeight - phoneBGView.getDrawable().getIntrinsicHeight();
        int phoneBGOutX = -(screenWidth + phoneBGView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty slide = new TranslationProperty(
                AnimationTarget.singlePage(3), phoneBGX, phoneBGY, phoneBGOutX, phoneBGY,
                true);

        // Two page-coloured strips, one pixel wider than the gap beside the centred phone, travel
        // with the phone on the left and right. Example: screenWidth 1080 and phone width 600 give
        // strips 241 px wide.
        ViewGroup.LayoutParams splitParam =
                new ViewGroup.LayoutParams((screenWidth - phoneView.getDrawable().getIntrinsicWidth()) / 2 + 1, screenHeight);
        View leftSplit = new View(parent.getContext());
        leftSplit.setLayoutParams(splitParam);
        leftSplit.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.background_page_1));
        Decor leftSplitAnim = new Decor.Builder(leftSplit)
                .setPages(AnimationTarget.pageRange(0, 3))
                .inFront()
                .build();
        float leftSplitX = 0;
        // phoneStartX - phoneBGX works out to screenWidth because both images share the same
        // width, so the left strip starts one screen to the right just like the phone; on page 3
        // it ends at -screenWidth.
        TranslationProperty leftSplitRise = new TranslationProperty(AnimationTarget.singlePage(0), phoneStartX - phoneBGX, phoneStartY, leftSplitX, phoneEndY, false);
        TranslationProperty leftSplitSettle = new TranslationProperty(AnimationTarget.singlePage(1), leftSplitX, phoneEndY, leftSplitX, phoneBottomY, false);
        TranslationProperty leftSplitSlide = new TranslationProperty(AnimationTarget.singlePage(3), leftSplitX, phoneBottomY, phoneBGOutX - phoneBGX, phoneBottomY, false);

        View rightSplit = new View(parent.getContext());
        rightSplit.setLayoutParams(splitParam);
        rightSplit.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.background_page_1));
        Decor rightSplitAnim = new Decor.Builder(rightSplit)
                .setPages(AnimationTarget.pageRange(0, 3))
                .inFront()
                .build();
        // The right strip keeps its left edge on the phone's right edge at every stage; with the
        // 1080 and 600 example it ends page 3 at -840 + 600 = -240.
        int rightSplitStartX = phoneStartX + phoneView.getDrawable().getIntrinsicWidth();
        int rightSplitX = phoneEndX + phoneView.getDrawable().getIntrinsicWidth();
        TranslationProperty rightSplitRise = new TranslationProperty(AnimationTarget.singlePage(0), rightSplitStartX, phoneStartY, rightSplitX, phoneEndY, false);
        TranslationProperty rightSplitSettle = new TranslationProperty(AnimationTarget.singlePage(1), rightSplitX, phoneEndY, rightSplitX, phoneBottomY, false);
        int rightSplitOutX = phoneBGOutX + phoneView.getDrawable().getIntrinsicWidth();
        TranslationProperty rightSplitSlide = new TranslationProperty(AnimationTarget.singlePage(3), rightSplitX, phoneBottomY, rightSplitOutX, phoneBottomY, false);

        // The board is the phone's screen area, 90 percent of its width and 6/7 of its height,
        // kept bottom-aligned with the phone at every stage.
        ViewGroup.LayoutParams param =
                new ViewGroup.LayoutParams(phoneView.getDrawable().getIntrinsicWidth() * 9 / 10, phoneView.getDrawable().getIntrinsicHeight() * 6 / 7);
        View phoneBoard = new View(parent.getContext());
        phoneBoard.setLayoutParams(param);
        phoneBoard.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.background_ani_device_board));
        Decor boardUpAnim = new Decor.Builder(phoneBoard)
                .setPages(AnimationTarget.pageRange(0, 2))
                .inFront()
                .build();
        int boardStartX = screenWidth + (screenWidth - param.width) / 2;
        // Bottom alignment: board top = phone top + phone height - board height, used for start,
        // rest and settled positions alike.
        int boardStartY = phoneStartY + phoneView.getDrawable().getIntrinsicHeight() - param.height;
        int boardX = (screenWidth - param.width) / 2;
        int boardY = phoneEndY + phoneView.getDrawable().getIntrinsicHeight() - param.height;
        TranslationProperty boardRise = new TranslationProperty(AnimationTarget.singlePage(0), boardStartX, boardStartY, boardX, boardY, false);
        int boardBottomY = screenHeight - param.height;
        TranslationProperty boardSettle = new TranslationProperty(AnimationTarget.singlePage(1), boardX, boardY, boardX, boardBottomY, false);

        // Assigned to the field that the item count listener switches between search image and
        // list board.
        searchView = new ImageView(parent.getContext());
        searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchView.setImageResource(R.drawable.ani_phonebg_search);
        Decor searchInAnim = new Decor.Builder(searchView)
                .setPages(AnimationTarget.pageRange(2, 3))
                .inFront()
                .build();
        int searchStartX = screenWidth + (screenWidth - searchView.getDrawable().getIntrinsicWidth()) / 2;
        int searchX = (screenWidth - searchView.getDrawable().getIntrinsicWidth()) / 2;
        int searchY = screenHeight - searchView.getDrawable().getIntrinsicHeight();
        TranslationProperty searchIn = new TranslationProperty(AnimationTarget.singlePage(2), searchStartX, searchY, searchX, searchY, false);
        int searchOutX = -(screenWidth + searchView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty searchOut = new TranslationProperty(AnimationTarget.singlePage(3), searchX, searchY, searchOutX, searchY, false);

        exitButton = new ImageView(parent.getContext());
        exitButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        exitButton.setImageResource(R.drawable.btn_exit_guide);
        Decor exitButtonInAnim = new Decor.Builder(exitButton)
                .setPages(AnimationTarget.pageRange(2, 3))
                .inFront()
                .build();
        int exitStartX = screenWidth + (screenWidth - exitButton.getDrawable().getIntrinsicWidth()) / 2;
        int exitX = (screenWidth - exitButton.getDrawable().getIntrinsicWidth()) / 2;
        int exitY = screenHeight - exitButton.getDrawable().getIntrinsicHeight() - margin;
        TranslationProperty exitIn = new TranslationProperty(AnimationTarget.singlePage(2), exitStartX, exitY, exitX, exitY, false);
        int exitOutX = -(screenWidth + exitButton.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty exitOut = new TranslationProperty(AnimationTarget.singlePage(3), exitX, exitY, exitOutX, exitY, false);

        // The list is 90 percent of the board width and starts at height 0; the item count
        // listener later sets it to recyclerHeight, the board height.
        ViewGroup.LayoutParams recyclerViewParam =
                new ViewGroup.LayoutParams(param.width * 9 / 10, 0);
        recyclerView.setLayoutParams(recyclerViewParam);
        recyclerView.setPadding(0, margin * 4 / 5, 0, 0);
        // recyclerHeight is the same value used for listY, so a non-empty list fills the board
        // from its top down to the screen bottom.
        recyclerHeight = param.height;
        Decor listInAnim = new Decor.Builder(recyclerView)
                .setPages(AnimationTarget.pageRange(2, 3))
                .inFront()
                .build();
        int listStartX = screenWidth + (screenWidth - recyclerViewParam.width) / 2;
        int listX = (screenWidth - recyclerViewParam.width) / 2;
        int listY = screenHeight - param.height;
        TranslationProperty listIn = new TranslationProperty(AnimationTarget.singlePage(2), listStartX, listY, listX, listY, false);
        int listOutX = -(screenWidth + recyclerViewParam.width) / 2;
        TranslationProperty listOut = new TranslationProperty(AnimationTarget.singlePage(3), listX, listY, listOutX, listY, false);

        ImageView tipText = new ImageView(parent.getContext());
        tipText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tipText.setImageResource(R.drawable.ani_guide3_title);
        Decor tipTextAnim = new Decor.Builder(tipText)
                .setPages(AnimationTarget.pageRange(1, 2))
                .inFront()
                .build();
        int tipX = (screenWidth - tipText.getDrawable().getIntrinsicWidth()) / 2;
        // Vertically centres the title in the space above the settled phone. Example: screenHeight
        // 1920, phone 1200 and title 120 give (1920 - 1200 - 120) / 2 = 300.
        int topMargin = (screenHeight - phoneView.getDrawable().getIntrinsicHeight() - tipText.getDrawable().getIntrinsicHeight()) / 2;
        int tipStartY = screenHeight - margin * 2;
        TranslationProperty tipRise = new TranslationProperty(AnimationTarget.singlePage(1), tipX, tipStartY, tipX, topMargin, false);
        int tipOutX = -(screenWidth + tipText.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty tipSlide = new TranslationProperty(AnimationTarget.singlePage(2), tipX, topMargin, tipOutX, topMargin, false);

        ImageView btLogoView = new ImageView(parent.getContext());
        btLogoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btLogoView.setImageResource(R.drawable.ani_btlogo);
        Decor btLogoAnim = new Decor.Builder(btLogoView)
                .setPages(AnimationTarget.pageRange(1, 2))
                .inFront()
                .build();
        int logoStartX = (screenWidth - btLogoView.getDrawable().getIntrinsicWidth()) / 2;
        // The logo moves from boardY + margin to boardBottomY + margin, the same distance as the
        // board's own settle, so it appears fixed on the board while page 1 scrolls.
        int logoStartY = boardY + margin;
        int logoX = (screenWidth - btLogoView.getDrawable().getIntrinsicWidth()) / 2;
        int logoY = boardBottomY + margin;
        TranslationProperty logoRise = new TranslationProperty(AnimationTarget.singlePage(1), logoStartX, logoStartY, logoX, logoY, false);
        int logoOutX = -(screenWidth + btLogoView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty logoSlide = new TranslationProperty(AnimationTarget.singlePage(2), logoX, logoY, logoOutX, logoY, false);

        btStatusIcon = new ImageView(parent.getContext());
        btStatusIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts with failIcon, which onCreate loads before this method runs, so the icon's x
        // below is centred on failIcon's width; onResume corrects slideAnimator when the icon
        // changes.
        btStatusIcon.setImageDrawable(failIcon);
        Decor tipBTAnim = new Decor.Builder(btStatusIcon)
                .setPages(AnimationTarget.pageRange(1, 2))
                .inFront()
                .build();
        int iconStartX = (screenWidth - btStatusIcon.getDrawable().getIntrinsicWidth()) / 2;
        int iconStartY = logoStartY + btLogoView.getDrawable().getIntrinsicHeight() + margin;
        int iconX = (screenWidth - btStatusIcon.getDrawable().getIntrinsicWidth()) / 2;
        int iconY = logoY + btLogoView.getDrawable().getIntrinsicHeight() + margin;
        // Uses ParallaxAnimator, not TranslationProperty, and is stored in slideAnimator, the one
        // property whose start x is changed after creation.
        slideAnimator = new ParallaxAnimator(AnimationTarget.singlePage(1),
                iconStartX,
                iconStartY,
                iconX,
                iconY,
                false);
        int iconOutX = -(screenWidth + btStatusIcon.getDrawable().getIntrinsicWidth()) / 2;
        ParallaxAnimator iconSlide = new ParallaxAnimator(AnimationTarget.singlePage(2),
                iconX,
                iconY,
                iconOutX,
                iconY,
                false);

        ImageView guide4TitleView = new ImageView(parent.getContext());
        guide4TitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        guide4TitleView.setImageResource(R.drawable.ani_guide4_title);

        ImageView qlinkView = new ImageView(parent.getContext());
        qlinkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        qlinkView.setImageResource(R.drawable.guide_qlinklogo);
        Decor guide4TitleInAnim = new Decor.Builder(guide4TitleView)
                .setPages(AnimationTarget.pageRange(2, 3))
                .inFront()
                .build();
        int titleStartX = screenWidth + (screenWidth - guide4TitleView.getDrawable().getIntrinsicWidth()) / 2;
        // The page-2 title sits directly above the Q Link logo, which is centred with the phone in
        // the space above it.
        int titleY = (screenHeight - phoneView.getDrawable().getIntrinsicHeight() - qlinkView.getDrawable().getIntrinsicHeight()) / 2
                - guide4TitleView.getDrawable().getIntrinsicHeight();
        int titleX = (screenWidth - guide4TitleView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty titleIn = new TranslationProperty(AnimationTarget.singlePage(2), titleStartX, titleY, titleX, titleY, false);
        int titleOutX = -(screenWidth + guide4TitleView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty titleOut = new TranslationProperty(AnimationTarget.singlePage(3), titleX, titleY, titleOutX, titleY, false);

        Decor qlinkInAnim = new Decor.Builder(qlinkView)
                .setPages(AnimationTarget.pageRange(2, 4))
                .inFront()
                .build();
        int qlinkStartX = screenWidth + (screenWidth - qlinkView.getDrawable().getIntrinsicWidth()) / 2;
        // The logo is centred in the space above the phone, then shifted down by half a margin.
        int qlinkY = (screenHeight - phoneView.getDrawable().getIntrinsicHeight() - qlinkView.getDrawable().getIntrinsicHeight()) / 2 + margin / 2;
        int qlinkX = (screenWidth - qlinkView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty qlinkIn = new TranslationProperty(AnimationTarget.singlePage(2), qlinkStartX, qlinkY, qlinkX, qlinkY, false);
        int qlinkEndY = qlinkView.getDrawable().getIntrinsicHeight() * 3 + margin;
        TranslationProperty qlinkDown = new TranslationProperty(AnimationTarget.singlePage(3), qlinkX, qlinkY, qlinkX, qlinkEndY, false);
        // On page 2 the logo stays at 0.77 scale; during page 3 it grows back to full size while
        // moving down to 3 logo heights plus margin.
        com.valvidor.sparklemotion.animation.ScaleProperty toSmall = new com.valvidor.sparklemotion.animation.ScaleProperty(AnimationTarget.singlePage(2),
                0.77f, 0.77f, 0.77f, 0.77f);
        com.valvidor.sparklemotion.animation.ScaleProperty growUpAndDown = new com.valvidor.sparklemotion.animation.ScaleProperty(AnimationTarget.singlePage(3),
                0.77f, 0.77f,
                1.0f, 1.0f);

        menuIcon = new ImageView(parent.getContext());
        menuIcon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuIcon.setImageResource(R.drawable.menu_btdisable);
        Decor menuButtonInAnim = new Decor.Builder(menuIcon)
                .setPages(AnimationTarget.pageRange(1, 2))
                .inFront()
                .build();
        int menuStartX = (screenWidth - menuIcon.getDrawable().getIntrinsicWidth()) / 2;
        // The menu icon starts phone height - 5 * margin below its resting spot at the screen
        // bottom. Example: phone 1200 and margin 100 give 700 px, rises on page 1 and drops back
        // the same way on page 2.
        int menuStartY = screenHeight - menuIcon.getDrawable().getIntrinsicHeight() + phoneView.getDrawable().getIntrinsicHeight() - margin * 5;
        int menuX = (screenWidth - menuIcon.getDrawable().getIntrinsicWidth()) / 2;
        int menuY = screenHeight - menuIcon.getDrawable().getIntrinsicHeight();
        TranslationProperty menuRise = new TranslationProperty(AnimationTarget.singlePage(1), menuStartX, menuStartY, menuX, menuY, false);
        TranslationProperty menuDrop = new TranslationProperty(AnimationTarget.singlePage(2), menuX, menuY, menuX, menuStartY, false);

        sparkle.animate(tipRise, tipSlide).on(tipTextAnim);
        sparkle.animate(boardRise, boardSettle).on(boardUpAnim);
        sparkle.animate(searchIn, searchOut).on(searchInAnim);
        sparkle.animate(exitIn, exitOut).on(exitButtonInAnim);
        sparkle.animate(listIn, listOut).on(listInAnim);
        // One fadeIn instance fades the logo, status icon and menu icon together over page 1.
        sparkle.animate(logoRise, fadeIn, logoSlide).on(btLogoAnim);
        sparkle.animate(slideAnimator, fadeIn, iconSlide).on(tipBTAnim);
        sparkle.animate(leftSplitRise, leftSplitSettle, leftSplitSlide).on(leftSplitAnim);
        sparkle.animate(rightSplitRise, rightSplitSettle, rightSplitSlide).on(rightSplitAnim);
        sparkle.animate(menuRise, fadeIn, menuDrop).on(menuButtonInAnim);
        sparkle.animate(rise, settle).on(phoneAnim);
        sparkle.animate(slide).on(phoneBGAnim);
        sparkle.animate(titleIn, titleOut).on(guide4TitleInAnim);
        sparkle.animate(qlinkIn, toSmall, qlinkDown, growUpAndDown).on(qlinkInAnim);
        // The exit button leaves the guide without choosing a device: Main is started and finish
        // removes this activity from the back stack.
        TintHelper.setTintedClickListener(exitButton, R.drawable.btn_exit_guide, R.drawable.btn_exit_guide_tap, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMain = new Intent(Navigation.this, Main.class);
                // The exit path opens Main with the noDevice flag and no saved device.
                toMain.putExtra("noDevice", true);
                startActivity(toMain);
                finish();
            }
        });
    }

    /**
     * Builds the page-4 content: a title, an image and a tick button that slide in from the right
     * and fade in over page 3. Their y positions split the screen below a fixed top band into
     * fifths.
     */
    private void addPageFourAnimations(SparkleViewPagerLayout parent, SparkleMotion sparkle) {
        Drawable tipText = ContextCompat.getDrawable(this, R.drawable.ani_guide5_title);
        Drawable qlinkView = ContextCompat.getDrawable(this, R.drawable.guide_qlinklogo);
        int logoImageMargin = tipText.getIntrinsicHeight();
        // The top band is the title height plus 3 logo heights plus 1.3 logo heights (truncated).
        // Example: title 100 and logo 80 give 100 + 240 + 104 = 444.
        logoImageMargin += qlinkView.getIntrinsicHeight() * 3 + (int) (qlinkView.getIntrinsicHeight() * 1.3f);

        ImageView titleView = new ImageView(parent.getContext());
        titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setImageDrawable(tipText);
        Decor tipInButtonAnim = new Decor.Builder(titleView)
                .setPages(AnimationTarget.pageRange(3, 4))
                .inFront()
                .build();
        int startX = screenWidth + (screenWidth - titleView.getDrawable().getIntrinsicWidth()) / 2;
        // With screenHeight 1920 and a 444 px band, each fifth of the remaining 1476 px is 295 px;
        // a 100 px title is centred in the first fifth at (295 - 100) / 2 + 444 = 541.
        int startY = ((screenHeight - logoImageMargin) / 5 - titleView.getDrawable().getIntrinsicHeight()) / 2 + logoImageMargin;
        int endX = (screenWidth - titleView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty rise = new TranslationProperty(AnimationTarget.singlePage(3), startX, startY, endX, startY, false);

        ImageView bView = new ImageView(parent.getContext());
        bView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bView.setImageResource(R.drawable.ani_b_guide5);
        Decor bViewInButtonAnim = new Decor.Builder(bView)
                .setPages(AnimationTarget.pageRange(3, 4))
                .inFront()
                .build();
        int bStartX = screenWidth + (screenWidth - bView.getDrawable().getIntrinsicWidth()) / 2;
        // The image's top sits at the start of the second fifth: 295 + 444 = 739 in the same
        // example.
        int bY = (screenHeight - logoImageMargin) / 5 + logoImageMargin;
        int bEndX = (screenWidth - bView.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty bRise = new TranslationProperty(AnimationTarget.singlePage(3), bStartX, bY, bEndX, bY, false);

        FrameLayout connectAffirmation = new FrameLayout(parent.getContext());
        connectAffirmation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView tickBG = new ImageView(parent.getContext());
        FrameLayout.LayoutParams tickBGparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tickBG.setLayoutParams(tickBGparams);
        tickBG.setImageResource(R.drawable.ani_guide5_tickbg);
        ImageView tick = new ImageView(parent.getContext());
        FrameLayout.LayoutParams tickParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tick.setLayoutParams(tickParams);
        tick.setImageResource(R.drawable.ani_guide5_tick);
        // Centring the tick inside the FrameLayout puts it over the middle of its background
        // image.
        tickParams.gravity = Gravity.CENTER;
        connectAffirmation.addView(tickBG);
        connectAffirmation.addView(tick);
        Decor connectAffirmationAnim = new Decor.Builder(connectAffirmation)
                .setPages(AnimationTarget.pageRange(3, 4))
                .inFront()
                .build();
        int tickStartX = screenWidth + (screenWidth - tickBG.getDrawable().getIntrinsicWidth()) / 2;
        // The tick button is centred in the third fifth. Example: 1476 * 2 / 5 = 590, plus 444 is
        // 1034, plus (295 - 200) / 2 = 47 for a 200 px background gives 1081.
        int tickY = (screenHeight - logoImageMargin) * 2 / 5 + logoImageMargin
                + ((screenHeight - logoImageMargin) / 5 - tickBG.getDrawable().getIntrinsicHeight()) / 2;
        int tickEndX = (screenWidth - tickBG.getDrawable().getIntrinsicWidth()) / 2;
        TranslationProperty tickRise = new TranslationProperty(AnimationTarget.singlePage(3), tickStartX, tickY, tickEndX, tickY, false);

        // A single alpha property fades all three page-4 decors in from 0 to 1 over page 3.
        com.valvidor.sparklemotion.animation.AlphaProperty titleAlpha = new com.valvidor.sparklemotion.animation.AlphaProperty(AnimationTarget.singlePage(3), 0f, 1f);
        sparkle.animate(rise, titleAlpha).on(tipInButtonAnim);
        sparkle.animate(bRise, titleAlpha).on(bViewInButtonAnim);
        sparkle.animate(tickRise, titleAlpha).on(connectAffirmationAnim);
        TintHelper.setClickListenerWithTint(connectAffirmation, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected device the tap only moves the pager back: to page 3 with
                // Bluetooth on, else to page 2, where the page rules take over.
                if (deviceAdapter.getSelectedDevice() == null) {
                    if (bleManager.isBluetoothEnabled()) {
                        pagerLayout.getViewPager().setCurrentItem(3);
                    } else {
                        pagerLayout.getViewPager().setCurrentItem(2);
                    }
                    return;
                }
                TideQConnection conn = new TideQConnection(getApplicationContext());
                // The selected device's address is stored through TideQConnection before Main
                // opens, and this guide is finished so Back does not return to it.
                conn.saveLastDeviceAddress(deviceAdapter.getSelectedDevice().getDevice().getAddress());
                Intent toMain = new Intent(Navigation.this, Main.class);
                startActivity(toMain);
                finish();
            }
        });
    }
}
