/*
 * Holds the back icon's drawable id in a reassignable static field.
 */
package resources;

import com.draretra.app.R;

public final class DrawableIds {
    public static int back_icon = R.drawable.back_icon;
}
