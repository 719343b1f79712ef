/*
 * Holds the view ids of the notification layouts' title, artwork and playback controls in public
 * static fields that are not final.
 */
package notification;

import com.draretra.app.R;

public final class ViewIds {
    public static int title = R.id.title;
    public static int subtitle = R.id.subtitle;
    public static int artwork = R.id.artwork;
    public static int playPauseButton = R.id.playPauseButton;
    public static int playPauseImage = R.id.playPauseImage;
    public static int nextButton = R.id.nextButton;
    public static int nextImage = R.id.nextImage;
    public static int previousButton = R.id.previousButton;
    public static int previousImage = R.id.previousImage;
}
