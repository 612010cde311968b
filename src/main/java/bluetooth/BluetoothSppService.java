/*
 * Runs one Bluetooth serial link at a time and turns its bytes into packets for the handler.
 * connect closes any earlier link, reports the connecting state and starts a thread. That thread
 * opens an RFCOMM socket, then reads until the stream ends or fails. write sends on the same
 * socket from any thread. close clears linkThread, so a thread that was replaced or stopped finds
 * itself stale at each locked check and reports nothing more. state, socket, outputStream and
 * linkThread are read and changed only under the object's lock.
 */
package bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The serial (SPP) link to the bell. It connects and reads on a thread of its own and reports to
 * the handler: what 1 for each state change (the state in arg1), what 2 for each whole packet (its
 * bytes in obj), what 7 when a connect fails and what 6 when the link is lost.
 */
public class BluetoothSppService {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_CONNECTION_FAILED = 7;

    private static final String TAG = "BluetoothSppService";
    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private int state = STATE_NONE;
    /** The thread of the current link; a thread that is no longer this one reports nothing. */
    private Thread linkThread;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothSppService(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        // arg1 is the new state; arg2 is always -1.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Closes any earlier link, then connects to the device's serial port on a new thread. */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Closing first clears linkThread, so the old thread turns stale. It also closes the old
        // socket, which makes that thread's blocking connect or read throw and end.
        close();
        setState(STATE_CONNECTING);
        linkThread = new Thread(() -> run(device, secure), TAG);
        linkThread.start();
    }

    /** Closes the link; nothing more is reported. */
    public synchronized void stop() {
        close();
        // Set directly rather than through setState, so no state message goes out.
        state = STATE_NONE;
    }

    /** Writes to the link; nothing is written unless it is connected. */
    public void write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            // Only a connected link yields the stream. The write itself runs outside the lock, so
            // a close in the meantime ends in a logged IOException.
            out = state == STATE_CONNECTED ? outputStream : null;
        }
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    @SuppressLint("MissingPermission")
    private void run(BluetoothDevice device, boolean secure) {
        InputStream in;
        try {
            BluetoothSocket s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                // If a connect or stop ran while the socket was being created, this thread gives
                // up here.
                if (linkThread != Thread.currentThread()) {
                    return;
                }
                // Kept before the blocking connect so that close, called from another thread, can
                // close it and cut the connect short.
                socket = s;
            }
            s.connect();
            in = s.getInputStream();
            synchronized (this) {
                if (linkThread != Thread.currentThread()) {
                    return;
                }
                outputStream = s.getOutputStream();
                // Still under the lock, so CONNECTED is reported only while this link is current.
                setState(STATE_CONNECTED);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "connect failed", e);
            fail(MESSAGE_CONNECTION_FAILED);
            return;
        }
        try {
            byte[] chunk = new byte[1024];
            byte[] pending = new byte[0];
            // read gives -1 at the end of the stream, which ends the loop. Both that and an
            // IOException report the link as lost.
            for (int n; (n = in.read(chunk)) >= 0; ) {
                byte[] joined = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(chunk, 0, joined, pending.length, n);
                // pending carries a packet that is split across reads into the next round.
                pending = deliverPackets(joined);
            }
        } catch (IOException e) {
            Log.e(TAG, "read failed", e);
        }
        fail(MESSAGE_CONNECTION_LOST);
    }

    /**
     * Hands each whole packet in data to the handler and returns what is left of the next one. A
     * packet is 55 AA, a length byte L, type, sub-command, L data bytes and a checksum: L + 6 bytes.
     * Bytes before a header are skipped.
     */
    private byte[] deliverPackets(byte[] data) {
        int start = 0;
        while (true) {
            // A 0x55 in the last byte is kept as a possible header whose 0xAA has not arrived yet.
            while (start < data.length && !(data[start] == 0x55 && (start + 1 == data.length || data[start + 1] == (byte) 0xAA))) {
                start++;
            }
            // With fewer than 3 bytes from start the length byte is unknown, so the rest is held
            // back. Example: 55 AA 01 81 03 01 7B gives end = 0 + 1 + 6 = 7, one 7-byte packet; 55
            // AA 01 on its own has end past the data and is returned whole.
            int end = data.length - start < 3 ? Integer.MAX_VALUE : start + (data[start + 2] & 0xFF) + 6;
            if (end > data.length) {
                // When start has reached the end, this returns an empty array.
                return Arrays.copyOfRange(data, start, data.length);
            }
            byte[] packet = Arrays.copyOfRange(data, start, end);
            synchronized (this) {
                if (linkThread == Thread.currentThread()) {
                    // arg1 is the packet's length.
                    handler.obtainMessage(MESSAGE_READ, packet.length, -1, packet).sendToTarget();
                }
            }
            start = end;
        }
    }

    private synchronized void fail(int what) {
        if (linkThread != Thread.currentThread()) {
            return;
        }
        // The handler sees the failure code first, then a state change to 0.
        close();
        handler.obtainMessage(what).sendToTarget();
        setState(STATE_NONE);
    }

    /**
     * Every caller holds the lock; state is left for the caller to set.
     */
    private void close() {
        linkThread = null;
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            socket = null;
        }
    }
}
