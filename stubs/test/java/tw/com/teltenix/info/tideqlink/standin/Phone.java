package tw.com.teltenix.info.tideqlink.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone around the app under Robolectric: Bluetooth on, location on, one
 * "Tide Q Link" dongle in range, a back camera with a flash, a media player that plays the app's
 * sounds, and the permissions that a user allows.
 */
public class Phone {
    public static final String DONGLE_ADDRESS = "C0:FF:EE:00:00:01";

    public final Application application;
    public final BluetoothAdapter adapter;
    public final Dongle dongle;

    private Phone() {
        // Frames follow the clock, so the app's endless animations don't keep an idle looper busy.
        ShadowChoreographer.setPaused(true);
        application = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dongle = new Dongle(adapter, DONGLE_ADDRESS, -55);
        dongle.advertise();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    public static Phone setUp() {
        return new Phone();
    }
}
