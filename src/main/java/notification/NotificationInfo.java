/*
 * Holds the fields the media notification shows; fromMap fills them from a map keyed by the field
 * names. String fields take the value's text or stay null when the key is missing, and flags are
 * true only for a Boolean TRUE value.
 */
package notification;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * What the media notification shows; the map keys are the field names.
 */
public class NotificationInfo {
    public String playerId;
    public String title;
    public String subtitle;
    public String artworkUrl;
    /**
     * fromMap never sets this, so it stays null after parsing.
     */
    public Bitmap artwork;
    public boolean isPlaying;
    public boolean hasNext;
    public boolean hasPrevious;
    public boolean useLargeLayout;
    public String activityClassName;

    public static NotificationInfo fromMap(Map<String, Object> map) {
        NotificationInfo info = new NotificationInfo();
        info.playerId = string(map.get("playerId"));
        info.title = string(map.get("title"));
        info.subtitle = string(map.get("subtitle"));
        info.artworkUrl = string(map.get("artworkUrl"));
        // A missing key, null or the string "true" all give false here.
        info.isPlaying = Boolean.TRUE.equals(map.get("isPlaying"));
        info.hasNext = Boolean.TRUE.equals(map.get("hasNext"));
        info.hasPrevious = Boolean.TRUE.equals(map.get("hasPrevious"));
        info.useLargeLayout = Boolean.TRUE.equals(map.get("useLargeLayout"));
        info.activityClassName = string(map.get("activityClassName"));
        return info;
    }

    /**
     * Non-string values become their toString text, e.g. the number 5 becomes "5"; null stays
     * null.
     */
    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
