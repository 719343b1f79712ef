/*
 * Robolectric tests of the Lua translation engine, driven through a Host that is given the plugin
 * class by name and through the engine singletons directly. The backend starts once and stays in a
 * static field, while each test builds a new Host and closes it. Most tests first call setup,
 * which runs luaSetup with the backend's url and pub key and then blocks on
 * EngineConfigHelper.requestConfig before any script or translation runs. Engine state outlives a
 * test, so tests reset it themselves with destroy, release, or by restoring the Lua globals they
 * replaced.
 */
package com.draretra.lib.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draretra.flutter.ht_translation.HtTranslationPlugin;
import com.draretra.lib.lua.core.EngineConfigHelper;
import com.draretra.lib.lua.core.EngineDecryptHelper;
import com.draretra.lib.lua.core.TranslationApi;
import com.draretra.lib.lua.entity.TranslateCoder;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.TranslationBackend;
import host.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** The engine's rules: config cache and engine download, engine file format, modules, failure codes. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Started lazily by the first setUp and reused by later tests; it is never stopped here.
     */
    private static TranslationBackend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        if (backend == null) {
            backend = TranslationBackend.start();
        }
        // Host output goes into a buffer that is never read, which silences it.
        host = new Host(new PrintStream(new ByteArrayOutputStream()), HtTranslationPlugin.class.getName());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** luaSetup with that url and user; waits until a handler with its config is built. */
    private void setup(String url, int userId) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("pub", backend.pub());
        args.put("userId", userId);
        // luaSetup has 30 seconds and must reply with kind "success".
        assertEquals("success", host.call("ht_translation", "luaSetup", args, 30000).kind);
        requestConfig();
    }

    private void requestConfig() throws InterruptedException {
        // runBlocking lets the test thread wait on the suspend function; the lambda's second
        // parameter is the continuation passed as its last argument.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                EngineConfigHelper.INSTANCE.requestConfig(TranslationApi.INSTANCE.obtainApp(), false, c));
    }

    @Test
    public void configIsCachedAndTheEngineFileFetchedAgainOnlyWhenItsChecksumDiffers() throws Exception {
        EngineConfigHelper.INSTANCE.destroy();
        // cacheFile is a private static field, so reflection is needed; it can be null before any
        // config has been loaded, hence the check.
        Field cacheField = EngineConfigHelper.class.getDeclaredField("cacheFile");
        cacheField.setAccessible(true);
        File configCache = (File) cacheField.get(null);
        if (configCache != null) {
            // Deleting the cache makes the next request fetch the config from the backend.
            configCache.delete();
        }
        // The backend sends this variant's checksum in upper case.
        setup(backend.url() + "/checksum=upper", 21);
        // Read again, because setup may have just assigned the field.
        configCache = (File) cacheField.get(null);
        String checksum = new JSONObject(new String(Files.readAllBytes(configCache.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("data").getJSONObject("download").getString("file_checksum");
        // The checksum is stored exactly as sent, still upper case.
        assertEquals(checksum.toUpperCase(), checksum);
        File engine = new File(TranslationApi.INSTANCE.obtainApp().getCacheDir(), ".lua/cache_lua.trans");
        // equalsIgnoreCase, because the stored checksum is upper case.
        assertTrue(checksum.equalsIgnoreCase(MD5.md5File(engine)));

        // A file whose MD5 matches (in any case) is kept.
        assertTrue(engine.setLastModified(1000));
        EngineConfigHelper.INSTANCE.destroy();
        requestConfig();
        // An unchanged time shows that the matching file was not downloaded again.
        assertEquals(1000, engine.lastModified());

        // A changed file is fetched again; the config now comes from the cache file.
        Files.write(engine.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        EngineConfigHelper.INSTANCE.destroy();
        requestConfig();
        assertTrue(checksum.equalsIgnoreCase(MD5.md5File(engine)));
        // requestConfigCache reads back the cached config, whose checksum is unchanged.
        assertEquals(checksum, EngineConfigHelper.INSTANCE.requestConfigCache()
                .getJSONObject("data").getJSONObject("download").getString("file_checksum"));
    }

    @Test
    public void engineFileIsUnmixedWithItsKeys() throws Exception {
        // Both keys are 16 bytes of UTF-8.
        byte[] plainKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] encKey = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        byte[] script = "return 'olá'".getBytes(StandardCharsets.UTF_8);
        // The 2 passed here comes back from the decoder as the env value.
        byte[] file = TranslationBackend.engineFile(plainKey, encKey, script, 2, 1700000000000L);

        var info = EngineDecryptHelper.INSTANCE.decodeEngine(new ByteArrayInputStream(file));
        assertEquals("return 'olá'", info.getScriptData());
        assertEquals("lua", info.getService());
        assertEquals(2, info.getEnv());
        // A cut file is no engine.
        assertNull(EngineDecryptHelper.INSTANCE.decodeEngine(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 3))));
    }

    @Test
    public void modulesAnswerTheScript() throws Exception {
        // The userId 3 comes back later from htmodule_user_info.
        setup(backend.url(), 3);
        LuaBridge bridge = LuaBridge.Companion.obtainInstance();
        // executeScript only defines the global function; executeMethod below calls it and turns
        // its table into a map.
        bridge.executeScript(String.join("\n",
                "function modules_test()",
                "  local r = {}",
                "  r.b64 = htmodule_base64_encode('héllo')",
                "  r.plain = htmodule_base64_decode(r.b64)",
                "  r.md5, r.md5err = htmodule_hash('MD5', '', htmodule_base64_encode('abc'), 'hex')",
                "  r.hmac = htmodule_hash('HMAC-SHA256', htmodule_base64_encode('key'), htmodule_base64_encode('msg'), 'hex')",
                "  r.url, r.urlerr = htmodule_urlencoder('encode', 'a b&c')",
                "  r.dec = htmodule_data_decrypt('secret-key', (htmodule_data_encrypt('secret-key', 'payload')))",
                "  htmodule_cache_set('k1', 'v1')",
                "  r.cache = htmodule_cache_get('k1').data",
                "  htmodule_cache_del('k1')",
                "  r.gone = htmodule_cache_exists('k1').code",
                "  r.uuid = #htmodule_uuid()",
                "  r.endpoint = htmodule_endpoint()",
                "  r.user = htmodule_user_info().user_id",
                "  r.sdk = htmodule_config().sdk.translate",
                "  r.os = htmodule_http_headers()['X-Translate-Os']",
                "  local reply = htmodule_http(htmodule_endpoint() .. '/detect?scene=t', 'POST', 'Buenos días, me llamo Juan y vivo en Madrid con mi familia.', {}, 10)",
                "  r.http = reply.code .. ' ' .. reply.body",
                "  return r",
                "end"));
        // Lua numbers arrive as Double, hence 36.0 and the ".0" stripped from the user id.
        Map<String, Object> r = bridge.executeMethod("modules_test").toMap();
        assertEquals("aMOpbGxv", r.get("b64"));
        assertEquals("héllo", r.get("plain"));
        // htmodule_hash takes its key and message base64-encoded and gives hex here; this is the
        // well-known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", r.get("md5"));
        assertEquals("2d93cbc1be167bcb1637a4a23cbff01a7878f0c50ee833954ea5221bb1b8c628", r.get("hmac"));
        assertEquals("a%20b%26c", r.get("url"));
        // a success has no error value
        assertNull(r.get("md5err"));
        assertNull(r.get("urlerr"));
        // The parentheses keep only the first return value of htmodule_data_encrypt, so decryption
        // with the same key gives back "payload".
        assertEquals("payload", r.get("dec"));
        assertEquals("v1", r.get("cache"));
        // Once a key is deleted, htmodule_cache_exists answers code ERR_NOT_EXISTS.
        assertEquals("ERR_NOT_EXISTS", r.get("gone"));
        // 36 is the length of the hyphenated UUID text form.
        assertEquals(36.0, r.get("uuid"));
        assertEquals(backend.url(), r.get("endpoint"));
        assertEquals("3", r.get("user").toString().replace(".0", ""));
        assertEquals("lua", r.get("sdk"));
        assertEquals("android", r.get("os"));
        // The reply is the failure message; a POST of Spanish text to /detect must answer 200 with
        // a body naming "es".
        assertTrue((String) r.get("http"), ((String) r.get("http")).startsWith("200 ") && ((String) r.get("http")).contains("\"es\""));
    }

    @Test
    public void aFailedLuaCallIsNoSuccess() throws Exception {
        setup(backend.url(), 3);
        LuaBridge bridge = LuaBridge.Companion.obtainInstance();
        // The real functions are kept in saved_ globals. Translation is replaced with one that
        // raises, and TTS with one that returns an http clip the backend answers with 404.
        bridge.executeScript("saved_translate = do_translate; do_translate = function() error('boom') end; saved_tts = do_text_to_speech;"
                + " do_text_to_speech = function() return {code = 0, result = {type = 'http', url = htmodule_endpoint() .. '/audio/none.wav', header = {}}} end");
        try {
            TranslateResponse failed = TranslateControl.INSTANCE.doTranslate("Good morning", "en", "es", -1L, false);
            assertEquals(TranslateCoder.ERROR_FAILURE, failed.getCode());
            String json = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                    TranslationApi.INSTANCE.doTranslate("Good morning", null, "es", "Unknown", -1L, false, c));
            // The TranslationApi path reports the same failure code inside its JSON reply.
            assertEquals(TranslateCoder.ERROR_FAILURE, new JSONObject(json).optInt("code"));
            // A TTS clip that cannot be downloaded is a failure with a message, not a success without audio.
            TranslateResponse tts = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                    TranslateControl.INSTANCE.doTextToSpeech("Hello", "en", false, null, 0.0, "", c));
            assertEquals(TranslateCoder.ERROR_FAILURE, tts.getCode());
            assertEquals("download failure: 404", tts.getErrorMessage());
        } finally {
            // Restoring in finally brings the real functions back even when an assertion fails,
            // and the translation after the block depends on it.
            bridge.executeScript("do_translate = saved_translate; do_text_to_speech = saved_tts");
        }
        assertEquals(0, TranslateControl.INSTANCE.doTranslate("Good morning", "en", "es", -1L, false).getCode());
    }

    @Test
    public void theEngineAnswersAgainAfterRelease() throws Exception {
        setup(backend.url(), 3);
        // release, destroy and a new requestConfig rebuild the engine, and a translation must then
        // return code 0.
        TranslateControl.INSTANCE.release();
        EngineConfigHelper.INSTANCE.destroy();
        requestConfig();
        assertEquals(0, TranslateControl.INSTANCE.doTranslate("Good morning", "en", "es", -1L, false).getCode());
    }
}
