/*
 * Runs the attribution area's host lines inside a Robolectric test. Each call to step handles one
 * JSON line and returns the text to print, or null when the line's host is not one of these.
 * showActivity takes the activities the app started from the shadow application's started-intent
 * queue, builds them and pushes them on the SHOWN stack. js, click and shownActivity then act on
 * the top of that stack through shown(), so a showActivity must come before them. shownActivity
 * pops and tears down the top activity once it is finishing, and fetch works on its own over a
 * plain HTTP connection.
 */
package attribution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import attribution.backend.AttributionBackend;
import host.Host;

/**
 * The attribution area's host lines (listed in Host.AREA_LINES):
 * <ul>
 *   <li>{"host": "attributionServer"}: starts the attribution server stand-in; sets ${attribution.server},
 *       ${attribution.server.token} (and ${attribution.server.lastLink} once a link is made).</li>
 *   <li>{"host": "fetch", "url"[, "method", "headers", "body"]}: a browser request (no redirects followed).</li>
 *   <li>{"host": "showActivity"}: the system shows the next activity the app started (its web page loads).</li>
 *   <li>{"host": "js", "name", "message"}: the shown activity's web page calls postMessage on its JavaScript
 *       interface of that name (Robolectric's WebView runs no script).</li>
 *   <li>{"host": "click", "view"}: clicks a view (by id name) of the shown activity.</li>
 *   <li>{"host": "shownActivity"}: prints the shown activity (its views, its page, whether it finished); a
 *       finished one is then ended as the system would.</li>
 *   <li>{"host": "toast"}: prints the latest toast's text.</li>
 * </ul>
 */
public final class AttributionHostLines {
    /**
     * Controllers of the activities shown so far, newest last, and the last one is the shown
     * activity. The list is static, so it persists across every step call in the process.
     */
    private static final List<ActivityController<? extends Activity>> SHOWN = new ArrayList<>();

    private AttributionHostLines() {
    }

    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "attributionServer":
                return "-- attribution server " + AttributionBackend.start();
            case "fetch":
                return fetch(line);
            case "showActivity":
                return showActivity(host);
            case "js":
                // The first WebView found depth-first in the shown activity's view tree gives the
                // JavaScript interface registered under that name. postMessage is called by
                // reflection because the interface's class is not known here. The message is the
                // JSON value as text, so an object arrives as its JSON string.
                Object bridge = shadowOf(find(shown().getWindow().getDecorView(), WebView.class))
                        .getJavascriptInterface(line.getString("name"));
                String message = line.get("message").toString();
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
                return "-- js " + line.getString("name") + ".postMessage " + message;
            case "click":
                // The view name is looked up as an id resource of the application's package, and
                // getIdentifier gives 0 for an unknown name. A null view, or a click that
                // performClick reports as unhandled (false), prints "no such button".
                View view = shown().findViewById(host.application.getResources()
                        .getIdentifier(line.getString("view"), "id", host.application.getPackageName()));
                return "-- click " + line.getString("view") + (view != null && view.performClick() ? "" : ": no such button");
            case "shownActivity":
                return shownActivity(host);
            case "toast":
                return "-- toast " + Host.json(ShadowToast.getTextOfLatestToast());
            default:
                // null tells the caller that the line belongs to another area.
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static String showActivity(Host host) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is shown once, in the order it was started.
        Intent next = shadowOf(host.application).getNextStartedActivity();
        // An intent with no explicit component cannot be turned into a class, so it is reported as
        // no activity.
        if (next == null || next.getComponent() == null) {
            return "-- no activity was started";
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Map<String, Object> extras = Host.toMap(next.getExtras());
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // layout and any WebView exist before the page callbacks below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        SHOWN.add(controller);
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        if (page != null) {
            // Robolectric's WebView loads nothing, so the callbacks for a successful page load are
            // fired here by hand. An activity with no WebView skips this.
            shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        }
        return "-- showing " + type.getName() + " " + Host.json(extras);
    }

    /**
     * Returns the top of SHOWN and throws when nothing is shown, which fails any js, click or
     * shownActivity line that comes before a showActivity.
     */
    private static Activity shown() {
        if (SHOWN.isEmpty()) {
            throw new IllegalStateException("no activity is shown");
        }
        return SHOWN.get(SHOWN.size() - 1).get();
    }

    private static String shownActivity(Host host) {
        Activity shown = shown();
        StringBuilder text = new StringBuilder();
        // host.describe appends its description of the whole view tree to text.
        host.describe(shown.getWindow().getDecorView(), text);
        WebView page = find(shown.getWindow().getDecorView(), WebView.class);
        // The page part is the URL the activity last asked its WebView to load. All of the text is
        // built before any teardown below.
        String printed = "-- shown " + shown.getClass().getName() + (shown.isFinishing() ? " finished" : "") + ", views:"
                + text + (page == null ? "" : ", page " + shadowOf(page).getLastLoadedUrl());
        // A finishing activity is removed and driven through pause, stop and destroy, as the
        // system would after finish(). The activity beneath it, if any, becomes the shown one.
        if (shown.isFinishing()) {
            SHOWN.remove(SHOWN.size() - 1).pause().stop().destroy();
        }
        return printed;
    }

    /**
     * Searches depth-first, children in index order, and returns the first view of the type, which
     * may be the starting view itself. It returns null when none is found. For example, a decor
     * view holding a FrameLayout that holds a WebView yields that WebView two levels down.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String fetch(JSONObject line) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(line.getString("url")).openConnection();
        // Redirects are not followed, so a 3xx reply prints its own code and Location header
        // rather than the target's reply.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(line.optString("method", "GET"));
        JSONObject headers = line.optJSONObject("headers");
        // A missing headers object yields a null iterator, so the loop does not run.
        for (Iterator<String> keys = headers == null ? null : headers.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            connection.setRequestProperty(key, headers.getString(key));
        }
        // A body, when present, is sent as its JSON text in UTF-8 and labelled application/json.
        // setDoOutput must be set before getOutputStream is called.
        if (line.has("body")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(line.get("body").toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Codes of 400 and up carry their body on the error stream, which may be null, and a null
        // stream gives an empty body. For example, a 302 reply with Location /x and no body prints
        // "-- fetch 302 -> /x".
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return "-- fetch " + code + (location == null ? "" : " -> " + location) + (body.isEmpty() ? "" : " " + body);
    }
}
