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
        Host host = new Host(new PrintStream(bytes, true, "UTF-8"), "com.elroro.audioplayer.AudioPlayerPlugin", "no.such.Plugin");
        System.setProperty("host.test.title", "Title \"A\"");
        host.run(Arrays.asList(
                "# a comment",
                "{\"channel\": \"ht_audioplayer\", \"method\": \"showAudioNotification\", \"args\": {\"playerId\": \"1\", \"title\": \"${host.test.title}\"}}",
                "{\"host\": \"wait\", \"ms\": 600}",
                "{\"host\": \"notification\"}",
                "{\"channel\": \"ht_audioplayer\", \"method\": \"unknown\"}",
                "{\"channel\": \"no_channel\", \"method\": \"x\"}"));
        host.close();
        String out = bytes.toString("UTF-8");
        assertTrue(out, out.contains("-- not built: no.such.Plugin"));
        assertTrue(out, out.contains("<< success true"));
        assertTrue(out, out.contains("title=\"Title \\\"A\\\"\""));
        assertTrue(out, out.contains("<< notImplemented"));
        assertTrue(out, out.contains("<< error MissingPluginException"));
    }
}
