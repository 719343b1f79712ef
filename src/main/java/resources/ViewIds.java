package resources;

import com.draretra.app.R;

/** The widgets' names for the views; the state views are the ones the bindings know by their own names. */
public final class ViewIds {
    public static int left_layout = R.id.left_layout;
    public static int right_layout = R.id.right_layout;
    public static int title_layout = R.id.title_layout;
    public static int title_text = R.id.title_text;
    public static int left_image = R.id.left_image;
    public static int right_image = R.id.right_image;
    public static int title_bar = R.id.title_bar;
    public static int shadow = R.id.shadow;
    public static int right_text = R.id.right_text;
    public static int left_text = R.id.left_text;
    public static int state_image = R.id.load_fail_img_view;
    public static int state_text = R.id.load_fail_tips_view;
    public static int empty_refresh_btn = R.id.refresh_btn;
    public static int empty_layout = R.id.empty_layout;
    public static int fail_refresh_btn = R.id.btn;
    public static int reload_layout = R.id.reload_layout;
}
