package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The host example's one session under Robolectric: runs the calls file that host.calls names. */
@RunWith(RobolectricTestRunner.class)
public class HostSession {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        try {
            host.run(Files.readAllLines(Paths.get(System.getProperty("host.calls"))));
        } finally {
            host.close();
        }
    }
}
