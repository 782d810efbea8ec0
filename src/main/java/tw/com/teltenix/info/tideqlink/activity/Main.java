/*
 * Runs the scanning screen: a camera view decodes barcodes, and each accepted result is filtered,
 * reshaped by the user's settings, and then either sent as text over the Bluetooth LE link or, in
 * offline mode, saved as a record. refresh is the central state check. It is called on resume,
 * after permission grants and on Bluetooth or link changes, and it walks through permissions,
 * Bluetooth state and connection until it either starts scanning or shows a waiting state in the
 * overlay. The sending flag is shared by the result handler, the overlay buttons and the link
 * callbacks. It drops new results and popup clicks until resumeScanning or a link or Bluetooth
 * event clears it. The settings and records popups stop the camera while they are shown and
 * restart scanning when hidden.
 */
package tw.com.teltenix.info.tideqlink.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.BleScanner;
import app.bluetooth.ToastHelper;
import app.permission.PermissionHelper;
import tw.com.teltenix.info.tideqlink.R;
import tw.com.teltenix.info.tideqlink.ble.KeyCodeMap;
import tw.com.teltenix.info.tideqlink.ble.TideQConnection;
import tw.com.teltenix.info.tideqlink.database.RecordDao;
import tw.com.teltenix.info.tideqlink.model.Record;
import tw.com.teltenix.info.tideqlink.view.Barcode;
import tw.com.teltenix.info.tideqlink.view.CameraView;
import tw.com.teltenix.info.tideqlink.view.CodeFormat;
import tw.com.teltenix.info.tideqlink.view.DetectOverlayView;
import tw.com.teltenix.info.tideqlink.view.RecordsView;
import tw.com.teltenix.info.tideqlink.view.SettingView;

public class Main extends BaseActivity {
    CameraView cameraView;

    MediaPlayer beepPlayer;

    /**
     * The records list popup; it is a child view of rootLayout, shown and hidden in place rather
     * than as a separate window.
     */
    RecordsView resultDialog;

    /**
     * Holds offline scan records; the result handler inserts into it only in manual mode.
     */
    RecordDao historyStore;

    DetectOverlayView statusView;

    /**
     * Created lazily by initDeviceLink, so it stays null until the first refresh that gets past
     * the noDevice check; onDestroy checks for null before disconnecting.
     */
    TideQConnection deviceLink;

    FrameLayout rootLayout;

    SettingView menuPopup;

    /**
     * Built by initBluetoothHelper and set back to null by resetBluetooth when offline mode
     * starts, so a later refresh builds and registers a new one.
     */
    BleScanner bluetoothHelper;

    PermissionHelper permissionHelper;

    @Override
    public void onBackPressed() {
        // Back closes the settings popup first, then the records popup, and leaves the activity
        // only when neither is shown.
        if (menuPopup.isShown()) {
            menuPopup.hide();
            return;
        }

        if (resultDialog.isShown()) {
            resultDialog.hide();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while scanning; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getIntent() != null) {
            // A true noDevice extra makes every refresh stop at the finding-device state before
            // any permission, Bluetooth or link work.
            noDevice = getIntent().getBooleanExtra("noDevice", false);
        }

        rootLayout = new FrameLayout(this);

        setContentView(rootLayout);

        beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);

        historyStore = new RecordDao(this);

        // FrameLayout stacks children in add order, so the overlay draws over the camera preview
        // and the two popups draw over both, with the records popup on top.
        cameraView = new CameraView(this);
        rootLayout.addView(cameraView);

        statusView = new DetectOverlayView(this);
        rootLayout.addView(statusView);

        menuPopup = new SettingView(this);
        rootLayout.addView(menuPopup);

        resultDialog = new RecordsView(this);
        rootLayout.addView(resultDialog);

        // Splash writes this from the camera-flash system feature; the default of false applies if
        // the key was never stored.
        boolean supportedFlash = getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("supportedFlash", false);

        statusView.setSupportedFlash(supportedFlash);

        statusView.setOnBehavior(new DetectOverlayView.BehaviorListener() {
            @Override
            public void onOfflineClick() {
                // Offline mode: results become stored records instead of sends, and the Bluetooth
                // helper is unregistered and dropped before scanning starts.
                manualMode = true;
                resetBluetooth();
            }

            @Override
            public void onSettingsClick(View view) {
                // The settings popup cannot open while a result is being sent; the click is
                // ignored.
                if (sending) {
                    return;
                }

                // The camera is fully stopped while the popup covers it; the hide listener
                // restarts scanning.
                stopScanning();

                statusView.removeCurrentLayout();

                menuPopup.show(view, new SettingView.OnHideListener() {
                    @Override
                    public void onHidden() {
                        startScanning();

                        cameraView.setResultHandler(scanResultHandler);
                    }
                });
            }

            @Override
            public void onRecordsClick(View view) {
                if (sending) {
                    return;
                }

                stopScanning();

                statusView.removeCurrentLayout();

                RecordsView.OnRecordActionListener onItemListener = null;

                // records can only be sent while a device is connected
                if (!manualMode) {
                    onItemListener = new RecordsView.OnRecordActionListener() {
                        @Override
                        public void onRecordAction(int pos, Record record, RecordsView.RecordsAdapter adapter) {
                            if (sending) {
                                return;
                            }

                            // Set before the dialog appears, so further taps, scan results and
                            // popup clicks are dropped until onSendComplete clears it.
                            sending = true;

                            progressDialog = ProgressDialog.show(Main.this, "傳送中", "請稍後");
                            // The progress dialog copies the activity's system UI visibility
                            // flags, so its window keeps the same bars hidden or shown.
                            progressDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                            deviceLink.sendText(record.getCode(), new TideQConnection.SendListenerAdapter() {
                                @Override
                                public void onSendComplete() {
                                    // The flag is cleared on the callback's own thread; only the
                                    // dialog dismissal is posted to the UI thread.
                                    sending = false;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgress();
                                        }
                                    });
                                }
                            });
                        }
                    };
                }

                resultDialog.show(view, new RecordsView.OnHideListener() {
                    @Override
                    public void onHide() {
                        startScanning();

                        cameraView.setResultHandler(scanResultHandler);
                    }
                }, onItemListener);
            }

            @Override
            public void onUpdateClick() {

            }

            @Override
            public void onScanModeChanged(boolean autoMode) {
                if (autoMode) {
                    // The overlay's tag records whether the screen is pressed; false means results
                    // are ignored until ACTION_DOWN attaches the handler.
                    statusView.setTag(false);

                    statusView.setTipText("觸屏開始掃描", Color.parseColor("#bc1011"));

                    cameraView.setResultHandler(null);

                    // results are only handled while the screen is touched
                    statusView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // A null tag becomes the string "null", which Boolean.valueOf
                                    // reads as false, so an untagged view counts as not pressed;
                                    // the guard also makes repeated downs act once.
                                    if (!Boolean.valueOf(String.valueOf(v.getTag()))) {
                                        v.setTag(true);

                                        cameraView.setResultHandler(scanResultHandler);

                                        statusView.setTipText("掃描中", Color.parseColor("#12a8ab"));
                                    }
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    if (Boolean.valueOf(String.valueOf(v.getTag()))) {
                                        v.setTag(false);

                                        cameraView.setResultHandler(null);

                                        statusView.setTipText("觸屏開始掃描", Color.parseColor("#bc1011"));
                                    }
                                    // Because the listener consumes every event, performClick is
                                    // called by hand on release.
                                    statusView.performClick();
                                    return true;
                            }
                            // Any other action, such as ACTION_MOVE, is consumed with no change.
                            return true;
                        }
                    });
                } else {
                    // Continuous mode: the tag is set to true and the touch listener is removed,
                    // so results are handled without a press.
                    statusView.setTag(true);

                    statusView.setTipText("掃描中", Color.parseColor("#12a8ab"));

                    statusView.setOnTouchListener(null);

                    cameraView.setResultHandler(scanResultHandler);
                }
            }

            @Override
            public void onFlashClick(View view) {
                // The icon is chosen after toggling, from the flash state the camera reports.
                cameraView.toggleFlash();
                if (cameraView.getFlash()) {
                    ((ImageView) view).setImageResource(R.drawable.btn_flashlighton);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.btn_flashlightoff);
                }
            }

            @Override
            public void onBackClick() {
                if (sending) {
                    return;
                }

                stopScanning();

                statusView.clearScanArea();

                // Leaving offline mode: stopScanning has already released the camera, and refresh
                // then rebuilds the Bluetooth helper and tries to reconnect.
                manualMode = false;

                refresh();
            }

            @Override
            public void onRetry() {
                // Clearing the stored address means Splash routes the next launch to Navigation;
                // the cleared task leaves Navigation as the only screen.
                new TideQConnection(Main.this).clearLastDeviceAddress();

                Intent intent = new Intent(Main.this, Navigation.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("changeDevice", true);

                startActivity(intent);

                finish();
            }
        });

        permissionHelper = new PermissionHelper(this);
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the camera, the beep player, the link and the Bluetooth helper, each
        // guarded by its own flag or null check.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (cameraStarted) {
            cameraStarted = false;

            cameraView.stopCamera();
        }

        beepPlayer.release();

        if (deviceLink != null) {
            deviceLink.disconnect();
        }

        if (bluetoothHelper != null) {
            bluetoothHelper.unregister();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // pendingRequest decides which helper receives the result. refresh sets it before asking
        // for a permission or showing the Bluetooth state; while it is -1, neither helper is called.
        switch (pendingRequest) {
            case bluetoothRequest:
                bluetoothHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case permissionRequest:
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the screen re-runs the state check, so changes made while away are picked
        // up.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The camera is released whenever the screen is no longer visible; the refresh in onResume
        // starts it again once the link is connected.
        stopScanning();
    }

    private boolean noDevice;

    /**
     * True from an accepted scan or a record send until its completion; it guards scan results,
     * popup clicks and the back button.
     */
    private boolean sending;

    /**
     * Offline mode, entered from the overlay's offline button; in this mode results become stored
     * records and connect attempts are skipped.
     */
    private boolean manualMode;

    final private int bluetoothRequest = 0;
    final private int permissionRequest = 1;

    /**
     * Keeps its last value after a result is handled; only refresh changes it.
     */
    private int pendingRequest = -1;

    /**
     * Checks run in a fixed order: noDevice, location permission, camera permission, Bluetooth on,
     * link connected. Each failing check pauses scanning and shows the matching overlay state, and
     * a grant, a Bluetooth state change or a link callback calls refresh again, so the chain
     * resumes from the top until it reaches startScanning.
     */
    void refresh() {
        if (noDevice) {
            pauseScanning();

            statusView.showState(DetectOverlayView.DetectState.SHOW_FINDING_DEVICE);

            return;
        }

        // Both objects are created once and reused on later calls.
        initDeviceLink();

        initBluetoothHelper();

        // Location is checked before the camera, so a user missing both is asked for location
        // first; the camera request follows from the refresh in onGranted.
        if (permissionHelper.isPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            pauseScanning();

            pendingRequest = permissionRequest;

            permissionHelper.requestPermissions(new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    refresh();
                }
            }, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});

            return;
        }

        if (permissionHelper.isPermissionDenied(Manifest.permission.CAMERA)) {
            pauseScanning();

            pendingRequest = permissionRequest;

            statusView.showState(DetectOverlayView.DetectState.SHOW_CAMERA_PERMISSION_GRANTED);

            permissionHelper.requestPermissions(new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    refresh();
                }
            }, new String[]{Manifest.permission.CAMERA});

            return;
        }

        if (bluetoothHelper.isBluetoothEnabled()) {
            if (!deviceLink.isConnected()) {

                // With a popup open, the overlay state is left alone; onConnected also skips
                // startScanning then, leaving the restart to the popup's hide listener.
                if (!menuPopup.isShown() && !resultDialog.isShown()) {
                    pauseScanning();

                    statusView.showState(DetectOverlayView.DetectState.SHOW_FINDING_DEVICE);
                }

                if (!manualMode) {
                    // The connect attempt is delayed by 500 ms, and manual mode is checked again
                    // when it fires, so tapping offline during the wait cancels it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!manualMode) {
                                deviceLink.connect();
                            }
                        }
                    }, 500);
                }
            } else {
                // Already connected: scanning starts directly.
                startScanning();
            }
        } else {
            pauseScanning();

            // Marks that the next permission result goes to the Bluetooth helper.
            pendingRequest = bluetoothRequest;

            statusView.showState(DetectOverlayView.DetectState.SHOW_BLUETOOTH_ENABLED);
        }
    }

    void resetBluetooth() {
        // Unregistering and nulling the helper means the next refresh builds and registers a new
        // one.
        if (bluetoothHelper != null) {
            bluetoothHelper.unregister();

            bluetoothHelper = null;
        }

        // Offline scanning starts without any Bluetooth, link or permission check.
        startScanning();
    }

    void initDeviceLink() {
        if (deviceLink == null) {
            deviceLink = new TideQConnection(this);

            deviceLink.setConnectionListener(new TideQConnection.ConnectionListener() {
                @Override
                public void onConnected() {
                    // A connection that arrives in offline mode does not start scanning here.
                    if (!manualMode) {
                        if (!menuPopup.isShown() && !resultDialog.isShown()) {
                            startScanning();
                        }
                    }
                }

                @Override
                public void onDisconnected() {
                    sending = false;

                    if (menuPopup.isShown()) {
                        // Hide listeners are cleared before the popups close, so their
                        // startScanning callbacks are dropped for this close.
                        menuPopup.clearHideListener();
                        menuPopup.hide();
                    }

                    if (resultDialog.isShown()) {
                        resultDialog.clearHideListener();
                        resultDialog.hide();
                    }

                    statusView.clearScanArea();

                    dismissProgress();

                    // The camera is released before refresh, which then shows the finding-device
                    // state and schedules a reconnect.
                    stopScanning();

                    refresh();
                }

                @Override
                public void onConnectFailed() {
                    sending = false;

                    if (menuPopup.isShown()) {
                        menuPopup.clearHideListener();
                        menuPopup.hide();
                    }

                    if (resultDialog.isShown()) {
                        resultDialog.clearHideListener();
                        resultDialog.hide();
                    }

                    // Stops the camera even when scanActive is already false, as it is after
                    // pauseScanning.
                    if (cameraStarted) {
                        cameraStarted = false;

                        cameraView.stopCamera();
                    }

                    statusView.clearScanArea();

                    dismissProgress();

                    refresh();
                }
            });

            deviceLink.setRssiListener(new TideQConnection.RssiListener() {
                @Override
                public void onRssiRead(final int rssi) {
                    // The handling below is posted to the UI thread because it touches views.
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (menuPopup.isShown()) {
                                return;
                            }

                            if (resultDialog.isShown()) {
                                return;
                            }

                            statusView.setSignalLevel(rssi);

                            // stop handling scan results while the signal is weak
                            if (Math.abs(rssi) >= 90) {
                                // The weak-signal flag makes each threshold crossing act once. A
                                // reading of -95 (95 ≥ 90) detaches the handler on the first weak
                                // reading, and later weak readings return early; -70 reattaches
                                // the handler only if the weak-signal banner was showing.
                                if (statusView.isWeakSignalVisible()) {
                                    return;
                                }

                                statusView.setWeakSignalVisible(true);

                                cameraView.setResultHandler(null);
                            } else {
                                if (!statusView.isWeakSignalVisible()) {
                                    return;
                                }

                                statusView.setWeakSignalVisible(false);

                                cameraView.setResultHandler(scanResultHandler);
                            }
                        }
                    });
                }
            });
        }
    }

    void initBluetoothHelper() {
        if (bluetoothHelper == null) {
            // Built once. Bluetooth state changes drive refresh: turning Bluetooth on resumes the
            // check chain, and turning it off closes the popups, clears sending and leads refresh
            // to the enable-Bluetooth state.
            bluetoothHelper = new BleScanner.BleScannerBuilder(this)
                    .init()
                    .setStateListener(new BleScanner.NoOpStateListener() {
                        @Override
                        public void onOn() {
                            refresh();
                        }

                        @Override
                        public void onOff() {
                            if (menuPopup.isShown()) {
                                menuPopup.hide();
                            }

                            if (resultDialog.isShown()) {
                                resultDialog.hide();
                            }

                            sending = false;

                            refresh();
                        }
                    })
                    .build();

            // Registration starts the state callbacks; resetBluetooth and onDestroy unregister it.
            bluetoothHelper.register();
        }
    }

    /**
     * Detaches the result handler but leaves the camera running; stopScanning also stops the
     * camera. This does nothing when scanActive is false; stopScanning still stops a started
     * camera then.
     */
    void pauseScanning() {
        if (scanActive) {
            scanActive = false;

            cameraView.setResultHandler(null);

            statusView.stopScanning();
        }
    }

    void stopScanning() {
        // Repeated calls do nothing once both flags are false.
        if (scanActive || cameraStarted) {
            scanActive = false;

            cameraStarted = false;

            statusView.stopScanning();

            cameraView.setResultHandler(null);

            cameraView.stopCamera();
        }
    }

    /**
     * Set by startScanning and cleared by pauseScanning and stopScanning; it tracks whether
     * results are wanted, separately from whether the camera is running.
     */
    boolean scanActive = false;

    void startScanning() {
        // Each call re-applies the overlay state, the formats and the handler, so startScanning
        // can be called while already scanning; only the camera start is guarded.
        statusView.showState(DetectOverlayView.DetectState.SHOW_SCANNER_CONTROL);

        if (manualMode) {
            // Offline mode hides the signal meter because there is no link; connected mode hides
            // the back button, which is how offline mode is left.
            statusView.setSignalVisible(false);
        } else {
            statusView.setBackButtonVisible(false);
        }

        scanActive = true;

        List<CodeFormat> formats = new ArrayList<CodeFormat>();

        // Read from the settings popup on each start, so format changes take effect when the popup
        // hides and scanning restarts.
        String scannerFormatIds = menuPopup.getSettingString("scannerFormatIds");

        // A null setting uses ALL without UPC_EAN_EXTENSION. An empty string gives just the three fixed
        // ones. "CODE_39,EAN_8" yields the two parsed formats plus the three fixed ones, five in all.
        if (scannerFormatIds == null) {
            formats = CodeFormat.ALL;
            formats.remove(CodeFormat.UPC_EAN_EXTENSION);
        } else {
            String[] formatIds = scannerFormatIds.length() > 0 ? scannerFormatIds.split(",") : new String[0];

            for (String formatId : formatIds) {
                formats.add(CodeFormat.forName(formatId));
            }

            // always scanned besides the selected formats
            formats.add(CodeFormat.QR_CODE);
            formats.add(CodeFormat.EAN_13);
            formats.add(CodeFormat.CODE_128);
        }

        cameraView.setFormats(formats);

        // cameraStarted keeps the camera from being started twice; stopScanning, onConnectFailed
        // and onDestroy reset it.
        if (!cameraStarted) {
            cameraStarted = true;

            cameraView.setAutoFocus(true);

            cameraView.startCamera();
        }

        cameraView.setResultHandler(scanResultHandler);
    }

    boolean cameraStarted = false;

    /**
     * The handler attached to the camera. Detaching it with null is how every mode stops taking
     * results without stopping the preview.
     */
    private CameraView.ResultListener scanResultHandler = new CameraView.ResultListener() {
        @Override
        public void onResult(final Barcode result) {
            if (result == null) {
                return;
            }

            // Results are dropped while a previous one is still being sent or edited;
            // resumeScanning clears the flag.
            if (sending) {
                return;
            }

            // Bounds are drawn on the UI thread, and only when the decoder reported corner points.
            if (result.getPoints() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(result.getBounds().toString());

                        statusView.setScanArea(result.getBounds());
                    }
                });
            }

            String format = result.getFormat().getName();
            final String raw = result.getText();

            ToastHelper.show(
                    getApplicationContext(),
                    "format: " + format + "\ncontent: " + raw,
                    Toast.LENGTH_SHORT);

            // With the limit on, a length outside min..max is rejected: with min 4 and max 10,
            // "ABC" (3) is rejected and "ABCDE" (5) passes. A rejection shows a tip and resumes
            // scanning, with no beep, vibration or send.
            if (menuPopup.isSettingEnabled("limitDataLength")) {
                int dataLengthMax = menuPopup.getSettingInt("limitDataLengthMax");
                int dataLengthMin = menuPopup.getSettingInt("limitDataLengthMin");

                if (raw.length() < dataLengthMin || raw.length() > dataLengthMax) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setTipText("字碼不在限制範圍內", Color.parseColor("#bc1011"));
                        }
                    });

                    resumeScanning();

                    return;
                }
            }

            // Text that contains any character KeyCodeMap lacks is rejected in the same way.
            if (!KeyCodeMap.containsAllKeys(raw)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setTipText("內含不支援的字碼", Color.parseColor("#bc1011"));
                    }
                });

                resumeScanning();

                return;
            }

            String content = raw;

            switch (menuPopup.getSettingInt("caseCaps")) {
                case 1:
                    content = content.toLowerCase();
                    break;
                case 2:
                    content = content.toUpperCase();
                    break;
                default:
                    break;
            }

            // The terminator is appended before the repeat step, so each copy carries it: "ab"
            // with a tab and repeatTimes 1 gives "ab\tab\t".
            switch (menuPopup.getSettingInt("ActionAfterScan")) {
                case 1:
                    content = content + " ";
                    break;
                case 2:
                    content = content + "\t";
                    break;
                case 3:
                    content = content + "\n";
                    break;
                default:
                    break;
            }

            int repeatTimes = menuPopup.getSettingInt("repeatTimes");
            String repeatText = content;

            // repeatTimes counts extra copies: 2 turns "A" into "AAA", and 0 or a negative value
            // leaves a single copy.
            for (int i = 0; i < repeatTimes; i++) {
                repeatText = repeatText + content;
            }

            if (repeatTimes > 0) {
                content = repeatText;
            }

            // A setting of 0 turns the beep on, and 0 likewise turns vibration on below; both fire
            // before the text is sent or stored.
            if (menuPopup.getSettingInt("notifySound") == 0) {
                if (beepPlayer != null) {
                    beepPlayer.start();
                }
            }

            if (menuPopup.getSettingInt("notifyVibration") == 0) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(100);
                }
            }

            // From here on, further results are dropped until resumeScanning clears the flag after
            // the send, the store or the edit dialog.
            sending = true;

            if (!manualMode) {
                statusView.setTipText("傳送中", Color.parseColor("#12a811"));

                // Whether the text goes out as bytes follows the formatter setting, which is
                // re-read for every scan.
                deviceLink.setUseBytes(menuPopup.isFormatterEnabled());

                deviceLink.sendText(content, new TideQConnection.SendListenerAdapter() {
                    @Override
                    public void onSendComplete() {
                        resumeScanning();
                    }
                });
            } else {
                // Continuous offline scanning stores each result at once; scan-once mode opens an
                // edit dialog first.
                if (!statusView.isScanOnce()) {
                    Record record = new Record();
                    record.setCode(content);
                    record.setTime(System.currentTimeMillis());
                    historyStore.insert(record);

                    resumeScanning();
                    return;
                }

                final Record record = new Record();
                record.setCode(content);
                record.setTime(System.currentTimeMillis());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saving inserts the edited record and cancelling inserts nothing;
                        // scanning resumes only on dismiss, so sending stays true while the dialog
                        // is open.
                        RecordsView.showEditDialog(Main.this, record, new RecordsView.EmptyEditCallback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onSave(Record record) {
                                historyStore.insert(record);
                            }

                            @Override
                            public void onDismiss() {
                                resumeScanning();
                            }
                        });
                    }
                });
            }
        }
    };

    void resumeScanning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The re-arm runs 500 ms later on the UI thread and also clears the scan box and
                // the sending flag.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // In scan-once mode, when the overlay tag is not true (finger lifted in
                        // touch mode, or no tag), the preview resumes with no handler, so no
                        // result is taken until the next press. Otherwise the handler is
                        // reattached together with the scanning tip.
                        if (statusView.isScanOnce() && !Boolean.valueOf(String.valueOf(statusView.getTag()))) {
                            cameraView.resumeCameraPreview(null);
                        } else {
                            statusView.setTipText("掃描中", Color.parseColor("#12a8ab"));

                            cameraView.resumeCameraPreview(scanResultHandler);
                        }

                        statusView.clearScanArea();

                        // sending is cleared only after the delay, so results that arrive within
                        // those 500 ms are still dropped.
                        sending = false;

                        statusView.startScanning();
                    }
                }, 500);
            }
        });
    }
}
