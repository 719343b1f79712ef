// Stand-in for androidx.core's NotificationCompat (core is served only as an AAR). Its Builder
// hands every call on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public final class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Unlike androidx's NotificationCompat.Builder, which also works on older Android,
            // this constructor needs API 26, where Notification.Builder(Context, String) was
            // added.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setCustomBigContentView(RemoteViews view) {
            builder.setCustomBigContentView(view);
            return this;
        }

        public Builder setCustomContentView(RemoteViews view) {
            builder.setCustomContentView(view);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
