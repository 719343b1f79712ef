// Stand-in for Tencent MMKV (a native AAR): a key-value store kept in a file, with the members the code calls.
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

    /** The root directory is filesDir/mmkv. */
    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        return rootDir;
    }

    public static MMKV mmkvWithID(String id) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return mmkvWithID(id, 1, rootDir);
    }

    /** The third argument is taken as the root directory. */
    public static synchronized MMKV mmkvWithID(String id, int mode, String rootPath) {
        // The mode is ignored, so MMKV's multi-process mode gets no locking across processes here;
        // and where MMKV's three-argument form takes an encryption key, this stub treats the
        // string as a directory and encrypts nothing.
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
        // Unlike MMKV, which appends to a memory-mapped file, every write here rewrites the whole
        // map with Java serialization, so the file is not in MMKV's format.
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

    public synchronized boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public synchronized String[] allKeys() {
        return data.keySet().toArray(new String[0]);
    }

    public synchronized void removeValueForKey(String key) {
        data.remove(key);
        save();
    }

    public int importFromSharedPreferences(SharedPreferences preferences) {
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

    /**
     * MMKV drops its cache here and reloads from the file on the next access; this stub reads the
     * file only in the constructor, so changes another process makes to it are never seen.
     */
    public void clearMemoryCache() {
        // every value is kept in memory and in the file
    }

    // ---- typed reads ----

    public boolean decodeBool(String key, boolean def) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public byte[] decodeBytes(String key) {
        Object v = get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    public double decodeDouble(String key, double def) {
        Number n = number(key);
        return n == null ? def : n.doubleValue();
    }

    public double decodeDouble(String key) {
        return decodeDouble(key, 0d);
    }

    public float decodeFloat(String key, float def) {
        Number n = number(key);
        return n == null ? def : n.floatValue();
    }

    public float decodeFloat(String key) {
        return decodeFloat(key, 0f);
    }

    public int decodeInt(String key, int def) {
        Number n = number(key);
        return n == null ? def : n.intValue();
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public long decodeLong(String key, long def) {
        Number n = number(key);
        return n == null ? def : n.longValue();
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public String decodeString(String key, String def) {
        Object v = get(key);
        return v instanceof String ? (String) v : def;
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        byte[] bytes = decodeBytes(key);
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

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, double value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, byte[] value) {
        return put(key, value == null ? null : value.clone());
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    public boolean encode(String key, Parcelable value) {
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
