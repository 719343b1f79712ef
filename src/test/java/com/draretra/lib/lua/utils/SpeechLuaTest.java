/*
 * Tests TTS and STT on the Lua engine through the plugin channel, and StreamTool's AMR output,
 * using the external gst-launch-1.0 and sox tools. setup resets the engine config, runs luaSetup
 * on the backend url plus a variant path, and checks the loaded Lua version. The tts helper
 * returns WAV header sizes parsed from SpeechHostLines.describe and stores the reply's track map
 * in a field for the test to check.
 */
package com.draretra.lib.lua.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draretra.lib.lua.LuaBridge;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.azure.AzureHostLines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import backend.TranslationBackend;
import host.Host;

/** The engine's speech paths (tts and stt on the Lua engine) through the plugin's channel, and StreamTool. */
@RunWith(RobolectricTestRunner.class)
public class SpeechLuaTest {
    /**
     * longTextIsSplitAndMergedIntoOneWav synthesizes its four clauses, cut at ".", "!" and ";",
     * one by one.
     */
    private static final String LONG = "The quick brown fox jumps over the lazy dog. It was a bright cold day in April! "
            + "The clocks were striking thirteen; we walked home slowly along the river.";
    private static TranslationBackend backend;
    private Host host;
    private File dir;
    /**
     * Set by every tts call, so it always holds the latest reply's track.
     */
    private Map<?, ?> track;

    @Before
    public void setUp() throws Exception {
        if (backend == null) backend = TranslationBackend.start();
        host = new Host(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"), "com.draretra.flutter.ht_translation.HtTranslationPlugin");
        dir = Files.createTempDirectory("speech").toFile();
    }

    @After
    public void tearDown() throws Exception {
        SpeechHostLines.resetEngineConfig();
        host.close();
    }

    /** luaSetup on a fresh config of that url variant; ready once the engine has loaded it. */
    private void setup(String variant) throws Exception {
        SpeechHostLines.resetEngineConfig();
        Map<String, Object> args = new HashMap<>();
        // The variant is appended as given, so it is either "" or a path such as "/tts=http".
        args.put("url", backend.url() + variant);
        args.put("pub", backend.pub());
        args.put("userId", 5);
        assertEquals("success", host.call("ht_translation", "luaSetup", args, 30000).kind);
        assertEquals("1.0.0-local", TranslateControl.INSTANCE.getLuaVersion());
    }

    /**
     * Returns the raw reply without asserting success, so tests can check error codes.
     */
    private Host.Reply call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return host.call("ht_translation", method, args, 60000);
    }

    /** The WAV of a successful tts reply: {RIFF size, data size, file size}; the audio is espeak-ng's speech. */
    private int[] tts(String text) throws Exception {
        Host.Reply reply = call("tts", "text", text, "targetLang", "en");
        Map<?, ?> value = (Map<?, ?>) reply.value;
        assertEquals(reply.toString(), 0.0, value.get("code"));
        track = (Map<?, ?>) value.get("track");
        byte[] wav = Files.readAllBytes(new File((String) ((Map<?, ?>) value.get("data")).get("audio")).toPath());
        // Fields 1 and 3 of the space-separated text are the RIFF size and the data size, and the
        // last field must exceed 500.
        String info = SpeechHostLines.describe(wav);
        String[] p = info.split(" ");
        assertTrue(info, Double.parseDouble(p[p.length - 1]) > 500);
        return new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[3]), wav.length};
    }

    @Test
    public void ttsBinaryGivesTheWavOfTheText() throws Exception {
        setup("");
        int[] wav = tts("Hello world");
        assertEquals("google", track.get("service_engine"));
        // The RIFF size counts everything after its 4-byte tag and 4-byte size field, so it equals
        // the file length minus 8.
        assertEquals(wav[2] - 8, wav[0]);
        assertTrue(wav[1] > 22050);
    }

    @Test
    public void longTextIsSplitAndMergedIntoOneWav() throws Exception {
        // Both the default engine and the "/tts=http" variant are checked.
        for (String variant : new String[]{"", "/tts=http"}) {
            setup(variant);
            // both answers are written into the Lua cache folder, which clearCache deletes
            TranslateControl.INSTANCE.clearCache();
            int parts = 0;
            for (String part : new String[]{"The quick brown fox jumps over the lazy dog", " It was a bright cold day in April",
                    " The clocks were striking thirteen", " we walked home slowly along the river"}) {
                parts += tts(part)[1];
            }
            int[] merged = tts(LONG);
            // The merged data size equals the sum of the parts, so merging adds no gap; the
            // variant is the failure message.
            assertEquals(variant, parts, merged[1]);
            assertEquals(merged[2] - 8, merged[0]);
            // Only the http variant reports "bing".
            if (!variant.isEmpty()) assertEquals("bing", track.get("service_engine"));
        }
    }

    @Test
    public void aFailedPartLeavesTheOtherParts() throws Exception {
        setup("");
        LuaBridge bridge = LuaBridge.Companion.obtainInstance();
        // The replacement returns code 1001 for any text containing "cold" and passes every other
        // text to the saved function.
        bridge.executeScript("saved_tts = do_text_to_speech; do_text_to_speech = function(t, ...)"
                + " if t:find('cold') then return {code = 1001} end return saved_tts(t, ...) end");
        try {
            int parts = 0;
            for (String part : new String[]{"The quick brown fox jumps over the lazy dog", " The clocks were striking thirteen",
                    " we walked home slowly along the river"}) {
                parts += tts(part)[1];
            }
            // The merged WAV is the sum of the other three parts: the failed clause is dropped and
            // the reply still succeeds.
            assertEquals(parts, tts(LONG)[1]);
        } finally {
            bridge.executeScript("do_text_to_speech = saved_tts");
        }
    }

    @Test
    public void sttRecognisesAnM4a() throws Exception {
        setup("");
        File m4a = new File(dir, "goforward.m4a");
        AzureHostLines.recording(m4a);
        Map<?, ?> value = (Map<?, ?>) call("stt", "audioPath", m4a.getPath(), "targetLang", "en").value;
        assertEquals(value.toString(), 0.0, value.get("code"));
        assertEquals("go forward ten meters", ((Map<?, ?>) value.get("data")).get("text"));
        // Without audioPath the reply code is "-3".
        assertEquals("-3", call("stt", "targetLang", "en").code);
    }

    @Test
    public void streamToolGivesAmrOfAacAndKeepsAmr() throws Exception {
        File aac = new File(dir, "goforward.aac");
        // gst converts the raw 16 kHz mono s16le recording to AAC in ADTS framing.
        Process gst = new ProcessBuilder("gst-launch-1.0", "-q", "filesrc", "location=" + AzureHostLines.RECORDING, "!", "rawaudioparse",
                "format=pcm", "pcm-format=s16le", "sample-rate=16000", "num-channels=1", "!", "audioconvert", "!", "voaacenc", "!",
                "audio/mpeg,stream-format=adts", "!", "filesink", "location=" + aac).inheritIO().start();
        assertEquals(0, gst.waitFor());
        // An .aac name makes writeStream return AMR, which starts with the "#!AMR\n" magic.
        byte[] amr = StreamTool.writeStream("goforward.aac", aac.getPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        File amrFile = new File(dir, "goforward.amr");
        Files.write(amrFile.toPath(), amr);
        // sox reads it back as 8 kHz AMR-NB of the recording's length (2.79 s)
        Process sox = new ProcessBuilder("sox", "--i", "-D", amrFile.getPath()).start();
        double seconds = Double.parseDouble(new String(sox.getInputStream().readAllBytes()).trim());
        assertEquals(2.79, seconds, 0.15);
        // An .amr input comes back byte for byte unchanged.
        assertArrayEquals(amr, StreamTool.writeStream("goforward.amr", amrFile.getPath()));
    }
}
