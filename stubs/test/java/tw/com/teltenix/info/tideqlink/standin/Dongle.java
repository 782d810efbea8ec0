package tw.com.teltenix.info.tideqlink.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the "Tide Q Link" keyboard dongle, played on Robolectric's Bluetooth shadows. It is
 * in range and advertises its name with its address and a signal level; it accepts a GATT
 * connection (or refuses one when told), offers service fff0 with version fff1, keyboard fff2 and
 * notify fff3, acknowledges each write, answers the version read after a radio round trip (the
 * phone refuses writes until then, as it allows one outstanding request), answers RSSI reads on a
 * live link with the level set here, and turns the key reports it receives back into the text that a computer would see typed.
 */
public class Dongle {
    public static final String NAME = "Tide Q Link";

    private static final String KEYS = "abcdefghijklmnopqrstuvwxyz1234567890\n\u001b\b\t -=[]\\#;'`,./";
    private static final String SHIFTED_KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\n\u001b\b\t _+{}|~:\"~<>?";

    public final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private int rssi;
    private boolean refuseNext;
    private BluetoothGatt gatt;
    private final StringBuilder typed = new StringBuilder();
    private final List<Integer> reportsPerWrite = new ArrayList<>();

    public Dongle(BluetoothAdapter adapter, String address, int rssi) {
        this.adapter = adapter;
        this.address = address;
        this.rssi = rssi;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The next LE scan that starts reports this dongle's advertisement (name AD type 0x09). */
    public void advertise() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** The level that later RSSI reads answer with. */
    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** The next connection attempt fails (status 133, as a busy or lost dongle answers). */
    public void refuseNextConnection() {
        refuseNext = true;
    }

    /** Drops the link, as when the dongle is unplugged. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public synchronized String typed() {
        return typed.toString();
    }

    /** How many key reports each write carried, in order. */
    public synchronized List<Integer> reportsPerWrite() {
        return new ArrayList<>(reportsPerWrite);
    }

    /**
     * Runs the main looper and waits, up to ten seconds, until the computer shows this text; the
     * app writes from its own threads.
     */
    public String awaitTyped(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !typed().equals(text); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The app hears the last acknowledgement just after the dongle has typed; then its 500 ms.
        Thread.sleep(50);
        for (int i = 0; i < 6; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return typed();
    }

    private synchronized void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(new byte[]{1});
        service.addCharacteristic(version);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff3"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.setRssi(rssi);
        final BluetoothGattCallback app = shadow.getGattCallback();
        // The dongle reads every write on the air before the app hears its acknowledgement.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // The stack reports each state change later, a disconnection too: never inside disconnect().
                new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicRead(g, c, status);
                }, 20);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onReadRemoteRssi(final BluetoothGatt g, final int level, final int status) {
                // Only a link that is up answers, after a radio round trip.
                if (shadow.isConnected()) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> app.onReadRemoteRssi(g, level, status), 20);
                }
            }
        });
        // The stack reports the connection after connectGatt has returned, not inside it.
        if (refuseNext) {
            refuseNext = false;
            new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, 133,
                    BluetoothGatt.STATE_DISCONNECTED));
        } else {
            new Handler(Looper.getMainLooper()).post(gatt::connect);
        }
    }

    /** A packet is a length byte (twice the report count), a zero, then (modifier, key) pairs. */
    private synchronized void receive(byte[] packet) {
        int length = packet[1] == 0 ? packet[0] & 0xff : 0;
        reportsPerWrite.add(length / 2);
        for (int i = 2; i + 1 < packet.length && i < length + 2; i += 2) {
            int modifier = packet[i] & 0xff;
            int key = packet[i + 1] & 0xff;
            boolean shift = (modifier & 0x22) != 0;
            String name;
            if (key >= 0x04 && key < 0x04 + KEYS.length()) {
                name = String.valueOf((shift ? SHIFTED_KEYS : KEYS).charAt(key - 0x04));
            } else if (key >= 0x3a && key <= 0x45) {
                name = "<F" + (key - 0x39) + ">";
            } else {
                name = String.format("<%02x>", key);
            }
            if ((modifier & ~0x22) != 0) {
                typed.append(String.format("<%02x+%s>", modifier, name));
            } else if (name.equals("\b")) {
                typed.setLength(Math.max(0, typed.length() - 1));
            } else {
                typed.append(name);
            }
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
