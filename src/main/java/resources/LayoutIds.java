/*
 * Holds the base title bar layout id in a reassignable static field.
 */
package resources;

import com.draretra.app.R;

public final class LayoutIds {
    public static int base_title_bar = R.layout.base_title_bar;
}
