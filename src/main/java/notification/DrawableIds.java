/*
 * Holds the media notification's button icon resource ids in public static fields; they are not
 * final, so they can be reassigned at run time.
 */
package notification;

import com.draretra.app.R;

public final class DrawableIds {
    public static int playIcon = R.drawable.notification_play;
    public static int pauseIcon = R.drawable.notification_pause;
    public static int nextIcon = R.drawable.notification_next;
    public static int nextDisabledIcon = R.drawable.notification_next_disabled;
    public static int previousIcon = R.drawable.notification_previous;
    public static int previousDisabledIcon = R.drawable.notification_previous_disabled;
}
