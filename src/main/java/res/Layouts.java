/*
 * Maps the base page, title bar, progress dialog and empty or failed-load layout ids to public
 * static fields that can be reassigned.
 */
package res;

import com.draretra.app.R;

public final class Layouts {
    public static int activityHtFrameBase = R.layout.activity_ht_frame_base;
    public static int baseTitlebarLayout = R.layout.base_titlebar_layout;
    public static int customProgressDialog = R.layout.custom_progress_dialog;
    public static int defaultEmptyLayout = R.layout.default_empty_layout;
    public static int defaultLoadingFailLayout = R.layout.default_loading_fail_layout;
}
