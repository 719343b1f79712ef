// Stand-in for Tencent MMKV (a native AAR): a key-value store kept in a file, under the obfuscated member names the code calls.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMKV {
    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final String id;
    private final File file;
    private final HashMap<String, Serializable> data = new HashMap<>();

    /** initialize(context): the root directory is filesDir/mmkv. */
    public static String K(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        return rootDir;
    }

    /** mmkvWithID(id) */
    public static MMKV P(String id) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return Q(id, 1, rootDir);
    }

    /** mmkvWithID(id, mode, rootPath) */
    public static synchronized MMKV Q(String id, int mode, String rootPath) {
        if (rootPath == null) rootPath = rootDir;
        if (rootPath == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        File file = new File(rootPath, id);
        MMKV kv = instances.get(file.getAbsolutePath());
        if (kv == null) {
            kv = new MMKV(id, file);
            instances.put(file.getAbsolutePath(), kv);
        }
        return kv;
    }

    @SuppressWarnings("unchecked")
    private MMKV(String id, File file) {
        this.id = id;
        this.file = file;
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                data.putAll((Map<String, Serializable>) in.readObject());
            } catch (Exception ignored) {
                // an unreadable file starts empty
            }
        }
    }

    private synchronized boolean put(String key, Serializable value) {
        if (key == null) return false;
        if (value == null) data.remove(key);
        else data.put(key, value);
        return save();
    }

    private boolean save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized Object get(String key) {
        return key == null ? null : data.get(key);
    }

    private Number number(String key) {
        Object v = get(key);
        if (v instanceof Number) return (Number) v;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return null;
    }

    public String mmapID() {
        return id;
    }

    // ---- misc ----

    /** containsKey */
    public synchronized boolean c(String key) {
        return data.containsKey(key);
    }

    /** allKeys */
    public synchronized String[] a() {
        return data.keySet().toArray(new String[0]);
    }

    /** removeValueForKey */
    public synchronized void R(String key) {
        data.remove(key);
        save();
    }

    /** importFromSharedPreferences */
    public int J(SharedPreferences preferences) {
        int count = 0;
        for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Set) {
                v = new HashSet<>((Set<?>) v);
            }
            if (v instanceof Serializable) {
                put(e.getKey(), (Serializable) v);
                count++;
            }
        }
        return count;
    }

    public synchronized void clearAll() {
        data.clear();
        save();
    }

    public void clearMemoryCache() {
        // every value is kept in memory and in the file
    }

    // ---- typed reads ----

    /** decodeBool(key, default) */
    public boolean e(String key, boolean def) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** decodeBool(key) */
    public boolean d(String key) {
        return e(key, false);
    }

    /** decodeBytes */
    public byte[] f(String key) {
        Object v = get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    /** decodeDouble(key, default) */
    public double i(String key, double def) {
        Number n = number(key);
        return n == null ? def : n.doubleValue();
    }

    /** decodeDouble(key) */
    public double h(String key) {
        return i(key, 0d);
    }

    /** decodeFloat(key, default) */
    public float k(String key, float def) {
        Number n = number(key);
        return n == null ? def : n.floatValue();
    }

    /** decodeFloat(key) */
    public float j(String key) {
        return k(key, 0f);
    }

    /** decodeInt(key, default) */
    public int m(String key, int def) {
        Number n = number(key);
        return n == null ? def : n.intValue();
    }

    /** decodeInt(key) */
    public int l(String key) {
        return m(key, 0);
    }

    /** decodeLong(key, default) */
    public long o(String key, long def) {
        Number n = number(key);
        return n == null ? def : n.longValue();
    }

    /** decodeLong(key) */
    public long n(String key) {
        return o(key, 0L);
    }

    /** decodeString(key, default) */
    public String s(String key, String def) {
        Object v = get(key);
        return v instanceof String ? (String) v : def;
    }

    /** decodeString(key) */
    public String r(String key) {
        return s(key, null);
    }

    /** decodeStringSet */
    @SuppressWarnings("unchecked")
    public Set<String> t(String key) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : null;
    }

    /** decodeParcelable */
    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T p(String key, Class<T> tClass) {
        byte[] bytes = f(key);
        if (bytes == null || tClass == null) return null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) tClass.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    // ---- writes ----

    /** encode(key, boolean) */
    public boolean G(String key, boolean value) {
        return put(key, value);
    }

    /** encode(key, double) */
    public boolean z(String key, double value) {
        return put(key, value);
    }

    /** encode(key, float) */
    public boolean A(String key, float value) {
        return put(key, value);
    }

    /** encode(key, int) */
    public boolean B(String key, int value) {
        return put(key, value);
    }

    /** encode(key, long) */
    public boolean C(String key, long value) {
        return put(key, value);
    }

    /** encode(key, String) */
    public boolean E(String key, String value) {
        return put(key, value);
    }

    /** encode(key, byte[]) */
    public boolean H(String key, byte[] value) {
        return put(key, value == null ? null : value.clone());
    }

    /** encode(key, Set<String>) */
    public boolean F(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    /** encode(key, Parcelable) */
    public boolean D(String key, Parcelable value) {
        if (value == null) return put(key, null);
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }
}
