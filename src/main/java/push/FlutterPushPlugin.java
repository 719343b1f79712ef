/*
 * Connects a native push library to Flutter over the "com.draretra.push" method channel. Dart
 * calls such as "register" start push registration, and the library's token results are sent back
 * as "onToken". Launch intents come from the attached activity and from later new intents. Their
 * extras are sorted by push vendor, turned into a message map, and sent as "onLaunch". If Dart has
 * not yet called "register", the message is held in pendingLaunchData until registerPush flushes
 * it. Channel sends made from library callbacks are posted to the main looper, and each one checks
 * that the channel is still set.
 */
package push;

import pushutil.NotificationPermissions;
import pushutil.PushType;
import pushutil.RomUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draretra.lib.push.IPushCallback;
import com.draretra.lib.push.PushConstants;
import com.draretra.lib.push.PushKit;
import com.draretra.lib.push.PushResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterPushPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached
    public MethodChannel channel;
    public Context context;
    public NewIntentListener intentListener;
    /**
     * Set to true by the "register" call before registerPush runs. It decides whether a launch
     * message is sent at once or parked.
     */
    public boolean registered = false;
    /**
     * Holds one launch message map with "message" and "type" keys until registration. A later
     * launch that arrives first overwrites the earlier one.
     */
    public Map pendingLaunchData = null;
    /**
     * Bound to the main looper, so callbacks from the push library can hand channel calls to the
     * main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Extracts push data from an intent and sends or parks it. Classification is deferred until
     * the library reports module configuration through waitPushInit.
     */
    public final void handleLaunchIntent(Application application, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent with no extras cannot carry push data, so the wait for push init is skipped.
        if (bundle == null || bundle.size() == 0) {
            return;
        }
        PushKit.Companion.waitPushInit(application, new IPushCallback() {
            @Override
            public void onModuleConfig() {
                Bundle bundle = intent.getExtras();

                int type;
                // Order matters: the first matching marker key wins, so a bundle with both
                // "_hw_from" and "key_message" is treated as Huawei.
                if (bundle.containsKey("_hw_from")) {//HW
                    type = PushConstants.PUSH_TYPE_HUAWEI;
                } else if (bundle.containsKey("key_message")) {//小米
                    type = PushConstants.PUSH_TYPE_XIAOMI;
                } else if (bundle.containsKey("gcm.n.analytics_data")) {//Firebase
                    type = PushConstants.PUSH_TYPE_FCM;
                } else if (bundle.containsKey("vivo_push_messageId")) {//VIVO
                    type = PushConstants.PUSH_TYPE_VIVO;
                } else if (RomUtils.isOppo()) {//OPPO
                    type = PushConstants.PUSH_TYPE_OPPO;
                } else {
                    type = -100;
                }
                // -100 marks "no vendor matched", and such intents are dropped.
                if (type == -100) return;
                Map data = PushKit.Companion.inflatePushDataFromBundle((byte) type, bundle);
                // An empty map from the library means the extras held no push payload, so nothing
                // is sent or parked.
                if (data.isEmpty()) return;
                Log.e("【Push】", "Launch Intent Data ->" + data.toString());

                PushType pushType = toPushType(type);

                Map result = new HashMap();
                result.put("message", data);
                result.put("type", pushType.name());
                // For example, a Xiaomi launch after registration posts {"message": data, "type":
                // "XiaoMi"}. Before registration, the same map waits in pendingLaunchData.
                if (registered) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (channel != null) {
                                channel.invokeMethod("onLaunch", result);
                            }
                        }
                    });
                } else {
                    pendingLaunchData = result;
                }
            }


            @Override
            public void onGeTuiWatchCallBack(Bundle bundle) {

            }

            @Override
            public void onUpdated(List<PushResult> cacheResult, List<PushResult> successResult) {

            }
        });
    }

    /**
     * Maps a library type constant to the Dart-facing enum. Any value that matches none of the
     * four checks, FCM included, falls back to FCM. For example, PUSH_TYPE_VIVO yields ViVo, whose
     * name() is "ViVo".
     */
    public final PushType toPushType(int pushtype) {
        PushType pushType = PushType.FCM;
        if (pushtype == PushConstants.PUSH_TYPE_XIAOMI) {
            pushType = PushType.XiaoMi;
        } else if (pushtype == PushConstants.PUSH_TYPE_HUAWEI) {
            pushType = PushType.Huawei;
        } else if (pushtype == PushConstants.PUSH_TYPE_OPPO) {
            pushType = PushType.Oppo;
        } else if (pushtype == PushConstants.PUSH_TYPE_VIVO) {
            pushType = PushType.ViVo;

        }
        return pushType;
    }


    /**
     * Sends the parked launch message once and then clears it, so a second flush sends nothing.
     */
    public synchronized void flushPendingLaunch() {
        if (pendingLaunchData != null) {
            channel.invokeMethod("onLaunch", pendingLaunchData);
            pendingLaunchData = null;
        }
    }

    /**
     * Starts library registration and then flushes any parked launch message. The flush runs right
     * after register returns, not after tokens arrive.
     */
    public final synchronized void registerPush() {
        Log.e("【Push】", "registerPush");
        PushKit.Companion.register((Application) context.getApplicationContext(), null, new IPushCallback() {
            @Override
            public void onModuleConfig() {

            }

            @Override
            public void onUpdated(List<PushResult> cacheResult, List<PushResult> successResult) {
                // A null or empty success list sends no "onToken" event.
                if (successResult == null || successResult.isEmpty()) {
                    Log.e("【Push】", "registerPush onUpdated error");
                    return;
                }
                for (PushResult result : successResult) {
                    Log.i("【Push】", "registerPush onUpdated:" + result.getType() + "=>" + result.getToken());
                }

                if (successResult.size() > 0) {
                    if (channel == null) {
                        return;
                    }
                    // Token map keyed by the enum name. If two results map to the same type, the
                    // later token overwrites the earlier one. For example, two unknown types both
                    // land under "FCM".
                    final Map tokens = new HashMap();
                    for (int i = 0; i < successResult.size(); i++) {
                        PushResult r = successResult.get(i);
                        tokens.put(toPushType(r.getType()).name(), r.getToken());
                    }
                    //切换到主线程运行
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (channel != null) {
                                channel.invokeMethod("onToken", tokens);
                            }
                        }
                    });
                }
            }

            @Override
            public void onGeTuiWatchCallBack(Bundle bundle) {

            }
        });
        // registered is already true when this runs from the "register" call, so launches handled
        // after this point are sent directly.
        flushPendingLaunch();
    }

    /**
     * Without an engine attachment there is no context, and the call does nothing.
     */
    public final void unregisterPush() {
        if (context != null) {
            PushKit.Companion.unRegister(context);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The listener is added only once, so reattaching does not register duplicate intent
        // handlers.
        if (intentListener == null) {
            intentListener = new NewIntentListener(binding.getActivity().getApplication());
            binding.addOnNewIntentListener(intentListener);
        }
        // Handles the intent that started the activity, which may be a notification tap.
        handleLaunchIntent(binding.getActivity().getApplication(), binding.getActivity().getIntent());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Creates the channel and stores the application context that the registration and
        // permission calls use.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.draretra.push");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }


    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the channel makes the token and launch sends skip after detach, posted ones too.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Each branch replies through result and then returns. An unmatched method name gets no
        // reply.
        if ("rom".equals(method)) {
            RomUtils.RomInfo info = RomUtils.getRomInfo();
            Map map = new HashMap();
            map.put("name", info.getName());
            map.put("version", info.getVersion());
            result.success(map);
            return;
        }

        if ("register".equals(method)) {
            registered = true;
            registerPush();
            result.success(true);
            return;
        }

        if ("requestNotificationPermissions".equals(method)) {
            NotificationPermissions.requestPermissions();
            result.success(true);
            return;
        }

        if ("getAuthorizationStatus".equals(method)) {
            // Replies with the enum name of the current notification authorization state.
            result.success(NotificationPermissions.getAuthorizationStatus(context).name());
            return;
        }

        if ("unregister".equals(method)) {
            unregisterPush();
            result.success(true);
            return;
        }

        if ("openNotificationSettings".equals(method)) {
            NotificationPermissions.openNotificationSettings(context);
            result.success(true);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    /**
     * Feeds each new intent delivered to the running activity through the same launch handling.
     */
    public class NewIntentListener implements PluginRegistry.NewIntentListener {
        public Application application;

        public NewIntentListener(Application application) {
            this.application = application;
        }

        @Override
        public boolean onNewIntent(Intent intent) {
            handleLaunchIntent(application, intent);
            // Returning true tells the registry that this listener handled the intent.
            return true;
        }
    }
}
