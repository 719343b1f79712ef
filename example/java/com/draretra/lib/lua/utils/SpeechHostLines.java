package com.draretra.lib.lua.utils;

import com.draretra.lib.lua.LuaBridge;
import com.draretra.lib.lua.core.EngineConfigHelper;
import com.draretra.lib.lua.core.EngineSTSHelper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

import host.Host;

/**
 * The host lines of the engine's speech paths:
 * {"host":"engineReset"}: forgets the loaded engine config (memory and cache file) and STS tokens, so the next
 * luaSetup loads the config of its url (e.g. another TTS engine); {"host":"wav","path"?}: sizes, length and loudness
 * of a WAV (by default the newest WAV in the engine's cache).
 */
public class SpeechHostLines {

    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "engineReset":
                resetEngineConfig();
                return "-- engine config forgotten";
            case "wav":
                String path = line.optString("path", newestWav());
                return "-- wav " + path + " " + describe(Files.readAllBytes(new File(path).toPath()));
            default:
                return null;
        }
    }

    private static String newestWav() {
        File[] files = new File(com.draretra.lib.lua.bridge.LuaCallMethod.INSTANCE.getCachePath()).listFiles((d, n) -> n.endsWith(".wav"));
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
        return files[files.length - 1].getPath();
    }

    /**
     * Drops the config and the STS tokens the engine keeps for the process, as a new process would: the next luaSetup
     * loads its url's.
     */
    public static void resetEngineConfig() throws Exception {
        EngineConfigHelper.INSTANCE.destroy();
        Field field = EngineConfigHelper.class.getDeclaredField("cacheFile");
        field.setAccessible(true);
        File cache = (File) field.get(EngineConfigHelper.INSTANCE);
        if (cache != null) {
            cache.delete();
        }
        field.set(EngineConfigHelper.INSTANCE, null);
        // and the STS tokens fetched from its url
        Field tokens = EngineSTSHelper.class.getDeclaredField("apiKeyCache");
        tokens.setAccessible(true);
        ((Map<?, ?>) tokens.get(EngineSTSHelper.INSTANCE)).clear();
        // the bridge runs the script and registers its config again at the next load (its executor stays)
        if (LuaBridge.Companion.obtainInstance() != null) {
            bridgeInit().set(LuaBridge.Companion.obtainInstance(), false);
        }
    }

    /** Whether the engine has loaded a config and run its script. */
    public static boolean engineLoaded() throws Exception {
        return LuaBridge.Companion.obtainInstance() != null && (boolean) bridgeInit().get(LuaBridge.Companion.obtainInstance());
    }

    private static Field bridgeInit() throws Exception {
        Field init = LuaBridge.class.getDeclaredField("init");
        init.setAccessible(true);
        return init;
    }

    /** "RIFF <riff size> data <data size> of <file size> bytes, <s> s at <rate> Hz, rms <r>". */
    public static String describe(byte[] wav) {
        byte[][] parts = AudioDecoder.readWav(wav);
        ByteBuffer bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer fmt = ByteBuffer.wrap(parts[0]).order(ByteOrder.LITTLE_ENDIAN);
        int rate = fmt.getInt(4), blockAlign = fmt.getShort(12);
        ByteBuffer pcm = ByteBuffer.wrap(parts[1]).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int n = parts[1].length / 2;
        for (int i = 0; i < n; i++) {
            double v = pcm.getShort(i * 2);
            sum += v * v;
        }
        return String.format(java.util.Locale.ROOT, "RIFF %d data %d of %d bytes, %.2f s at %d Hz, rms %.0f",
                bb.getInt(4), parts[1].length, wav.length, parts[1].length / (double) (rate * blockAlign), rate,
                Math.sqrt(sum / Math.max(1, n)));
    }
}
