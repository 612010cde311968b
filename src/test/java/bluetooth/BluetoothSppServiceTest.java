/*
 * Drives the service against Robolectric's Bluetooth shadows. A handler on the main looper copies
 * every message into a list, and await idles the looper until the expected count is there. One
 * case feeds bytes into the shadow socket to check how packets are split within and across reads.
 * The other closes the shared socket before connecting so that the connect fails.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSppServiceTest {

    private final List<Message> messages = new ArrayList<>();
    private BluetoothSppService service;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Granted so that the socket calls don't throw SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance("00:11:22:AA:50:01");
        service = new BluetoothSppService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the original Message once it has been
                // handled.
                messages.add(Message.obtain(msg));
            }
        });
    }

    /** Waits until the handler has got count messages. */
    private void await(int count) throws InterruptedException {
        // At most 400 rounds of 5 ms, about two seconds. The exact-count assert below also fails
        // if extra messages have arrived.
        for (int i = 0; i < 400 && messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, messages.size());
    }

    @Test
    public void packetsThatArriveTogetherReachTheHandlerOneByOne() throws Exception {
        service.connect(device, true);
        await(2);
        // State 2 (connecting) comes first, then 3 (connected).
        assertEquals(2, messages.get(0).arg1);
        assertEquals(3, messages.get(1).arg1);

        // Robolectric's shadow device returns one shared socket, so this is the one the service
        // connected.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
        // noise, two whole packets and the head of a third, in one write
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {7, 0x55, (byte) 0xAA, 1, (byte) 0x81, 3, 1, 0x7B,
                0x55, (byte) 0xAA, 1, (byte) 0x8B, 0x21, 5, 0x4E, 0x55, (byte) 0xAA, 1});
        // The 7 is skipped. Each 55 AA 01 header gives 1 + 6 = 7 bytes, and the last three bytes
        // wait as pending.
        await(4);
        assertEquals(2, messages.get(2).what);
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 1, (byte) 0x81, 3, 1, 0x7B}, (byte[]) messages.get(2).obj);
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 1, (byte) 0x8B, 0x21, 5, 0x4E}, (byte[]) messages.get(3).obj);

        // the rest of the third
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {(byte) 0x81, 2, 3, 0x79});
        // The 3 held bytes plus these 4 make exactly one 7-byte packet.
        await(5);
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 1, (byte) 0x81, 2, 3, 0x79}, (byte[]) messages.get(4).obj);
    }

    @Test
    public void aFailedConnectReportsSevenThenStateNone() throws Exception {
        // a closed socket refuses to connect
        device.createRfcommSocketToServiceRecord(null).close();
        service.connect(device, true);
        await(3);
        // Message 0 is the connecting state, 1 the failure code and 2 the state change back to 0.
        assertEquals(7, messages.get(1).what);
        assertEquals(1, messages.get(2).what);
        assertEquals(0, messages.get(2).arg1);
        assertEquals(0, service.getState());
    }
}
