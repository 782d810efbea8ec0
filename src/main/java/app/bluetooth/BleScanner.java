/*
 * Wraps a Bluetooth adapter to start and stop low-energy scans, to check Bluetooth, location and
 * location-permission readiness, and to pass adapter state broadcasts on to a listener. A
 * BleScannerBuilder creates the instance in init, and its setters then fill in the callbacks,
 * filters and settings that startScan and stopScan read later. startScan uses the API 21 scanner
 * when a ScanCallback is set and the platform scanner exists, and otherwise falls back to the
 * older LeScanCallback path; stopScan repeats that choice. register and unregister attach and
 * detach the state receiver on the activity, and the activity must forward permission results
 * through onRequestPermissionsResult.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import app.permission.PermissionHelper;

import java.util.List;

public class BleScanner {
    /**
     * Tag for log lines, taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Stops a second startScan from starting another scan; stopScan and unregister clear it.
     */
    private boolean scanning;
    /**
     * Starts out true because the receiver is attached only by register.
     */
    private boolean unregistered = true;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner leScanner;
    private AdapterStateListener stateListener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private Activity activity;
    private PermissionHelper permissionHelper;
    /**
     * While registered, receives adapter and connection state broadcasts and maps each known state
     * to one listener method.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceive(Context context, Intent intent) {
            if (stateListener == null) return;

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    || intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // State-change broadcasts carry EXTRA_STATE and connection broadcasts carry
                // EXTRA_CONNECTION_STATE, so the nested lookup takes whichever one is present. If
                // neither is present it yields ERROR, which matches no case, so no listener method
                // is called.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));
                switch (state) {
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        stateListener.onDisconnected();
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        stateListener.onConnecting();
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        stateListener.onConnected();
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        stateListener.onDisconnecting();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        stateListener.onOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        stateListener.onTurningOn();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        stateListener.onOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stateListener.onTurningOff();
                        break;
                }
            }
        }
    };

    /**
     * Private, so instances come only from BleScannerBuilder.
     */
    private BleScanner(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class BleScannerBuilder {
        private Activity activity;
        private BleScanner bleScanner;

        public BleScannerBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Must run before any setter and before build, because it creates the scanner they write
         * into; without it the setters throw NullPointerException and build returns null. Throws
         * IllegalStateException when the system reports no Bluetooth adapter.
         */
        public BleScannerBuilder init() {
            bleScanner = new BleScanner(activity);
            bleScanner.permissionHelper = new PermissionHelper(activity);
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bleScanner.adapter = bluetoothManager.getAdapter();

            if (bleScanner.adapter == null) {
                throw new IllegalStateException("此裝置不支援低功耗藍芽裝置");
            }

            return this;
        }

        public BleScannerBuilder setStateListener(AdapterStateListener stateListener) {
            bleScanner.stateListener = stateListener;
            return this;
        }

        public BleScannerBuilder setLeScanCallback(BluetoothAdapter.LeScanCallback scanCallback) {
            bleScanner.leScanCallback = scanCallback;
            return this;
        }

        /**
         * Filters and settings take effect only when both are non-null; otherwise startScan runs
         * an unfiltered scan with this callback.
         */
        public BleScannerBuilder setScanOptions(List<ScanFilter> scanFilters,
                ScanSettings scanSettings, ScanCallback scanCallback) {
            bleScanner.scanCallback = scanCallback;
            bleScanner.scanFilters = scanFilters;
            bleScanner.scanSettings = scanSettings;
            return this;
        }

        public BleScanner build() {
            return bleScanner;
        }
    }

    /**
     * Only asks the system to show its enable-Bluetooth prompt and does not track the answer, so
     * callers have to check isBluetoothEnabled again.
     */
    public void requestEnable() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(enableBtIntent);
    }

    /**
     * Must be called from the activity's own permission result handler, or the callback given to
     * ensurePermissions never runs.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true when scanning may go ahead. False means a request was just launched, and
     * permissionCallback runs later only if the first requested permission is granted.
     */
    public boolean ensurePermissions(PermissionHelper.PermissionCallback permissionCallback) {
        // permissions are requested only when neither location permission is granted
        if (permissionHelper.isPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
                && permissionHelper.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionHelper.requestPermissions(permissionCallback,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            return false;
        }

        return true;
    }

    public boolean isUnregistered() {
        return unregistered;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    /**
     * Below Android M no check is made and the result is true; from M on, either the GPS provider
     * or the network provider must be enabled.
     */
    public boolean isLocationEnabled() {
        boolean pass = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager)
                    activity.getSystemService(Context.LOCATION_SERVICE);

            boolean ok = false;
            ok |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            ok |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            pass = ok;
        }

        return pass;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan() {
        // The flag is set before the callbacks are checked, so if the exception below is thrown it
        // stays true. Later calls then return early until stopScan or unregister clears it.
        if (scanning) return;
        scanning = true;

        // The platform scanner is fetched once and kept. It can stay null, and then the scan goes
        // down the older callback path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && leScanner == null) {
            leScanner = adapter.getBluetoothLeScanner();
        }

        if (leScanner != null && scanCallback != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // for API 21+
            Log.d(TAG, "startScan() called with API 21+");

            if (scanFilters != null && scanSettings != null) {
                Log.d(TAG, "with filter");
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                Log.d(TAG, "without filter");
                leScanner.startScan(scanCallback);
            }
        } else if (adapter != null && leScanCallback != null) {
            Log.d(TAG, "startScan() called with API 18+");
            adapter.startLeScan(leScanCallback);
        } else {
            // Reached when the builder got neither callback type, or got only a ScanCallback while
            // no platform scanner is available.
            throw new IllegalStateException("no callbacks found");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {
        // Cleared before the early return, so even when Bluetooth is off the next startScan is not
        // blocked.
        scanning = false;
        if (!adapter.isEnabled()) return;

        // Same branch choice as startScan, so the scan is stopped with the callback it was
        // started with.
        if (leScanner != null && scanCallback != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // for API 21+
            Log.d(TAG, "stopScan() called with API 21+");
            leScanner.stopScan(scanCallback);
        } else if (adapter != null && leScanCallback != null) {
            Log.d(TAG, "stopScan() called with API 18+");
            adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Listens for both adapter on/off changes and connection state changes; pair each call with
     * unregister.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        activity.registerReceiver(stateReceiver, filter);
        unregistered = false;
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so callers can check isUnregistered first. This method also resets scanning so a
     * later startScan is not skipped, but it does not call stopScan.
     */
    public void unregister() {
        activity.unregisterReceiver(stateReceiver);
        unregistered = true;
        scanning = false;
    }

    /**
     * Every callback is empty, so this can be passed wherever a listener is required but the state
     * events do not matter.
     */
    public static class NoOpStateListener implements AdapterStateListener {
        @Override
        public void onTurningOn() {

        }

        @Override
        public void onTurningOff() {

        }

        @Override
        public void onOn() {

        }

        @Override
        public void onOff() {

        }

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnecting() {

        }

        @Override
        public void onDisconnected() {

        }
    }

    /**
     * Has one method for each adapter or connection state that the receiver recognises.
     */
    public interface AdapterStateListener {
        void onTurningOn();
        void onTurningOff();
        void onOn();
        void onOff();
        void onConnecting();
        void onConnected();
        void onDisconnecting();
        void onDisconnected();
    }
}
