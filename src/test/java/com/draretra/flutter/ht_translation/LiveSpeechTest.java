/*
 * Robolectric tests for the plugin's live speech jobs: pronunciation assessment, continuous
 * recognition, recording with speech-to-text, and streaming speech-to-text from bytes, input
 * streams, a byte buffer and a microphone. The first setUp starts a shared TranslationBackend and
 * prepares one WAV file in a temporary directory, both kept in static fields. Every setUp then
 * opens a fresh Host, runs luaSetup against the backend and points LiveSpeechHostLines' microphone
 * at the WAV. Some tests send channel calls and poll either reply.kind or host.received. Others
 * call TranslateControl, MSSTTManager, MicroPronAssessment and SpeechRecognitionManager directly,
 * collecting callbacks in LiveSpeechHostLines.Results or synchronized lists. Polling uses 20-step
 * waits with iteration caps, so every wait is bounded.
 */
package com.draretra.flutter.ht_translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.azure.AzureHostLines;
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment;
import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback;
import com.draretra.lib.lua.azure.msstt.DATA_TYPE;
import com.draretra.lib.lua.azure.msstt.MSSTTManager;
import com.draretra.lib.lua.azure.msstt.STTCallBack;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.SpeechHostLines;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import backend.TranslationBackend;
import host.Host;
import kotlin.Unit;

/** The live speech jobs with the microphone fed "go forward ten meters" from a WAV. */
@RunWith(RobolectricTestRunner.class)
public class LiveSpeechTest {
    private static TranslationBackend backend;
    private static File wav;
    private Host host;

    @Before
    public void setUp() throws Exception {
        if (backend == null) {
            backend = TranslationBackend.start();
            wav = new File(Files.createTempDirectory("live").toFile(), "goforward.wav");
            // The WAV is handed to the recording helper only once, together with starting the
            // backend, and every later test reuses the same file.
            AzureHostLines.recording(wav);
        }
        // Unlike the other test class, the host's output stream here autoflushes and is encoded as
        // UTF-8.
        host = new Host(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"), "com.draretra.flutter.ht_translation.HtTranslationPlugin");
        // Each test starts from a completed luaSetup. userId 17 is passed through as given.
        assertEquals("success", host.call("ht_translation", "luaSetup", args("url", backend.url(), "pub", backend.pub(), "userId", 17), 30000).kind);
        // The second argument differs per test: 1000 here, while tests that need a session to keep
        // running call this again with 60000.
        LiveSpeechHostLines.microphone(wav, 1000);
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return args;
    }

    /** Sends a call without waiting for its reply. */
    private Host.Reply send(String method, Map<String, Object> args) {
        // The Reply is filled in when the plugin answers. Until then its kind stays "none", which
        // await and the other polling loops check.
        Host.Reply reply = new Host.Reply();
        host.messenger.call("ht_translation", method, args, reply);
        return reply;
    }

    private void await(Host.Reply reply) {
        // Up to 1500 polls of 20, so at most 30 s. The reply's string form is the failure message,
        // so a timeout shows the pending reply.
        for (int i = 0; i < 1500 && "none".equals(reply.kind); i++) host.waitFor(20);
        assertEquals(reply.toString(), "success", reply.kind);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> assess(Map<String, Object> args) {
        Host.Reply reply = send("recognizeFromMicroPhone", args);
        await(reply);
        // The reply is awaited before stopRecognize is sent, so the assessment must finish from
        // the microphone audio alone; stopping afterwards must still succeed.
        assertEquals("success", host.call("ht_translation", "stopRecognize", null, 30000).kind);
        // The plugin must have called startRecognize back on the Dart side during the job.
        assertTrue(host.received.stream().anyMatch(m -> m.name.equals("startRecognize")));
        Map<String, Object> result = (Map<String, Object>) reply.value;
        assertEquals(reply.toString(), 0.0, result.get("code"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // The saved voice file must be larger than 80000 bytes, showing the audio was recorded to
        // disk.
        assertTrue(new File((String) data.get("voicePath")).length() > 80000);
        assertTrue("duration " + data.get("duration"), (Double) data.get("duration") > 0);
        return (Map<String, Object>) data.get("assessment");
    }

    @Test
    public void assessmentOfTheReferenceText() {
        Map<String, Object> assessment = assess(args("text", "go forward ten meters", "targetLang", "en-US"));
        assertEquals("Go forward ten meters.", assessment.get("DisplayText"));
        assertTrue(assessment.toString().contains("PronunciationAssessment"));
    }

    @Test
    public void withoutTextTheSpontaneousAssessment() {
        Map<String, Object> assessment = assess(args("targetLang", "en-US"));
        assertEquals("Go forward ten meters.", assessment.get("DisplayText"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void continuousRecognitionEventsAndOneSessionAtATime() throws Exception {
        // a microphone that goes on (silence after the speech): the session runs until it is stopped
        LiveSpeechHostLines.microphone(wav, 60000);
        // Listening on the event channel is what makes the session's events appear in
        // host.received.
        host.messenger.listen("ht_translation_event", null);
        Host.Reply start = send("startContinuousRecognition", args("targetLang", "en-US"));
        // A second start while the first session runs is refused at once with "-21". The short
        // timeout of 1000 is enough because this refusal does not wait for the session.
        assertEquals("-21", host.call("ht_translation", "startContinuousRecognition", args("targetLang", "en-US"), 1000).code);
        assertEquals("success", host.call("ht_translation", "resumeContinuousRecognition", null, 1000).kind);
        Map<String, Object> recognized = null;
        for (int i = 0; i < 1500 && recognized == null; i++) {
            host.waitFor(20);
            recognized = (Map<String, Object>) host.received.stream().map(m -> m.value)
                    .filter(v -> v instanceof Map && "onRecognized".equals(((Map<?, ?>) v).get("event"))).findFirst().orElse(null);
        }
        assertEquals("success", host.call("ht_translation", "pauseContinuousRecognition", null, 1000).kind);
        // The first start stays unanswered while its session runs; it is answered only after
        // stopContinuousRecognition below.
        assertEquals("none", start.kind);
        assertEquals("success", host.call("ht_translation", "stopContinuousRecognition", null, 30000).kind);
        await(start);
        List<Object> events = host.received.stream().filter(m -> m.channel.equals("ht_translation_event"))
                .map(m -> ((Map<?, ?>) m.value).get("event")).distinct().collect(Collectors.toList());
        assertEquals(List.of("onStart", "onRecognizing", "onRecognized"), events.subList(0, 3));
        assertEquals("Go forward ten meters.", recognized.get("text"));
        assertEquals("RecognizedSpeech", recognized.get("reason"));
        // The audio saved for the recognized phrase must be at least 89160 bytes.
        assertTrue(new File((String) recognized.get("path")).length() >= 89160);
    }

    @Test
    public void aFailedStartIsAnsweredOnlyWithItsError() throws Exception {
        // The engine config is reset both before and after, so the broken setup used here does not
        // leak into other tests.
        SpeechHostLines.resetEngineConfig();
        // a second reply throws "Reply already submitted" on the main thread, as in Flutter
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            // Setup with this URL still succeeds; the failure shows only at the start that
            // follows, which is answered with "-1".
            assertEquals("success", host.call("ht_translation", "luaSetup", args("url", backend.url() + "/sts=empty", "pub", backend.pub()), 30000).kind);
            Host.Reply start = send("startContinuousRecognition", args("targetLang", "en-US"));
            // Waits at most 500 × 20 = 10 s for the start's answer.
            for (int i = 0; i < 500 && "none".equals(start.kind); i++) host.waitFor(20);
            assertEquals("-1", start.code);
            assertEquals("success", host.call("ht_translation", "stopContinuousRecognition", null, 30000).kind);
            // Still "-1" after stop, and no uncaught throwable, shows the start was answered
            // exactly once.
            assertEquals("-1", start.code);
            assertEquals(List.of(), thrown);
            // live STT from the microphone answers its callback with the error too
            LiveSpeechHostLines.Results mic = new LiveSpeechHostLines.Results();
            TranslateControl.INSTANCE.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, mic);
            // Waits for one callback result within 1000 and expects the error form: type 5 with no
            // text.
            assertEquals("[onComplete type 5 null]", mic.await(host, 1, 1000));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            SpeechHostLines.resetEngineConfig();
        }
    }

    @Test
    public void aSecondStartLeavesTheRunningAssessment() {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        MicroPronAssessment assessment = new MicroPronAssessment("token", "region", "en-US");
        OnAssessmentCallback callback = new OnAssessmentCallback() {
            public void onAssessmentReady() {
            }

            public void onSuccess(byte[] voiceData, String voicePath, long duration, JSONObject assessmentRes, int serviceDuration) {
                got.add("success");
            }

            public void onError(int code, String message, byte[] voiceData, String voicePath, long duration) {
                got.add(message);
            }
        };
        assessment.startRecognizer("go forward ten meters", false, callback);
        // The second start comes while the first recognizer is running. The first result must
        // still be the first session's success, not an error from being replaced.
        assessment.startRecognizer("go forward ten meters", false, callback);
        for (int i = 0; i < 1500 && got.isEmpty(); i++) host.waitFor(20);
        assessment.stopRecognizer();
        assertEquals("success", got.get(0));
    }

    @Test
    public void aSecondStartEndsTheFirstSession() {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        SpeechRecognitionManager manager = new SpeechRecognitionManager("en-US", null);
        for (String session : List.of("first", "second")) {
            // Of the six callbacks, only the first (start) and the fifth (end) record anything.
            // Kotlin function types called from Java must return Unit.INSTANCE.
            manager.start(() -> { events.add(session + " started"); return Unit.INSTANCE; }, text -> Unit.INSTANCE,
                    (reason, text, path) -> Unit.INSTANCE, error -> Unit.INSTANCE,
                    () -> { events.add(session + " ended"); return Unit.INSTANCE; }, error -> Unit.INSTANCE);
            // The loop waits until this session reports it started before it starts the next one,
            // which keeps the event order fixed.
            for (int i = 0; i < 500 && !events.contains(session + " started"); i++) host.waitFor(20);
        }
        manager.stop();
        // The first session must end before the second starts, and stop must end the second one.
        assertEquals(List.of("first started", "first ended", "second started", "second ended"), events);
    }

    @Test
    public void recordWithSTT() throws Exception {
        String out = LiveSpeechHostLines.recordWithSTT(host, "en-US", 4500);
        assertTrue(out, out.startsWith("[onStart, onRecording go, "));
        assertTrue(out, out.contains("] result \"Go forward ten meters.\" "));
        // The regex keeps only the number before the final " bytes", which must be at least the
        // WAV's PCM length, so no recorded audio was dropped.
        assertTrue(out, Long.parseLong(out.replaceAll(".* (\\d+) bytes$", "$1")) >= LiveSpeechHostLines.pcm(wav).length);
    }

    @Test
    public void liveSttOfBytesAfterRefreshToken() throws Exception {
        String out = LiveSpeechHostLines.translate4Live(host, "en-US", LiveSpeechHostLines.pcm(wav));
        assertTrue(out, out.startsWith("[onSTTStart, hasToken true, onComplete type 5 \"go\""));
        // After stop, the callback reports onSTTStop and the token is cleared.
        assertTrue(out, out.contains("onComplete type 5 \"Go forward ten meters.\" partEnd], after stop [onSTTStop] hasToken false"));
    }

    @Test
    public void liveSttOfAStream() throws Exception {
        LiveSpeechHostLines.Results results = new LiveSpeechHostLines.Results();
        // The 32000 zero bytes after the speech give silence, so the recognizer can end the phrase
        // before the stream closes.
        TranslateControl.INSTANCE.translate4Live("en-US", new SequenceInputStream(
                new ByteArrayInputStream(LiveSpeechHostLines.pcm(wav)), new ByteArrayInputStream(new byte[32000])), results);
        assertEquals("[onComplete type 5 \"Go forward ten meters.\"]", results.await(host, 1, 30000));
    }

    @Test
    public void liveSttFromTheMicrophoneAndStopClosesIt() throws Exception {
        LiveSpeechHostLines.microphone(wav, 60000);
        LiveSpeechHostLines.Results results = new LiveSpeechHostLines.Results();
        TranslateControl.INSTANCE.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, results);
        assertEquals("[onComplete type 5 \"Go forward ten meters.\"]", results.await(host, 1, 30000));
        // microphoneStream is a private static field, so it is reached by reflection and read with
        // a null target.
        Field field = MSSTTManager.class.getDeclaredField("microphoneStream");
        field.setAccessible(true);
        MicrophoneStream microphone = (MicrophoneStream) field.get(null);
        // While the session is open, a 3200-byte read is filled in full; once stop runs, the same
        // read returns 0.
        assertEquals(3200, microphone.read(new byte[3200]));
        MSSTTManager.INSTANCE.stop();
        assertEquals(0, microphone.read(new byte[3200]));
        // the same language again after stop starts a new session
        LiveSpeechHostLines.Results again = new LiveSpeechHostLines.Results();
        TranslateControl.INSTANCE.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, again);
        assertEquals("[onComplete type 5 \"Go forward ten meters.\"]", again.await(host, 1, 30000));
        MSSTTManager.INSTANCE.stop();
    }

    @Test
    public void msSttOfOneStreamAfterAnother() throws Exception {
        LiveSpeechHostLines.Results results = new LiveSpeechHostLines.Results();
        for (int i = 0; i < 2; i++) {
            // Both streams go to the same callback, back to back, and each must yield its own
            // result.
            MSSTTManager.INSTANCE.translate("en-US", new SequenceInputStream(
                    new ByteArrayInputStream(LiveSpeechHostLines.pcm(wav)), new ByteArrayInputStream(new byte[32000])), results);
        }
        String one = "onComplete type 5 \"Go forward ten meters.\"";
        assertEquals("[" + one + ", " + one + "]", results.await(host, 2, 30000));
        MSSTTManager.INSTANCE.stop();
    }

    @Test
    public void msSttPushesOnlyTheBufferedBytes() throws Exception {
        byte[] pcm = LiveSpeechHostLines.pcm(wav);
        // Layout: PCM, 32000 zero bytes, PCM, 32000 zero bytes. If the PCM were 100000 bytes, the
        // array would be 264000 long and the buffer would cover bytes 132000 to 264000.
        byte[] twice = new byte[2 * (pcm.length + 32000)];
        System.arraycopy(pcm, 0, twice, 0, pcm.length);
        System.arraycopy(pcm, 0, twice, pcm.length + 32000, pcm.length);
        LiveSpeechHostLines.Results results = new LiveSpeechHostLines.Results();
        // the buffer holds the second copy only
        MSSTTManager.INSTANCE.translate("en-US", DATA_TYPE.STREAM, ByteBuffer.wrap(twice, pcm.length + 32000, pcm.length + 32000), results);
        // Two results are awaited but only one arrives within 4000, showing the first copy outside
        // the buffer was never pushed.
        assertEquals("[onComplete type 5 \"Go forward ten meters.\"]", results.await(host, 2, 4000));
        MSSTTManager.INSTANCE.stop();
    }

    @Test
    public void liveSttOfBytesAfterANoMatchCarriesNoError() throws Exception {
        StsData sts = TranslateControl.INSTANCE.obtainAzureEndPoint();
        // A token and region are taken from the backend endpoint and installed before live STT
        // starts.
        TranslateControl.INSTANCE.refreshToken(sts.getToken(), sts.getRegion());
        List<String> seen = new CopyOnWriteArrayList<>();
        // a click of noise (NoMatch), silence, then the speech
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] noise = new byte[3200];
        // The fixed seed makes the noise, and with it the NoMatch, the same on every run.
        new Random(1).nextBytes(noise);
        audio.write(noise);
        audio.write(new byte[32000]);
        audio.write(LiveSpeechHostLines.pcm(wav));
        audio.write(new byte[32000]);
        TranslateControl.INSTANCE.translate4Live("en-US", audio.toByteArray(), new STTCallBack() {
            @Override
            public TransAzureConfig onRenewToken() {
                return null;
            }

            @Override
            public void onComplete(TranslateResponse response) {
                seen.add(response.getResult() + "|" + response.getErrorMessage());
            }
        });
        // Waits, up to 1500 polls, for at least five results and a last one that starts with the
        // spoken sentence.
        for (int i = 0; i < 1500 && (seen.size() < 5 || !seen.get(seen.size() - 1).startsWith("Go forward ten meters.")); i++) host.waitFor(20);
        TranslateControl.INSTANCE.stopStt4Live();
        // The first result carries the "no match " error, while the final recognized sentence has
        // a null error message, so the earlier error is not carried over.
        assertTrue(seen.toString(), seen.get(0).endsWith("no match "));
        assertEquals("Go forward ten meters.|null", seen.get(seen.size() - 1));
    }
}
