/*
 * Runs the speech host lines that call the translation library directly, and each step returns the
 * text to print or null for another host. recording turns a fixed raw recording into a file in the
 * format its target name asks for, so later lines can pass that path as voicePath. The recognizer
 * and assessment lines block until a result callback arrives or 30 seconds pass, then print what
 * came back.
 */
package com.draretra.lib.lua.azure;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.azure.msstt.STTCallBack;
import com.draretra.lib.lua.core.TranslationApi;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The host lines of the Azure speech jobs that are library calls, not Flutter calls:
 * <ul>
 *   <li>{"host": "recording", "to": path}: makes a .wav, .m4a or raw PCM file of Debian's recording
 *       "go forward ten meters" (pocketsphinx-testdata's goforward.raw).</li>
 *   <li>{"host": "wordBoundaries", "text", "targetLang"}: TranslateControl.getWordBoundaryCacheMap.</li>
 *   <li>{"host": "doVoiceTestRecognizer", "text", "targetLang", "voicePath"}: TranslationApi.doVoiceTestRecognizer.</li>
 *   <li>{"host": "assessBeta", "text", "targetLang", "voicePath"}: TranslateControl.assessBeta.</li>
 * </ul>
 */
public final class AzureHostLines {
    /**
     * A raw 16 kHz, 16-bit signed mono PCM file, as the sox and gst-launch-1.0 arguments below
     * read it.
     */
    public static final String RECORDING = "/usr/share/pocketsphinx/test/data/goforward.raw";

    private AzureHostLines() {
    }

    /** Runs the line if it is one of these; returns what to print, or null when it is not. */
    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "recording":
                return "-- recording " + recording(new File(line.getString("to")));
            case "wordBoundaries":
                Map<Long, ?> map = TranslateControl.INSTANCE.getWordBoundaryCacheMap(line.getString("text"), line.getString("targetLang"));
                // A null map prints null; otherwise the line prints its size and its Gson JSON.
                return "-- word boundaries " + (map == null ? null : map.size() + " " + new com.google.gson.Gson().toJson(map));
            case "doVoiceTestRecognizer":
                List<String> results = new ArrayList<>();
                String text = line.getString("text"), lang = line.getString("targetLang"), path = line.getString("voicePath");
                // doVoiceTestRecognizer is a suspend function and is run with runBlocking. Each
                // JSON result the callback gives is added under a lock on the list.
                BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                        TranslationApi.INSTANCE.doVoiceTestRecognizer(text, lang, path, "Unknown", json -> {
                                    synchronized (results) {
                                        results.add(json);
                                    }
                                    return kotlin.Unit.INSTANCE;
                                }, continuation));
                // Results may come after the call returns, so this polls every 20 ms for up to 30
                // s until the first one arrives. Every result received by then is printed.
                long end = System.currentTimeMillis() + 30000;
                while (results.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
                return "-- doVoiceTestRecognizer " + results;
            case "assessBeta":
                // The first onComplete releases the latch. await gives up after 30 s, and the line
                // prints whatever out holds, which is empty if no response came.
                CountDownLatch done = new CountDownLatch(1);
                StringBuilder out = new StringBuilder();
                TranslateControl.INSTANCE.assessBeta(line.getString("text"), line.getString("targetLang"),
                        new FileInputStream(line.getString("voicePath")), new STTCallBack() {
                            @Override
                            public TransAzureConfig onRenewToken() {
                                return null;
                            }

                            @Override
                            public void onComplete(TranslateResponse response) {
                                // Records the response's code, error message and assessment text.
                                out.append("code=").append(response.getCode()).append(" error=").append(response.getErrorMessage())
                                        .append(" assessment=").append(response.getAssessmentStr());
                                done.countDown();
                            }
                        });
                done.await(30, TimeUnit.SECONDS);
                return "-- assessBeta " + out;
            default:
                return null;
        }
    }

    /** Makes the file from Debian's recording: WAV by sox, M4A (AAC in MP4) by GStreamer, else raw PCM. */
    public static String recording(File to) throws Exception {
        String raw = RECORDING;
        String path = to.getAbsolutePath();
        // The target's extension picks the tool. For .wav, sox wraps the raw samples. For .m4a,
        // gst-launch-1.0 resamples to 44.1 kHz and encodes AAC into MP4. Any other name gets a
        // byte-for-byte copy, so out.pcm is the raw file itself.
        ProcessBuilder pb = path.endsWith(".wav")
                ? new ProcessBuilder("sox", "-t", "raw", "-r", "16000", "-b", "16", "-e", "signed", "-c", "1", raw, path)
                : path.endsWith(".m4a")
                ? new ProcessBuilder("gst-launch-1.0", "-q", "filesrc", "location=" + raw, "!", "rawaudioparse", "format=pcm",
                "pcm-format=s16le", "sample-rate=16000", "num-channels=1", "!", "audioconvert", "!", "audioresample", "!", "audio/x-raw,rate=44100", "!",
                "voaacenc", "!", "mp4mux", "!", "filesink", "location=" + path)
                : new ProcessBuilder("cp", raw, path);
        // The tool's output goes to this process's console, and a non-zero exit status throws with
        // the command line.
        Process p = pb.inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(pb.command() + " failed");
        return path + " " + to.length() + " bytes";
    }
}
