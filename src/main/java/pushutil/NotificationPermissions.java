package pushutil;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Notification permission helpers of the push plugin.
 */
public class NotificationPermissions {

    public enum PermissionStatus {
        granted, denied
    }

    /**
     * No Activity is handed in, so the runtime permission dialog cannot be shown from here.
     */
    public static void requestPermissions() {
    }

    public static PermissionStatus getAuthorizationStatus(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled() ? PermissionStatus.granted : PermissionStatus.denied;
    }

    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
