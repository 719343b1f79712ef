/*
 * Robolectric tests that inflate the base layouts through their generated view bindings, then
 * check the title bar, empty and fail widgets against the views those bindings expose. Before each
 * test, setUp builds a plain Activity and takes its LayoutInflater, so every test inflates into
 * fresh views. The missing-child test takes one required child out of an inflated tree and rebinds
 * the bare root, expecting the binding's NullPointerException that names that ID. Click counts are
 * kept in AtomicInteger locals because the listener lambdas can only capture effectively final
 * variables.
 */
package com.draretra.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draretra.app.R;
import com.draretra.base.databinding.ActivityHtFrameBaseBinding;
import com.draretra.base.databinding.BaseTitlebarLayoutBinding;
import com.draretra.base.databinding.CustomProgressDialogBinding;
import com.draretra.base.databinding.DefaultEmptyLayoutBinding;
import com.draretra.base.databinding.DefaultLoadingFailLayoutBinding;
import com.draretra.base.frame.widget.BaseTitleBar;
import com.draretra.base.frame.widget.DefaultEmptyLayout;
import com.draretra.base.frame.widget.DefaultFailLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import util.ViewUtils;

/** The title bar, the view bindings, the empty and fail layouts. */
@RunWith(RobolectricTestRunner.class)
public class BaseWidgetsTest {
    private Activity activity;
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its resources and
        // inflater are usable before any layout is inflated.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inflater = activity.getLayoutInflater();
    }

    @Test
    public void titleBarSettersAndBack() {
        BaseTitleBar bar = ActivityHtFrameBaseBinding.inflate(inflater).titleBar;
        // The bar's top padding must equal the status bar height reported by ViewUtils, so that
        // its content sits below the status bar.
        assertEquals(ViewUtils.getStatusBarHeight(activity), bar.getTitleBar().getPaddingTop());

        bar.setTitleText("Word book");
        // This setter takes a color resource ID, not a color int; the check two lines down shows
        // it resolved to Color.BLACK.
        bar.setTitleTextColor(android.R.color.black);
        bar.setTitleTextSize(20);
        assertEquals(View.VISIBLE, bar.getTitleTv().getVisibility());
        assertEquals("Word book", bar.getTitleTv().getText().toString());
        assertEquals(Color.BLACK, bar.getTitleTv().getCurrentTextColor());
        // The size is in sp, so the view reports 20 × scaledDensity pixels. With a scaledDensity
        // of 1.5 that is 30 px; the 0.01 tolerance absorbs float rounding.
        assertEquals(20 * activity.getResources().getDisplayMetrics().scaledDensity, bar.getTitleTv().getTextSize(), 0.01f);

        AtomicInteger backs = new AtomicInteger();
        bar.setLeftBackListener(v -> backs.incrementAndGet());
        assertEquals(View.VISIBLE, bar.getLeftImage().getVisibility());
        assertNotNull(bar.getLeftImage().getBackground());
        // The click goes to leftLayout, not to the left image, and must still reach the listener
        // given to setLeftBackListener.
        bar.leftLayout.performClick();
        assertEquals(1, backs.get());

        AtomicInteger rights = new AtomicInteger();
        bar.setRightTextAndListener("Edit", v -> rights.incrementAndGet());
        assertEquals(View.VISIBLE, bar.getRightView().getVisibility());
        assertEquals("Edit", bar.getRightTextView().getText().toString());
        bar.getRightView().performClick();
        assertEquals(1, rights.get());
        // A string resource replaces the text and keeps the earlier listener.
        bar.setRightText(R.string.base_refresh);
        // The count rising to 2 on this click shows that setRightText kept the listener set by
        // setRightTextAndListener.
        bar.getRightView().performClick();
        assertEquals("Refresh", bar.getRightTextView().getText().toString());
        assertEquals(2, rights.get());
    }

    @Test
    public void bindingsInflateAndAttach() {
        FrameLayout parent = new FrameLayout(activity);
        ActivityHtFrameBaseBinding frame = ActivityHtFrameBaseBinding.inflate(inflater, parent, true);
        // With attachToParent true, the binding's root is added to parent at inflation.
        assertSame(parent, frame.getRoot().getParent());
        // The root view is itself the baseRootLayout field, so the root carries that ID.
        assertSame(frame.getRoot(), frame.baseRootLayout);
        assertNotNull(BaseTitlebarLayoutBinding.inflate(inflater).tvTitle);
        CustomProgressDialogBinding progress = CustomProgressDialogBinding.inflate(inflater);
        // The progress bar must be a direct child of the dialog's root.
        assertSame(progress.getRoot(), progress.progressBar.getParent());
        assertNotNull(DefaultEmptyLayoutBinding.inflate(inflater).refreshBtn);
        DefaultLoadingFailLayoutBinding failBinding = DefaultLoadingFailLayoutBinding.inflate(inflater);
        assertSame(failBinding.getRoot(), failBinding.defaultFailLayout);
    }

    @Test
    public void bindingsReportMissingChild() {
        // Each block inflates a whole layout, removes one required child, then binds the bare root
        // again.
        View frame = ActivityHtFrameBaseBinding.inflate(inflater).getRoot();
        remove(frame, R.id.title_bar);
        assertMissing("title_bar", () -> ActivityHtFrameBaseBinding.bind(frame));

        View titlebar = BaseTitlebarLayoutBinding.inflate(inflater).getRoot();
        remove(titlebar, R.id.tv_title);
        assertMissing("tv_title", () -> BaseTitlebarLayoutBinding.bind(titlebar));

        View progress = CustomProgressDialogBinding.inflate(inflater).getRoot();
        remove(progress, R.id.progress_bar);
        assertMissing("progress_bar", () -> CustomProgressDialogBinding.bind(progress));

        View empty = DefaultEmptyLayoutBinding.inflate(inflater).getRoot();
        remove(empty, R.id.refresh_btn);
        assertMissing("refresh_btn", () -> DefaultEmptyLayoutBinding.bind(empty));

        View failView = DefaultLoadingFailLayoutBinding.inflate(inflater).getRoot();
        remove(failView, R.id.btn);
        assertMissing("btn", () -> DefaultLoadingFailLayoutBinding.bind(failView));
    }

    @Test
    public void emptyAndFailLayoutsSetTheBoundViews() {
        DefaultEmptyLayoutBinding empty = DefaultEmptyLayoutBinding.inflate(inflater);
        DefaultEmptyLayout emptyLayout = empty.getRoot();
        emptyLayout.setEmptyTips("No saved words yet");
        emptyLayout.setEmptyImgRes(R.drawable.ic_launcher);
        assertEquals("No saved words yet", empty.loadFailTipsView.getText().toString());
        assertNotNull(empty.loadFailImgView.getDrawable());
        assertSame(empty.emptyLayout, emptyLayout.getEmptyLayout());
        AtomicInteger refreshes = new AtomicInteger();
        emptyLayout.getRefreshBtn().setOnClickListener(v -> refreshes.incrementAndGet());
        // This click on the binding's refreshBtn runs the listener set through getRefreshBtn, so
        // both name the same button. The count is checked only at the end, together with the fail
        // layout's click.
        empty.refreshBtn.performClick();

        DefaultLoadingFailLayoutBinding failBinding = DefaultLoadingFailLayoutBinding.inflate(inflater);
        DefaultFailLayout failLayout = failBinding.getRoot();
        failLayout.setFailText("Network error");
        failLayout.setFailImgRes(R.drawable.ic_launcher);
        assertEquals("Network error", failBinding.loadFailTipsView.getText().toString());
        assertNotNull(failBinding.loadFailImgView.getDrawable());
        assertSame(failBinding.reloadLayout, failLayout.getReloadLayout());
        failLayout.getRefreshBtn().setOnClickListener(v -> refreshes.incrementAndGet());
        failBinding.btn.performClick();
        // Two counts mean each layout's click reached its own listener exactly once.
        assertEquals(2, refreshes.get());
    }

    private static void remove(View root, int id) {
        // The ID must be present in the tree; otherwise child is null and the next line throws
        // before any binding is tried.
        View child = root.findViewById(id);
        ((ViewGroup) child.getParent()).removeView(child);
    }

    private static void assertMissing(String name, Runnable bind) {
        try {
            bind.run();
            // fail throws an AssertionError, which the NullPointerException catch does not take,
            // so a bind that succeeds fails the test.
            fail("bound without " + name);
        } catch (NullPointerException e) {
            // The expected message joins the package's full resource name to the given ID name,
            // for example "com.draretra.app:id/btn".
            assertEquals("Missing required view with ID: com.draretra.app:id/" + name, e.getMessage());
        }
    }
}
