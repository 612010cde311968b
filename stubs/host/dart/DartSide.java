// Stand-in for the app's Dart side, which is not part of this project, and for the phone around
// it: it runs MainActivity under Robolectric with a PAB AA50 stand-in (stubs/host/bell). See
// README.md.
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import bell.Bell;
import co.fenrira.polytronaudiopro.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs lines of calls against MainActivity and prints what comes back:
 * <ul>
 * <li>{@code METHOD} or {@code METHOD {JSON}}: a call on channel_method, then {@code result METHOD: VALUE}
 * or {@code error METHOD: CODE MESSAGE};</li>
 * <li>{@code host grant}, {@code host deny}, {@code host back}, {@code host adapter N},
 * {@code host drop}: the user's or the system's part;</li>
 * <li>{@code device version N}, {@code device files NAME...}, {@code device nameless}: the bell, before the
 * app starts;</li>
 * <li>{@code # ...}: a comment.</li>
 * </ul>
 * Each event prints as {@code event NAME: VALUE}.
 */
public class DartSide {

    private static final String CHANNEL = "com.fenrira.bel/";
    private static final String[] EVENTS = {"search_bluetooth_device", "status_search_bluetooth_device",
            "status_spp", "spp", "get_schedule", "get_alarm_file_list", "status_get_schedule",
            "get_permission", "status_bt_adapter", "status_set_schedule"};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADMIN};
    /** How long nothing must happen before a line is done. */
    private static final long QUIET_NANOS = 150_000_000L;

    /** JSON as Flutter's codec hands it over: whole numbers as Integer, arrays as ArrayList. */
    private static final Gson CODEC = new GsonBuilder().setObjectToNumberStrategy(reader -> {
        String number = reader.nextString();
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            // A whole number beyond int range becomes a Double here, so 3000000000 gives 3.0E9,
            // unlike Flutter's standard codec, which hands it over as a Long. Gson also turns JSON
            // objects into its LinkedTreeMap, where that codec gives a HashMap.
            return Double.valueOf(number);
        }
    }).create();

    public final Bell bell = new Bell(this::print);
    private final List<String> printed = new ArrayList<>();
    private final boolean granted;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;

    /** granted starts the app as a later launch, with its permissions already granted. */
    public DartSide(boolean granted) {
        this.granted = granted;
    }

    /** Runs the lines, then closes the app; returns all that was printed. */
    public List<String> runAll(List<String> lines) {
        for (String line : lines) {
            run(line);
        }
        close();
        return printed();
    }

    public synchronized List<String> printed() {
        return new ArrayList<>(printed);
    }

    private synchronized int printedCount() {
        return printed.size();
    }

    public MainActivity activity() {
        return activity;
    }

    /** Runs one line, then lets the app and the bell run until nothing more happens. */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("device")) {
            if (words[1].equals("version")) {
                bell.setVersion(Integer.parseInt(words[2]));
            } else if (words[1].equals("nameless")) {
                bell.bondNameless();
            } else {
                bell.setFiles(Arrays.asList(words).subList(2, words.length));
            }
            return;
        }
        if (controller == null) {
            start();
        }
        if (words[0].equals("host")) {
            host(words);
        } else {
            int space = line.indexOf(' ');
            call(space < 0 ? line : line.substring(0, space), space < 0 ? null : CODEC.fromJson(line.substring(space), Object.class));
        }
        settle();
    }

    /** Closes the app as the user does. */
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void start() {
        Application application = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(application).grantPermissions(PERMISSIONS);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        bell.install();
        // As in Flutter, the Dart side listens once the engine runs, before the first message.
        application.registerActivityLifecycleCallbacks(new Listener() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                messenger = ((MainActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger();
                for (String name : EVENTS) {
                    ((EventChannel.StreamHandler) messenger.getMessageHandler(CHANNEL + name))
                            .onListen(null, event -> print("event " + name + ": " + event));
                }
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private void call(String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getMessageHandler(CHANNEL + "channel_method");
        // The call goes straight to the handler, so its arguments and result are never encoded to
        // bytes and back as on a real MethodChannel. A result the standard codec rejects with
        // IllegalArgumentException still prints here without error.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                print("result " + method + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("error " + method + ": " + errorCode + " " + errorMessage);
            }
        });
    }

    private void host(String[] words) {
        ShadowActivity shadow = shadowOf(activity);
        switch (words[1]) {
            case "grant":
            case "deny":
                // the permission dialog, answered yes or no
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                boolean yes = words[1].equals("grant");
                if (yes) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "back":
                // the user comes back from the screen the app opened
                ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
                controller.pause().stop();
                shadow.receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
                controller.restart().resume();
                break;
            case "adapter":
                int state = Integer.parseInt(words[2]);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
                break;
            case "drop":
                bell.drop();
                break;
            default:
                throw new IllegalArgumentException("unknown host line: " + String.join(" ", words));
        }
    }

    /** Runs the main looper, delayed posts included, until the app and the bell are quiet. */
    private void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long seen = -1;
        long quietSince = System.nanoTime();
        while (true) {
            main.runToEndOfTasks();
            long now = bell.packets() + (long) printedCount();
            if (now != seen) {
                seen = now;
                quietSince = System.nanoTime();
            } else if (main.isIdle() && System.nanoTime() - quietSince > QUIET_NANOS) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** The lifecycle callbacks that the Dart side needs none of. */
    private abstract static class Listener implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
