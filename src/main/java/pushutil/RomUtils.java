/*
 * Tells the vendor ROM by two tests per vendor: whether the ROM's own system property is
 * non-empty, or whether Build.MANUFACTURER or Build.BRAND matches one of its brand names.
 * getRomInfo runs these tests in a fixed order and reads the matching property for the version,
 * falling back to the Android release.
 */
package pushutil;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Tells the vendor ROM from the Build fields and the ROM's own system properties.
 */
public class RomUtils {
    /**
     * Property names whose non-empty value marks each vendor ROM.
     */
    private static final String EMUI = "ro.build.version.emui";
    private static final String MIUI = "ro.miui.ui.version.name";
    private static final String VIVO = "ro.vivo.os.version";
    private static final String OPPO = "ro.build.version.opporom";
    private static final String OPLUS = "ro.build.version.oplusrom";

    public static class RomInfo {
        private final String name;
        private final String version;

        public RomInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    public static boolean isEmui() {
        return has(EMUI) || isBrand("huawei", "honor");
    }

    public static boolean isMiui() {
        return has(MIUI) || isBrand("xiaomi", "redmi");
    }

    public static boolean isVivo() {
        return has(VIVO) || isBrand("vivo");
    }

    public static boolean isOppo() {
        // The older or newer OPPO property, or any of three brand names, counts.
        return has(OPPO) || has(OPLUS) || isBrand("oppo", "realme", "oneplus");
    }

    /**
     * The first matching test wins, so a device that passes both the MIUI and another test is
     * reported as MIUI.
     */
    public static RomInfo getRomInfo() {
        if (isMiui()) {
            return info("MIUI", MIUI);
        } else if (isEmui()) {
            return info("EMUI", EMUI);
        } else if (isVivo()) {
            return info("Funtouch", VIVO);
        } else if (isOppo()) {
            // Uses the OPPO property when set, otherwise OPLUS, which may also be empty when only
            // the brand matched.
            return info("ColorOS", has(OPPO) ? OPPO : OPLUS);
        }
        // Unrecognised devices are named by manufacturer, and with no property read the version
        // comes from Build.VERSION.RELEASE.
        return info(Build.MANUFACTURER, null);
    }

    private static RomInfo info(String name, String property) {
        // An empty property value, e.g. after a brand-only match, falls back to the Android
        // release, or "unknown" when that is empty too.
        String version = property == null ? "" : SystemProperties.get(property);
        if (TextUtils.isEmpty(version)) {
            version = TextUtils.isEmpty(Build.VERSION.RELEASE) ? "unknown" : Build.VERSION.RELEASE;
        }
        return new RomInfo(name, version);
    }

    private static boolean has(String property) {
        return !TextUtils.isEmpty(SystemProperties.get(property));
    }

    private static boolean isBrand(String... names) {
        for (String name : names) {
            // Compares case-insensitively against both manufacturer and brand, so "Xiaomi" and
            // "XIAOMI" both match "xiaomi".
            if (name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND)) {
                return true;
            }
        }
        return false;
    }
}
