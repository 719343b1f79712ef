// Stand-in for androidx.core's NotificationCompat (obfuscated names kept as called; core is served
// only as an AAR). Its builder e_2 hands every call on to android.app.Notification.Builder.
package V;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public final class l_2 {
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setOngoing. */
        public e_2 t(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setSmallIcon. */
        public e_2 w(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setShowWhen. */
        public e_2 v(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** setVisibility. */
        public e_2 B(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** setPriority. */
        @SuppressWarnings("deprecation")
        public e_2 u(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setContentIntent. */
        public e_2 h(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setCustomBigContentView. */
        public e_2 k(RemoteViews view) {
            builder.setCustomBigContentView(view);
            return this;
        }

        /** setCustomContentView. */
        public e_2 l(RemoteViews view) {
            builder.setCustomContentView(view);
            return this;
        }

        /** build. */
        public Notification b() {
            return builder.build();
        }
    }
}
