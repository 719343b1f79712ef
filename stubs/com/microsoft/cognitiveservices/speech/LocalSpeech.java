// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the local speech service behind it (espeak-ng, pocketsphinx).
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalSpeech {
    private static final long TICKS_PER_SECOND = 10_000_000L;
    /** A 10 ms frame whose RMS is above this counts as speech. */
    private static final double SPEECH_RMS = 250;
    private static final int PREROLL_MS = 300;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");

    private LocalSpeech() {
    }

    // ---- synthesis -------------------------------------------------------------------------

    static SpeechSynthesisResult synthesize(SpeechSynthesizer synthesizer, SpeechConfig config, String input, boolean ssml) {
        // Only a missing or blank token is refused, whereas the real service also rejects tokens
        // that are invalid or expired.
        if (config == null || config.token == null || config.token.trim().isEmpty()) {
            return new SpeechSynthesisResult(ResultReason.Canceled, new byte[0], CancellationErrorCode.AuthenticationFailure,
                    "authentication failed: empty token");
        }
        // SSML that is not well-formed XML is refused, as the service does.
        if (ssml) {
            try {
                // Any well-formed XML is accepted, whereas the service also requires a speak root
                // element.
                javax.xml.parsers.DocumentBuilder parser = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
                parser.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
                parser.parse(new org.xml.sax.InputSource(new java.io.StringReader(input)));
            } catch (Exception e) {
                return new SpeechSynthesisResult(ResultReason.Canceled, new byte[0], CancellationErrorCode.BadRequest, "invalid SSML: " + e.getMessage());
            }
        }
        // The spoken text and, for each word, its offset in the input.
        StringBuilder spoken = new StringBuilder();
        List<int[]> words = new ArrayList<>();
        // Tags are replaced by spaces of the same length, so word offsets still point into the
        // input; break, phoneme and other elements have no effect, unlike on the service.
        String text = ssml ? Pattern.compile("<[^>]*>").matcher(input).replaceAll(t -> " ".repeat(t.group().length())) : input;
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(new int[]{m.start(), m.end() - m.start()});
        }
        spoken.append(text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim());
        String lang = config.getSpeechSynthesisLanguage();
        // Only the first xml:lang in the input is used, and the voice is picked from the language
        // alone, so a voice name or a voice switch inside the SSML changes nothing here.
        Matcher lm = Pattern.compile("xml:lang=['\"]([^'\"]+)").matcher(input);
        if (ssml && lm.find()) lang = lm.group(1);
        int wpm = 175;
        Matcher rm = Pattern.compile("rate=['\"]([-+]?[0-9.]+)%").matcher(input);
        // A relative rate scales espeak-ng's 175 words per minute, clamped to 80 to 450: for
        // example rate="+50%" gives 262. Named rates such as slow do not match the pattern and
        // leave 175.
        if (ssml && rm.find()) wpm = (int) Math.max(80, Math.min(450, 175 * (1 + Double.parseDouble(rm.group(1)) / 100)));
        File wav = null;
        try {
            wav = File.createTempFile("tts", ".wav");
            String error = null;
            for (String voice : espeakVoices(lang)) {
                error = run(spoken.toString().getBytes(StandardCharsets.UTF_8),
                        "espeak-ng", "-v", voice, "-s", String.valueOf(wpm), "--stdin", "-w", wav.getAbsolutePath());
                if (error == null) break;
            }
            if (error != null) throw new IOException(error);
            byte[] audio = Files.readAllBytes(wav.toPath());
            ByteBuffer header = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
            long ticks = audio.length > 44 ? (audio.length - 44) * TICKS_PER_SECOND / header.getInt(28) : 0;
            // Each word starts at the share of the audio taken by the letters before it.
            int letters = 0;
            for (int[] w : words) letters += w[1];
            int before = 0;
            for (int[] w : words) {
                // All boundaries are fired only after synthesis has finished, at offsets estimated
                // from letter counts, whereas the SDK raises them while the service streams its
                // own word timings.
                synthesizer.WordBoundary.fireEvent(synthesizer,
                        new SpeechSynthesisWordBoundaryEventArgs(ticks * before / Math.max(1, letters), w[0], w[1]));
                before += w[1];
            }
            return new SpeechSynthesisResult(ResultReason.SynthesizingAudioCompleted, audio, CancellationErrorCode.NoError, "");
        } catch (IOException | InterruptedException e) {
            return new SpeechSynthesisResult(ResultReason.Canceled, new byte[0], CancellationErrorCode.RuntimeError, String.valueOf(e.getMessage()));
        } finally {
            if (wav != null) wav.delete();
        }
    }

    /** espeak-ng voices to try for a BCP-47 tag: the tag, its language, then English. */
    private static List<String> espeakVoices(String lang) {
        List<String> voices = new ArrayList<>();
        if (lang != null && !lang.isEmpty()) {
            String tag = lang.toLowerCase(Locale.ROOT).replace('_', '-');
            String base = tag.split("-")[0];
            voices.add(base.equals("zh") ? "cmn" : tag);
            voices.add(base);
        }
        voices.add("en");
        return voices;
    }

    // ---- recognition -----------------------------------------------------------------------

    static void runSession(SpeechRecognizer r, boolean continuous, CompletableFuture<SpeechRecognitionResult> once,
                           CompletableFuture<Void> started) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        r.sessionStarted.fireEvent(r, new SessionEventArgs(sid));
        if (started != null) started.complete(null);
        if (r.token == null || r.token.trim().isEmpty()) {
            SpeechRecognitionResult res = new SpeechRecognitionResult(ResultReason.Canceled, "", 0);
            res.cancellationReason = CancellationReason.Error;
            res.errorCode = CancellationErrorCode.AuthenticationFailure;
            res.errorDetails = "authentication failed: empty token";
            r.canceled.fireEvent(r, new SpeechRecognitionCanceledEventArgs(sid, res));
            if (once != null) once.complete(res);
            r.sessionStopped.fireEvent(r, new SessionEventArgs(sid));
            return;
        }
        AudioConfig audio = r.audio;
        long rate = audio == null ? 16000 : audio.sampleRate();
        int channels = audio == null ? 1 : audio.channels();
        int frameBytes = (int) (rate * channels * 2 / 100);
        // Utterances are cut by a fixed RMS threshold on 10 ms frames and by these two timeouts,
        // not by the service's speech models.
        long endSilenceMs = property(r, PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, 600);
        long initialSilenceMs = property(r, PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, 5000);
        byte[] buf = new byte[Math.max(3200, frameBytes)];
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        ByteArrayOutputStream utterance = new ByteArrayOutputStream();
        ArrayList<byte[]> preroll = new ArrayList<>();
        long framesRead = 0, uttStartFrame = 0, silentMs = 0;
        boolean inSpeech = false, ended = false;
        SpeechRecognitionResult result = null;
        boolean recognized = false;
        try {
            while (!r.stopRequested) {
                int n = audio == null ? -1 : audio.readAudio(buf);
                if (n < 0) {
                    ended = true;
                    break;
                }
                frame.write(buf, 0, n);
                if (frame.size() < frameBytes) continue;
                byte[] data = frame.toByteArray();
                frame.reset();
                int off = 0;
                for (; off + frameBytes <= data.length; off += frameBytes) {
                    byte[] f = Arrays.copyOfRange(data, off, off + frameBytes);
                    framesRead++;
                    boolean speech = rms(f) > SPEECH_RMS;
                    if (!inSpeech) {
                        preroll.add(f);
                        if (preroll.size() > PREROLL_MS / 10) preroll.remove(0);
                        if (speech) {
                            inSpeech = true;
                            silentMs = 0;
                            uttStartFrame = framesRead - preroll.size();
                            for (byte[] p : preroll) utterance.write(p);
                            preroll.clear();
                            r.speechStartDetected.fireEvent(r, new RecognitionEventArgs(sid));
                        } else if (!continuous && framesRead * 10 >= initialSilenceMs) {
                            result = noMatch(r, sid, NoMatchReason.InitialSilenceTimeout, framesRead);
                            break;
                        }
                    } else {
                        utterance.write(f);
                        silentMs = speech ? 0 : silentMs + 10;
                        if (silentMs >= endSilenceMs) {
                            result = utteranceEnd(r, sid, utterance.toByteArray(), rate, channels, uttStartFrame);
                            recognized = true;
                            utterance.reset();
                            inSpeech = false;
                            if (!continuous) break;
                        }
                    }
                }
                if (result != null && !continuous) break;
                frame.write(data, off, data.length - off);
            }
            if (inSpeech && utterance.size() > 0) {
                result = utteranceEnd(r, sid, utterance.toByteArray(), rate, channels, uttStartFrame);
            } else if (!recognized && result == null) {
                // Audio without speech: the service answers NoMatch once.
                result = noMatch(r, sid, NoMatchReason.InitialSilenceTimeout, framesRead);
            }
            if (continuous && ended && !r.stopRequested) {
                SpeechRecognitionResult end = new SpeechRecognitionResult(ResultReason.Canceled, "", 0);
                end.cancellationReason = CancellationReason.EndOfStream;
                r.canceled.fireEvent(r, new SpeechRecognitionCanceledEventArgs(sid, end));
            }
        } catch (Exception e) {
            SpeechRecognitionResult err = new SpeechRecognitionResult(ResultReason.Canceled, "", 0);
            err.cancellationReason = CancellationReason.Error;
            err.errorCode = CancellationErrorCode.RuntimeError;
            err.errorDetails = String.valueOf(e);
            r.canceled.fireEvent(r, new SpeechRecognitionCanceledEventArgs(sid, err));
            result = err;
        }
        if (once != null) once.complete(result);
        r.sessionStopped.fireEvent(r, new SessionEventArgs(sid));
    }

    private static long property(SpeechRecognizer r, PropertyId id, long fallback) {
        try {
            return r.config == null ? fallback : Long.parseLong(r.config.properties.getProperty(id));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double rms(byte[] f) {
        double sum = 0;
        for (int i = 0; i + 1 < f.length; i += 2) {
            short s = (short) ((f[i] & 0xff) | (f[i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / Math.max(1, f.length / 2));
    }

    private static SpeechRecognitionResult noMatch(SpeechRecognizer r, String sid, NoMatchReason reason, long frames) {
        SpeechRecognitionResult res = new SpeechRecognitionResult(ResultReason.NoMatch, "", frames * 100_000);
        res.noMatchReason = reason;
        res.properties.setProperty(PropertyId.SpeechServiceResponse_JsonResult,
                "{\"RecognitionStatus\":\"" + (reason == NoMatchReason.InitialSilenceTimeout ? "InitialSilenceTimeout" : "NoMatch")
                        + "\",\"Offset\":0,\"Duration\":" + frames * 100_000 + "}");
        r.recognized.fireEvent(r, new SpeechRecognitionEventArgs(sid, res));
        return res;
    }

    /** Recognises one utterance and fires recognizing (growing word by word) and recognized. */
    private static SpeechRecognitionResult utteranceEnd(SpeechRecognizer r, String sid, byte[] pcm, long rate, int channels,
                                                        long startFrame) throws IOException, InterruptedException, JSONException {
        // Recognition is always English, whatever language or auto-detection was configured,
        // because pocketsphinx runs its en-US model.
        List<Word> words = pocketsphinx(pcm, rate, channels);
        long base = startFrame * 100_000;
        if (words.isEmpty()) {
            SpeechRecognitionResult res = noMatch(r, sid, NoMatchReason.NotRecognized, pcm.length / (rate * channels * 2 / 100));
            r.speechEndDetected.fireEvent(r, new RecognitionEventArgs(sid));
            return res;
        }
        StringBuilder lexical = new StringBuilder();
        for (Word w : words) {
            lexical.append(lexical.length() == 0 ? "" : " ").append(w.text);
            // Partial results arrive only after the whole utterance has been decoded, one for each
            // word, not while audio is still coming in as with the service.
            SpeechRecognitionResult partial = new SpeechRecognitionResult(ResultReason.RecognizingSpeech, lexical.toString(),
                    w.end - words.get(0).start);
            r.recognizing.fireEvent(r, new SpeechRecognitionEventArgs(sid, partial));
        }
        // The display text is the lexical words with a capital letter and a final period; there is
        // no inverse text normalisation, so ITN and MaskedITN below just repeat the lexical form.
        String display = Character.toUpperCase(lexical.charAt(0)) + lexical.substring(1) + ".";
        long offset = base + words.get(0).start;
        long duration = words.get(words.size() - 1).end - words.get(0).start;
        SpeechRecognitionResult res = new SpeechRecognitionResult(ResultReason.RecognizedSpeech, display, duration);
        res.properties.setProperty(PropertyId.SpeechServiceResponse_JsonResult,
                detailedJson(sid, display, lexical.toString(), words, base, offset, duration, r.assessment).toString());
        r.recognized.fireEvent(r, new SpeechRecognitionEventArgs(sid, res));
        r.speechEndDetected.fireEvent(r, new RecognitionEventArgs(sid));
        return res;
    }

    static final class Word {
        final String text;
        final long start, end;
        final double confidence;

        Word(String text, long start, long end, double confidence) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.confidence = confidence;
        }
    }

    /** Hands the audio to pocketsphinx (en-US model) and reads its word timings (ticks) and confidences. */
    static List<Word> pocketsphinx(byte[] pcm, long rate, int channels) throws IOException, InterruptedException {
        File wav = File.createTempFile("stt", ".wav");
        File wav16 = File.createTempFile("stt16", ".wav");
        try {
            try (OutputStream out = Files.newOutputStream(wav.toPath())) {
                ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(16).putShort((short) 1).putShort((short) channels).putInt((int) rate)
                        .putInt((int) rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
                out.write(h.array());
                out.write(pcm);
            }
            File input = wav;
            if (rate != 16000 || channels != 1) {
                String error = run(null, "sox", wav.getAbsolutePath(), "-r", "16000", "-c", "1", wav16.getAbsolutePath());
                if (error != null) throw new IOException(error);
                input = wav16;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String error = run(null, out, "pocketsphinx_continuous", "-infile", input.getAbsolutePath(), "-time", "yes", "-logfn", "/dev/null");
            if (error != null) throw new IOException(error);
            List<Word> words = new ArrayList<>();
            for (String line : out.toString("UTF-8").split("\n")) {
                String[] p = line.trim().split("\\s+");
                if (p.length != 4 || p[0].startsWith("<") || p[0].startsWith("[")) continue;
                try {
                    words.add(new Word(p[0].replaceAll("\\(\\d+\\)$", ""), (long) (Double.parseDouble(p[1]) * TICKS_PER_SECOND),
                            (long) ((Double.parseDouble(p[2]) + 0.01) * TICKS_PER_SECOND), Double.parseDouble(p[3])));
                } catch (NumberFormatException ignored) {
                    // a hypothesis line of four words
                }
            }
            return words;
        } finally {
            wav.delete();
            wav16.delete();
        }
    }

    // ---- the detailed result and the pronunciation scores ------------------------------------

    /**
     * The detailed JSON result. With assessment parameters, each word is aligned with the
     * reference text: a matched word scores by pocketsphinx's confidence, a word read for
     * another one is a Mispronunciation, a missing one an Omission, an extra one an Insertion.
     */
    static JSONObject detailedJson(String sid, String display, String lexical, List<Word> words, long base, long offset,
                                   long duration, JSONObject params) throws JSONException {
        JSONObject best = new JSONObject();
        double confidence = 0;
        for (Word w : words) confidence += w.confidence / words.size();
        best.put("Confidence", round(confidence, 4)).put("Lexical", lexical).put("ITN", lexical)
                .put("MaskedITN", lexical).put("Display", display);
        JSONArray wordsJson = new JSONArray();
        if (params == null) {
            for (Word w : words) wordsJson.put(wordJson(w.text, w, base));
        } else {
            String reference = opt(params, "referenceText");
            // The reference text is compared only as lowercase words, and settings such as
            // granularity, grading system or miscue are not read, so omissions and insertions are
            // always reported.
            String[] ref = reference.trim().isEmpty() ? new String[0] : reference.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+");
            ref = Arrays.stream(ref).filter(s -> !s.isEmpty()).toArray(String[]::new);
            List<JSONObject> aligned = ref.length == 0 ? unscripted(words, base) : align(ref, words, base);
            double accuracy = 0, spoken = 0, matched = 0;
            for (JSONObject wj : aligned) {
                JSONObject pa = wj.getJSONObject("PronunciationAssessment");
                String type = pa.getString("ErrorType");
                if (!type.equals("Omission")) {
                    accuracy += pa.getDouble("AccuracyScore");
                    spoken++;
                }
                if (type.equals("None")) matched++;
                wordsJson.put(wj);
            }
            accuracy = spoken == 0 ? 0 : accuracy / spoken;
            double completeness = ref.length == 0 ? (words.isEmpty() ? 0 : 100) : 100 * matched / ref.length;
            long voiced = 0;
            for (Word w : words) voiced += w.end - w.start;
            double fluency = duration <= 0 ? 0 : Math.min(100, 100.0 * voiced / duration);
            boolean prosody = params.optBoolean("enableProsodyAssessment", false);
            // Prosody is not measured here; its score is simply the mean of accuracy and fluency.
            double prosodyScore = (accuracy + fluency) / 2;
            // These scores are heuristics built from pocketsphinx confidence and voiced time, not
            // the service's pronunciation model: with accuracy 80, fluency 90, completeness 100
            // and no prosody, PronScore is 0.5*80 + 0.25*90 + 0.25*100 = 87.5.
            double pron = prosody ? 0.4 * accuracy + 0.2 * fluency + 0.2 * completeness + 0.2 * prosodyScore
                    : 0.5 * accuracy + 0.25 * fluency + 0.25 * completeness;
            JSONObject scores = new JSONObject().put("AccuracyScore", round(accuracy, 1)).put("FluencyScore", round(fluency, 1))
                    .put("CompletenessScore", round(completeness, 1)).put("PronScore", round(pron, 1));
            if (prosody) scores.put("ProsodyScore", round(prosodyScore, 1));
            best.put("PronunciationAssessment", scores);
        }
        best.put("Words", wordsJson);
        return new JSONObject().put("Id", sid).put("RecognitionStatus", "Success").put("Offset", offset)
                .put("Duration", duration).put("Channel", 0).put("DisplayText", display)
                .put("NBest", new JSONArray().put(best));
    }

    private static List<JSONObject> unscripted(List<Word> words, long base) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Word w : words) out.add(scored(wordJson(w.text, w, base), 60 + 40 * w.confidence, "None"));
        return out;
    }

    /** Word-level edit-distance alignment of the reference with the recognised words. */
    private static List<JSONObject> align(String[] ref, List<Word> words, long base) throws JSONException {
        int n = ref.length, m = words.size();
        int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) d[i][0] = i;
        for (int j = 0; j <= m; j++) d[0][j] = j;
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                int same = ref[i - 1].equals(words.get(j - 1).text.toLowerCase(Locale.ROOT)) ? 0 : 1;
                d[i][j] = Math.min(d[i - 1][j - 1] + same, Math.min(d[i - 1][j], d[i][j - 1]) + 1);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        int i = n, j = m;
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1]
                    + (ref[i - 1].equals(words.get(j - 1).text.toLowerCase(Locale.ROOT)) ? 0 : 1)) {
                Word w = words.get(j - 1);
                boolean same = d[i][j] == d[i - 1][j - 1];
                out.add(0, scored(wordJson(ref[i - 1], w, base), same ? 60 + 40 * w.confidence : 40 * w.confidence,
                        same ? "None" : "Mispronunciation"));
                i--;
                j--;
            } else if (i > 0 && d[i][j] == d[i - 1][j] + 1) {
                out.add(0, scored(wordJson(ref[i - 1], null, base), 0, "Omission"));
                i--;
            } else {
                Word w = words.get(j - 1);
                out.add(0, scored(wordJson(w.text, w, base), 60 + 40 * w.confidence, "Insertion"));
                j--;
            }
        }
        return out;
    }

    private static JSONObject wordJson(String text, Word w, long base) throws JSONException {
        return new JSONObject().put("Word", text).put("Offset", w == null ? 0 : base + w.start)
                .put("Duration", w == null ? 0 : w.end - w.start).put("Confidence", w == null ? 0 : round(w.confidence, 4));
    }

    private static JSONObject scored(JSONObject word, double accuracy, String errorType) throws JSONException {
        return word.put("PronunciationAssessment", new JSONObject().put("AccuracyScore", round(accuracy, 1)).put("ErrorType", errorType));
    }

    private static String opt(JSONObject json, String key) {
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return json.optString(k, "");
        }
        return "";
    }

    private static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    // ---- processes ------------------------------------------------------------------------

    private static String run(byte[] stdin, String... cmd) throws IOException, InterruptedException {
        return run(stdin, null, cmd);
    }

    /** Runs a command; returns null on success, else what it printed. */
    private static String run(byte[] stdin, ByteArrayOutputStream stdout, String... cmd) throws IOException, InterruptedException {
        File log = File.createTempFile("speech", ".log");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(log);
            if (stdout == null) pb.redirectOutput(log);
            Process p = pb.start();
            try (OutputStream in = p.getOutputStream()) {
                if (stdin != null) in.write(stdin);
            }
            if (stdout != null) p.getInputStream().transferTo(stdout);
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return cmd[0] + " timed out";
            }
            return p.exitValue() == 0 ? null : cmd[0] + ": " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
        } finally {
            log.delete();
        }
    }
}
