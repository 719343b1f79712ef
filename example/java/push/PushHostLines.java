/*
 * Answers the push area's host lines for Host.step: each case changes Robolectric's device or app
 * state and returns the line to print, and any other host name gets null so Host asks the next
 * area class. launch builds a second HostActivity from an intent and moves every ActivityAware
 * plugin onto it. startService only hands an explicit intent to the application; the Host.pump
 * that runs after this step turns it into a created service.
 */
package push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Iterator;

import host.Host;
import host.HostActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The push area's host lines (listed in Host.AREA_LINES):
 * <ul>
 *   <li>{"host": "device", "manufacturer", "brand", "properties": {..}, "install": [..]}: sets the device's Build
 *       fields and system properties and installs packages (e.g. Play services).</li>
 *   <li>{"host": "launch", "extras"}: a notification tap starts the activity anew with an intent carrying the
 *       extras; the plugins are re-attached to it.</li>
 *   <li>{"host": "startService", "service", "action", "extras"}: the system (a vendor) delivers an intent to one of
 *       the app's services.</li>
 *   <li>{"host": "startedActivity"}: prints the next activity the app started.</li>
 * </ul>
 */
public final class PushHostLines {
    private PushHostLines() {
    }

    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "device":
                return device(host, line);
            case "launch":
                // Extras become strings through Host.toBundle. The new activity gets its own
                // binding that forwards new-intent listeners to the host, so later newIntent lines
                // still reach the plugins, while host.getActivity keeps returning the first
                // activity.
                Intent intent = new Intent(host.application, HostActivity.class).putExtras(Host.toBundle(line.optJSONObject("extras")));
                Activity activity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
                ActivityPluginBinding binding = new ActivityPluginBinding() {
                    @Override
                    public Activity getActivity() {
                        return activity;
                    }

                    @Override
                    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
                        host.addOnNewIntentListener(listener);
                    }
                };
                // Each ActivityAware plugin is detached from its current activity before being
                // attached to the new one; other plugins are left as they are.
                for (FlutterPlugin plugin : host.plugins) {
                    if (plugin instanceof ActivityAware) {
                        ((ActivityAware) plugin).onDetachedFromActivity();
                        ((ActivityAware) plugin).onAttachedToActivity(binding);
                    }
                }
                return "-- launched with " + Host.json(Host.toMap(intent.getExtras()));
            case "startService":
                // Without an action key the intent's action is null; the class name is set within
                // the app's own package, which makes the intent explicit so Host.startService
                // accepts it.
                Intent service = new Intent(line.optString("action", null)).putExtras(Host.toBundle(line.optJSONObject("extras")));
                service.setClassName(host.application, line.getString("service"));
                host.application.startService(service);
                return "-- service " + service.getComponent().getShortClassName() + " " + service.getAction();
            case "startedActivity":
                // Takes one entry from the shadow's queue of started activities, so each such line
                // consumes one; null is printed when none is left.
                Intent next = shadowOf(host.application).getNextStartedActivity();
                return "-- started activity " + (next == null ? null
                        : next.getAction() + " " + next.getComponent() + " " + Host.json(Host.toMap(next.getExtras())));
            default:
                return null;
        }
    }

    /**
     * Only the keys present in the line are applied, and each installed package is a PackageInfo
     * carrying nothing but its package name.
     */
    private static String device(Host host, JSONObject line) throws Exception {
        if (line.has("manufacturer")) {
            ShadowBuild.setManufacturer(line.getString("manufacturer"));
        }
        if (line.has("brand")) {
            ShadowBuild.setBrand(line.getString("brand"));
        }
        JSONObject properties = line.optJSONObject("properties");
        // A missing properties object yields a null iterator, so the loop is skipped instead of
        // throwing.
        for (Iterator<String> keys = properties == null ? null : properties.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            ShadowSystemProperties.override(key, properties.getString(key));
        }
        JSONArray install = line.optJSONArray("install");
        for (int i = 0; install != null && i < install.length(); i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = install.getString(i);
            shadowOf(host.application.getPackageManager()).installPackage(info);
        }
        // The returned line reports Build.MANUFACTURER and Build.BRAND after any change, followed
        // by the properties and install list as given in the line.
        return "-- device " + Build.MANUFACTURER + " " + Build.BRAND + (properties == null ? "" : " " + properties)
                + (install == null ? "" : " installed " + install);
    }
}
