/*
 * Robolectric tests that drive HtTranslationPlugin through a Host, which sends method calls on the
 * "ht_translation" channel and records the calls the plugin makes back as messages in
 * host.received. The first setUp starts a TranslationBackend, and later tests reuse it through the
 * static field. Each test gets its own Host, closed in tearDown. Most tests first run luaSetup
 * against the backend and check the engine version. They then translate, transliterate, detect
 * languages or use the cache tools, either through the channel or by calling the engine APIs
 * directly inside runBlocking. Replies are judged by their kind or by the string error code they
 * carry.
 */
package com.draretra.flutter.ht_translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.TranslationApi;
import com.draretra.lib.lua.core.TranslationApiExtKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.TranslationBackend;
import host.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/** The ht_translation jobs through the plugin's channel, against the translation backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HtTranslationPluginTest {
    private static final String CHANNEL = "ht_translation";
    private static TranslationBackend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        if (backend == null) {
            // The field is static, so only the first test starts the backend, and every later test
            // in the class talks to the same instance.
            backend = TranslationBackend.start();
        }
        // The host's printed output goes into a byte stream that is never read. The plugin is
        // named by its class name.
        host = new Host(new PrintStream(new ByteArrayOutputStream()), HtTranslationPlugin.class.getName());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Host.Reply call(String method, Map<String, Object> args) {
        // Every channel call in this class waits with the same timeout of 30000.
        return host.call(CHANNEL, method, args, 30000);
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, a key that is not a String throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** luaSetup against the backend; the engine is ready once getLuaVersion answers. */
    private void setupEngine() {
        // luaSetup answers once the config and the engine have loaded.
        assertEquals("success", host.call(CHANNEL, "luaSetup", args("url", backend.url(), "pub", backend.pub(), "userId", 3), 30000).kind);
        // Reading this version from TranslateControl shows that the engine script loaded in this
        // process, not just that the channel answered.
        assertEquals("1.0.0-local", TranslateControl.INSTANCE.getLuaVersion());
    }

    /** The first native→Dart call of that name, waiting up to 5 s. */
    private Object await(String method) {
        // Up to 250 polls with 20 between them give the 5 s limit.
        for (int i = 0; i < 250; i++) {
            // Scans a copy of host.received, so messages added while the loop runs do not disturb
            // the iteration.
            for (Host.Message message : new ArrayList<>(host.received)) {
                if (message.name.equals(method)) {
                    return message.value;
                }
            }
            host.waitFor(20);
        }
        fail("no " + method);
        // Never reached, because fail throws; the return is there only to satisfy the compiler.
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Host.Reply reply) {
        assertEquals("success", reply.kind);
        Map<String, Object> value = (Map<String, Object>) reply.value;
        // Numbers in replies arrive as Double, so the code 0 is compared as 0.0.
        assertEquals(0.0, value.get("code"));
        return (Map<String, Object>) value.get("data");
    }

    private static <T> T block(Function2<CoroutineScope, kotlin.coroutines.Continuation<? super T>, Object> body) throws Exception {
        // runBlocking runs the suspending lambda on the calling thread until it returns. The
        // lambda's Continuation c is passed as the last argument of each suspend API it calls,
        // which lets Java code use those APIs.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, body);
    }

    @Test
    public void platformVersionAndUnknownMethod() {
        Host.Reply reply = call("getPlatformVersion", null);
        assertEquals("success", reply.kind);
        assertTrue(((String) reply.value).startsWith("Android "));
        // A method name the plugin does not handle is answered with notImplemented rather than an
        // error code.
        assertEquals("notImplemented", call("nothingLikeThis", null).kind);
    }

    @Test
    public void luaSetupLoadsTheEngineAndForwardsItsLogs() {
        Host.Reply noUrl = call("luaSetup", args("pub", backend.pub()));
        // A setup missing either url or pub is refused with code "-1".
        assertEquals("-1", noUrl.code);
        assertEquals("-1", call("luaSetup", args("url", backend.url())).code);
        // Forget an engine that an earlier test loaded, so that this setup loads its config again.
        com.draretra.lib.lua.core.EngineConfigHelper.INSTANCE.destroy();
        setupEngine();
        // The checked engine file is in the cache and its script runs in the Lua context.
        File engine = new File(TranslateControl.INSTANCE.getApp().getCacheDir(), ".lua/cache_lua.trans");
        assertTrue(engine.length() > 0);
        @SuppressWarnings("unchecked")
        Map<String, Object> log = (Map<String, Object>) await("handleLocalLog");
        // Engine logs reach the Dart side as handleLocalLog calls, each tagged with the class that
        // logged it.
        assertEquals("EngineConfigHelper", log.get("tag"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void translateReturnsTheTargetAndReportsTheTrack() {
        setupEngine();
        Map<String, Object> data = data(call("translate",
                args("text", "Good morning, my friend", "targetLang", "es", "serviceScenario", "Chat")));
        assertEquals("Good morning, my friend", data.get("text"));
        assertEquals("en", data.get("src_lang"));
        assertEquals("es", data.get("target_lang"));
        assertTrue(((String) data.get("target")).startsWith("Buenos días"));
        // Besides the reply, a translation makes two calls back: a data track with the scenario
        // and a log naming the Lua method and engine version.
        Map<String, Object> track = (Map<String, Object>) await("handlerDataTrack");
        assertEquals("Chat", track.get("service_scenario"));
        assertEquals(23.0, track.get("service_characters"));
        Map<String, Object> report = (Map<String, Object>) await("handlerLog");
        assertEquals("do_translate", report.get("lua_method"));
        assertEquals("1.0.0-local", report.get("lua_version"));

        // A translate call without text is refused with code "-2".
        assertEquals("-2", call("translate", args("targetLang", "es")).code);
        // A pair the engine does not translate keeps the engine's code and message.
        Map<String, Object> failed = (Map<String, Object>) call("translate",
                args("text", "Good morning", "targetLang", "de")).value;
        // Here the whole reply value is read rather than going through data(), because its code is
        // not 0.
        assertEquals(1001.0, failed.get("code"));
    }

    @Test
    public void transliterateReturnsLatinText() {
        setupEngine();
        Map<String, Object> data = data(call("transliterate", args("text", "你好")));
        assertEquals("zh-CN", data.get("src_lang"));
        assertEquals("nǐ hǎo", data.get("yinyi"));
        // An empty argument map, with no text, gives the same "-2" as translate.
        assertEquals("-2", call("transliterate", args()).code);
    }

    @Test
    public void languageDetection() throws Exception {
        setupEngine();
        // The same detection is reached through the TranslationApi object and through the
        // extension function in TranslationApiExtKt.
        assertEquals("es", block((scope, c) -> TranslationApi.INSTANCE.obtainLanguage("Buenos días, mi amigo. ¿Cómo estás hoy?", "Chat", c)));
        assertEquals("es", block((scope, c) -> TranslationApiExtKt.obtainLanguage("¿Dónde está la estación de tren?", "Chat", c)));
        // The local judge answers for CJK text; other text is detected by the engine.
        assertEquals("zh-CN", block((scope, c) -> TranslationApi.INSTANCE.obtainLanguageType("你好", c)));
        assertEquals("en", block((scope, c) -> TranslationApi.INSTANCE.obtainLanguageType("Where is the railway station?", c)));
        // Text without letters is no CJK language
        assertEquals("auto", block((scope, c) -> TranslationApi.INSTANCE.obtainLanguageType("2026", c)));
    }

    @Test
    public void translateToTheFirstOtherLanguage() throws Exception {
        setupEngine();
        // The list holds the detected source "en" and "es"; the result goes to "es", the first
        // language that differs from the source.
        String json = block((scope, c) -> TranslationApi.INSTANCE.doTranslateWithLanguages("Good morning",
                new ArrayList<>(Arrays.asList("en", "es")), "Chat", c));
        JSONObject data = new JSONObject(json).getJSONObject("data");
        assertEquals("es", data.getString("target_lang"));
        assertEquals("Buenos días", data.getString("target"));
        // When the only language offered is the source itself, no target remains and the JSON
        // carries code -2.
        String noResult = block((scope, c) -> TranslationApi.INSTANCE.doTranslateWithLanguages("Good morning",
                new ArrayList<>(Arrays.asList("en")), "Chat", c));
        JSONObject none = new JSONObject(noResult);
        assertEquals(-2, none.getInt("code"));
        String translated = block((scope, c) -> TranslationApiExtKt.translateTo("Good morning", "es", c));
        assertEquals("Buenos días", new JSONObject(translated).getJSONObject("data").getString("target"));
    }

    @Test
    public void engineInfoAndCacheTools() throws Exception {
        setupEngine();
        assertEquals("[.!?。！？]", TranslateControl.INSTANCE.obtainDelimiter());
        File luaCache = new File(com.draretra.lib.lua.bridge.LuaCallMethod.INSTANCE.getCachePath(), "x.wav");
        // Passes whether the cache directory already exists or has to be created now.
        assertTrue(luaCache.getParentFile().isDirectory() || luaCache.getParentFile().mkdirs());
        java.nio.file.Files.write(luaCache.toPath(), new byte[100]);
        // The 100 zero bytes just written must be counted in the cache size.
        assertTrue(TranslateControl.INSTANCE.obtainDirCacheSize() >= 100f);
        TranslateControl.INSTANCE.clearCache();
        assertTrue(!luaCache.exists());
        // doExecutionFunction calls a global of the script (with no arguments) and logs its result.
        TranslateControl.INSTANCE.doExecutionFunction("testMethod");
        // The log from doExecutionFunction arrives asynchronously, so the test waits before
        // scanning the received messages.
        host.waitFor(100);
        assertTrue(host.received.stream().anyMatch(m -> m.name.equals("handleLocalLog")
                && "executeMethod:nil:nil".equals(((Map<?, ?>) m.value).get("msg"))));
        // executeMethod called directly with arguments returns the script's result, shown here as
        // its string form.
        assertEquals("a:2", com.draretra.lib.lua.LuaBridge.Companion.obtainInstance()
                .executeMethod("testMethod", "a", 2).toString());
    }
}
