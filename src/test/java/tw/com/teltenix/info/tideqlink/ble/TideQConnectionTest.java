package tw.com.teltenix.info.tideqlink.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import tw.com.teltenix.info.tideqlink.standin.Phone;

/** Writing to the dongle: reports go nine per write, queued texts in order, in the dongle's packet layout. */
@RunWith(RobolectricTestRunner.class)
public class TideQConnectionTest {
    /** A link to the phone's dongle, connected, its services found and its version read still out. */
    private static TideQConnection connect(Phone phone) {
        TideQConnection link = new TideQConnection(phone.application);
        link.saveLastDeviceAddress(Phone.DONGLE_ADDRESS);
        link.connect();
        ShadowLooper.idleMainLooper();
        return link;
    }

    @Test
    public void writesNinePerWriteAndQueuedTextsInOrder() throws Exception {
        Phone phone = Phone.setUp();
        TideQConnection link = connect(phone);
        final AtomicInteger completed = new AtomicInteger();
        TideQConnection.SendListener listener = new TideQConnection.SendListenerAdapter() {
            @Override
            public void onSendComplete() {
                completed.incrementAndGet();
            }
        };

        link.setUseBytes(false);
        link.sendText("0123456789abcdefghij", listener);
        assertEquals("0123456789abcdefghij", phone.dongle.awaitTyped("0123456789abcdefghij"));
        link.setUseBytes(true);
        link.sendText("![lctl]a!!bcdefghi", listener);
        link.sendText("Ok", listener);
        assertEquals("0123456789abcdefghij<01+a>!bcdefghiOk", phone.dongle.awaitTyped("0123456789abcdefghij<01+a>!bcdefghiOk"));
        assertEquals(Arrays.asList(9, 9, 2, 9, 1, 2), phone.dongle.reportsPerWrite());
        assertEquals(2, completed.get());
        // Length byte (twice the reports), a zero, then (modifier, key) pairs.
        BluetoothGatt gatt = ReflectionHelpers.getField(link, "gatt");
        assertArrayEquals(new byte[]{4, 0, 2, 0x12, 0, 0x0e}, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** A write refused while the version read is out is tried again; texts sent without a listener still go out in turn. */
    @Test
    public void aRefusedWriteIsTriedAgainAndNoListenerIsNeeded() throws Exception {
        Phone phone = Phone.setUp();
        TideQConnection link = connect(phone);
        link.sendText("a", null);
        Thread.sleep(300);
        link.sendText("b", null);
        assertEquals("ab", phone.dongle.awaitTyped("ab"));
    }
}
