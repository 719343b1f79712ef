/*
 * Maps the base page's title bar, loading and empty or failed-load view ids to static fields that
 * are not final, so the values can be swapped at run time.
 */
package res;

import com.draretra.app.R;

public final class Ids {
    public static int titleBar = R.id.title_bar;
    public static int ivBack = R.id.iv_back;
    public static int ivOperationIcon = R.id.iv_operation_icon;
    public static int rlBack = R.id.rl_back;
    public static int rlOperation = R.id.rl_operation;
    public static int shadowView = R.id.shadow_view;
    public static int titleBarLayout = R.id.title_bar_layout;
    public static int titleLayout = R.id.title_layout;
    public static int tvOperationLeft = R.id.tv_operation_left;
    public static int tvOperationRight = R.id.tv_operation_right;
    public static int tvTitle = R.id.tv_title;
    public static int progressBar = R.id.progress_bar;
    public static int emptyLayout = R.id.empty_layout;
    public static int loadFailImgView = R.id.load_fail_img_view;
    public static int loadFailTipsView = R.id.load_fail_tips_view;
    public static int refreshBtn = R.id.refresh_btn;
    public static int btn = R.id.btn;
    public static int reloadLayout = R.id.reload_layout;
}
