/*
 * Drives Flutter plugins under Robolectric without a Flutter engine. The constructor sets up a
 * HostActivity, creates each named plugin by reflection and attaches it to one shared
 * BinaryMessenger and to this object as the activity binding. run feeds each line through
 * substitute and step: a line naming a channel and method sends a method call and polls for its
 * Reply, and any other line is a host command, with the AREA_LINES classes tried when step has no
 * case for it. The messenger calls back into onInvoke and onEvent, which record and print what
 * Dart would see. pump runs after each action that can post work, draining the main looper and
 * playing the system for services.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Does what the Flutter engine and the device do for the plugins, and no more: makes the host
 * activity, attaches the plugins as Flutter's generated registrant would, sends method calls and
 * prints every reply, native→Dart call and event. Where Robolectric leaves the system's part undone
 * (creating a started service), the host does it.
 *
 * <p>A calls file holds one JSON object a line; blank lines and lines starting with # are skipped.
 * Strings may name ${property} values (system properties the host or its servers set).
 * <ul>
 *   <li>{"channel", "method", "args"[, "timeoutMs"]}: a Dart call; the reply is awaited.</li>
 *   <li>{"host": "wait", "ms": N}: lets N ms pass (real and looper time).</li>
 *   <li>{"host": "listen", "channel"}: Dart listens to an event channel.</li>
 *   <li>{"host": "dartReply", "method", "value"}: what Dart answers to a native→Dart call.</li>
 *   <li>{"host": "notification"}: prints the posted notifications.</li>
 *   <li>{"host": "press", "view"}: clicks a view (by id name) of the posted notification.</li>
 *   <li>{"host": "tapNotification"}: fires the notification's content intent.</li>
 *   <li>{"host": "newIntent", "extras"}: delivers a new intent to the activity.</li>
 *   <li>{"host": "backend"}: starts the translation backend stand-in; sets ${backend.url}, ${backend.pub}.</li>
 * </ul>
 */
public class Host implements BinaryMessenger.DartSide, ActivityPluginBinding {
    /** The plugins as the generated registrant lists them. */
    public static final String[] PLUGINS = {
            "com.elroro.audioplayer.AudioPlayerPlugin",
            "com.draretra.flutter.ht_translation.HtTranslationPlugin",
            "push.FlutterPushPlugin",
            "attribution.AttributionPlugin",
    };

    /** A native→Dart call or an event, as the Dart side saw it. */
    public static final class Message {
        /**
         * channel is the method or event channel; name is the method name for a call, or the kind
         * passed to onEvent for an event; value holds the call's arguments or the event payload.
         */
        public final String channel;
        public final String name;
        public final Object value;

        Message(String channel, String name, Object value) {
            this.channel = channel;
            this.name = name;
            this.value = value;
        }
    }

    /** A reply to a Dart call: kind is success, error, notImplemented or none. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because a plugin may answer from another thread while call polls kind from its
         * own thread; kind stays "none" until one of the three result methods runs.
         */
        public volatile String kind = "none";
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        @Override
        public void success(Object result) {
            value = result;
            // kind is written after value, so a poller that reads "success" from the volatile
            // field also sees the value written before it.
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success " + json(value);
                case "error":
                    // The message is JSON-quoted and details are appended only when non-null, e.g.
                    // code E1, message bad and details {"k":1} print as error E1 "bad" {"k":1}.
                    return "error " + code + " " + json(message) + (details == null ? "" : " " + json(details));
                default:
                    return kind;
            }
        }
    }

    public final Application application;
    /**
     * The messenger is given this object as its Dart side, so whatever the plugins send to Dart
     * arrives in onInvoke or onEvent.
     */
    public final BinaryMessenger messenger = new BinaryMessenger(this);
    public final List<FlutterPlugin> plugins = new ArrayList<>();
    /**
     * Holds every native→Dart call and event in arrival order; onInvoke and onEvent add to it
     * while holding this object's lock.
     */
    public final List<Message> received = new ArrayList<>();
    private final PrintStream out;
    /**
     * Keyed by method name only, so one dartReply answers that method on every channel; a later
     * dartReply for the same method replaces the earlier one.
     */
    private final Map<String, Object> dartReplies = new HashMap<>();
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    /**
     * One controller per component, so a repeated start reaches the same service instance; an
     * entry is removed when its stop is seen.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<HostActivity> activityController;

    public Host(PrintStream out) {
        this(out, PLUGINS);
    }

    /**
     * The activity is set up before any plugin is made, so onAttachedToActivity can already return
     * it through getActivity; each plugin is attached to the engine before the activity, and the
     * final pump runs whatever the attaches posted.
     */
    public Host(PrintStream out, String... pluginClasses) {
        this.out = out;
        application = RuntimeEnvironment.getApplication();
        activityController = Robolectric.buildActivity(HostActivity.class).setup();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
        for (String name : pluginClasses) {
            FlutterPlugin plugin;
            try {
                // Each name must be a FlutterPlugin class with an accessible no-argument
                // constructor; a missing class or constructor becomes an IllegalStateException,
                // ending construction with the earlier plugins still attached.
                plugin = (FlutterPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
            print("-- attached " + name);
        }
        pump();
    }

    /** Detaches the plugins from the activity and the engine, as Flutter does when it ends. */
    public void close() {
        // Built with the same application and messenger as in the constructor; plugins are
        // detached in attach order, each from the activity before the engine.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }
        pump();
    }

    /**
     * Lines are trimmed before the blank and # checks, so indented comment lines are skipped too;
     * ${...} is replaced before JSON parsing, so a property without a value fails the run with
     * IllegalArgumentException.
     */
    public void run(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            step(new JSONObject(substitute(line)));
        }
        pump();
    }

    /** Runs one line of a calls file. */
    public void step(JSONObject line) throws Exception {
        // A line holding both channel and method is treated as a Dart call even if it also names
        // host; any other line must have a host key, or getString throws JSONException.
        if (line.has("channel") && line.has("method")) {
            String channel = line.getString("channel");
            String method = line.getString("method");
            Object args = toJava(line.opt("args"));
            print(">> " + channel + "." + method + (args == null ? "" : " " + json(args)));
            // Without timeoutMs the limit is 30000 ms; a call still unanswered after it prints as
            // "<< none".
            Reply reply = call(channel, method, args, line.optLong("timeoutMs", 30000));
            print("<< " + reply);
            return;
        }
        String host = line.getString("host");
        switch (host) {
            case "wait":
                waitFor(line.getLong("ms"));
                break;
            case "listen":
                String channel = line.getString("channel");
                // messenger.listen returns false when the channel has no stream handler, which is
                // printed instead of failing the run.
                print("-- listen " + channel + (messenger.listen(channel, null) ? "" : ": no stream handler"));
                pump();
                break;
            case "dartReply":
                dartReplies.put(line.getString("method"), toJava(line.opt("value")));
                break;
            case "notification":
                printNotifications();
                break;
            case "press":
                press(line.getString("view"));
                break;
            case "tapNotification":
                // The intent is sent first, then pump lets the app act on it before the next
                // started activity is read; null is printed when the app started none.
                Notification notification = latestNotification();
                notification.contentIntent.send();
                pump();
                Intent started = shadowOf(application).getNextStartedActivity();
                print("-- started activity " + (started == null ? null : started.getComponent()));
                break;
            case "newIntent":
                // The controller delivers the intent to the activity, then each listener a plugin
                // added gets it; the list is copied first so a listener that adds another listener
                // during the loop does not break the iteration.
                Intent intent = new Intent(application, HostActivity.class);
                intent.putExtras(toBundle(line.optJSONObject("extras")));
                activityController.newIntent(intent);
                for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
                    listener.onNewIntent(intent);
                }
                pump();
                break;
            case "backend":
                print("-- backend " + backend.TranslationBackend.start().url());
                break;
            default:
                // Each class in AREA_LINES is asked in order, and the first non-null string is
                // printed and ends the step, so an earlier class wins if two handle the same host
                // name; when all return null the line is rejected.
                for (String lines : AREA_LINES) {
                    String printed = areaLine(lines, line);
                    if (printed != null) {
                        print(printed);
                        pump();
                        return;
                    }
                }
                throw new IllegalArgumentException("unknown host line: " + line);
        }
    }

    /** Classes with a static {@code String step(Host, JSONObject)} for an area's own host lines (null: not theirs). */
    public static final String[] AREA_LINES = {
            "com.draretra.lib.lua.azure.AzureHostLines",
            "com.draretra.lib.lua.TranslationHostLines",
            "push.PushHostLines",
            "attribution.AttributionHostLines",
            "com.draretra.lib.lua.utils.SpeechHostLines",
            "com.draretra.flutter.ht_translation.LiveSpeechHostLines",
    };

    /**
     * Looks up a public static step(Host, JSONObject) by reflection; an exception thrown inside
     * that step is unwrapped, so the caller sees the area's own exception instead of
     * InvocationTargetException.
     */
    private String areaLine(String className, JSONObject line) throws Exception {
        try {
            return (String) Class.forName(className).getMethod("step", Host.class, JSONObject.class).invoke(null, this, line);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Sends a Dart call and waits (real and looper time) until it is answered or timeoutMs pass. */
    public Reply call(String channel, String method, Object args, long timeoutMs) {
        Reply reply = new Reply();
        // When the messenger reports no handler for the channel, the reply is filled as Flutter's
        // MissingPluginException at once, without waiting.
        if (!messenger.call(channel, method, args, reply)) {
            reply.error("MissingPluginException", "No implementation found for method " + method
                    + " on channel " + channel, null);
            return reply;
        }
        // The deadline is wall-clock time. Each round sleeps 10 ms and then pumps, so an answer
        // sent from a background thread or a posted task is noticed within about one round; a
        // 30000 ms timeout allows roughly 3000 rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        pump();
        while ("none".equals(reply.kind) && System.currentTimeMillis() < end) {
            sleep(10);
            pump();
        }
        return reply;
    }

    /** Lets ms pass, in real time and on the main looper's clock. */
    public void waitFor(long ms) {
        // Each 10 ms of real sleep also moves the main looper's clock by 10 ms, so delayed posts
        // fire on schedule. When sleeps run long and fewer rounds fit, the shortfall is idled at
        // the end. Example: ms 25 with two rounds gives stepped 20, so 5 ms more are idled; ms 5
        // runs one round and advances the looper 10 ms; ms 0 does neither.
        long end = System.currentTimeMillis() + ms;
        long stepped = 0;
        while (System.currentTimeMillis() < end) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            stepped += 10;
            pump();
        }
        if (stepped < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - stepped));
        }
        pump();
    }

    /** Runs what is due on the main looper and plays the system for services the app started or stopped. */
    public void pump() {
        // At most 10 rounds. Each round runs the looper tasks that are due, then starts the queued
        // services and destroys the stopped ones, and it returns after the first round with no
        // change. Starting a service can post work or start further services, which is why it
        // loops, and the cap bounds a chain that never settles.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent start;
            while ((start = shadowOf(application).getNextStartedService()) != null) {
                changed |= startService(start);
            }
            Intent stop;
            while ((stop = shadowOf(application).getNextStoppedService()) != null) {
                // A stop for a component this host never created is drained from the queue but
                // counts as no change.
                ServiceController<? extends Service> controller = services.remove(stop.getComponent());
                if (controller != null) {
                    controller.destroy();
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startService(Intent intent) {
        // An intent without an explicit component, or naming a class that cannot be loaded, is
        // dropped and does not count as a change, so pump does not loop on it.
        ComponentName component = intent.getComponent();
        if (component == null) {
            return false;
        }
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                return false;
            }
            services.put(component, controller);
        }
        // Every start, first or repeated, sets the intent on the controller and delivers
        // onStartCommand with flags 0 and startId 1.
        controller.withIntent(intent).startCommand(0, 1);
        return true;
    }

    /**
     * Takes the last entry in the shadow's list of posted notifications as the latest, and throws
     * when none is posted.
     */
    public Notification latestNotification() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        if (all.isEmpty()) {
            throw new IllegalStateException("no notification is posted");
        }
        return all.get(all.size() - 1);
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        print("-- notifications: " + all.size());
        for (Notification notification : all) {
            View view = inflate(notification);
            StringBuilder text = new StringBuilder();
            describe(view, text);
            // One line per notification: its channel id, the described views, and whether it has a
            // content intent.
            print("--   channel " + notification.getChannelId() + ", views:" + text
                    + ", content intent " + (notification.contentIntent != null));
        }
    }

    /** Shows the notification's custom view (the big one where set) as the system would. */
    public View inflate(Notification notification) {
        // bigContentView is preferred over contentView; with neither, an empty FrameLayout is
        // returned, so describe prints no views and press finds nothing.
        android.widget.RemoteViews views = notification.bigContentView != null
                ? notification.bigContentView : notification.contentView;
        if (views == null) {
            return new FrameLayout(application);
        }
        return views.apply(application, new FrameLayout(application));
    }

    /** Appends the shown views with an id: texts, buttons and images. */
    public void describe(View view, StringBuilder text) {
        // Only visible views with an id are printed, but the walk still descends into hidden or
        // id-less groups, so a visible child of an invisible parent is listed. A TextView,
        // including a Button since Button extends it, prints its text, so [button] marks only
        // clickable views that are not text views.
        if (view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            String name = application.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView) {
                text.append(' ').append(name).append('=').append(json(((TextView) view).getText().toString()));
            } else if (view.hasOnClickListeners()) {
                text.append(' ').append(name).append("[button]");
            } else if (view instanceof android.widget.ImageView) {
                android.graphics.drawable.Drawable image = ((android.widget.ImageView) view).getDrawable();
                // The size is the drawable's intrinsic size, which is -1 in a dimension it does
                // not define.
                text.append(' ').append(name).append(image == null ? "[image]"
                        : "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    private void press(String viewName) {
        View root = inflate(latestNotification());
        // The name is resolved as an id in the app's package; performClick returns false when the
        // view has no click listener, and that prints as not a button.
        int id = application.getResources().getIdentifier(viewName, "id", application.getPackageName());
        View view = root.findViewById(id);
        if (view == null || !view.performClick()) {
            print("-- " + viewName + " is not a button");
        } else {
            print("-- pressed " + viewName);
        }
        pump();
    }

    // --- the Dart side ---

    @Override
    public synchronized void onInvoke(String channel, MethodCall call, MethodChannel.Result callback) {
        // Synchronized with onEvent and print, so messages from plugin threads enter received and
        // the output one at a time. Every callback is answered with success, carrying null when no
        // dartReply names the method, so no call is ever reported as not implemented here.
        received.add(new Message(channel, call.method, call.arguments));
        print("<- " + channel + "." + call.method + (call.arguments == null ? "" : " " + json(call.arguments)));
        if (callback != null) {
            callback.success(dartReplies.get(call.method));
        }
    }

    @Override
    public synchronized void onEvent(String channel, String kind, Object event) {
        received.add(new Message(channel, kind, event));
        print("<- event " + channel + " " + kind + (event == null ? "" : " " + json(event)));
    }

    // --- the activity binding ---

    @Override
    public android.app.Activity getActivity() {
        return activityController.get();
    }

    @Override
    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    // --- helpers ---

    private synchronized void print(String line) {
        // Flushed after each line so the output keeps its order with anything the plugins print to
        // the same stream.
        out.println(line);
        out.flush();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; later sleeps then return at
            // once, so call and waitFor stop pausing but still end at their deadlines.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each value is JSON-escaped and its surrounding quotes are dropped, so a ${name} must sit
     * inside a JSON string in the line; e.g. a value a"b is written as a\"b, and the parsed string
     * is a"b again.
     */
    static String substitute(String line) {
        StringBuilder result = new StringBuilder();
        int at = 0;
        int start;
        while ((start = line.indexOf("${", at)) >= 0) {
            int end = line.indexOf('}', start);
            result.append(line, at, start);
            String name = line.substring(start + 2, end);
            String value = System.getProperty(name);
            if (value == null) {
                throw new IllegalArgumentException("no value for ${" + name + "}");
            }
            result.append(JSONObject.quote(value), 1, JSONObject.quote(value).length() - 1);
            at = end + 1;
        }
        return result.append(line.substring(at)).toString();
    }

    /** JSON values as the standard message codec hands them to Java: maps, lists and boxed values. */
    public static Object toJava(Object value) {
        // JSONObject.NULL becomes null, maps and lists are converted deeply, and a Long that fits
        // in an int becomes an Integer, e.g. 5 turns into Integer 5 while 3000000000 stays a Long.
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    /**
     * Every extra becomes a string through String.valueOf, so 3 becomes "3", true becomes "true"
     * and a JSON null becomes "null"; a null extras object gives an empty bundle.
     */
    public static Bundle toBundle(JSONObject extras) {
        Bundle bundle = new Bundle();
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, String.valueOf(extras.opt(key)));
            }
        }
        return bundle;
    }

    /** An intent's extras (none: empty) by key, for printing. */
    public static Map<String, Object> toMap(Bundle extras) {
        // A TreeMap sorts the keys, so the same extras always print in the same order.
        Map<String, Object> map = new TreeMap<>();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            map.put(key, extras.get(key));
        }
        return map;
    }

    /**
     * JSONObject.wrap turns maps, collections and arrays into JSON values, and a bare string is
     * quoted; escaped slashes are turned back into plain /, so a URL prints as written.
     */
    public static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            return JSONObject.quote((String) wrapped).replace("\\/", "/");
        }
        return String.valueOf(wrapped).replace("\\/", "/");
    }
}
