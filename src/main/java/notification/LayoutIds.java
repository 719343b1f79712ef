/*
 * Static, reassignable ids of the compact and expanded notification layouts.
 */
package notification;

import com.draretra.app.R;

public final class LayoutIds {
    public static int compactLayout = R.layout.notification_compact;
    public static int expandedLayout = R.layout.notification_expanded;
}
