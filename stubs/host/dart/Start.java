// Stand-in for starting the app on a phone: runs the Dart-side stand-in (DartSide) under
// Robolectric, the app's Android host here. See README.md.
package dart;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the lines of the file that the system property calls names; with granted=true the app
 * starts as a later launch, its permissions already granted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new DartSide(Boolean.getBoolean("granted")).runAll(Files.readAllLines(Paths.get(System.getProperty("calls"))));
    }
}
