/*
 * Feeds Host.run a channel call and two host commands as lines of a calls file. It then checks the
 * printed transcript for the call's reply "<< success true" and for a "<-" line with channel, name
 * and JSON arguments for the press.
 */
package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    @Test
    public void callsFileLinesAreDispatchedAndEveryReplyPrinted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 match the decoding of the buffer below.
        Host host = new Host(new PrintStream(bytes, true, "UTF-8"), "com.elroro.audioplayer.AudioPlayerPlugin");
        host.run(Arrays.asList(
                "{\"channel\": \"ht_audioplayer\", \"method\": \"showAudioNotification\", \"args\": {\"playerId\": \"1\", \"title\": \"Title\"}}",
                "{\"host\": \"wait\", \"ms\": 600}",
                "{\"host\": \"press\", \"view\": \"playPauseButton\"}"));
        host.close();
        String out = bytes.toString("UTF-8");
        assertTrue(out, out.contains("<< success true"));
        assertTrue(out, out.contains("<- ht_audioplayer.onPlayClick {\"playerId\":\"1\"}"));
    }
}
