// Stand-in for the PAB AA50 bell, a device that can't be had here. It runs under Robolectric and
// answers the app over Robolectric's shadow socket. See README.md.
package bell;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import co.fenrira.polytronaudiopro.MainActivity;

/**
 * A bell bonded to the default adapter under the name "PAB AA50". It keeps a mode, a software
 * version, its sound files and 70 alarm slots, answers the requests it knows and prints every
 * packet it gets.
 */
public class Bell {

    private static final int SLOTS = 70;
    private static final int EMPTY = 255;

    private final Consumer<String> print;
    private final AtomicInteger packets = new AtomicInteger();
    private int mode = 1;
    private int version;
    private List<String> files = new ArrayList<>();
    private boolean nameless;
    /** Each slot's 10 bytes as the app sends them: slot, audio, repeat, hour, minute, date, month, year1, year0, day mask. */
    private final int[][] slots = new int[SLOTS][];
    /** The socket the app is linked on, and the one the next connect gets. */
    private BluetoothSocket linked;
    private BluetoothSocket next;

    public Bell(Consumer<String> print) {
        this.print = print;
        for (int i = 0; i < SLOTS; i++) {
            empty(i);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    /** Also bonds, before the bell, a device whose name is unavailable. */
    public void bondNameless() {
        nameless = true;
    }

    /** The slot's 10 bytes, as the bell keeps them. */
    public synchronized int[] slot(int index) {
        return slots[index].clone();
    }

    /** How many packets the bell has got: it changes while the link is busy. */
    public int packets() {
        return packets.get();
    }

    /** Turns Bluetooth on, bonds the bell and waits for the app's connect. */
    public void install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:50:01");
        shadowOf(device).setName("PAB AA50");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        if (nameless) {
            bonded.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        accept();
    }

    /** The bell drops the link. */
    public synchronized void drop() {
        close(linked);
        linked = null;
    }

    /**
     * Robolectric hands one shared socket to every connect, and a closed socket can't connect
     * again: like a device that takes a new connection, the bell puts a fresh one in its place.
     */
    private synchronized void accept() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        next = socket;
        Thread thread = new Thread(() -> serve(socket), "PAB AA50");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket) {
        try {
            DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            while (true) {
                if (in.readUnsignedByte() != 0x55 || in.readUnsignedByte() != 0xAA) {
                    continue;
                }
                int length = in.readUnsignedByte();
                byte[] packet = new byte[length + 6];
                packet[0] = 0x55;
                packet[1] = (byte) 0xAA;
                packet[2] = (byte) length;
                in.readFully(packet, 3, length + 3);
                synchronized (this) {
                    if (socket == next) {
                        // the app's first packet on a new link: the old one is gone
                        close(linked);
                        linked = socket;
                        accept();
                    }
                }
                print.accept("device got: " + MainActivity.bytesToHex(packet));
                byte[] reply = answer(packet);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
                packets.incrementAndGet();
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private synchronized byte[] answer(byte[] p) {
        int type = p[3] & 0xFF;
        int sub = p[4] & 0xFF;
        if (type == 0x01 && sub == 0x03) {
            return reply(p, mode);
        } else if (type == 0x01 && sub == 0x02) {
            mode = p[5] & 0xFF;
            return reply(p, mode);
        } else if (type == 0x0B && sub == 0x21) {
            return reply(p, version);
        } else if (type == 0x02 && sub == 0x02) {
            return reply(p, files.size() >> 8, files.size() & 0xFF);
        } else if (type == 0x02 && sub == 0x04) {
            return file(p, ((p[7] & 0xFF) << 8) | (p[8] & 0xFF));
        } else if (type == 0x05 && sub == 0x04 && (p[5] & 0xFF) < SLOTS) {
            return reply(p, slots[p[5] & 0xFF]);
        } else if (type == 0x05 && sub == 0x03) {
            int index = p[5] & 0xFF;
            if (index == EMPTY) {
                for (int i = 0; i < SLOTS; i++) {
                    empty(i);
                }
            } else if (index >= SLOTS) {
                return reply(p, 1, index);
            } else {
                for (int i = 0; i < 10; i++) {
                    slots[index][i] = p[5 + i] & 0xFF;
                }
            }
            return reply(p, 0, index);
        }
        return null;
    }

    /** File i, from 1: its index, four zero bytes, an 11-byte name field, the name's length and the name. */
    private byte[] file(byte[] request, int index) {
        if (index < 1 || index > files.size()) {
            return null;
        }
        byte[] name = files.get(index - 1).getBytes(StandardCharsets.UTF_8);
        int[] data = new int[18 + name.length];
        data[0] = index >> 8;
        data[1] = index & 0xFF;
        for (int i = 0; i < 11; i++) {
            data[6 + i] = i < name.length ? name[i] & 0xFF : ' ';
        }
        data[17] = name.length;
        for (int i = 0; i < name.length; i++) {
            data[18 + i] = name[i] & 0xFF;
        }
        return reply(request, data);
    }

    /** The answer to request: its type | 0x80, its sub-command, data, and the checksum. */
    private static byte[] reply(byte[] request, int... data) {
        byte[] packet = new byte[data.length + 6];
        packet[0] = 0x55;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (request[3] | 0x80);
        packet[4] = request[4];
        int sum = packet[2] + packet[3] + packet[4];
        for (int i = 0; i < data.length; i++) {
            packet[5 + i] = (byte) data[i];
            sum += packet[5 + i];
        }
        packet[packet.length - 1] = (byte) -sum;
        return packet;
    }

    private void empty(int index) {
        slots[index] = new int[10];
        Arrays.fill(slots[index], EMPTY);
        slots[index][0] = index;
    }

    private static void close(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            shadowOf(socket).getInputStreamFeeder().close();
            socket.getOutputStream().close();
        } catch (IOException e) {
            // already closed
        }
    }
}
