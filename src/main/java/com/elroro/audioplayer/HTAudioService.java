/*
 * Runs a foreground service whose notification is a custom player view with play/pause, next and
 * previous buttons. updatePlayerInfo stores the info, starts an asynchronous artwork load and
 * redraws. startForegroundPlayback registers the button receiver and posts notification 1920, and
 * removeNotification undoes both. Each button fires a broadcast whose action is prefixed with the
 * package name, and the receiver maps it to the single listener. The static instance, set in
 * onCreate and cleared in onDestroy, is how callers find the service.
 */
package com.elroro.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import notification.DrawableIds;
import notification.LayoutIds;
import notification.NotificationInfo;
import notification.ViewIds;

public class HTAudioService extends Service {

    /**
     * The prefix of the three action strings. It is set in onCreate and again before each build,
     * so the button intents and the receiver filter compute the same actions.
     */
    public String packageName;

    /**
     * True between startForegroundPlayback and removeNotification, which is also exactly when the
     * receiver is registered.
     */
    public boolean isForeground;

    public Context context;

    /**
     * The most recent info; loadArtwork fills in its artwork later.
     */
    public NotificationInfo playerInfo;

    public AudioActionListener listener;

    public static HTAudioService instance = null;

    public interface AudioActionListener {
        void onPlay();

        void onNext();

        void onPrevious();
    }


    /**
     * Actions other than the three are ignored, and so are taps while listener is null.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getPlayAction().equals(intent.getAction())) {
                if (listener != null) {
                    listener.onPlay();
                }
            } else if (getNextAction().equals(intent.getAction())) {
                if (listener != null) {
                    listener.onNext();
                }
            } else if (getPreviousAction().equals(intent.getAction())) {
                if (listener != null) {
                    listener.onPrevious();
                }
            }
        }
    };

    /**
     * Any exception prints its trace and yields null, which then becomes the title text.
     */
    public static synchronized String getAppLabel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelId = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * With package "com.example.app" this yields "com.example.app.com.audioplay.action.play"; next
     * and previous differ only in the last word.
     */
    public String getPlayAction() {
        return packageName + ".com.audioplay.action.play";
    }

    public String getNextAction() {
        return packageName + ".com.audioplay.action.next";
    }

    public String getPreviousAction() {
        return packageName + ".com.audioplay.action.previous";
    }

    /**
     * "mipmap/ic_launcher" splits into type "mipmap" and name "ic_launcher", looked up in this
     * package. A string without "/" throws ArrayIndexOutOfBoundsException.
     */
    public int getResourceId(String identifier) {
        String[] resourceInformation = identifier.split("/");

        String resPrefix = resourceInformation[0];
        String resName = resourceInformation[1];

        return context.getResources().getIdentifier(
                resName,
                resPrefix,
                context.getPackageName()
        );
    }

    public Notification buildNotification() {

        packageName = getApplicationContext().getPackageName();

        // The channel id is the package name plus ".ht_audio_player", and the channel is created
        // again on every build.
        String channelId = packageName + "." + "ht_audio_player";
        int importance = NotificationManager.IMPORTANCE_LOW;

        channelId = createNotificationChannel(channelId, "audioPlayer", importance);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context,
                channelId
        );

        notificationBuilder
                .setOngoing(true)
                .setSmallIcon(getResourceId("mipmap/ic_launcher"))
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH);

        // Without playerInfo the notification carries only the base settings and no custom view.
        if (playerInfo != null) {
            RemoteViews view;

            if (playerInfo.useLargeLayout) {
                view = new RemoteViews(context.getPackageName(), LayoutIds.expandedLayout);
            } else {
                view = new RemoteViews(context.getPackageName(), LayoutIds.compactLayout);
            }

            // A null or empty title falls back to the app label.
            if (playerInfo.title != null && !playerInfo.title.isEmpty()) {
                view.setTextViewText(ViewIds.title, playerInfo.title);
            } else {
                view.setTextViewText(ViewIds.title, getAppLabel(getApplicationContext()));
            }

            // The compact layout always shows the subtitle, blank when null; the large layout
            // hides it when it is null or empty. For example, a subtitle of "" is blank in the
            // compact layout but GONE in the large one.
            if ((playerInfo.subtitle != null && !playerInfo.subtitle.isEmpty()) || !playerInfo.useLargeLayout) {
                if (playerInfo.subtitle == null) {
                    view.setTextViewText(ViewIds.subtitle, "");
                } else {
                    view.setTextViewText(ViewIds.subtitle, playerInfo.subtitle);
                }
            } else {
                view.setViewVisibility(ViewIds.subtitle, View.GONE);
            }

            // Until loadArtwork delivers a bitmap, the layout's own image stays.
            if (playerInfo.artwork != null) {
                view.setImageViewBitmap(ViewIds.artwork, playerInfo.artwork);
            }


            // One action serves both play and pause: the receiver always calls onPlay, and only
            // the icon below reflects isPlaying.
            Intent playIntent = new Intent(getPlayAction());
            int flags = getPendingIntentFlags();
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2098, playIntent, flags);
            view.setOnClickPendingIntent(ViewIds.playPauseButton, playPendingIntent);

            if (playerInfo.isPlaying) {
                view.setImageViewResource(ViewIds.playPauseImage, DrawableIds.pauseIcon);
            } else {
                view.setImageViewResource(ViewIds.playPauseImage, DrawableIds.playIcon);
            }

            // Without a class name, a tap on the notification body opens nothing.
            if (playerInfo.activityClassName != null) {
                Context appContext = getApplicationContext();
                Intent openApp = new Intent();
                openApp.setComponent(new ComponentName(appContext, playerInfo.activityClassName));
                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 100, openApp, flags);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // A disabled button gets only the grey icon and no click intent. The RemoteViews is
            // new on each build, so an intent set by an earlier build does not linger.
            if (playerInfo.hasNext) {
                Intent nextIntent = new Intent(getNextAction());
                PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2099, nextIntent, flags);
                view.setOnClickPendingIntent(ViewIds.nextButton, nextPendingIntent);
                view.setImageViewResource(ViewIds.nextImage, DrawableIds.nextIcon);
            } else {
                view.setImageViewResource(ViewIds.nextImage, DrawableIds.nextDisabledIcon);
            }

            if (playerInfo.hasPrevious) {
                Intent previousIntent = new Intent(getPreviousAction());
                PendingIntent previousPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2097, previousIntent, flags);
                view.setOnClickPendingIntent(ViewIds.previousButton, previousPendingIntent);
                view.setImageViewResource(ViewIds.previousImage, DrawableIds.previousIcon);
            } else {
                view.setImageViewResource(ViewIds.previousImage, DrawableIds.previousDisabledIcon);
            }

            // From Android 12 the view becomes the expanded content and the small icon switches to
            // drawable/logo; if that throws IllegalArgumentException, the launcher icon stays.
            // Earlier releases use the view as the normal content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    notificationBuilder.setSmallIcon(getResourceId("drawable/logo"));
                } catch (IllegalArgumentException ignored) {
                }

                notificationBuilder.setCustomBigContentView(view);
            } else {
                notificationBuilder.setCustomContentView(view);
            }
        }

        return notificationBuilder.build();
    }


    public final String createNotificationChannel(String channelId, String channelName, int importance) {
        // Creating a channel whose id already exists adds no second channel, so rebuilding on each
        // refresh keeps a single channel.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }


    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * isForeground guards against registering the receiver twice and against calling startForeground
     * again.
     */
    public final void startForegroundPlayback() {
        // The receiver is registered before startForeground posts the notification, so its buttons
        // work from the first display.
        if (!isForeground) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPlayAction());
            intentFilter.addAction(getNextAction());
            intentFilter.addAction(getPreviousAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
            // refreshNotification uses the same id 1920, so its notify calls replace this
            // notification instead of adding one.
            startForeground(1920, buildNotification());
            isForeground = true;
        }
    }

    public void loadArtwork(Context context) {
        // A null, empty or whitespace-only URL skips loading and leaves artwork as it was.
        if (playerInfo != null && playerInfo.artworkUrl != null && !playerInfo.artworkUrl.trim().isEmpty()) {
            final String url = playerInfo.artworkUrl;
            // The load is asynchronous: the notification is drawn first without the new image and
            // redrawn when the image arrives.
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // only apply the image if the artwork has not changed meanwhile
                            if (playerInfo != null && url.equals(playerInfo.artworkUrl)) {
                                playerInfo.artwork = bitmap;
                                refreshNotification();
                            }
                        }
                    });
        }
    }

    /**
     * The info is stored first, so loadArtwork reads the new URL and its callback compares against
     * it. The refresh draws only when foreground; otherwise the info waits for
     * startForegroundPlayback.
     */
    public void updatePlayerInfo(NotificationInfo playerInfo) {
        this.playerInfo = playerInfo;
        loadArtwork(getApplicationContext());
        refreshNotification();
    }

    /**
     * From API 31, a PendingIntent must state its mutability, or creating it throws
     * IllegalArgumentException. Immutable on every release, so other apps cannot fill in the
     * implicit button intents, and API 34 targets accept them.
     */
    public final int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here, so AudioPlayerPlugin can reach the service once it exists.
        instance = this;
        context = getApplicationContext();
        packageName = getApplicationContext().getPackageName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeNotification();
        stopSelf();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void startAudioService(Context context) {
        // Asks for a foreground start, then calls startForeground within the same call, since such
        // a start must be followed by startForeground. Later calls skip it because isForeground is
        // already set.
        ContextCompat.startForegroundService(context, new Intent(context, HTAudioService.class));
        packageName = getApplicationContext().getPackageName();
        startForegroundPlayback();
    }

    public void setListener(AudioActionListener listener) {
        this.listener = listener;
    }

    public void removeNotification() {
        // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered. stopForeground(true) also removes the notification.
        if (isForeground) {
            unregisterReceiver(receiver);
            isForeground = false;
            stopForeground(true);
        }
    }

    public void refreshNotification() {
        // While not foreground this is a no-op; the info is kept and drawn by the next
        // startForegroundPlayback.
        if (isForeground) {
            getNotificationManager().notify(1920, buildNotification());
        }
    }

}
