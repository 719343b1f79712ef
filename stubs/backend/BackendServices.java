// Stands in for the translation backend's services: hands the work to apertium, ICU4J, a language detector, espeak-ng and pocketsphinx.
package backend;

import com.ibm.icu.text.Transliterator;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The service endpoints the engine script calls; each answers a map (code 0, or code and message). */
class BackendServices {

    static final Set<String> SERVICES = Set.of("translate", "transliterate", "detect", "tts", "stt");

    /** Languages the detector tells apart. */
    private static final List<String> DETECTED = Arrays.asList(
            "en", "es", "fr", "de", "it", "pt", "nl", "ru", "ar", "zh-CN", "zh-TW", "ja", "ko");

    private static LanguageDetector detector;
    private static Transliterator latin;

    static Map<String, Object> call(String name, String text, Map<String, String> query) throws Exception {
        switch (name) {
            case "translate":
                return translate(text, query.getOrDefault("from", "auto"), query.getOrDefault("to", "en"));
            case "transliterate":
                return ok("result", transliterate(text), "src_lang", query.get("lang"), "dst_lang", "latn");
            case "detect":
                String lang = detect(text);
                return lang == null ? error(1003, "language not detected") : ok("lang", lang);
            case "tts":
                return tts(text, query);
            default:
                return stt(text, query.getOrDefault("lang", ""));
        }
    }

    private static Map<String, Object> translate(String text, String from, String to) throws Exception {
        if (text.trim().isEmpty()) {
            return error(1000, "empty text");
        }
        String src = "auto".equals(from) || from.isEmpty() ? detect(text) : from;
        if (src == null) {
            return error(1003, "language not detected");
        }
        String a = base(src);
        String b = base(to);
        String result;
        if (a.equals(b)) {
            result = text;
        } else if (a.equals("en") && b.equals("es")) {
            result = apertium("eng-spa", text);
        } else if (a.equals("es") && b.equals("en")) {
            result = apertium("spa-eng", text);
        } else {
            return error(1001, "unsupported language pair " + src + "-" + to);
        }
        Map<String, Object> reply = ok("result", result, "src_lang", src, "dst_lang", to);
        String translit = transliterate(result);
        if (!translit.equals(result)) {
            reply.put("translit", translit);
        }
        return reply;
    }

    private static String apertium(String mode, String text) throws Exception {
        return new String(run(List.of("apertium", "-u", mode), text.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8).trim();
    }

    static synchronized String transliterate(String text) {
        if (latin == null) {
            latin = Transliterator.getInstance("Any-Latin");
        }
        return latin.transliterate(text);
    }

    static synchronized String detect(String text) throws IOException {
        if (detector == null) {
            List<LdLocale> locales = new ArrayList<>();
            for (String lang : DETECTED) {
                locales.add(LdLocale.fromString(lang));
            }
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readBuiltIn(locales)).build();
        }
        List<DetectedLanguage> found = detector.getProbabilities(text);
        if (!found.isEmpty()) {
            return found.get(0).getLocale().toString();
        }
        // Too short for n-grams: the script tells (kana, hangul, han).
        for (int cp : text.codePoints().toArray()) {
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) return "ja";
            if (script == Character.UnicodeScript.HANGUL) return "ko";
        }
        for (int cp : text.codePoints().toArray()) {
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) return "zh-CN";
        }
        return null;
    }

    /** espeak-ng in the voice asked (else the language's); WAV as base64 ("binary") or as a clip ("http"). */
    private static Map<String, Object> tts(String text, Map<String, String> query) throws Exception {
        if (text.trim().isEmpty()) {
            return error(1000, "empty text");
        }
        String lang = query.getOrDefault("lang", "en");
        String voice = query.getOrDefault("voice", "");
        int speed = 175;
        String rate = query.getOrDefault("rate", "").replace("%", "");
        if (!rate.isEmpty()) {
            speed = (int) Math.max(80, Math.min(450, 175 * (1 + Double.parseDouble(rate) / 100)));
        }
        byte[] wav = null;
        for (String v : new String[]{voice, espeakVoice(lang)}) {
            if (!v.isEmpty() && (wav = espeak(v, speed, text)) != null) {
                break;
            }
        }
        if (wav == null) {
            return error(1004, "no voice for " + lang);
        }
        if ("http".equals(query.get("mode"))) {
            return ok("wav", wav);
        }
        return ok("audio", Base64.getEncoder().encodeToString(wav));
    }

    private static String espeakVoice(String lang) {
        String l = lang.toLowerCase(Locale.ROOT).replace('_', '-');
        if (l.startsWith("zh")) return "cmn";
        if (l.equals("en-gb")) return "en-gb";
        if (l.startsWith("en")) return "en-us";
        return base(l);
    }

    private static byte[] espeak(String voice, int speed, String text) throws Exception {
        File out = File.createTempFile("backend-tts", ".wav");
        try {
            run(List.of("espeak-ng", "-v", voice, "-s", String.valueOf(speed), "-w", out.getPath(), "--stdin"),
                    text.getBytes(StandardCharsets.UTF_8));
            return out.length() > 44 ? Files.readAllBytes(out.toPath()) : null;
        } catch (IOException e) {
            return null;
        } finally {
            out.delete();
        }
    }

    /** pocketsphinx (English) on the WAV, first brought to 16 kHz mono 16-bit by sox. */
    private static Map<String, Object> stt(String audio, String lang) throws Exception {
        if (!base(lang).equals("en")) {
            return error(1002, "speech recognition supports English only, not " + lang);
        }
        byte[] wav;
        try {
            wav = Base64.getMimeDecoder().decode(audio.trim());
        } catch (IllegalArgumentException e) {
            return error(1005, "audio is not base64");
        }
        File in = File.createTempFile("backend-stt", ".wav");
        File pcm = File.createTempFile("backend-stt16", ".wav");
        try {
            Files.write(in.toPath(), wav);
            run(List.of("sox", in.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", pcm.getPath()), null);
            String text = new String(run(List.of("pocketsphinx_continuous", "-infile", pcm.getPath(), "-logfn", "/dev/null"), null),
                    StandardCharsets.UTF_8);
            return ok("result", String.join(" ", text.trim().split("\\s+")), "src_lang", "en");
        } finally {
            in.delete();
            pcm.delete();
        }
    }

    private static String base(String lang) {
        String l = lang.toLowerCase(Locale.ROOT).replace('_', '-');
        return l.startsWith("zh") ? l : l.split("-")[0];
    }

    /** Runs a Debian tool with input on stdin; its stdout, or IOException with its stderr when it fails. */
    static byte[] run(List<String> command, byte[] input) throws Exception {
        File err = File.createTempFile("backend-err", ".txt");
        try {
            Process process = new ProcessBuilder(command).redirectError(err).start();
            Thread writer = new Thread(() -> {
                try (OutputStream stdin = process.getOutputStream()) {
                    if (input != null) stdin.write(input);
                } catch (IOException ignored) {
                    // the tool ended early; its exit code tells
                }
            });
            writer.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stdout = process.getInputStream()) {
                stdout.transferTo(out);
            }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException(command.get(0) + " timed out");
            }
            writer.join();
            if (process.exitValue() != 0) {
                throw new IOException(command.get(0) + " failed: " + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            return out.toByteArray();
        } finally {
            err.delete();
        }
    }

    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", 0);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        return map;
    }
}
