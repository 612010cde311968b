/*
 * Runs scripted sessions end to end. Each case builds a DartSide for a first or a later launch,
 * runs command lines through it and checks the printed output. That output mixes method results,
 * channel events and "device got" lines with the bytes the bell received. assertPrinted checks
 * order as a subsequence, so other lines may come between; count checks exact totals by prefix.
 * The bell prints on its own thread, so some cases check its lines apart from the results.
 */
package co.fenrira.polytronaudiopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dart.DartSide;
import io.flutter.plugin.common.EventChannel;

/** Each job on the channels, through the Dart side and the bell stand-ins of the start command. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * day 31 is mask 0b0011111, the first five weekdays.
     */
    private static final String SLOT_4 = "set_schedule {\"alarmIndex\": 4, \"audioIndex\": 2, \"name\": \"Morning\", \"repeat\": 1,"
            + " \"hour\": 7, \"minute\": 30, \"date\": 255, \"month\": 255, \"year1\": 255, \"year0\": 255, \"day\": 31}";
    /**
     * The same slot, moved to index 0.
     */
    private static final String SLOT_0 = SLOT_4.replace("\"alarmIndex\": 4", "\"alarmIndex\": 0");

    private DartSide dart;

    /** Starts the app, as a first launch or a later one, and runs the lines. */
    private List<String> run(boolean laterLaunch, String... lines) {
        // Kept in the field so that the cases can reach the activity and the bell afterwards.
        dart = new DartSide(laterLaunch);
        return dart.runAll(Arrays.asList(lines));
    }

    /** The lines are printed, in this order. */
    private static void assertPrinted(List<String> out, String... lines) {
        int at = 0;
        for (String line : lines) {
            // Searches only after the last match, so each expected line uses up a distinct later
            // line. Example: for output [a, b, c] and lines (b, c), b is found at 1, at becomes 2,
            // and c is found at 0 of [c]. A line expected twice must therefore be printed twice.
            int found = out.subList(at, out.size()).indexOf(line);
            if (found < 0) {
                fail("no " + line + " in order in:\n" + String.join("\n", out));
            }
            at += found + 1;
        }
    }

    private static long count(List<String> out, String prefix) {
        return out.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void firstLaunchAsksForPermissionsAndTheGrantReachesDart() {
        List<String> out = run(false, "isAvailable", "host grant");
        // The permission request is expected to use request code 1.
        assertEquals(1, shadowOf(dart.activity()).getLastRequestedPermission().requestCode);
        // the adapter is there before any permission is granted
        assertPrinted(out, "result isAvailable: true", "event get_permission: granted");
    }

    @Test
    public void aDeniedPermissionIsReportedAsNotGranted() {
        assertPrinted(run(false, "host deny"), "event get_permission: notgranted");
    }

    @Test
    public void aPermissionAnswerWhileDartIsNotListeningIsDropped() {
        dart = new DartSide(false);
        dart.run("about");
        ((EventChannel.StreamHandler) dart.activity().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .getMessageHandler("com.fenrira.bel/get_permission")).onCancel(null);
        assertEquals(0, count(dart.runAll(Arrays.asList("host grant")), "event get_permission"));
    }

    @Test
    public void about() {
        assertPrinted(run(false, "about"), "result about: {\"versionCode\":10,\"versionName\":\"1.0.0\"}");
    }

    @Test
    public void connectSppLinksToTheBell() {
        // Before connect_spp, isConnected is 0. Afterwards it is 1, mode 1 arrives on the spp
        // stream, and the version set by the script comes back as softwareVersion.
        List<String> out = run(false, "device version 7", "host grant", "isConnected", "connect_spp", "isConnected", "device_info");
        assertPrinted(out, "result isConnected: 0", "result connect_spp: sukses",
                "event status_spp: {\"code\":1,\"status\":\"connecting\"}",
                "event status_spp: {\"code\":1,\"status\":\"connected\"}",
                "event spp: {\"mode\":1}",
                "result isConnected: 1",
                "result device_info: {\"softwareVersion\":7,\"qaVersion\":13}");
    }

    @Test
    public void aNamelessBondedDeviceIsPassedOver() {
        // On a later launch the link is already up, even with a nameless device bonded ahead of
        // the bell.
        List<String> out = run(true, "device nameless", "isConnected", "connect_spp");
        assertPrinted(out, "result isConnected: 1", "result connect_spp: sukses", "event status_spp: {\"code\":1,\"status\":\"connected\"}");
    }

    @Test
    public void backFromSettingsReconnectsAndAdapterStatesReachDart() {
        // Only the first return from settings is expected to show connecting; the second needs
        // only connected. Adapter states 10 and 12, BluetoothAdapter's OFF and ON, are passed on
        // as events unchanged.
        List<String> out = run(true, "open_setting", "host back", "open_setting", "host back", "host adapter 10", "host adapter 12");
        assertPrinted(out, "result open_setting: sukses",
                "event status_spp: {\"code\":1,\"status\":\"connecting\"}",
                "event status_spp: {\"code\":1,\"status\":\"connected\"}",
                "result open_setting: sukses",
                "event status_spp: {\"code\":1,\"status\":\"connected\"}",
                "event status_bt_adapter: 10",
                "event status_bt_adapter: 12");
    }

    @Test
    public void syncDatetimeSendsTheClockAndAnswersIt() {
        List<String> out = run(true, "sync_datetime");
        // The reply is two digits, two digits and four digits joined by dashes, then a comma and
        // the time as hh:mm:ss.
        assertTrue(out.stream().anyMatch(line -> line.matches("result sync_datetime: \\d\\d-\\d\\d-\\d{4}, \\d\\d:\\d\\d:\\d\\d")));
        // Exactly one packet with length 8, type 05 and sub-command 01.
        assertEquals(1, count(out, "device got: 55AA080501"));
    }

    @Test
    public void aModeReachesDartOnlyWhenItChangesAndIsNotZero() {
        List<String> out = run(true, "get_mode",
                "send_message {\"request\": \"set_mode\", \"data\": \"0\"}",
                "send_message {\"request\": \"set_mode\", \"data\": \"1\"}");
        // Exactly two GET_MODE requests are expected in the whole run.
        assertEquals(2, count(out, "device got: 55AA000103FC"));
        assertPrinted(out, "result get_mode: sukses");
        // Only two spp events, both mode 1; set_mode 0 produces none.
        assertEquals(Arrays.asList("event spp: {\"mode\":1}", "event spp: {\"mode\":1}"),
                out.stream().filter(line -> line.startsWith("event spp")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void sendMessageRequestsReachTheBell() {
        // a later launch, connected by onCreate: mode 3 reaches Dart after connectA2dp
        List<String> out = run(true,
                "send_message {\"request\": \"get_mode\"}",
                "send_message {\"request\": \"get_time\"}",
                "send_message {\"request\": \"play_sound\", \"data\": \"300\"}",
                "send_message {\"request\": \"stop_sound\"}",
                "send_message {\"request\": \"set_mode\", \"data\": \"3\"}");
        // play_sound 300 puts 0x012C in the last two data bytes, and its checksum is -(4 + 3 + 13
        // + 1 + 44) = -0x41 = 0xBF. set_mode 3 gives -(1 + 1 + 2 + 3) = -7 = 0xF9.
        assertPrinted(out, "device got: 55AA000103FC", "device got: 55AA000103FC",
                "device got: 55AA000502F9", "device got: 55AA04030D0000012CBF", "device got: 55AA00030EEF",
                "device got: 55AA01010203F9", "event spp: {\"mode\":3}");
        // Every send_message answers sukses at once.
        assertEquals(5, count(out, "result send_message: sukses"));
    }

    @Test
    public void fileListEndsAfterTheCount() {
        List<String> out = run(true, "device files BELL1.MP3 ANTHEM_LONG_NAME.MP3", "get_alarm_file_list", "stop_request_file_list");
        assertPrinted(out, "result get_alarm_file_list: sukses",
                "event get_alarm_file_list: {\"index\":1,\"name\":\"BELL1.MP3\"}",
                "event get_alarm_file_list: {\"index\":2,\"name\":\"ANTHEM_LONG_NAME.MP3\"}",
                "result stop_request_file_list: sukses");
        // One file request per file: the count reply gives 2, so the listing stops after index 2.
        assertEquals(2, count(out, "device got: 55AA040204"));
    }

    @Test
    public void setScheduleKeepsTheSlotAndReportsTheReply() {
        // Slot 100 is past the 70 slots, so its reply carries status 1 with the index.
        List<String> out = run(true, SLOT_4, SLOT_4.replace("\"alarmIndex\": 4", "\"alarmIndex\": 100"));
        assertPrinted(out, "result set_schedule: sukses",
                "event status_set_schedule: {\"statusCode\":0,\"statusMessage\":4}",
                "event status_set_schedule: {\"statusCode\":1,\"statusMessage\":100}");
        // Order: slot, audio, repeat, hour, minute, date, month, year1, year0 and day mask; the
        // name is not kept.
        assertArrayEquals(new int[] {4, 2, 1, 7, 30, 255, 255, 255, 255, 31}, dart.bell.slot(4));
    }

    @Test
    public void setScheduleDailySendsSlotAudioRepeatAndTime() {
        List<String> out = run(true, "set_schedule_daily {\"alarmIndex\": 3, \"audioIndex\": 2, \"name\": \"Noon\", \"repeat\": 1,"
                + " \"hour\": 6, \"minute\": 45, \"date\": 1, \"month\": 2, \"year1\": 20, \"year0\": 26, \"day\": 0}");
        // the bell prints on its own thread: its lines keep no order with the results
        assertPrinted(out, "result set_schedule_daily: sukses");
        // Only slot 3, audio 2, repeat 1, hour 6 and minute 0x2D = 45 go out; date, month and
        // years don't. Checksum: -(5 + 5 + 0x1A + 3 + 2 + 1 + 6 + 0x2D) = -0x5D = 0xA3.
        assertPrinted(out, "device got: 55AA05051A030201062DA3");
    }

    @Test
    public void getAllScheduleWalksSeventySlotsAndSkipsEmptyOnes() {
        List<String> out = run(true, SLOT_4, "send_message {\"request\": \"get_all_schedule\"}");
        // Each of the 70 slots is queried, but only slot 4, the one that isn't empty, reaches
        // Dart.
        assertEquals(70, count(out, "device got: 55AA010504"));
        assertEquals(1, count(out, "event get_schedule"));
        // The slot 0 query has checksum -(1 + 5 + 4 + 0) = -10 = 0xF6. The name sent was Morning,
        // yet Event 5 is expected, and mask 31 comes back as five 1s.
        assertPrinted(out, "event status_get_schedule: start", "device got: 55AA01050400F6",
                "event get_schedule: {\"alarmIndex\":4,\"audioIndex\":2,\"name\":\"Event 5\",\"repeat\":1,\"hour\":7,\"minute\":30,"
                        + "\"date\":255,\"month\":255,\"year1\":255,\"year0\":255,\"day\":31,\"daysOfWeek\":[1,1,1,1,1,0,0]}",
                "event status_get_schedule: finish");
    }

    @Test
    public void addAllScheduleRunsStartAgainAtSlotZero() {
        List<String> out = run(true, "send_message {\"request\": \"add_all_schedule\"}", SLOT_0,
                "send_message {\"request\": \"add_all_schedule\"}");
        // 70 slots per add_all_schedule run, twice, plus the one set_schedule: 70 + 1 + 70 = 141.
        assertEquals(141, count(out, "device got: 55AA0A0503"));
        assertEquals(2, count(out, "result send_message: sukses"));
        assertPrinted(out, "event status_get_schedule: start", "event status_get_schedule: finish",
                "event status_get_schedule: start", "event status_get_schedule: finish");
        // The second run overwrote the slot 0 that SLOT_0 had set, and mask 127 covers all seven
        // days.
        assertArrayEquals(new int[] {0, 2, 1, 14, 0, 255, 255, 255, 255, 127}, dart.bell.slot(0));
        assertArrayEquals(new int[] {69, 1, 1, 15, 9, 255, 255, 255, 255, 127}, dart.bell.slot(69));
    }

    @Test
    public void resetScheduleEmptiesEverySlot() {
        List<String> out = run(true, SLOT_4, "send_message {\"request\": \"reset_schedule\"}");
        assertPrinted(out, "result send_message: sukses");
        // Reset is one packet with every data byte 0xFF: 0x0A + 0x05 + 0x03 + 10 × 0xFF = 0xA08,
        // whose low byte negated is 0xF8.
        assertPrinted(out, "event status_get_schedule: start", "device got: 55AA0A0503FFFFFFFFFFFFFFFFFFFFF8",
                "event status_get_schedule: finish");
        // Index 3 is the hour, which is back to the empty 255.
        assertEquals(255, dart.bell.slot(4)[3]);
    }

    @Test
    public void changeBtPinSendsThePin() {
        List<String> out = run(true, "change_bt_pin {\"pin\": [1, 2, 3, 4]}");
        assertPrinted(out, "result change_bt_pin: true");
        // Checksum: -(4 + 4 + 0x38 + 1 + 2 + 3 + 4) = -0x4A = 0xB6.
        assertPrinted(out, "device got: 55AA04043801020304B6");
    }

    @Test
    public void aDroppedLinkIsReportedAsLost() {
        // Code 6 matches the service's connection-lost message.
        assertPrinted(run(true, "host drop"), "event status_spp: {\"code\":6,\"status\":\"Connection Lost\"}");
    }

    @Test
    public void aMissingArgumentComesBackAsAnError() {
        List<String> out = run(true, "set_schedule {\"alarmIndex\": 1}", "send_message {\"request\": \"set_mode\"}");
        // Both errors carry NumberFormatException text: the missing field shows up as the string
        // "null", the missing data as an empty string.
        assertPrinted(out, "error set_schedule: error For input string: \"null\"",
                "error send_message: error For input string: \"\"");
    }
}
