/*
 * Exercises the push plugin on the "com.draretra.push" channel through a Host, with each test
 * setting the device through host commands. Helpers build device and launch commands from JSON
 * fragments, make calls that must succeed, and wait for or count the messages the plugin sends
 * back to Dart in host.received. Tests cover ROM detection and which vendor tokens register
 * reports. They also cover how a push launch is held until register and which vendor its extras
 * name. Notification permission and settings are checked, as are token refreshes before and after
 * unregister.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.draretra.lib.push.PushManager;
import com.draretra.lib.push.PushResult;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Host;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

@RunWith(RobolectricTestRunner.class)
public class FlutterPushPluginTest {
    private static final String CHANNEL = "com.draretra.push";
    private Host host;

    @Before
    public void attach() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()), FlutterPushPlugin.class.getName());
    }

    @After
    public void detach() {
        host.close();
    }

    private Object call(String method) {
        Host.Reply reply = host.call(CHANNEL, method, null, 1000);
        // Every call through this helper must succeed; a failure or notImplemented reply fails the
        // test at once.
        assertEquals("success", reply.kind);
        return reply.value;
    }

    private void device(String line) throws Exception {
        // The fragment goes inside one JSON object, and org.json accepts the single quotes used
        // throughout, so device("'manufacturer':'OPPO'") becomes
        // {'host':'device','manufacturer':'OPPO'}.
        host.step(new JSONObject("{'host':'device'," + line + "}"));
    }

    private void launch(String extras) throws Exception {
        // extras must be a JSON object literal, such as "{'lesson':'greetings'}".
        host.step(new JSONObject("{'host':'launch','extras':" + extras + "}"));
    }

    /** The first native→Dart call of that name from index on, waiting up to 5 s. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String method, int from) {
        // 250 rounds of 20 ms give the 5 s; each round rescans from the start index, so a message
        // that came before from is never returned.
        for (int i = 0; i < 250; i++) {
            for (int j = from; j < host.received.size(); j++) {
                if (host.received.get(j).name.equals(method)) {
                    return (Map<String, Object>) host.received.get(j).value;
                }
            }
            host.waitFor(20);
        }
        fail("no " + method);
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    private int count(String method) {
        // Counts over all of host.received, not from an index, so callers compare totals taken
        // before and after.
        int n = 0;
        for (Host.Message message : host.received) {
            n += message.name.equals(method) ? 1 : 0;
        }
        return n;
    }

    private Map<String, Object> register() {
        // Takes the size first so that await skips onToken messages from earlier registers in the
        // same test.
        int from = host.received.size();
        assertEquals(true, call("register"));
        return await("onToken", from);
    }

    @Test
    public void romNamesTheVendorRomAndItsVersion() throws Exception {
        device("'manufacturer':'Xiaomi','brand':'Redmi','properties':{'ro.miui.ui.version.name':'V140'}");
        // TreeMap sorts the keys, so the string does not depend on the order of the map the plugin
        // returned.
        assertEquals("{name=MIUI, version=V140}", new java.util.TreeMap<>((Map<?, ?>) call("rom")).toString());
        // The MIUI property is present but empty here and the expected name is EMUI, so an empty
        // value does not count as MIUI.
        device("'manufacturer':'HUAWEI','brand':'HONOR','properties':{'ro.miui.ui.version.name':'','ro.build.version.emui':'EmotionUI_14.0.0'}");
        assertEquals("EMUI", ((Map<?, ?>) call("rom")).get("name"));
        assertEquals("EmotionUI_14.0.0", ((Map<?, ?>) call("rom")).get("version"));
        // No vendor ROM: the manufacturer and the Android release.
        device("'manufacturer':'Google','brand':'google','properties':{'ro.build.version.emui':''}");
        assertEquals("Google", ((Map<?, ?>) call("rom")).get("name"));
        assertEquals(Build.VERSION.RELEASE, ((Map<?, ?>) call("rom")).get("version"));
    }

    @Test
    public void registerSendsTheTokensOfTheVendorsThatTheDeviceHas() throws Exception {
        // Each row pairs a device fragment with the sorted vendor names whose tokens register must
        // send; a HUAWEI device, for example, must give only [Huawei].
        String[][] cases = {
                {"'manufacturer':'HUAWEI','brand':'HUAWEI'", "[Huawei]"},
                {"'manufacturer':'vivo','brand':'vivo'", "[ViVo]"},
                {"'manufacturer':'Xiaomi','brand':'Redmi'", "[XiaoMi]"},
                {"'install':['com.google.android.gms']", "[FCM, XiaoMi]"},
                {"'manufacturer':'OPPO','brand':'OPPO','install':['com.heytap.mcs']", "[FCM, Oppo]"},
        };
        for (String[] rom : cases) {
            device(rom[0]);
            Map<String, Object> tokens = register();
            // A TreeSet gives the keys a fixed order, and the device fragment serves as the
            // failure message.
            assertEquals(rom[0], rom[1], new java.util.TreeSet<>(tokens.keySet()).toString());
            // Each token must be a string of at least 32 characters.
            for (Object token : tokens.values()) {
                assertTrue(rom[0], ((String) token).length() >= 32);
            }
        }
        // No push launched the app, so register sent no (empty) onLaunch.
        assertEquals(0, count("onLaunch"));
    }

    @Test
    public void aPushLaunchIsHeldUntilRegisterAndTheVendorIsToldByItsExtras() throws Exception {
        device("'manufacturer':'Xiaomi','brand':'Xiaomi'");
        // Huawei's key is checked before Xiaomi's.
        launch("{'_hw_from':'1','key_message':'m','lesson':'greetings'}");
        // 300 ms without any onLaunch shows that nothing is sent while register has not been
        // called.
        host.waitFor(300);
        assertEquals(0, count("onLaunch"));
        int from = host.received.size();
        call("register");
        // register releases the held launch, and await finds it after the index taken before the
        // call.
        Map<String, Object> launched = await("onLaunch", from);
        assertEquals("Huawei", launched.get("type"));
        // The message carries the launch extras, so the app's own key lesson arrives unchanged.
        assertEquals("greetings", ((Map<?, ?>) launched.get("message")).get("lesson"));

        // After register a new intent goes straight to Dart.
        MiPushMessage message = new MiPushMessage();
        message.setExtra(Collections.singletonMap("lesson", "numbers"));
        // In each row the first key holds the MiPushMessage and the second a plain string. The
        // expected type is always the first key's vendor, so the rows check that Xiaomi's key wins
        // over FCM's, FCM's over vivo's, and vivo's over a key of no vendor.
        String[][] cases = {
                {"key_message", "gcm.n.analytics_data", "XiaoMi"},
                {"gcm.n.analytics_data", "vivo_push_messageId", "FCM"},
                {"vivo_push_messageId", "lesson", "ViVo"},
        };
        for (String[] keys : cases) {
            Intent intent = new Intent().putExtra(keys[0], message).putExtra(keys[1], "x");
            from = host.received.size();
            ((FlutterPushPlugin) host.plugins.get(0)).intentListener.onNewIntent(intent);
            Map<String, Object> data = await("onLaunch", from);
            assertEquals(keys[2], data.get("type"));
            Map<?, ?> sent = (Map<?, ?>) data.get("message");
            // Only for Xiaomi is the message the MiPushMessage's extra map; for the others it just
            // has to contain the vendor key itself.
            if (keys[2].equals("XiaoMi")) {
                assertEquals(message.getExtra(), sent);
            } else {
                assertTrue(sent.containsKey(keys[0]));
            }
        }
        // Extras with no vendor key: ignored, except on an OPPO ROM.
        int before = count("onLaunch");
        ((FlutterPushPlugin) host.plugins.get(0)).intentListener.onNewIntent(new Intent().putExtra("lesson", "x"));
        // 200 ms gives any launch time to arrive before the count is compared.
        host.waitFor(200);
        assertEquals(before, count("onLaunch"));
        device("'manufacturer':'OPPO','brand':'OPPO'");
        from = host.received.size();
        ((FlutterPushPlugin) host.plugins.get(0)).intentListener.onNewIntent(new Intent().putExtra("lesson", "x"));
        assertEquals("Oppo", await("onLaunch", from).get("type"));
    }

    @Test
    public void aLaunchPostedJustBeforeTheEngineDetachesIsDropped() throws Exception {
        device("'manufacturer':'Xiaomi','brand':'Redmi'");
        register();
        FlutterPushPlugin plugin = (FlutterPushPlugin) host.plugins.get(0);
        // A binding over the Host's application and messenger, used for both the detach and the
        // re-attach.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(host.application, host.messenger);
        // This vivo-keyed intent queues a launch, and the detach comes before pump runs that
        // queued delivery.
        plugin.intentListener.onNewIntent(new Intent().putExtra("vivo_push_messageId", "vm-1"));
        plugin.onDetachedFromEngine(binding);
        // The test asserts nothing; it passes as long as pumping the queued launch after detach
        // and then re-attaching throw nothing.
        host.pump();
        plugin.onAttachedToEngine(binding);
    }

    @Test
    public void notificationPermissionCallsAnswerFromTheSystem() {
        // Under Robolectric notifications start enabled, so the plugin reports granted; turning
        // them off through the shadow must give denied.
        assertEquals(true, call("requestNotificationPermissions"));
        assertEquals("granted", call("getAuthorizationStatus"));
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("denied", call("getAuthorizationStatus"));

        assertEquals(true, call("openNotificationSettings"));
        // openNotificationSettings must start the app notification settings screen for this
        // package.
        Intent settings = shadowOf(host.application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(host.application.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aRefreshedTokenReachesDartOnceAndOnlyForItsVendor() throws Exception {
        // Google Play services on a Xiaomi device make register send both an FCM and a XiaoMi
        // token.
        device("'manufacturer':'Xiaomi','brand':'Redmi','install':['com.google.android.gms']");
        Map<String, Object> first = register();
        int from = host.received.size();
        // Starting the FCM service with the NEW_TOKEN action acts as Firebase issuing a new token.
        host.step(new JSONObject("{'host':'startService','service':'com.draretra.lib.push.fcm.HTFirebaseMessagingService',"
                + "'action':'com.google.firebase.messaging.NEW_TOKEN'}"));
        Map<String, Object> refreshed = await("onToken", from);
        // The refresh replaces only the FCM token; the Xiaomi one is sent again unchanged.
        assertNotEquals(first.get("FCM"), refreshed.get("FCM"));
        assertEquals(first.get("XiaoMi"), refreshed.get("XiaoMi"));
        host.waitFor(200);
        // After 200 ms more, exactly one message has come since from, so the refresh reaches Dart
        // only once.
        assertEquals(from + 1, host.received.size());

        // Xiaomi's receiver gets a new regId.
        from = host.received.size();
        MiPushCommandMessage command = new MiPushCommandMessage("register", Collections.singletonList("mi-regid-2"), 0L, null);
        // The register command is broadcast to this package on Xiaomi's receive action, and it
        // must come back to Dart as a new XiaoMi token.
        host.application.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(host.application.getPackageName()).putExtra("key_command", command));
        Map<String, Object> updated = await("onToken", from);
        assertEquals("mi-regid-2", updated.get("XiaoMi"));
        // The FCM token from the refresh is kept alongside the new Xiaomi one.
        assertEquals(refreshed.get("FCM"), updated.get("FCM"));
        // Each vendor stays in the lists once.
        Set<Integer> types = new HashSet<>();
        // getCacheResult must hold each vendor type once; a repeated type makes add return false.
        for (PushResult result : PushManager.Companion.getInstance().getCacheResult()) {
            assertTrue(types.add(result.getType()));
        }
        // The success list must be exactly as long as the number of distinct cached types.
        assertEquals(PushManager.Companion.getInstance().getSuccessResult().size(), types.size());
    }

    @Test
    public void unregisterStopsTokenUpdatesReachingDart() throws Exception {
        device("'manufacturer':'Xiaomi','brand':'Redmi','install':['com.google.android.gms']");
        register();
        // After unregister, the same NEW_TOKEN service start must send nothing within 300 ms.
        assertEquals(true, call("unregister"));
        int from = host.received.size();
        host.step(new JSONObject("{'host':'startService','service':'com.draretra.lib.push.fcm.HTFirebaseMessagingService',"
                + "'action':'com.google.firebase.messaging.NEW_TOKEN'}"));
        host.waitFor(300);
        assertEquals(from, host.received.size());
    }
}
