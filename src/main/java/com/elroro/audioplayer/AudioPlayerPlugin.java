/*
 * Connects the Flutter channel "ht_audioplayer" to HTAudioService, the foreground service that
 * draws the player notification. Dart calls to show or hide the notification, or to move the task
 * to the background, arrive in onMethodCall. Notification button taps come back through a listener
 * that invokes onPlayClick, onPlayNext or onPlayPrevious with the playerId of the last shown info.
 * The service is reached only through its static instance. Attaching to and detaching from the
 * engine set and clear context and channel, and each path checks them for null.
 */
package com.elroro.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import notification.NotificationInfo;

public class AudioPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Application context from the engine binding. It is null before onAttachedToEngine and after
     * onDetachedFromEngine, and then starting, stopping or showing does nothing.
     */
    public Context context;
    /**
     * Cleared during configuration changes and on detach; only moveTaskToBack uses it.
     */
    public Activity activity;
    public MethodChannel channel;
    /**
     * Kept across detaches, and used as the tap target for any notification whose info names no
     * activity.
     */
    public String activityClassName;

    /**
     * Takes the notification out of the foreground and drops the button receiver, but the service
     * keeps running.
     */
    public void hideNotification() {
        if (HTAudioService.instance != null) {
            HTAudioService.instance.removeNotification();
        }
    }

    public void showNotification(NotificationInfo info) {
        if (HTAudioService.instance != null && context != null) {
            if (info.activityClassName == null) {
                info.activityClassName = activityClassName;
            }
            // The info is handed over before startAudioService. On the first show the refresh
            // inside updatePlayerInfo does nothing because the service is not yet foreground, and
            // startForegroundPlayback then builds from this info. On later shows the refresh
            // redraws and the start is a no-op.
            HTAudioService.instance.updatePlayerInfo(info);
            // Replaces any earlier listener. Each callback reports this info's playerId, and drops
            // the event once channel is null.
            HTAudioService.instance.setListener(new HTAudioService.AudioActionListener() {
                @Override
                public void onPlay() {
                    if (channel != null) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("playerId", info.playerId);
                        channel.invokeMethod("onPlayClick", arguments);
                    }
                }

                @Override
                public void onNext() {
                    if (channel != null) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("playerId", info.playerId);
                        channel.invokeMethod("onPlayNext", arguments);
                    }
                }

                @Override
                public void onPrevious() {
                    if (channel != null) {
                        Map<String, Object> arguments = new HashMap<>();
                        arguments.put("playerId", info.playerId);
                        channel.invokeMethod("onPlayPrevious", arguments);
                    }
                }
            });
            HTAudioService.instance.startAudioService(context);
        }
    }

    public void showNotificationWhenReady(final NotificationInfo info) {
        // If the service is not created yet, it is started and the show is retried once after 500
        // ms on a Handler bound to the calling thread. If the instance is still missing then,
        // showNotification silently does nothing.
        if (HTAudioService.instance == null || context == null) {
            startAudioService();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNotification(info);
                }
            }, 500);
        } else {
            showNotification(info);
        }
    }

    public void startAudioService() {
        if (context != null) {
            context.startService(new Intent(context, HTAudioService.class));
        }
    }

    public void stopAudioService() {
        if (context != null) {
            context.stopService(new Intent(context, HTAudioService.class));
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityClassName = binding.getActivity().getComponentName().getClassName();
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the reference is dropped; activityClassName stays, so notifications still open the
        // same activity.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // Stopping the service runs its onDestroy, which removes the notification and clears
        // instance.
        stopAudioService();
        this.activity = null;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(
                flutterPluginBinding.getBinaryMessenger(),
                "ht_audioplayer"
        );

        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
        stopAudioService();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        stopAudioService();
        // From here on the listener callbacks see a null channel and drop button taps.
        channel.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        if ("showAudioNotification".equals(method)) {
            // The arguments must be a map. Success is replied at once, even when display is
            // deferred or skipped.
            Map<String, Object> info = call.arguments();
            NotificationInfo notificationInfo = NotificationInfo.fromMap(info);
            showNotificationWhenReady(notificationInfo);
            result.success(true);
        } else if ("hideAudioNotification".equals(method)) {
            hideNotification();
            result.success(true);
        } else if ("moveTaskToBack".equals(method)) {
            // Skipped without an activity or while it is finishing, but still replies true.
            if (activity != null && !activity.isFinishing()) {
                activity.moveTaskToBack(true);
            }
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
