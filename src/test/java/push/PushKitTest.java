/*
 * Tests the push library directly with the Robolectric application, without a Host. Before each
 * test, waitPushInit loads the vendor modules, and setup polls until its onModuleConfig callback
 * fires. The tests cover the settable logger, the SharedPreferences helpers and FCM auto-init.
 * They also cover turning a bundle into push data by vendor type and a Xiaomi token request that
 * waits after a failed registration. A last test checks that Xiaomi arrived messages reach the
 * observers registered on PushManager.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.draretra.lib.push.IPushCallback;
import com.draretra.lib.push.PushKit;
import com.draretra.lib.push.PushManager;
import com.draretra.lib.push.PushResult;
import com.draretra.lib.push.core.ILog;
import com.draretra.lib.push.mi.MiPush;
import com.draretra.lib.push.oppo.InternalActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.lifecycle.Observer;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

@RunWith(RobolectricTestRunner.class)
public class PushKitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Loads the vendor modules named in the manifest, as register does first. */
    @Before
    public void initModules() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        PushKit.Companion.waitPushInit(app, new IPushCallback() {
            @Override
            public void onModuleConfig() {
                // Only onModuleConfig ends the wait; the other callbacks are ignored.
                done.set(true);
            }

            @Override
            public void onUpdated(List<PushResult> cacheResult, List<PushResult> successResult) {
            }

            @Override
            public void onGeTuiWatchCallBack(Bundle bundle) {
            }
        });
        // Polls for up to 250 × 20 ms = 5 s, idling the main looper each round so work posted
        // there can run and reach the callback.
        for (int i = 0; i < 250 && !done.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }

    @Test
    public void theLoggerSetGetsTheKitsLogsSuchAsOpposInternalActivity() {
        List<String> lines = new ArrayList<>();
        // Each logger call is recorded as the method name and its second argument, which the check
        // below expects as "i" and "get data:lesson=greetings".
        PushKit.Companion.setLogger((ILog) java.lang.reflect.Proxy.newProxyInstance(ILog.class.getClassLoader(),
                new Class<?>[]{ILog.class}, (proxy, method, args) -> lines.add(method.getName() + " " + args[1])));
        Intent intent = new Intent(app, InternalActivity.class).putExtra("lesson", "greetings");
        // setup drives the activity through its start-up, during which it must log the intent's
        // extras.
        Robolectric.buildActivity(InternalActivity.class, intent).setup();
        assertTrue(lines.toString(), lines.contains("i get data:lesson=greetings"));
    }

    @Test
    public void spAutoInitAndLaunchDataGoThroughTheVendorPlugins() {
        // commit writes at once, so clearSp runs over the stored key and the read afterwards must
        // find nothing.
        PushKit.Companion.getSp(app).edit().putString("k", "v").commit();
        PushKit.Companion.clearSp(app);
        assertNull(PushKit.Companion.getSp(app).getString("k", null));

        PushKit.Companion.setAutoInitEnable(false);
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        PushKit.Companion.setAutoInitEnable(true);

        // FCM stringifies every extra; a type with no plugin gives an empty map.
        Bundle bundle = new Bundle();
        bundle.putInt("count", 3);
        // Byte 0 selects the FCM plugin, so putInt(3) reads back as "3"; byte 9 matches no plugin.
        Map<String, String> fcm = PushKit.Companion.inflatePushDataFromBundle((byte) 0, bundle);
        assertEquals("3", fcm.get("count"));
        assertTrue(PushKit.Companion.inflatePushDataFromBundle((byte) 9, bundle).isEmpty());
    }

    @Test
    public void aXiaomiRequestAfterAFailedRegistrationWaitsForTheNewResult() {
        MiPush mi = new MiPush();
        // A failed result with code -1 is recorded first, so the request that follows cannot
        // answer from it and has to wait.
        mi.onTokenResult(new PushResult(-1, "failed", MiPush.TYPE, null));
        PushResult[] resumed = new PushResult[1];
        // request is a Kotlin suspend function called from Java: it either returns a PushResult at
        // once or returns a suspension marker and later calls resumeWith, and a success resumes
        // with the bare value, hence the cast.
        Object direct = mi.request(app, new Continuation<PushResult>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                resumed[0] = (PushResult) result;
            }
        });
        // This successful result completes the waiting request with token mi-regid.
        mi.onTokenResult(new PushResult(0, null, MiPush.TYPE, "mi-regid"));
        // Covers both outcomes: the direct return when request did not suspend, otherwise the
        // value it resumed with.
        assertEquals("mi-regid", (direct instanceof PushResult ? (PushResult) direct : resumed[0]).getToken());
    }

    @Test
    public void xiaomiArrivedMessagesReachTheOnlineMessageObservers() {
        List<Map<String, String>> seen = new ArrayList<>();
        // seen::add satisfies Observer, so each delivered map is appended.
        Observer<Map<String, String>> observer = seen::add;
        PushManager.Companion.getInstance().registerOnlineMessageLive(observer);
        MiPushMessage message = new MiPushMessage();
        message.setExtra(Collections.singletonMap("lesson", "colours"));
        // The broadcast is limited to this package and carries the message under key_message.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.getPackageName())
                .putExtra("key_message", message));
        // Idling the main looper runs the receiver and any delivery posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The observer is removed before asserting, so a failing check cannot leave it registered.
        PushManager.Companion.getInstance().unRegisterOnlineMessageLive(observer);
        // Exactly one map must arrive, equal to the message's extras.
        assertEquals(Collections.singletonList(message.getExtra()), seen);
    }
}
