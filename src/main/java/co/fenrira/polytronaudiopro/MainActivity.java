/*
 * Connects a Flutter interface to a paired Bluetooth device over a serial (SPP) link. Dart calls
 * arrive on one method channel and become framed byte packets, which sendPacket writes through
 * BluetoothSppService. The device's replies return through sppHandler into handleIncomingPacket,
 * which answers Dart on several event channels. Each packet has two header bytes, a length byte
 * counting the data bytes, a command type, a subtype, the data, and a checksum that makes every
 * byte after the header sum to zero modulo 256. Multi-step exchanges (reading 70 schedule slots,
 * writing a batch of slots, listing alarm files) are driven by replies: each reply sends the next
 * request, and fields such as getAllSchedule, addScheduleTime, reqAlarmFile, scheduleCounter and
 * fileIndex carry the progress between them. A connection starts from onCreate through
 * checkPermissions, or from the connect_spp call.
 */
package co.fenrira.polytronaudiopro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import bluetooth.BluetoothSppService;
import command.SppCommands;
import model.AlarmSchedule;
import model.FileEntry;
import model.ModeState;
import model.StatusMessage;

/**
 * Runs as the Flutter host activity. All protocol state lives in instance fields and is touched on
 * the main thread: method calls, sppHandler messages (its Handler is built when the activity is
 * constructed) and the file requests posted from handleIncomingPacket.
 */
public class MainActivity extends FlutterActivity {

    /**
     * isPabDevice compares this with each bonded device's name, ignoring case. The matching device
     * becomes targetDevice for both the SPP link and the A2DP connection.
     */
    private static final String PREFERRED_DEVICE_NAME = "PAB AA50";

    private MethodChannel channelMethodCall;
    private EventChannel channelSearchDevice;
    private EventChannel channelSearchStatusResult;
    private EventChannel channelSppResult;
    private EventChannel channelSppStatusResult;
    private EventChannel channelAlarmFileResult;
    private EventChannel channelScheduleResult;
    /**
     * Each sink is set by its channel's StreamHandler when Dart starts listening and is null
     * before that. A call on a null sink throws NullPointerException, which sppHandler's catch
     * absorbs for every reply handled in handleIncomingPacket.
     */
    private EventChannel.EventSink sppStatusSink;
    private EventChannel.EventSink searchDeviceSink;
    private EventChannel.EventSink searchStatusSink;
    private EventChannel.EventSink sppSink;
    private EventChannel.EventSink alarmFileSink;
    private EventChannel.EventSink scheduleSink;
    private EventChannel.EventSink scheduleStatusSink;
    private EventChannel.EventSink permissionSink;
    private EventChannel.EventSink btAdapterSink;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice lastDevice;
    /**
     * Created on the first connect attempt with sppHandler as its callback, then reused by later
     * attempts. sendPacket reads its state before every write.
     */
    private BluetoothSppService sppConnection;
    private BluetoothA2dp a2dpProfile;
    /**
     * The bonded device chosen by the latest connect attempt. connectA2dp uses it, so it must be
     * set before the device reports mode 3.
     */
    private BluetoothDevice targetDevice;
    private BluetoothProfile.ServiceListener profileListener;

    /**
     * Unlike most handlers here, onCancel keeps alarmFileSink, so the sink stays non-null after
     * Dart stops listening.
     */
    private EventChannel.StreamHandler eventAlarmFileHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {

        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            alarmFileSink = eventSink;
        }

    };

    /**
     * Carries mode reports, a ModeState as JSON, from handleIncomingPacket.
     */
    private EventChannel.StreamHandler eventSppHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            sppSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            sppSink = eventSink;
        }

    };


    /**
     * Carries one StatusMessage JSON for each message that sppHandler handles without an
     * exception.
     */
    private EventChannel.StreamHandler statusSppHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            sppStatusSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink statusSink) {
            Log.e("native", "onListen: statusSppHandler");
            sppStatusSink = statusSink;
        }

    };


    private EventChannel.StreamHandler eventSearchDeviceHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            searchDeviceSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            searchDeviceSink = eventSink;
        }

    };

    private EventChannel.StreamHandler eventSearchStatusHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            searchStatusSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            searchStatusSink = eventSink;
        }

    };


    /**
     * Receives one AlarmSchedule JSON for each non-empty slot during a get_all_schedule walk.
     * onCancel keeps the sink.
     */
    private EventChannel.StreamHandler eventScheduleHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {

        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            scheduleSink = eventSink;
        }

    };

    /**
     * Receives "start" when a get, add or reset schedule run begins and "finish" when it ends.
     */
    private EventChannel.StreamHandler eventScheduleStatusHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            scheduleStatusSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink eventSink) {
            scheduleStatusSink = eventSink;
        }

    };

    /**
     * Receives "granted" or "notgranted" from onRequestPermissionsResult.
     */
    private EventChannel.StreamHandler eventPermissionHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            permissionSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink permissionSink) {
            MainActivity.this.permissionSink = permissionSink;
        }
    };

    /**
     * Receives the device's two status bytes for a set-schedule reply that neither an add run nor
     * a reset run claims.
     */
    private EventChannel.StreamHandler eventSetScheduleHandler = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            setScheduleSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink setScheduleSink) {
            MainActivity.this.setScheduleSink = setScheduleSink;
        }
    };

    private EventChannel.EventSink setScheduleSink;
    private boolean connecting = false;

    /**
     * Receives the adapter state values that stateReceiver reads from broadcasts.
     */
    private EventChannel.StreamHandler eventStatusBtAdapter = new EventChannel.StreamHandler() {
        @Override
        public void onCancel(Object o) {
            btAdapterSink = null;
        }

        @Override
        public void onListen(Object o, EventChannel.EventSink statusSink) {
            btAdapterSink = statusSink;
        }
    };

    /**
     * Set to 1 once a connect attempt has started on a matched bonded device, and to 0 when no
     * bonded device matched. isConnected returns it. sppHandler never changes it, so it reflects
     * the last attempt, not the live link.
     */
    private int connectionState;
    /**
     * fileIndex is the next file to request, counted from 1. fileCount is the total the device
     * reported. Both return to 1 and 0 when a listing ends or is stopped.
     */
    private int fileIndex = 1;
    private int fileCount = 0;
    private String statusText;
    private String dateTimeText;
    /**
     * Index of the next slot to request in a get_all_schedule walk. It is taken from the index in
     * each reply, not counted locally.
     */
    private int scheduleCounter = 0;
    /**
     * These flags decide which run owns the next alarm-type reply with subtype 3.
     * handleIncomingPacket tests addScheduleTime before resetSchedule.
     */
    private boolean resetSchedule = false;
    private boolean addScheduleTime = false;
    private boolean getAllSchedule = false;
    /**
     * True while an alarm file listing runs. Count and name replies are ignored while it is false.
     */
    private boolean reqAlarmFile = false;
    /**
     * Replaced by a new ModeState for every incoming packet, whatever its type.
     */
    private ModeState modeStatus;
    /**
     * The last mode byte seen. A mode event is sent only when a new byte differs from it.
     */
    private int oldModeStatus = 0;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * st, m and h hold the progress of an add_all_schedule run between replies. st is the next
     * slot, h is the hour offset added to 14, and m is the minute. All three return to 0 when an
     * add or reset run ends.
     */
    private int st = 0;
    private int m = 0;
    private int h = 0;
    /**
     * Taken from the last version reply, and 0 until one arrives. device_info reports it.
     */
    private int softwareVersion;
    private EventChannel channelScheduleStatusResult;
    private EventChannel channelPermissionResult;
    private EventChannel channelBtAdapterStatusResult;
    private EventChannel channelSettingScheduleResult;



    /**
     * Forwards adapter state changes to Dart on the status_bt_adapter channel.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e("native",action);

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) || action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The state is read from EXTRA_STATE, defaulting to 0. A null btAdapterSink throws
                // inside the try, and the event is dropped.
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                Log.e("native", "" + btState);
                try {
                    btAdapterSink.success(btState);
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. The 0xFF mask makes
     * negative bytes count from 0 to 255: for example, (byte) -86 becomes 170 and then "AA".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Writes the four PIN digits as data bytes 5 to 8 of a 10-byte packet. code must hold at least
     * four entries, or get throws. Each entry passes through intToHexInt, so a value from 0 to 255
     * is sent as that value.
     */
    private void sendChangePin(ArrayList<Integer> code) {
        byte[] bytes = new byte[10];
        bytes[0] = 85;
        bytes[1] = (byte) 170;
        bytes[2] = 4;
        bytes[3] = 4;
        bytes[4] = 56;
        bytes[5] = intToHexInt("" + String.valueOf(code.get(0)));
        bytes[6] = intToHexInt("" + String.valueOf(code.get(1)));
        bytes[7] = intToHexInt("" + String.valueOf(code.get(2)));
        bytes[8] = intToHexInt("" + String.valueOf(code.get(3)));
        // Sums bytes 2 to 8. With PIN 1, 2, 3, 4 the sum is 4+4+56+1+2+3+4 = 74, so bytes[9] is
        // -74 (0xB6), and bytes 2 to 9 add up to 256, which is 0 in a byte.
        int sum = 0;
        for (int i = 2; i < 9; i++) {
            sum += bytes[i];
        }
        bytes[9] = (byte) (0 - (sum & 255));

        sendPacket(bytes, "change BT Pin");
    }

    /**
     * Refreshes the adapter and the A2DP proxy, then takes one of two paths. If Bluetooth is off,
     * it asks the user to enable it (request code 1). If it is on, it looks for a bonded device
     * whose name matches and starts an SPP connection to it. Below Android 7 the enabled path only
     * logs, because the stream lookup is gated on that version.
     */
    private void connectSpp() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initAdapterAndProfile();
        Log.e("native", "onCreate: start check btadapter");
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableBtIntent, 1);

        } else {
            Log.e("native", "onCreate: bt adapter enable");
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            Log.e("native", "onCreate paired contain: " + pairedDevices.contains(PREFERRED_DEVICE_NAME));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The stream is run twice, once to test for a match and once to take the device.
                // Both calls use the same isPabDevice test.
                if (pairedDevices.stream().filter(device -> isPabDevice(device)).findFirst().isPresent()) {
                    Log.e("native", "onCreate: paired contain");
                    BluetoothDevice  dev= pairedDevices.stream().filter(device -> isPabDevice(device)).findAny().orElse(null);
                    if (sppConnection == null) {
                        Log.e("native", "onCreate: bt spp null");
                        // The service is created only once and keeps sppHandler. Later attempts
                        // call connect on the same instance.
                        sppConnection = new BluetoothSppService(getApplicationContext(), sppHandler);
                    }
                    Log.e("native", "onCreate: bt spp try connect");
                    targetDevice = dev;
                    // The outcome of connect reaches Dart through sppHandler messages.
                    // connectionState is set to 1 right after the call, whatever that outcome.
                    sppConnection.connect(dev, true);
                    connectionState = 1;
                } else {
                    connectionState = 0;
                    Log.e("native", "onCreate: paired no contain");
                }
            }
        }
    }

    /**
     * Asks for one schedule slot with type 5 and subtype 4. The reply is handled by the alarm-type
     * case, subtype 4, in handleIncomingPacket. For index 0 the checksum is -(1+5+4+0) = -10,
     * which is 0xF6.
     */
    private void requestSchedule(int index) {

        byte[] bytes = new byte[7];
        bytes[0] = 85;
        bytes[1] = (byte) 170;
        bytes[2] = 1;
        bytes[3] = 5;
        bytes[4] = 4;
        bytes[5] = intToHexInt("" + String.valueOf(index));

        int sum = 0;
        for (int i = 2; i < 6; i++) {
            sum += bytes[i];
        }
        bytes[6] = (byte) (0 - (sum & 255));
        sendPacket(bytes, "getSchedule : " + index);

    }

    /**
     * Builds the request for one alarm file name. The index goes big-endian into bytes 7 and 8,
     * and bytes 5 and 6 stay zero. For fileIndex 1, intToBytes gives one byte, so bytes 7 and 8
     * are 0 and 1, and the checksum is -(4+2+4+1) = -11.
     */
    public static byte[] buildFileRequest(int fileIndex) {
        byte[] fileByte = intToBytes(fileIndex);
        byte[] bytes = new byte[10];
        bytes[0] = 85;
        bytes[1] = (byte) 170;
        bytes[2] = 4;
        bytes[3] = 2;
        bytes[4] = 4;
        bytes[5] = 0;
        bytes[6] = 0;

        // intToBytes returns only as many bytes as the value needs, so a one-byte result gets a
        // leading zero byte here.
        if (fileByte.length < 2) {
            bytes[7] = 0;
            bytes[8] = fileByte[0];
        } else {
            bytes[7] = fileByte[0];
            bytes[8] = fileByte[1];
        }


        int sum = 0;
        for (int i = 2; i < 9; i++) {
            sum += bytes[i];
        }
        bytes[9] = (byte) (0 - (sum & 255));
        return bytes;
    }

    /**
     * Reads a byte as unsigned. %02x formats a negative Byte as its value plus 256, so (byte) -1
     * gives "ff" and then 255, while 0x0C gives "0c" and then 12.
     */
    public static int hexByteToInt(byte dataByte) {
        return Integer.parseInt(String.format("%02x", dataByte), 16);
    }

    /**
     * Reads the bytes as one unsigned big-endian number through their hex text: {0x00, 0x0C} gives
     * "000C", which is 12. Four bytes with the top bit set exceed int range, and parseInt throws.
     */
    public static int bytesToInt(byte[] data) {
        return Integer.parseInt(bytesToHex(data), 16);
    }

    /**
     * Parses a decimal string, pads its hex form to an even length, and returns the first two hex
     * digits as one byte. Values from 0 to 255 come through unchanged: "25" gives "19", which is
     * 25. Above 255 only the highest byte is kept: "300" gives "012c" and then 1. Text that is not
     * a number throws NumberFormatException.
     */
    public static byte intToHexInt(String data) {
        String hexString = Integer.toHexString(Integer.parseInt(data));
        if (hexString.length() % 2 != 0) {
            hexString = "0".concat(hexString);
        }
        return (byte) Integer.parseInt(hexString.substring(0, 2), 16);
    }

    /**
     * Splits a value into the fewest big-endian bytes. 5 gives "05" and {5}; 300 gives "012c" and
     * {0x01, 0x2C}; 0 gives "00" and {0}. The result always has at least one byte.
     */
    public static byte[] intToBytes(int data) {
        String hexString = Integer.toHexString(data);
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        int length = hexString.length() / 2;
        byte[] bytes = new byte[length];

        for (int index = 0; index < bytes.length; index++) {
            int startIndex = index * 2;
            int endIndex = startIndex + 2;
            String chunk = hexString.substring(startIndex, endIndex);
            bytes[index] = (byte) Integer.parseInt(chunk, 16);
        }
        return bytes;
    }

    /**
     * Name matching ignores case. A device with a null name doesn't match.
     */
    private static boolean isPabDevice(BluetoothDevice device) {
        return PREFERRED_DEVICE_NAME.equalsIgnoreCase(device.getName());
    }

    /**
     * Receives BluetoothSppService messages on the main looper. After the switch, one
     * StatusMessage is sent for the message. A read leaves statusText unchanged, so that message
     * carries the text of the latest state event.
     */
    private final Handler sppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception is caught and logged: a null sink when Dart is not listening, or an
            // index error from a short packet. In that case the message also produces no status
            // event.
            try {

                switch (msg.what) {
                    case BluetoothSppService.MESSAGE_STATE_CHANGE:
                        // Only states 1 to 3 change statusText. Any other arg1 keeps the previous
                        // text.
                        switch (msg.arg1) {
                            case 1:
                                statusText = "listen";
                                break;
                            case 2:
                                statusText = "connecting";
                                break;
                            case 3:
                                statusText = "connected";
                                // As soon as the link is connected, the mode and the software
                                // version are requested. Their replies set modeStatus and
                                // softwareVersion.
                                sendPacket(SppCommands.GET_MODE, "get_mode");
                                sendPacket(SppCommands.GET_VERSION, "get_version");

                                break;
                        }
                        break;
                    case BluetoothSppService.MESSAGE_READ:
                        byte[] readBuf = (byte[]) msg.obj;
                        // msg.obj is used as the whole packet. handleIncomingPacket indexes it
                        // from the header at position 0.
                        handleIncomingPacket(readBuf);
                        break;

                    case BluetoothSppService.MESSAGE_CONNECTION_LOST:
                        statusText = "Connection Lost";
                        break;
                    case BluetoothSppService.MESSAGE_CONNECTION_FAILED:
                        statusText = "Unable Connect";
                        break;

                }
                StatusMessage sppStatusMessage = new StatusMessage(msg.what, statusText);

                sppStatusSink.success(new Gson().toJson(sppStatusMessage));
            } catch (Exception e) {
                Log.e("native", "handleMessage: " + e);

            }
        }
    };


    /**
     * Dispatches a device packet by its type byte at index 3 and its subtype at index 4. Bytes are
     * signed, so types of 0x80 and above appear as negative case labels. A type or subtype with no
     * case is only logged. A packet too short for the fields read throws an index exception, which
     * sppHandler catches.
     */
    private void handleIncomingPacket(byte[] readBuf) {
        Log.e("MainActivity", "data : " + bytesToHex(readBuf));
        byte typeByte = readBuf[3];
        byte typeSubByte = readBuf[4];
        modeStatus = new ModeState();
        switch (typeByte) {
            case -117: // 0x8B: device info
                switch (typeSubByte) {
                    case 33: // software version
                        softwareVersion = hexByteToInt(readBuf[5]);
                        break;
                }
                break;
            case -127: // 0x81: mode report
                switch (typeSubByte) {
                    case 2:
                    case 3:
                        // Subtypes 2 and 3 both carry the mode in byte 5.
                        int modeByte = hexByteToInt(readBuf[5]);
                        Log.e("native", "readMsg: mode ");
                        // Mode 3 calls connectA2dp. That call needs targetDevice from a connect
                        // attempt and an A2DP proxy that has already bound.
                        if (modeByte == 3) {
                            Log.e("native", "readMsg: bluetooth mode");
                            connectA2dp();
                        }
                        modeStatus.setMode(modeByte);


                        Log.e("native", "readMsg mode : " + modeByte + "current mode : " + oldModeStatus);

                        // An event goes out only when the mode differs from the last one and is
                        // not 0. oldModeStatus is updated even for 0, so the sequence 2, 0, 2
                        // sends two events for mode 2, while 2, 2 sends one.
                        if (modeByte != oldModeStatus && modeByte != 0) {
                            sppSink.success(new Gson().toJson(modeStatus));
                        }


                        oldModeStatus = modeByte;

                        break;
                }
                break;
            case -123: // 0x85: alarm
                Log.d("native", "readMsg: masuk alarm");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String currentTime = simpleDateFormat.format(new Date());
                Log.e("native", "alarm time : " + currentTime);
                switch (typeSubByte) {
                    case 3: // reply to a set-schedule packet
                        int statusResponse = hexByteToInt(readBuf[5]);
                        // The branch order matters. An add run is checked first, then a reset run,
                        // and only a reply that no run claims reaches setScheduleSink.
                        if (statusResponse == 0 && addScheduleTime) {
                            Log.e("native", "add schedule: ");

                            // Slot times run on from 14:00, one minute per slot. When m reaches 60
                            // it wraps to 0 and h becomes 1, so slot 60 is at 15:00 and slot 69 at
                            // 15:09.
                            if (m == 60) {
                                m = 0;
                                h = 1;
                            }

                            // Every date field is 255, and setDay gets 0b01111111, which sets all
                            // seven day bits that the read path takes from byte 14.
                            AlarmSchedule alarm = new AlarmSchedule(st, 1, "", 1, 14 + h, m, 255, 255, 255, 255);
                            alarm.setDay(0b01111111);
                            // Each success reply sends the next slot. add_all_schedule has already
                            // sent slot 0, so the reply to slot 69 finds st at 70 and ends the run
                            // with "finish".
                            if (st < 70) {
                                sendSchedule(alarm);
                                st++;
                                m++;
                            } else {
                                addScheduleTime = false;
                                st = 0;
                                m = 0;
                                h = 0;
                                scheduleStatusSink.success("finish");

                            }

                        } else if (statusResponse == 0 && resetSchedule) {
                            // A reset is a single write, so its first success reply ends it.
                            resetSchedule = false;
                            st = 0;
                            m = 0;
                            h = 0;
                            scheduleStatusSink.success("finish");
                        } else if (statusResponse == 1 && addScheduleTime) {
                            // A status of 1 during an add run stops the run without sending
                            // further slots.
                            addScheduleTime = false;
                            st = 0;
                            m = 0;
                            h = 0;
                            scheduleStatusSink.success("finish");
                        } else {
                            // Bytes 5 and 6 go to Dart unchanged, as statusCode and statusMessage.
                            int statusCode = hexByteToInt(readBuf[5]);
                            int statusMessage = hexByteToInt(readBuf[6]);

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("statusCode", statusCode);
                            jsonObject.addProperty("statusMessage", statusMessage);
                            setScheduleSink.success(jsonObject.toString());

                        }

                        break;
                    case 4: // one schedule entry while reading all schedules
                        // These replies are handled only during a get_all_schedule walk.
                        // set_schedule and set_mode clear getAllSchedule, and later replies are then
                        // dropped here.
                        if (!getAllSchedule) {
                            return;
                        }
                        Log.e("native", "readMsg: get all schedule");
                        // The slot's fields occupy bytes 5 to 13 in this order, and the day bits
                        // follow in byte 14, so a reply must be at least 15 bytes long.
                        int alarmIndex = hexByteToInt(readBuf[5]);
                        int repeat = hexByteToInt(readBuf[6]);
                        int typeSch = hexByteToInt(readBuf[7]);
                        int hour = hexByteToInt(readBuf[8]);
                        int min = hexByteToInt(readBuf[9]);
                        int date = hexByteToInt(readBuf[10]);
                        int month = hexByteToInt(readBuf[11]);
                        int year1 = hexByteToInt(readBuf[12]);
                        int year0 = hexByteToInt(readBuf[13]);

                        Log.e("native", "counter all schedule " + scheduleCounter + " total schedule : 70");
                        // an hour of 255 marks an empty slot
                        if (hour != 255) {
                            int[] bitValues = new int[7];

                            // Bit i of byte 14 becomes bitValues[i], lowest bit first. A value of
                            // 0b0000101 gives 1, 0, 1, 0, 0, 0, 0.
                            for (int bitIndex = 0; bitIndex < 7; bitIndex++) {
                                int bitValue = (readBuf[14] >> bitIndex) & 1;
                                bitValues[bitIndex] = bitValue;
                            }

                            for (int i = 0; i < bitValues.length; i++) {
                                Log.e("native", "schedule [" + i + "] : " + bitValues[i]);
                            }

                            // The name is built from the slot index plus one, so slot 0 is shown
                            // as "Event 1".
                            AlarmSchedule alarm = new AlarmSchedule(alarmIndex, repeat, "Event " + (alarmIndex+1), typeSch, hour, min, date, month, year1, year0);
                            alarm.setDaysOfWeek(bitValues);
                            String scheduleAsJson = new Gson().toJson(alarm);

                            Log.e("native", "schedule length : " + scheduleAsJson);

                            scheduleSink.success(scheduleAsJson);
                        }
                        // The next index comes from the reply, so the walk follows the device's
                        // numbering. Empty slots still advance it. A reply for slot 69 sets the
                        // counter to 70 and the walk ends with "finish".
                        scheduleCounter = alarmIndex + 1;
                        Log.e("native", "schedule length : " + scheduleCounter + ", TOTALGETALLSCHEDULE :70");

                        if (scheduleCounter < 70) {
                            requestSchedule(scheduleCounter);
                        } else {
                            scheduleStatusSink.success("finish");
                        }

                        break;
                }
                break;

            case -126: // 0x82: alarm sound files
                // Built on the current thread's looper, which is sppHandler's, so the delayed
                // requests run on the same thread as the replies.
                Handler fileHandler = new Handler();
                switch (typeSubByte) {
                    case 2: // number of files
                        Log.e("native", "read MSG filesum: " + reqAlarmFile);
                        if (reqAlarmFile) {
                            // The count is an unsigned big-endian value in bytes 5 and 6.
                            fileCount = bytesToInt(Arrays.copyOfRange(readBuf, 5, 7));
                            // With no files the listing stops here. reqAlarmFile stays true, no
                            // name request is sent and Dart gets no event.
                            if (fileCount == 0) {
                                return;
                            }
                            // The first name request goes out 100 ms later. The runnable reads
                            // fileIndex when it runs, not when it is posted.
                            fileHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendPacket(buildFileRequest(fileIndex), "native");
                                }
                            }, 100);
                        }
                        break;
                    case 4: // one file name
                        Log.e("native", "read MSG filename: " + reqAlarmFile);
                        if (reqAlarmFile) {
                            // The file index from bytes 5 and 6 is passed to Dart. The next
                            // request uses fileIndex, not this value.
                            int idxInt = bytesToInt(Arrays.copyOfRange(readBuf, 5, 7));

                            String fileName;

                            // Byte 22 holds the name length, and the name follows from byte 23.
                            // With a length of 0, the fixed 11-byte field at bytes 11 to 21 is
                            // used instead. new String decodes with the platform default charset.
                            int fileNameLength = hexByteToInt(readBuf[22]);

                            if (fileNameLength > 0) {
                                byte[] fileNameByte = Arrays.copyOfRange(readBuf, 23, (23 + fileNameLength));
                                fileName = new String(fileNameByte);
                            } else {
                                byte[] fileNameByte = Arrays.copyOfRange(readBuf, 11, 22);
                                fileName = new String(fileNameByte);
                            }


                            FileEntry fileEntry = new FileEntry(idxInt, fileName);
                            String alarmFileJson = new Gson().toJson(fileEntry);
                            alarmFileSink.success(alarmFileJson);
                            // Example with fileCount 3: after the third name, fileIndex becomes 4,
                            // exceeds the count, and the listing resets. Otherwise the next index
                            // is requested at once, with no delay.
                            fileIndex++;
                            if (fileCount < fileIndex) {
                                reqAlarmFile = false;
                                fileIndex = 1;
                                fileCount = 0;
                                return;
                            }
                            fileHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendPacket(buildFileRequest(fileIndex), "native");
                                }
                            }, 0);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * For mode 3 the checksum is -(1+1+2+3) = -7, which is 0xF9. Here the sum is kept in a byte,
     * which wraps the same way as the masked int sums elsewhere.
     */
    public static byte[] buildSetModePacket(int mode) {

        byte[] packet = {
                (byte) 0b01010101,            // Header byte 1
                (byte) 0b10101010,            // Header byte 2
                (byte) 0b00000001,            // Length
                (byte) 0b00000001,            // Command type
                (byte) 0b00000010,            // Sub-command type
                (byte) mode,                     // Mode
                (byte) 0b00000000,            // Checksum
        };

        // checksum: negated sum of all bytes after the header
        byte sum = 0;
        for (int i = 2; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) (-sum);

        return packet;
    }

    /**
     * data must hold at least two bytes: the sound index, high byte first, as the play_sound case
     * in send_message builds it.
     */
    public static byte[] buildPlaySoundPacket(byte[] data) {

        byte[] packet = {
                (byte) 0b01010101,            // Header byte 1
                (byte) 0b10101010,            // Header byte 2
                (byte) 0b00000100,            // Length
                (byte) 0b00000011,            // Command type
                (byte) 0b00001101,            // Sub-command type
                (byte) 0b00000000,                     // Data
                (byte) 0b00000000,                     // Data
                data[0],                            // Sound index, high byte
                data[1],                            // Sound index, low byte
                (byte) 0b00000000,            // Checksum
        };

        byte sum = 0;
        for (int i = 2; i < packet.length; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) (-sum);

        return packet;
    }

    /**
     * Builds the set-time packet from the phone's clock. It also stores the same moment as text in
     * dateTimeText, which sync_datetime returns. Fields are sent as plain binary values: year 2024
     * goes as 24 then 20, and 09:05:30 goes as 9, 5, 30.
     */
    private byte[] buildDateTimePacket() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        String strDate = sdfDate.format(new Date());
        String strTime = sdfTime.format(new Date());

        String[] dateSplit = strDate.split("-");
        String[] timeSplit = strTime.split(":");


        // Calendar gives 1 for Sunday, so this is 0 for Sunday through 6 for Saturday.
        int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        Log.e("native", "setDateTime: date : " + strDate + " time : " + strTime + " day of week : " + dayOfTheWeek);
        // This array only supplies the length: 14 - 6 = 8 data bytes, from the year byte at index
        // 5 through the seconds at index 12.
        byte[] packet = new byte[14];

        dateTimeText = strDate + ", " + strTime;

        // data bytes between the 5-byte header and the checksum
        int length = packet.length - 6;

        byte[] bytes = {(byte) 0b01010101, (byte) 0b10101010, (byte) length,
                (byte) 0b00000101, (byte) 0b00000001, intToHexInt(dateSplit[2].substring(2, 4)),
                intToHexInt(dateSplit[2].substring(0, 2)), intToHexInt(dateSplit[1]),
                intToHexInt(dateSplit[0]), intToHexInt("" + dayOfTheWeek), intToHexInt(timeSplit[0]),
                intToHexInt(timeSplit[1]), intToHexInt(timeSplit[2]), (byte) 0b00000000};

        byte sum = 0;
        for (int i = 2; i < bytes.length; i++) {
            sum += bytes[i];
        }
        bytes[bytes.length - 1] = (byte) (-sum);

        return bytes;
    }

    /**
     * Writes one slot as ten data bytes from index 5: alarm index, audio index, repeat, hour,
     * minute, date, month, the two year bytes and the day bits. Each value passes through
     * intToHexInt, so 255 is sent as 0xFF, the value the read path treats as an empty hour.
     */
    private void sendSchedule(AlarmSchedule alarm) {
        int length = 10;
        byte[] packet = new byte[16];
        packet[0] = (byte) 0b01010101;
        packet[1] = (byte) 0b10101010;
        packet[2] = intToHexInt("" + String.valueOf(length));
        packet[3] = (byte) 0b00000101;
        packet[4] = (byte) 0b00000011;
        packet[5] = intToHexInt("" + String.valueOf(alarm.getAlarmIndex()));
        packet[6] = intToHexInt("" + String.valueOf(alarm.getAudioIndex()));
        packet[7] = intToHexInt("" + String.valueOf(alarm.getRepeat()));
        packet[8] = intToHexInt("" + String.valueOf(alarm.getHour()));
        packet[9] = intToHexInt("" + String.valueOf(alarm.getMinute()));
        packet[10] = intToHexInt("" + String.valueOf(alarm.getDate()));
        packet[11] = intToHexInt("" + String.valueOf(alarm.getMonth()));
        packet[12] = intToHexInt("" + String.valueOf(alarm.getYear1()));
        packet[13] = intToHexInt("" + String.valueOf(alarm.getYear0()));
        packet[14] = intToHexInt("" + String.valueOf(alarm.getDay()));
        packet[packet.length - 1] = 0;

        byte sum = 0;
        // Sums bytes 2 to 14 and leaves out the checksum slot at index 15, which was zeroed just
        // before.
        for (int i = 2; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) (-sum);
        sendPacket(packet, "setSchedule");
    }

    /**
     * A shorter form with subtype 0x1A and five data bytes: alarm index, audio index, repeat, hour
     * and minute. The date, year and day values set on the alarm are not sent.
     */
    private void sendScheduleDaily(AlarmSchedule alarm) {
        int length = 5;
        byte[] packet = new byte[11];
        packet[0] = (byte) 0b01010101;
        packet[1] = (byte) 0b10101010;
        packet[2] = (byte) length; //length
        packet[3] = (byte) 0x05; //type header
        packet[4] = (byte) 0x1A; //subtype header

        packet[5] = intToHexInt("" + String.valueOf(alarm.getAlarmIndex()));
        packet[6] = intToHexInt("" + String.valueOf(alarm.getAudioIndex()));
        packet[7] = intToHexInt("" + String.valueOf(alarm.getRepeat()));
        packet[8] = intToHexInt("" + String.valueOf(alarm.getHour()));
        packet[9] = intToHexInt("" + String.valueOf(alarm.getMinute()));
        packet[packet.length - 1] = 0;

        byte sum = 0;
        for (int i = 2; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) (-sum);
        sendPacket(packet, "setScheduleDaily");
    }

    /**
     * getProfileProxy answers asynchronously. a2dpProfile stays null until onServiceConnected runs
     * and returns to null on disconnect. Each call closes the earlier proxy and registers a new
     * listener.
     */
    private void initAdapterAndProfile() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The earlier proxy is closed before a new one is requested, so repeated connectSpp calls
        // release the proxy they replace.
        if (a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
        profileListener = new BluetoothProfile.ServiceListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    a2dpProfile.getConnectedDevices();
                }
            }


            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = null;
                }
            }
        };
        bluetoothAdapter.getProfileProxy(getApplicationContext(), profileListener, BluetoothProfile.A2DP);
    }


    private void syncDateTime() {
        sendPacket(buildDateTimePacket(), "sync");
    }

    /**
     * Registers one method channel and ten event channels on the Dart executor. The channel names
     * must match those used on the Dart side. Stream handlers are attached at the end, and each
     * sink stays null until Dart listens on its channel.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channelMethodCall = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/channel_method");
        channelSearchDevice = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/search_bluetooth_device");
        channelSearchStatusResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/status_search_bluetooth_device");
        channelSppStatusResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/status_spp");
        channelSppResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/spp");
        channelScheduleResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/get_schedule");
        channelAlarmFileResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/get_alarm_file_list");
        channelScheduleStatusResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/status_get_schedule");
        channelPermissionResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/get_permission");
        channelBtAdapterStatusResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/status_bt_adapter");
        channelSettingScheduleResult = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenrira.bel/status_set_schedule");

        channelMethodCall.setMethodCallHandler(new MethodChannel.MethodCallHandler() {


            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

                // With no adapter, only isAvailable is answered here, with an error. Every other
                // call continues into the switch.
                if (bluetoothAdapter == null) {
                    if (call.method.equalsIgnoreCase("isAvailable")) {
                        result.error("bluetooth_unavilable", "the device does not have blueotooth", null);
                        return;
                    }
                }

                // call.arguments() is taken as a map. A call sent without arguments leaves map
                // null, so the cases that read it need a map argument.
                Map<String, Object> map = call.arguments();

                Log.e("native", "onMethodCall: " + call.method);


                if (call.method.equalsIgnoreCase("connect_spp")) {
                    Log.e("native", "onMethodCall: masuk connect spp");
                }

                // A method name that matches no case gets no result call.
                switch (call.method) {
                    case "open_setting":
                        // Request code 2 makes onActivityResult retry connectSpp when the settings
                        // screen returns RESULT_CANCELED. The result is sent at once, before the
                        // user leaves the settings screen.
                        startActivityForResult(new Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS), 2);
                        result.success("sukses");
                        break;
                    case "about":
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("versionCode", 10);
                        jsonObject.addProperty("versionName", "1.0.0");
                        Log.e("native", "onMethodCall: " + jsonObject.toString());
                        result.success(jsonObject.toString());
                        break;
                    case "isAvailable":
                        if (bluetoothAdapter == null) {
                            result.success(false);
                        } else {
                            result.success(true);
                        }
                        break;

                    case "connect_spp":
                        Log.e("native", "onMethodCall: masuk connect spp");
                        // The call reports success as soon as the attempt starts. The link state
                        // arrives later on status_spp, and below Android 7 no attempt is made.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            connectSpp();

                        }
                        result.success("sukses");
                        break;
                    case "isConnected":
                        result.success(connectionState);
                        break;
                    case "set_schedule":
                        // Each value is read through "" + value and then parseInt, so either an
                        // Integer or a numeric String works. A missing key becomes the text
                        // "null", and parseInt throws.
                        int txtAlarmIndex = Integer.parseInt("" + map.get("alarmIndex"));
                        int txtAudioIndex = Integer.parseInt("" + map.get("audioIndex"));
                        String txtName = (String) map.get("name");
                        int txtRepeat = Integer.parseInt("" + map.get("repeat"));
                        int txtMinute = Integer.parseInt("" + map.get("minute"));
                        int txtHour = Integer.parseInt("" + map.get("hour"));
                        int txtDate = Integer.parseInt("" + map.get("date"));
                        int txtMonth = Integer.parseInt("" + map.get("month"));
                        int txtYear1 = Integer.parseInt("" + map.get("year1"));
                        int txtYear0 = Integer.parseInt("" + map.get("year0"));

                        String batchDay = "" + map.get("day");

                        // Clearing getAllSchedule stops schedule-read replies from being handled.
                        // With no add or reset run active, the device's reply is passed to
                        // status_set_schedule.
                        getAllSchedule = false;
                        AlarmSchedule alarm = new AlarmSchedule(txtAlarmIndex, txtAudioIndex, txtName, txtRepeat, txtHour, txtMinute, txtDate, txtMonth, txtYear1, txtYear0);
                        alarm.setDay(Integer.parseInt("" + batchDay));

                        Log.e("native", "set schedule daily: " + alarm.toString());
                        // The result does not wait for the device. The reply arrives later on
                        // status_set_schedule, and sendPacket drops the packet if the link is
                        // down.
                        sendSchedule(alarm);
                        result.success("sukses");
                        break;
                    case "set_schedule_daily":
                        // Arguments are read the same way as in set_schedule, but getAllSchedule
                        // is left unchanged, and only the fields that sendScheduleDaily packs
                        // reach the device.
                        int dailyAlarmIndex = Integer.parseInt("" + map.get("alarmIndex"));
                        int dailyAudioIndex = Integer.parseInt("" + map.get("audioIndex"));
                        String dailyName = (String) map.get("name");
                        int dailyRepeat = Integer.parseInt("" + map.get("repeat"));
                        int dailyMinute = Integer.parseInt("" + map.get("minute"));
                        int dailyHour = Integer.parseInt("" + map.get("hour"));
                        int dailyDate = Integer.parseInt("" + map.get("date"));
                        int dailyMonth = Integer.parseInt("" + map.get("month"));
                        int dailyYear1 = Integer.parseInt("" + map.get("year1"));
                        int dailyYear0 = Integer.parseInt("" + map.get("year0"));

                        String dailyDay = "" + map.get("day");

                        AlarmSchedule dailyAlarm = new AlarmSchedule(dailyAlarmIndex, dailyAudioIndex, dailyName, dailyRepeat, dailyHour, dailyMinute, dailyDate, dailyMonth, dailyYear1, dailyYear0);
                        dailyAlarm.setDay(Integer.parseInt("" + dailyDay));

                        Log.e("native", "set schedule daily: " + dailyAlarm.toString());
                        sendScheduleDaily(dailyAlarm);
                        result.success("sukses");
                        break;
                    case "device_info":
                        JsonObject deviceInfo = new JsonObject();
                        deviceInfo.addProperty("softwareVersion", softwareVersion);
                        deviceInfo.addProperty("qaVersion", 13);
                        result.success(deviceInfo.toString());
                        break;
                    case "sync_datetime":
                        Log.e("native", "onMethodCall: sync date time");
                        // dateTimeText is set while the packet is built, so it is returned even
                        // when sendPacket drops the packet.
                        syncDateTime();
                        Log.e("native", "onMethodCall: sync date time " + dateTimeText);
                        result.success(dateTimeText);
                        break;
                    case "get_alarm_file_list":
                        Log.e("native", "alarm file list count song: " + fileIndex + " file sum : " + fileCount);
                        // The counters are reset before reqAlarmFile is set to true, so the count
                        // reply that follows starts a fresh listing from index 1.
                        reqAlarmFile = false;
                        fileIndex = 1;
                        fileCount = 0;
                        reqAlarmFile = true;
                        sendPacket(SppCommands.GET_ALARM_FILE_LIST, "getAlarmFileList");
                        result.success("sukses");
                        break;
                    case "change_bt_pin":
                        // pin arrives as a list of integers. sendChangePin uses its first four
                        // entries.
                        ArrayList<Integer> code = (ArrayList<Integer>) map.get("pin");

                        for (int i = 0; i < code.size(); i++) {
                            Log.e("native", "onMethodCall: change bt pin [" + i + "] : " + code.get(i));
                        }
                        sendChangePin(code);
                        result.success(true);
                        break;
                    case "get_mode":
                        sendPacket(SppCommands.GET_MODE, "get_mode");
                        result.success("sukses");
                        return;
                    case "send_message":
                        String req = (String) map.get("request");
                        Log.e("native", "send message: " + req);
                        String data = "";
                        // data is optional in the call, but set_mode and play_sound parse it as an
                        // integer, so they need it.
                        if (map.containsKey("data")) {
                            data = (String) map.get("data");
                            Log.e("native", "send message data: " + data);

                        }
                        byte[] packet = null;
                        // An unknown request gets no result call.
                        switch (req) {
                            case "get_mode":
                                sendPacket(SppCommands.GET_MODE, req);
                                result.success("sukses");
                                break;
                            case "get_time":
                                sendPacket(SppCommands.GET_TIME, req);
                                result.success("sukses");
                                break;
                            case "set_mode":
                                packet = buildSetModePacket(Integer.parseInt(data));
                                sendPacket(packet, req);
                                result.success("sukses");
                                getAllSchedule = false;
                                break;
                            case "play_sound":
                                packet = new byte[2];
                                // Splits the sound index into two bytes, high byte first, padding
                                // a one-byte value: 5 gives {0, 5} and 300 gives {1, 44}.
                                byte[] dataBytes = intToBytes(Integer.parseInt(data));

                                if (dataBytes.length < 2) {
                                    packet[0] = 0;
                                    packet[1] = dataBytes[0];
                                } else {
                                    packet[0] = dataBytes[0];
                                    packet[1] = dataBytes[1];
                                }

                                sendPacket(buildPlaySoundPacket(packet), req);
                                result.success("sukses");

                                break;
                            case "stop_sound":
                                sendPacket(SppCommands.STOP_SOUND, req);
                                result.success("sukses");
                                break;
                            case "get_all_schedule":
                                // The walk starts at slot 0, and each reply in
                                // handleIncomingPacket requests the next slot until 70.
                                // scheduleStatusSink must already be listening, because this path
                                // has no catch.
                                getAllSchedule = true;
                                scheduleCounter = 0;
                                scheduleStatusSink.success("start");
                                requestSchedule(scheduleCounter);
                                result.success("sukses");
                                break;
                            case "add_all_schedule":
                                // Sends slot st at hour 14+h and minute m, then advances st and m.
                                // With counters at 0 that is slot 0 at 14:00. Each success reply
                                // sends one further slot.
                                addScheduleTime = true;
                                scheduleStatusSink.success("start");
                                AlarmSchedule alarm2 = new AlarmSchedule(st, 2, "", 1, 14 + h, m, 255, 255, 255, 255);
                                alarm2.setDay(0b01111111);
                                st++;
                                m++;
                                sendSchedule(alarm2);
                                result.success("sukses");

                                break;
                            case "reset_schedule":
                                // A single write with every field set to 255. Its success reply
                                // ends the run with "finish".
                                resetSchedule = true;
                                scheduleStatusSink.success("start");
                                AlarmSchedule alarm3 = new AlarmSchedule(255, 255, "", 255, 255, 255, 255, 255, 255, 255);
                                alarm3.setDay(255);
                                sendSchedule(alarm3);
                                result.success("sukses");
                                break;
                        }

                        break;
                    case "stop_request_file_list":
                        // With reqAlarmFile cleared, later count and name replies are ignored, so
                        // no further name requests are posted.
                        Log.e("native", "stop request file list");
                        reqAlarmFile = false;
                        fileIndex = 1;
                        fileCount = 0;
                        result.success("sukses");
                        break;
                }


            }
        });

        channelPermissionResult.setStreamHandler(eventPermissionHandler);
        channelScheduleResult.setStreamHandler(eventScheduleHandler);
        channelAlarmFileResult.setStreamHandler(eventAlarmFileHandler);
        channelScheduleStatusResult.setStreamHandler(eventScheduleStatusHandler);
        channelSppStatusResult.setStreamHandler(statusSppHandler);
        channelSppResult.setStreamHandler(eventSppHandler);
        channelSearchDevice.setStreamHandler(eventSearchDeviceHandler);
        channelSearchStatusResult.setStreamHandler(eventSearchStatusHandler);
        channelBtAdapterStatusResult.setStreamHandler(eventStatusBtAdapter);
        channelSettingScheduleResult.setStreamHandler(eventSetScheduleHandler);


    }

    /**
     * Splits by SDK level into Android 6 to 11 and Android 12 and later. In each branch, any one
     * granted permission from its list is enough to go on. Otherwise it asks for the whole list
     * with request code 1, whose answer onRequestPermissionsResult handles. Below Android 6 it
     * does nothing. The connect steps repeat connectSpp's, but the A2DP proxy is requested only in
     * connectSpp.
     */
    public void checkPermissions() {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.e("native", "checkUserPermissions: " + sdkVersion);
        Intent enableBtIntent = null;

        if (sdkVersion >= Build.VERSION_CODES.M && sdkVersion <= Build.VERSION_CODES.R) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
                Log.e("permission", "Permission Check : onRequestPermissionsResult 2");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Log.e("native", "onCreate: start check btadapter");
                if (!bluetoothAdapter.isEnabled()) {
                    enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // Enabling needs the user's answer, so no connection is tried in this call,
                    // and onActivityResult does not act on request code 1.
                    startActivityForResult(enableBtIntent, 1);
                } else {
                    Log.e("native", "onCreate: bt adapter enable www");

                    Log.e("native", "checkUserPermissions: sebelum bonded");
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                    Log.e("native", "onCreate paired contain: " + pairedDevices.contains(PREFERRED_DEVICE_NAME));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (pairedDevices.stream().filter(device -> isPabDevice(device)).findFirst().isPresent()) {
                            Log.e("native", "onCreate: paired contain");
                            BluetoothDevice dev = pairedDevices.stream().filter(device -> isPabDevice(device)).findAny().orElse(null);
                            if (sppConnection == null) {
                                Log.e("native", "onCreate: bt spp null");
                                sppConnection = new BluetoothSppService(getApplicationContext(), sppHandler);
                            }
                            Log.e("native", "onCreate: bt spp try connect");
                            lastDevice = targetDevice = dev;
                            sppConnection.connect(dev, true);
                            connectionState = 1;
                        } else {
                            connectionState = 0;
                            Log.e("native", "onCreate: paired no contain");
                        }
                    }
                }
            } else {
                Log.e("permission 23 -30", "Permission Check : onRequestPermissionsResult 1");
                String PERMISSIONS[] = {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADMIN};
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            }

        } else if (sdkVersion >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                Log.e("permission", "Permission Check : onRequestPermissionsResult 2");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Log.e("native", "onCreate: start check btadapter");
                if (!bluetoothAdapter.isEnabled()) {
                    enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    startActivityForResult(enableBtIntent, 1);
                } else {
                    Log.e("native", "onCreate: bt adapter enable");

                    // Android 12 and later require BLUETOOTH_CONNECT for getBondedDevices. That
                    // permission is tested on its own here, because the test above accepts any one
                    // permission.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                    Log.e("native", "onCreate paired contain: " + pairedDevices.contains(PREFERRED_DEVICE_NAME));

                    // No Android 7 check is needed here, because this branch runs only on Android
                    // 12 and later.
                    if (pairedDevices.stream().filter(device -> isPabDevice(device)).findFirst().isPresent()) {
                        Log.e("native", "onCreate: paired contain");
                        BluetoothDevice dev = pairedDevices.stream().filter(device -> isPabDevice(device)).findAny().orElse(null);
                        if (sppConnection == null) {
                            Log.e("native", "onCreate: bt spp null");
                            sppConnection = new BluetoothSppService(getApplicationContext(), sppHandler);
                        }
                        Log.e("native", "onCreate: bt spp try connect");
                        targetDevice = dev;
                        sppConnection.connect(dev, true);
                        connectionState = 1;
                    } else {
                        connectionState = 0;
                        Log.e("native", "onCreate: paired no contain");
                    }
                }
            } else {
                String PERMISSIONS[] = {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN};


                Log.e("permission 31 up", "Permission Check : onRequestPermissionsResult 1");
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            }

        }
    }


    /**
     * Called when the device reports mode 3. If A2DP is already connected to targetDevice, it only
     * logs.
     */
    @SuppressLint("MissingPermission")
    public void connectA2dp() {
        // This log runs before the try, so a null targetDevice throws out of the method. When the
        // call comes from handleIncomingPacket, the exception lands in sppHandler's catch.
        Log.e("native", "connA2dp: device" + targetDevice.getAddress());
        try {
            int a2dpState = a2dpProfile.getConnectionState(targetDevice);
            if (BluetoothProfile.STATE_CONNECTED == a2dpState) {
                Log.e("native", "connA2dp sudah connect");
            } else {
                Log.e("native", "connA2dp belum connect");
                // BluetoothA2dp.connect is hidden, so it is called through reflection
                try {
                    Method connectMethod = a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class);
                    connectMethod.invoke(a2dpProfile, targetDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            Log.e("native", "connA2dp: null pointer" + e.toString());
        }
    }

    /**
     * Every write goes through here. A packet is dropped, not queued, when the link is not
     * connected, when sppConnection is still null (the NullPointerException is caught) or when
     * data is empty. from only labels the log line.
     */
    void sendPacket(byte[] data, String from) {

        Log.e("native", "checkUserPermissions: " + Build.VERSION.SDK_INT);

        try {
            int state = sppConnection.getState();
            // only send while connected (state 3)
            if (state != BluetoothSppService.STATE_CONNECTED) {
                return;
            }
            if (data.length > 0) {
                sppConnection.write(data);
                Log.e("kirim : " + from, " : " + bytesToHex(data));
            }
        } catch (Exception e) {
            Log.e("native", "errorsendmessage: " + e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("native", "onActivityResult: request code : " + requestCode + " result code : " + resultCode);
        // Only the return from the Bluetooth settings screen opened by open_setting (request code
        // 2) with RESULT_CANCELED retries the connection.
        if (requestCode == 2 && resultCode == RESULT_CANCELED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectSpp();
            }
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before checkPermissions, which fetches it again on the paths that use it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        checkPermissions();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The system's adapter state broadcasts reach stateReceiver. It is unregistered in
        // onDestroy, once for this registration.
        registerReceiver(stateReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        // Tear-down releases the receiver, then stops the SPP link, then closes the A2DP proxy,
        // and only then calls the base class.
        unregisterReceiver(stateReceiver);
        if (sppConnection != null) {
            sppConnection.stop();
        }
        if (a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                Log.e("permission", "Permission Check : PERMISSION_GRANTED 1");
                // Request code 1, used by checkPermissions: as there, any one permission granted
                // is enough. Nothing is sent while Dart is not listening.
                if (permissionSink != null) {
                    permissionSink.success(Arrays.stream(grantResults).anyMatch(granted -> granted == PackageManager.PERMISSION_GRANTED) ? "granted" : "notgranted");
                }
                break;
            case 122:
                // Code 122 reads the second result and closes the activity when it is denied. Code
                // 123 reads the first result. Both call permissionSink without a null check and
                // assume that many results.
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionSink.success("granted");
                    Log.e("permission", "Permission Check : PERMISSION_GRANTED 3");
                } else {
                    permissionSink.success("notgranted");
                    Toast.makeText(this, "Sorry you must have permission to access storage", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 123:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionSink.success("granted");
                    Log.e("permission", "Permission Check : PERMISSION_GRANTED 2");
                } else {
                    permissionSink.success("notgranted");
                    Toast.makeText(getContext(), "Sorry You dont have permission", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
