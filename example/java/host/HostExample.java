package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host example: plays the Flutter engine and the device for the four plugins under Robolectric.
 * Usage: HostExample <calls file> (one JSON object a line, see {@link Host}).
 */
public class HostExample {
    public static void main(String[] args) {
        if (args.length < 1 || args[0].isEmpty()) {
            System.err.println("usage: HostExample <calls file>");
            System.exit(2);
        }
        System.setProperty("host.calls", args[0]);
        Result result = new JUnitCore().run(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
