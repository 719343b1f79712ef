/*
 * Runs the live speech host lines under Robolectric, feeding recorded audio to the translation
 * engine and printing what its callbacks report. microphone installs a ShadowAudioRecord source
 * that replays a WAV's samples at real-time pace, for later lines that record from the microphone.
 * send starts a channel call and stores its Reply under a name in SENT, and a later await with
 * that name takes it out and polls it. The translate lines push PCM from pcm() into
 * TranslateControl and collect callbacks in a Results, whose await polls until enough final
 * results arrive or time runs out.
 */
package com.draretra.flutter.ht_translation;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.azure.msstt.DATA_TYPE;
import com.draretra.lib.lua.azure.msstt.MSSTTManager;
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask;
import com.draretra.lib.lua.azure.msstt.STTCallBack;
import com.draretra.lib.lua.azure.msstt.STTLifeCycleCallback;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.core.TranslationApi;
import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;

import android.media.AudioRecord;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import kotlin.Unit;

/**
 * The host lines of the live speech jobs:
 * <ul>
 *   <li>{"host": "microphone", "wav"[, "silenceMs"]}: the microphone (ShadowAudioRecord) gives every recorder the
 *       WAV's 16 kHz mono PCM in real time, then silenceMs of silence, then ends (reads give 0).</li>
 *   <li>{"host": "send", "to" (channel), "call" (method), "args", "as"}: a Dart call that is not awaited;
 *       {"host": "await", "as"[, "timeoutMs"]} prints its reply when it comes.</li>
 *   <li>{"host": "recordWithSTT", "targetLang", "ms"}: TranslationApi.startRecordWithSTT, stopRecordWithSTT after ms.</li>
 *   <li>{"host": "translate4Live", "targetLang", "wav"}: refreshToken (an STS token), then the WAV's PCM and 1 s of silence in chunks
 *       through TranslateControl.translate4Live(lang, bytes, cb), then stopStt4Live.</li>
 *   <li>{"host": "translate4LiveStream", "targetLang", "wav"}: translate4Live(lang, InputStream, cb) of the PCM and 1 s of silence.</li>
 *   <li>{"host": "translate4LiveWithMicrophone", "targetLang", "ms"}: MSSTTManager from the microphone, stopped after ms.</li>
 * </ul>
 */
public final class LiveSpeechHostLines {
    /**
     * Replies of sent calls, keyed by their "as" name. await removes the entry, so each name is
     * awaited once, and a second send with the same name replaces the first.
     */
    private static final Map<String, Host.Reply> SENT = new HashMap<>();

    private LiveSpeechHostLines() {
    }

    /** Runs the line if it is one of these; returns what to print, or null when it is not. */
    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "microphone":
                microphone(new File(line.getString("wav")), line.optLong("silenceMs"));
                return "-- microphone " + line.getString("wav") + " then " + line.optLong("silenceMs") + " ms silence";
            case "send":
                Host.Reply reply = new Host.Reply();
                Object args = Host.toJava(line.opt("args"));
                host.messenger.call(line.getString("to"), line.getString("call"), args, reply);
                SENT.put(line.getString("as"), reply);
                return ">> " + line.getString("to") + "." + line.getString("call") + (args == null ? "" : " " + Host.json(args));
            case "await":
                Host.Reply sent = SENT.remove(line.getString("as"));
                // Polls in 20 ms steps while the reply's kind is still "none", for up to timeoutMs
                // (30000 by default). After the timeout the reply is printed as it stands.
                long end = System.currentTimeMillis() + line.optLong("timeoutMs", 30000);
                while ("none".equals(sent.kind) && System.currentTimeMillis() < end) host.waitFor(20);
                // When the reply's value is a map whose data map has a voicePath, that file is
                // printed with its size. Any other shape prints the reply alone.
                Object data = sent.value instanceof Map ? ((Map<?, ?>) sent.value).get("data") : null;
                Object voicePath = data instanceof Map ? ((Map<?, ?>) data).get("voicePath") : null;
                return "<< " + line.getString("as") + " " + sent
                        + (voicePath == null ? "" : "\n-- voicePath " + voicePath + " " + new File(voicePath.toString()).length() + " bytes");
            case "recordWithSTT":
                return "-- recordWithSTT " + recordWithSTT(host, line.getString("targetLang"), line.getLong("ms"));
            case "translate4Live":
                return "-- translate4Live " + translate4Live(host, line.getString("targetLang"), pcm(new File(line.getString("wav"))));
            case "translate4LiveStream":
                Results stream = new Results();
                // The stream is the WAV's PCM followed by 32000 zero bytes, one second of silence
                // at 32000 bytes a second. The line then waits up to 30 s for one final result.
                TranslateControl.INSTANCE.translate4Live(line.getString("targetLang"),
                        new SequenceInputStream(new ByteArrayInputStream(pcm(new File(line.getString("wav")))),
                                new ByteArrayInputStream(new byte[32000])), stream);
                return "-- translate4Live(stream) " + stream.await(host, 1, 30000);
            case "translate4LiveWithMicrophone":
                Results mic = new Results();
                // Recording runs from the shadow microphone for ms, then the manager is stopped
                // and the line waits up to 10 s for one final result.
                TranslateControl.INSTANCE.translate4LiveWithMicrophone(line.getString("targetLang"), DATA_TYPE.MICROPHONE, mic);
                host.waitFor(line.getLong("ms"));
                MSSTTManager.INSTANCE.stop();
                return "-- translate4LiveWithMicrophone " + mic.await(host, 1, 10000);
            default:
                return null;
        }
    }

    /** The microphone: each AudioRecord reads the WAV's PCM at 32000 bytes a second, then silence, then 0. */
    public static void microphone(File wav, long silenceMs) throws Exception {
        byte[] pcm = pcm(wav);
        // total is in bytes, at 32 bytes per millisecond of silence. For example, a 64000-byte
        // sample block and silenceMs 500 give 80000 bytes.
        long total = pcm.length + silenceMs * 32;
        // Each AudioRecord gets its own source and position, so every recorder starts from the
        // first sample. Recorders are held weakly, and the map is synchronized because recorders
        // may ask for a source from different threads.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private long at;
            private long start;

            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The clock starts at the first read, so pacing is measured from when the recorder
                // starts pulling, not from when the provider was set.
                if (start == 0) start = System.nanoTime();
                // n is capped by what is left, so once total bytes have been given every read
                // returns 0.
                int n = (int) Math.min(size, total - at);
                if (n <= 0) return 0;
                // A read is due when at+n bytes would have played at 32000 bytes a second; for
                // example, a first read of 3200 bytes is due 0.1 s after start. Blocking reads
                // sleep until then in steps of at least 1 ms, and non-blocking reads return at
                // once. An interrupt returns 0 without advancing.
                long due = start + (at + n) * 1_000_000_000L / 32000;
                while (blocking && System.nanoTime() < due) {
                    try {
                        Thread.sleep(Math.max(1, (due - System.nanoTime()) / 1_000_000));
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                // Positions past the WAV's samples are filled with zeros, which form the trailing
                // silence.
                for (int i = 0; i < n; i++) data[offset + i] = at + i < pcm.length ? pcm[(int) (at + i)] : 0;
                at += n;
                return n;
            }
        }));
    }

    /** The samples of a 16-bit PCM WAV (the bytes after its "data" chunk header). */
    public static byte[] pcm(File wav) throws Exception {
        // Walks the RIFF chunks from offset 12, past the RIFF header and its form type. Each chunk
        // has a 4-byte id and a little-endian 4-byte size, and chunks other than data are skipped
        // by 8 plus their size. The data payload is cut at the file's end if its size overstates
        // it. For example, a WAV whose only other chunk is a 16-byte fmt chunk has its samples
        // from offset 44.
        byte[] all = Files.readAllBytes(wav.toPath());
        for (int i = 12; i + 8 <= all.length; ) {
            int size = (all[i + 4] & 0xff) | (all[i + 5] & 0xff) << 8 | (all[i + 6] & 0xff) << 16 | (all[i + 7] & 0xff) << 24;
            if (all[i] == 'd' && all[i + 1] == 'a' && all[i + 2] == 't' && all[i + 3] == 'a') {
                return Arrays.copyOfRange(all, i + 8, Math.min(all.length, i + 8 + size));
            }
            i += 8 + size;
        }
        // Reached when no data chunk is found before the end of the file.
        throw new IllegalArgumentException("not a WAV: " + wav);
    }

    public static String recordWithSTT(Host host, String lang, long ms) throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The three callbacks record what they saw in seen, a CopyOnWriteArrayList because they
        // may run on other threads.
        MicroSoftSpeechWithMicPhoneTask task = TranslationApi.INSTANCE.startRecordWithSTT(lang,
                () -> add(seen, "onStart"), text -> add(seen, "onRecording " + text), error -> add(seen, "onError " + error));
        host.waitFor(ms);
        String[] result = new String[2];
        // The stop callback stores the recognized text and the audio file's path in result. These
        // are printed, with the file's size, after stopRecordWithSTT returns.
        TranslationApi.INSTANCE.stopRecordWithSTT(task, (text, path) -> {
            result[0] = text;
            result[1] = path;
            return Unit.INSTANCE;
        });
        return seen + " result " + Host.json(result[0]) + " " + result[1] + " " + new File(result[1]).length() + " bytes";
    }

    public static String translate4Live(Host host, String lang, byte[] pcm) throws Exception {
        // An STS token and its region are fetched and given to refreshToken before any audio is
        // sent.
        StsData sts = TranslateControl.INSTANCE.obtainAzureEndPoint();
        TranslateControl.INSTANCE.refreshToken(sts.getToken(), sts.getRegion());
        Results results = new Results();
        // Results is registered for the start and stop events as well as passed as the result
        // callback, so seen interleaves both kinds. It is unregistered after stopping.
        TranslateControl.INSTANCE.getSttEngine().registerSttLifeCycleCallback(results);
        byte[] silence = new byte[32000];
        // The PCM goes in 3200-byte chunks, a tenth of a second each, with a shorter last chunk.
        // For example, 10000 bytes are sent as 3200, 3200, 3200 and 400.
        for (int at = 0; at < pcm.length; at += 3200) {
            TranslateControl.INSTANCE.translate4Live(lang, Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 3200)), results);
        }
        TranslateControl.INSTANCE.translate4Live(lang, silence, results);
        // Records in seen whether a token is held before waiting for results.
        results.add("hasToken " + TranslateControl.INSTANCE.hasToken());
        String out = results.await(host, 1, 30000);
        TranslateControl.INSTANCE.stopStt4Live();
        TranslateControl.INSTANCE.getSttEngine().unRegisterSttLifeCycleCallback(results);
        // After stopping, only the newest entry of seen is printed again, with hasToken read a
        // second time.
        return out + ", after stop " + results.seen.subList(results.seen.size() - 1, results.seen.size())
                + " hasToken " + TranslateControl.INSTANCE.hasToken();
    }

    /**
     * Kotlin callbacks that return Unit need a value back, so the callback adds its entry and
     * returns Unit.INSTANCE.
     */
    private static Unit add(List<String> seen, String what) {
        seen.add(what);
        return Unit.INSTANCE;
    }

    /** What an STTCallBack and STTLifeCycleCallback saw; final results are counted. */
    public static final class Results implements STTCallBack, STTLifeCycleCallback {
        /**
         * seen records every callback in arrival order, while finals keeps the result text of the
         * final ones only.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();
        public final List<String> finals = new CopyOnWriteArrayList<>();

        void add(String what) {
            seen.add(what);
        }

        @Override
        public TransAzureConfig onRenewToken() {
            // Gives the engine no new config when it asks for a token.
            return null;
        }

        @Override
        public void onComplete(TranslateResponse response) {
            seen.add("onComplete type " + response.getType() + " " + Host.json(response.getResult())
                    + (response.getPartEnd() ? " partEnd" : ""));
            // A response counts as final when it has no result id or is marked partEnd. Partial
            // results with an id go only into seen.
            if (response.getResultId() == null || response.getPartEnd()) finals.add(response.getResult());
        }

        @Override
        public void onSTTStart() {
            seen.add("onSTTStart");
        }

        @Override
        public void onSTTStop() {
            seen.add("onSTTStop");
        }

        /** Waits until n final results came (or timeoutMs passed). */
        public String await(Host host, int n, long timeoutMs) {
            // Polls in 20 ms steps and returns seen either way, so a timeout shows only in what
            // seen holds.
            long end = System.currentTimeMillis() + timeoutMs;
            while (finals.size() < n && System.currentTimeMillis() < end) host.waitFor(20);
            return seen.toString();
        }
    }
}
