/*
 * Tests Azure speech features: TTS with word boundaries, STT of an m4a file, pronunciation
 * assessment through the channel and through the library calls, a recognition task surviving a
 * NoMatch, long-mode results, and the BCP language tables. Each test gets a new Host and temp
 * directory and starts on the "stt=azure" config; tearDown resets the engine config and closes the
 * host. Recordings are written into the temp directory by AzureHostLines.recording. The call
 * helper asserts a success reply and returns its value map.
 */
package com.draretra.lib.lua.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechTask;
import com.draretra.lib.lua.azure.msstt.STTCallBack;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.speech.SpeechRequest;
import com.draretra.lib.lua.utils.SpeechHostLines;
import com.draretra.lib.lua.utils.TransUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.TranslationBackend;
import host.Host;

/** The Azure speech jobs through the plugin's channel and the library calls, on the backend and SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AzureSpeechTest {
    /**
     * Started by the first setUp and then shared by the later tests.
     */
    private static TranslationBackend backend;
    private Host host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        if (backend == null) backend = TranslationBackend.start();
        host = new Host(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"), "com.draretra.flutter.ht_translation.HtTranslationPlugin");
        // Every test gets a fresh directory, which is not deleted here.
        dir = Files.createTempDirectory("azure").toFile();
        // ttsWithEmptyTokenFails runs setup again with another variant on top of this one.
        setup("stt=azure");
    }

    @After
    public void tearDown() throws Exception {
        // The config is reset before the host closes, so the next test's luaSetup loads its own
        // variant.
        SpeechHostLines.resetEngineConfig();
        host.close();
    }

    /** luaSetup on a fresh config (speech_to_text "azure"); the engine is ready once it has loaded it. */
    private void setup(String variant) throws Exception {
        SpeechHostLines.resetEngineConfig();
        Map<String, Object> args = new HashMap<>();
        args.put("url", backend.url() + "/" + variant);
        args.put("pub", backend.pub());
        args.put("userId", 6);
        assertEquals("success", host.call("ht_translation", "luaSetup", args, 30000).kind);
        // A non-empty Lua version shows the engine has loaded the new config.
        assertTrue(!TranslateControl.INSTANCE.getLuaVersion().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // The arguments alternate key and value, so ("text", "Hi", "targetLang", "en") gives
        // {text=Hi, targetLang=en}; an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Host.Reply reply = host.call("ht_translation", method, args, 60000);
        // The reply's text is the failure message; the value is the reply map, whose numbers
        // arrive as Double.
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map<String, Object>) reply.value;
    }

    private String recording(String name) throws Exception {
        File f = new File(dir, name);
        AzureHostLines.recording(f);
        return f.getAbsolutePath();
    }

    private static JSONObject bestOf(String assessment) throws Exception {
        // The first NBest entry is the top hypothesis in the Azure result JSON.
        return new JSONObject(assessment).getJSONArray("NBest").getJSONObject(0);
    }

    @Test
    public void ttsOnAzureGivesWavAndWordBoundaries() throws Exception {
        // the WAV is saved into the Azure cache folder, which clearCache deletes
        TranslateControl.INSTANCE.clearCache();
        // engine "azure" picks Azure TTS rather than the Lua engine.
        Map<String, Object> tts = call("tts", "text", "Good evening", "targetLang", "en", "engine", "azure");
        assertEquals(tts.toString(), 0.0, tts.get("code"));
        String audio = (String) ((Map<?, ?>) tts.get("data")).get("audio");
        byte[] wav = Files.readAllBytes(Paths.get(audio));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertTrue(wav.length > 20000);
        // The map is keyed by Long offsets, one entry per word, and the first word is at 0.
        Map<Long, ?> words = TranslateControl.INSTANCE.getWordBoundaryCacheMap("Good evening", "en");
        assertEquals(2, words.size());
        assertTrue(words.containsKey(0L));
        // A map from a new synthesis keeps its words through the next call, whose "&" goes into its SSML.
        Map<Long, ?> fresh = TranslateControl.INSTANCE.getWordBoundaryCacheMap("Go forward", "en");
        assertEquals(0.0, call("tts", "text", "Fish & chips, please", "targetLang", "en", "engine", "azure").get("code"));
        // The same map object is checked after the later call, so that call must not clear or
        // replace its entries.
        assertEquals(2, fresh.size());
    }

    @Test
    public void ttsWithEmptyTokenFails() throws Exception {
        // The STS service answers an empty token.
        setup("sts=empty");
        Map<String, Object> tts = call("tts", "text", "Good night", "targetLang", "en", "engine", "azure");
        // The empty token turns into reply code -1.
        assertEquals(tts.toString(), -1.0, tts.get("code"));
    }

    @Test
    public void sttOnAzureRecognisesM4a() throws Exception {
        Map<String, Object> stt = call("stt", "audioPath", recording("goforward.m4a"), "targetLang", "en-US");
        assertEquals(stt.toString(), 0.0, stt.get("code"));
        assertEquals("Go forward ten meters.", ((Map<?, ?>) stt.get("data")).get("text"));
    }

    @Test
    public void voiceTestRecognizerGivesAssessment() throws Exception {
        // The reply's data.text holds the whole assessment JSON, not plain text.
        Map<String, Object> res = call("voiceTestRecognizer", "voicePath", recording("goforward.wav"),
                "text", "go forward ten meters", "targetLang", "en-US");
        JSONObject best = bestOf((String) ((Map<?, ?>) res.get("data")).get("text"));
        assertEquals("go forward ten meters", best.getString("Lexical"));
        // A delta of 0 requires exactly 100, because every reference word is spoken.
        assertEquals(100.0, best.getJSONObject("PronunciationAssessment").getDouble("CompletenessScore"), 0);
        assertTrue(best.getJSONObject("PronunciationAssessment").getDouble("ProsodyScore") > 0);

        // host.call is used directly, because call would assert success; a nonexistent file
        // answers with code "-5".
        Host.Reply missing = host.call("ht_translation", "voiceTestRecognizer",
                Map.of("voicePath", new File(dir, "none.wav").getPath(), "text", "x", "targetLang", "en-US"), 10000);
        assertEquals("-5", missing.code);
    }

    @Test
    public void doVoiceTestRecognizerAssessesTheReferenceWords() throws Exception {
        List<String> out = new ArrayList<>();
        // The callback runs on another thread, possibly after the call returns, so entries are
        // added under a lock and the loop below polls for them.
        kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, (scope, cont) ->
                com.draretra.lib.lua.core.TranslationApi.INSTANCE.doVoiceTestRecognizer("go forward five meters now", "en-US",
                        recordingUnchecked("goforward.raw"), "Unknown", json -> {
                            synchronized (out) {
                                out.add(json);
                            }
                            return kotlin.Unit.INSTANCE;
                        }, cont));
        // It waits at most 3000 × 10 ms = 30 s; if nothing arrives, out.get(0) throws.
        for (int i = 0; i < 3000 && out.isEmpty(); i++) Thread.sleep(10);
        JSONObject result = new JSONObject(out.get(0));
        assertEquals(0, result.getInt("code"));
        JSONArray words = bestOf(result.getJSONObject("data").getString("text")).getJSONArray("Words");
        List<String> assessed = new ArrayList<>();
        for (int i = 0; i < words.length(); i++) assessed.add(words.getJSONObject(i).getString("Word"));
        // "five" and "now" are not in the recording, so the assessed words follow the reference
        // text rather than what was heard.
        assertEquals(Arrays.asList("go", "forward", "five", "meters", "now"), assessed);
    }

    /**
     * Wraps the checked exception, because the coroutine lambda cannot throw it.
     */
    private String recordingUnchecked(String name) {
        try {
            return recording(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void assessBetaGivesAssessment() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        TranslateResponse[] got = new TranslateResponse[1];
        // A null token renewal leaves the current credentials in place; onComplete releases the
        // latch.
        TranslateControl.INSTANCE.assessBeta("go forward ten meters", "en-US", new FileInputStream(recording("goforward.raw")), new STTCallBack() {
            @Override
            public TransAzureConfig onRenewToken() {
                return null;
            }

            @Override
            public void onComplete(TranslateResponse response) {
                got[0] = response;
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(0, got[0].getCode());
        assertTrue(bestOf(got[0].getAssessmentStr()).getJSONObject("PronunciationAssessment").getDouble("AccuracyScore") > 50);
    }

    /** The recording after a click of noise that the service answers with NoMatch, then silenceBytes of silence. */
    private byte[] afterNoise(int silenceBytes, boolean noiseFirst) throws Exception {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // The raw recording is 16 kHz mono 16-bit, which is 32000 bytes a second, so 3200 bytes of
        // noise is 0.1 s.
        byte[] noise = new byte[3200];
        // The fixed seed gives the same noise on every run.
        new Random(1).nextBytes(noise);
        if (noiseFirst) audio.write(noise);
        audio.write(new byte[silenceBytes]);
        // The silence runs are zero bytes: 32000 gives 1 s and 128000 gives 4 s.
        audio.write(Files.readAllBytes(Paths.get(recording("goforward.raw"))));
        audio.write(new byte[silenceBytes]);
        if (!noiseFirst) audio.write(noise);
        audio.write(new byte[silenceBytes]);
        return audio.toByteArray();
    }

    @Test
    public void sttTaskGoesOnAfterANoMatch() throws Exception {
        // The endpoint's token and region reach the task as JSON through the supplier lambda.
        StsData sts = TranslateControl.INSTANCE.obtainAzureEndPoint();
        // Noise first, then 1 s of silence around the recording, with the sample rate and channel
        // count matching the raw file.
        TranslateResponse res = new SpeechRequest().setLanguage("en-US").setVoiceStream(new ByteArrayInputStream(afterNoise(32000, true)))
                .setSampleRate(16000).setChannel(1)
                .request(MicroSoftSpeechTask.class, () -> new JSONObject(Map.of("token", sts.getToken(), "region", sts.getRegion())));
        // The task keeps listening after the NoMatch on the noise and returns the later
        // recognition.
        assertEquals(0, res.getCode());
        assertEquals("Go forward ten meters.", res.getResult());
    }

    @Test
    public void assessBetaInLongModeReportsEachUtteranceAlone() throws Exception {
        File raw = new File(dir, "then-noise.raw");
        // Recording first, then noise, with 4 s of silence between them.
        Files.write(raw.toPath(), afterNoise(128000, false));
        List<String> seen = new CopyOnWriteArrayList<>();
        TranslateControl.INSTANCE.assessBeta("go forward ten meters", "en-US", new FileInputStream(raw), new STTCallBack() {
            @Override
            public TransAzureConfig onRenewToken() {
                return null;
            }

            @Override
            public boolean getLongMode() {
                return true;
            }

            @Override
            public void onComplete(TranslateResponse response) {
                // Each result is stored as "<message> <has assessment>"; a CopyOnWriteArrayList
                // because onComplete runs on another thread.
                seen.add(response.getErrorMessage() + " " + (response.getAssessmentStr() != null));
            }
        });
        // Waits up to 30 s for two results.
        for (int i = 0; i < 3000 && seen.size() < 2; i++) Thread.sleep(10);
        // The utterance comes with an assessment and no error message, and the noise that follows
        // gives NoMatch.NotRecognized with no assessment.
        assertEquals(List.of("null true", "NoMatch.NotRecognized false"), seen);
    }

    @Test
    public void languageTablesGiveBcpCodesAndStyles() {
        assertEquals("en-US", TransUtil.INSTANCE.convertBCPLanguage("en"));
        assertEquals("fil-PH", BCPMappingV1.INSTANCE.getBCPCode("tl"));
        List<BcpLanguageBean> all = BCPMappingV1.INSTANCE.getBCPMap();
        assertNotNull(all);
        // Every code in the BCP list must appear in the map.
        for (String code : BCPMappingV1.INSTANCE.getBCPList()) {
            assertTrue(code, all.stream().anyMatch(b -> code.equals(b.getBcp_47())));
        }
        // The sparse list has an entry at index all.size(), so it is longer than the map, and that
        // entry is zu-ZA.
        assertEquals("zu-ZA", BCPMappingV1.INSTANCE.getBcpSparse().get(all.size()).getBcp_47());
        assertEquals(AzureVoiceStyle.EN, TransUtil.INSTANCE.obtainVoiceStyle("en-US"));
    }
}
