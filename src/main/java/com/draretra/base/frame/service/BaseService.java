/*
 * Base for foreground services that report their lifecycle as RxLifecycle activity events.
 * onCreate registers a minimum-importance notification channel, posts an empty notification on it
 * through startForeground, then dispatches CREATE. Every onStartCommand dispatches START, and
 * onDestroy dispatches DESTROY before teardown.
 */
package com.draretra.base.frame.service;

import lifecycle.ActivityLifecycle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.trello.rxlifecycle3.LifecycleProvider;
import com.trello.rxlifecycle3.android.ActivityEvent;

public abstract class BaseService extends Service implements LifecycleProvider<ActivityEvent> {
    public final ActivityLifecycle lifecycleDelegate = ActivityLifecycle.create();

    public final void createServiceChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the one given to Notification.Builder in onCreate. Creating a
        // channel that already exists does not add a second one.
        NotificationChannel foregroundChannel = new NotificationChannel("HT_PUSH_CHANEL_ID_SERVICE", "后台服务", NotificationManager.IMPORTANCE_MIN);
        manager.createNotificationChannel(foregroundChannel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createServiceChannel();
        Notification.Builder notificationBuilder = new Notification.Builder(this.getApplicationContext(), "HT_PUSH_CHANEL_ID_SERVICE");
        Notification notification = notificationBuilder.build();
        // The channel has to exist before this call, which is why createServiceChannel runs first.
        // The notification id passed to startForeground must be non-zero.
        startForeground(0x00010010, notification);
        lifecycleDelegate.dispatch(ActivityEvent.CREATE);
    }

    @Override
    public void onDestroy() {
        // DESTROY is sent before super.onDestroy, so anything bound to the delegate hears it
        // before the service's own teardown.
        lifecycleDelegate.dispatch(ActivityEvent.DESTROY);
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lifecycleDelegate.dispatch(ActivityEvent.START);
        return super.onStartCommand(intent, flags, startId);
    }
}
