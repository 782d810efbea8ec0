/*
 * Keeps a BLE link to one saved device and types text on it by writing key packets to a GATT
 * characteristic. connect() opens GATT to the address stored in SharedPreferences. The connected
 * callback starts service discovery and an RSSI poll, and discovery picks the version, keyboard
 * and notify characteristics out of the FFF0 service. sendText queues strings; each string is
 * split into packets of at most nine entries, and every packet after the first is started from
 * onCharacteristicWrite once the previous write completes. Connection events reach their listener
 * through a Handler, while send and RSSI events arrive on the GATT callback's thread.
 */
package tw.com.teltenix.info.tideqlink.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TideQConnection extends BluetoothGattCallback {
    private final String prefKey = "lastDeviceAddress";
    private final String logTag = getClass().getSimpleName();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice remoteDevice;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic keyboardCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * connecting stops connect() from calling connectGatt twice before onConnectionStateChange
     * reports back. connected and closed are also read by the RSSI poll and send threads, and
     * volatile makes updates to them visible there.
     */
    private boolean connecting;
    private volatile boolean connected;
    private volatile boolean closed;
    /**
     * True from the first sendText until the queue drains in onCharacteristicWrite. While it is
     * set, sendText only queues. A new connection resets it.
     */
    private boolean sending;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread, and
     * connection listener calls run there.
     */
    private Handler handler;
    private ConnectionListener connectionListener;
    private RssiListener rssiListener;
    private SendListener sendListener;
    private UnmappedKeyListener unmappedListener;

    /**
     * True sends KeyMapper reports, which honour the '!' escapes. False sends each character's
     * KeyCodeMap codes with no escape handling.
     */
    private boolean useBytes = true;

    /**
     * Text mode only: the part of the current string not yet written.
     */
    private String pendingText;
    /**
     * Strings waiting to be typed. The head is the string in progress and is removed only after
     * its last packet is written.
     */
    private List<String> pendingTexts = new ArrayList<>();

    /**
     * Byte mode only: the reports of the current string not yet written, held as a view of the
     * list passed to sendBytes.
     */
    private List<byte[]> pendingChunks;

    public TideQConnection(Context context) {
        this.context = context;
        this.bluetoothAdapter =
                ((BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.handler = new Handler();
        closed = false;
    }

    /**
     * Writes the first nine reports of data as one packet and leaves the rest in pendingChunks for
     * onCharacteristicWrite. The work runs on a new thread after a 100 ms pause, so the caller,
     * which may be a GATT callback, returns at once.
     */
    private void sendBytes(final List<byte[]> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Until service discovery assigns the keyboard characteristic, this only logs a
                // warning and nothing is written.
                if (TideQConnection.this.keyboardCharacteristic != null) {
                    if (data != null && data.size() > 0) {
                        sending = true;
                        List<byte[]> toSend = null;
                        // Example with 23 reports: 9 are written now and 14 wait. The next write
                        // callback sends 9 of those and leaves 5, and the one after sends the last
                        // 5.
                        if (data.size() > 9) {
                            // split data and send
                            pendingChunks = data.subList(9, data.size());
                            toSend = data.subList(0, 9);
                        } else {
                            pendingChunks = null;
                            toSend = data;
                        }
                        keyboardCharacteristic.setValue(buildBytePacket(toSend));
                        // Android allows one outstanding GATT operation, so the next chunk is sent
                        // from onCharacteristicWrite rather than here. A write refused while a read
                        // is outstanding is tried again after the pause.
                        if (!gatt.writeCharacteristic(keyboardCharacteristic) && isConnected()) {
                            sendBytes(data);
                        }

                        StringBuilder sb = new StringBuilder();
                        for (byte[] arr : toSend) {
                            if (sb.length() > 0) {
                                sb.append(" , ");
                            }
                            sb.append(Arrays.toString(arr));
                        }
                        Log.i(logTag, "TideQFeature Sending bytes: " + sb.toString());
                    }
                } else {
                    logWarning("tideQControlKeyboard Characteristic not matched !");
                }
            }
        }).start();
    }

    /**
     * Text-mode counterpart of sendBytes: it splits by characters instead of reports and keeps the
     * remainder in pendingText.
     */
    private void sendTextChunks(final String text) {
        Log.i(logTag, "sendText: ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (TideQConnection.this.keyboardCharacteristic != null) {
                    if (text != null && text.length() > 0) {
                        sending = true;
                        String toSend = null;
                        // For "hello world" (11 characters), "hello wor" is written now and "ld"
                        // waits in pendingText.
                        if (text.length() > 9) {
                            pendingText = text.substring(9);
                            toSend = text.substring(0, 9);
                        } else {
                            pendingText = null;
                            toSend = text;
                        }
                        keyboardCharacteristic.setValue(buildTextPacket(toSend));
                        // A refused write is retried with the whole string, which recomputes the
                        // same split.
                        if (!gatt.writeCharacteristic(keyboardCharacteristic) && isConnected()) {
                            sendTextChunks(text);
                        }
                    }
                } else {
                    logWarning("tideQControlKeyboard Characteristic not matched !");
                }
            }
        }).start();
    }

    /**
     * Packet layout is a length byte equal to twice the entry count, a zero byte, then the bytes
     * of each entry. For example, 3 entries give a first byte of 6. Null entries are left out of
     * the body and of the length byte, and each one notifies the unmapped-key listener.
     */
    private byte[] buildBytePacket(List<byte[]> bytes) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Placeholder only; it is replaced below by the body length actually written.
            os.write((byte) (bytes.size()*2));
            os.write(0);
            for (byte[] b : bytes) {
                if (b != null) {
                    os.write(b);
                } else if (unmappedListener != null) {
                    unmappedListener.onUnmappedKey();
                }
            }
            byte[] data = os.toByteArray();
            // This is the number of bytes after the two header bytes. With two-byte entries, nine
            // of them give 18 and a 20-byte packet, which is the payload of one write at the
            // default BLE MTU.
            data[0] = (byte) (data.length - 2);
            os.close();
            return data;
        } catch (IOException e) {
            return new byte[]{0, 0};
        }
    }

    /**
     * Builds the same packet layout from characters, looking each one up in KeyCodeMap. For "ab"
     * with 'b' unmapped, the body holds only the codes of 'a', the first byte is their length, and
     * the unmapped-key listener is notified once.
     */
    private byte[] buildTextPacket(String data) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write((byte) (data.length()*2));
            os.write(0);
            char[] chars = data.toCharArray();
            for (char c : chars) {
                byte[] b = KeyCodeMap.getCodes(c);
                if (b != null) {
                    os.write(b);
                } else if (unmappedListener != null) {
                    unmappedListener.onUnmappedKey();
                }
            }
            byte[] packet = os.toByteArray();
            packet[0] = (byte) (packet.length - 2);
            os.close();
            return packet;
        } catch (IOException e) {
            return new byte[]{0, 0};
        }
    }

    private void logInfo(String msg) {
        Log.i(logTag, msg);
    }

    private void logDebug(String msg) {
        Log.d(logTag, msg);
    }

    private void logWarning(String msg) {
        Log.w(logTag, msg);
    }

    /**
     * The preferences file is named by the package name, a colon and this class's simple name.
     * Returns null when no address is saved.
     */
    public String getLastDeviceAddress() {
        SharedPreferences sp =
                context.getSharedPreferences(context.getPackageName().concat(":")
                        .concat(logTag), Context.MODE_PRIVATE);
        return sp.getString(prefKey, null);
    }

    public void saveLastDeviceAddress(String address) {
        SharedPreferences sp =
                context.getSharedPreferences(context.getPackageName().concat(":")
                        .concat(logTag), Context.MODE_PRIVATE);
        sp.edit().putString(prefKey, address).apply();
    }

    /**
     * Queues the text and starts it at once if nothing is being sent; otherwise
     * onCharacteristicWrite starts it after the earlier strings finish. Each call replaces
     * sendListener, so the latest listener receives the events for every queued string. The method
     * is synchronized with onCharacteristicWrite, which also changes pendingTexts and sending.
     */
    public synchronized void sendText(String text, SendListener listener) {
        pendingTexts.add(text);
        sendListener = listener;
        if (!sending) {
            // Marked before the writer's pause, so a text queued meanwhile waits its turn.
            sending = true;
            if (useBytes) {
                sendBytes(KeyMapper.getInstance().toKeyReports(text));
            } else {
                sendTextChunks(text);
            }
        }
    }

    public void setConnectionListener(ConnectionListener l) {
        this.connectionListener = l;
    }

    public void setRssiListener(RssiListener l) {
        this.rssiListener = l;
    }

    public void setUseBytes(boolean use) {
        useBytes = use;
    }

    /**
     * Removes every entry of the preferences file, so connect() does nothing until an address is
     * saved again.
     */
    public void clearLastDeviceAddress() {
        SharedPreferences sp =
                context.getSharedPreferences(context.getPackageName().concat(":")
                        .concat(logTag), Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    public boolean isConnected() {
        return this.connected && !closed;
    }

    /**
     * Does nothing while an attempt is pending, after disconnect(), or when no address is saved.
     * With autoConnect true, Android connects when the device becomes available rather than after
     * a single direct attempt.
     */
    public void connect() {
        if (!connecting && !closed) {
            String address = getLastDeviceAddress();
            if (address == null) {
                return;
            }
            logInfo("connecting..");
            connecting = true;
            remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            gatt = remoteDevice.connectGatt(this.context, true, this);
        }
    }

    /**
     * closed is set only here and is false only from the constructor, so after this call connect()
     * does nothing on this instance. Clearing the characteristics makes later sends log a warning
     * instead of writing.
     */
    public void disconnect() {
        closed = true;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            versionCharacteristic = null;
            keyboardCharacteristic = null;
            notifyCharacteristic = null;
        }
    }

    public void readVersion() {
        if (versionCharacteristic != null) {
            gatt.readCharacteristic(versionCharacteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logInfo("onCharacteristicRead: " + status);
        if (characteristic.getUuid().equals(versionCharacteristic.getUuid())) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            logDebug("Version: " + value);
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        logInfo("onCharacteristicWrite: " + status);
        if (characteristic.getUuid().equals(keyboardCharacteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            StringBuilder sb = new StringBuilder();
            for (byte b : value) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(String.format("%x", b));
            }
            logInfo("value: " + sb.toString());
            // The listener gets the whole remainder just before it is sent, not only the next
            // packet. No listener method fires for the first packet that sendText starts.
            if (useBytes && pendingChunks != null && pendingChunks.size() > 0) {
                if (sendListener != null) {
                    sendListener.onBytesSent(pendingChunks);
                }
                sendBytes(pendingChunks);
            } else if (!TextUtils.isEmpty(pendingText)) {
                if (sendListener != null) {
                    sendListener.onTextSent(pendingText);
                }
                sendTextChunks(pendingText);
            } else {
                if (pendingTexts.size() > 0) {
                    pendingTexts.remove(0);
                }
                // With the queue empty, sending is cleared so the next sendText starts at once,
                // and completion is reported.
                if (pendingTexts.size() <= 0) {
                    sending = false;
                    if (sendListener != null) {
                        sendListener.onSendComplete();
                    }
                } else {
                    String next = pendingTexts.get(0);
                    List<byte[]> reports = useBytes ? KeyMapper.getInstance().toKeyReports(next) : null;
                    if (sendListener != null) {
                        if (useBytes) {
                            sendListener.onBytesSent(reports);
                        } else {
                            sendListener.onTextSent(next);
                        }
                    }
                    if (useBytes) {
                        sendBytes(reports);
                    } else {
                        sendTextChunks(next);
                    }
                }
            }
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any state callback ends a pending attempt, so connect() may start another.
        connecting = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (!closed) {
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        logDebug("device: " + remoteDevice.getAddress() + " has been connected.");
                        connected = true;
                        // Cleared so that the next sendText can start writing on the new link.
                        sending = false;
                        // onServicesDiscovered assigns the characteristics that sending needs.
                        gatt.discoverServices();
                        // poll the signal strength while the link is up
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads RSSI every 2.5 s, and each result arrives in
                                // onReadRemoteRssi. The loop ends when the link drops or
                                // disconnect() is called; each later connection starts its own
                                // thread.
                                while (connected && !closed) {
                                    gatt.readRemoteRssi();
                                    try {
                                        Thread.sleep(2500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                        if (this.connectionListener == null) {
                            return;
                        }
                        // Posted so that onConnected runs on the Handler's thread rather than the
                        // GATT callback's thread.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onConnected();
                            }
                        });
                        break;

                    case BluetoothGatt.STATE_DISCONNECTED:
                        logInfo("device: " + remoteDevice.getAddress() + " has been disconnected.");
                        connected = false;
                        if (this.connectionListener == null) {
                            return;
                        }
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onDisconnected();
                            }
                        });
                        break;
                }
            } else {
                // A link that finishes opening after disconnect() is closed again right away.
                disconnect();
            }
        } else {
            logWarning("connection failed. status " + status);
            // A link that was up and drops reports a failure status too; that is a disconnection.
            final boolean dropped = connected;
            connected = false;
            if (this.connectionListener == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dropped) {
                        connectionListener.onDisconnected();
                    } else {
                        connectionListener.onConnectFailed();
                    }
                }
            });
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (rssiListener != null) {
            rssiListener.onRssiRead(rssi);
        }
    }

    /**
     * Only the FFF0 service is searched. Its characteristics FFF1, FFF2 and FFF3, written here as
     * full UUIDs on the Bluetooth base UUID, become the version, keyboard and notify
     * characteristics. A failed discovery leaves them null.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices != null) {
                logInfo("Service Discovered: --- " + gatt.getServices().size() + " services.");
                for (BluetoothGattService service : gattServices) {
                    if (service.getUuid().toString().equalsIgnoreCase("0000fff0-0000-1000-8000-00805f9b34fb")) {
                        logInfo(" find TideQ service --- ");
                        logInfo(" service uuid: " + service.getUuid().toString());
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        if (characteristics != null) {
                            for (BluetoothGattCharacteristic c : characteristics) {
                                logInfo("   -- characteristic uuid: " + c.getUuid().toString());
                                if (c.getUuid().toString().equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                                    versionCharacteristic = c;
                                } else if (c.getUuid().toString().equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
                                    keyboardCharacteristic = c;
                                } else if (c.getUuid().toString().equalsIgnoreCase("0000fff3-0000-1000-8000-00805f9b34fb")) {
                                    notifyCharacteristic = c;
                                }
                            }
                        }
                    }
                }
                // Runs whether or not the service was found; readVersion skips the read when no
                // version characteristic was assigned.
                readVersion();
            }
        } else {
            logInfo("Services Discovered failed. status " + status);
        }
    }

    /**
     * Its methods run on the Handler's thread. onDisconnected covers both a clean disconnect and a
     * link that drops with a failure status. onConnectFailed is used only when the link was never
     * up.
     */
    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
        void onConnectFailed();
    }

    public interface RssiListener {
        void onRssiRead(int rssi);
    }

    /**
     * onTextSent and onBytesSent receive the remaining text or reports just before they are
     * written, and onSendComplete fires when the queue empties. All run on the GATT callback's
     * thread.
     */
    public interface SendListener {
        void onSendComplete();
        void onTextSent(String part);
        void onBytesSent(List<byte[]> bytes);
    }

    /**
     * Notified once for each entry or character that has no key code when a packet is built.
     */
    public interface UnmappedKeyListener {
        void onUnmappedKey();
    }

    /**
     * No-op implementations, so a caller overrides only the events it needs.
     */
    public static class SendListenerAdapter implements SendListener {

        @Override
        public void onSendComplete() {

        }

        @Override
        public void onTextSent(String text) {

        }

        @Override
        public void onBytesSent(List<byte[]> bytes) {

        }
    }

}
