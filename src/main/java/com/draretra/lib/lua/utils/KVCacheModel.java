/*
 * Wraps one MMKV store so that callers read and write typed key/value entries through null-checked
 * methods. The path-taking constructors catch and log an open failure and leave the store null.
 * After that, reads return the given default or null, writes return false and bulk queries return
 * empty or null results. Serializable objects pass through DataUtils as byte arrays in both
 * directions. getAll and the deprecated getObjectAll rebuild untyped maps by probing each key with
 * a chain of typed decodes.
 */
package com.draretra.lib.lua.utils;

import android.content.SharedPreferences;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class KVCacheModel {
    /**
     * The opened store, or null only when a path-taking constructor caught an exception; every
     * public method tests it first and falls back to a default, null, false or an empty result.
     */
    private MMKV kv;

    private static final String TAG = "KVCacheModel";

    /**
     * Opens the store by ID with MMKV's default mode and location; nothing is caught here, so a
     * failure propagates out of the constructor instead of leaving kv null.
     */
    public KVCacheModel(String dbName) {
        kv = MMKV.mmkvWithID(dbName);
    }


    /**
     * Opens the store under savePath, passing mode 1 straight to MMKV; a failure is logged and kv
     * stays null, so the object is still usable but every call returns its fallback.
     */
    public KVCacheModel(String dbName, String savePath) {
        try {
            kv = MMKV.mmkvWithID(dbName, 1, savePath);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Same as the path constructor above except that the caller chooses the mode value handed to
     * MMKV.
     */
    public KVCacheModel(String dbName,int mode,String savePath) {
        try {
            kv = MMKV.mmkvWithID(dbName, mode, savePath);
        }catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * clear all entries
     */
    public void clearAll() {
        if (kv == null) {
            return;
        }
        kv.clearAll();
    }

    /**
     * clear the in-memory cache
     */
    public void clearMemory() {
        if (kv != null) {
            kv.clearMemoryCache();
        }
    }

    public boolean containKey(String key) {
        if (kv == null) {
            return false;
        }
        // A null or empty key is answered false without querying the store.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return kv.containsKey(key);
    }

    public boolean decodeBoolean(String key, boolean defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeBool(key, defaultValue);
    }
    public byte[] decodeBytes(String key) {
        if (kv == null) {
            return null;
        }
        return kv.decodeBytes(key);
    }
    public double decodeDouble(String key, double defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeDouble(key, defaultValue);
    }
    public float decodeFloat(String key, float defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeFloat(key, defaultValue);
    }
    public int decodeInt(String key, int defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeInt(key, defaultValue);
    }
    public long decodeLong(String key, long defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeLong(key, defaultValue);
    }

    /**
     * Counterpart of encode(String, Serializable): the bytes stored under key go to
     * DataUtils.parseByteToObject; a null key, a closed store or a missing entry returns null
     * before any parsing.
     */
    public Serializable decodeObject(String key) {
        if (key == null) {
            return null;
        }
        if (kv == null) {
            return null;
        }
        byte[] b = kv.decodeBytes(key);
        if (b == null) {
            return null;
        }
        return DataUtils.parseByteToObject(b);
    }
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass) {
        if (kv == null) {
            return null;
        }

        return kv.decodeParcelable(key, tClass);
    }
    public String decodeString(String key, String defaultValue) {
        if (kv == null) {
            return defaultValue;
        }
        return kv.decodeString(key,defaultValue);
    }
    public Set<String> decodeStringSet(String key) {
        if (kv == null) {
            return null;
        }
        return kv.decodeStringSet(key);
    }
    public boolean encode(String key, boolean value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, double value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, float value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, int value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, long value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, String value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, byte[] value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    public boolean encode(String key, Set<String> value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    /**
     * Java picks the String and byte[] overloads for those types, so only other Serializable
     * objects arrive here, stored as the bytes from DataUtils.parseSerializableToByte and read
     * back with decodeObject; a null key or object, a closed store or a null serialization result
     * returns false.
     */
    public boolean encode(String key, Serializable obj) {
        if (key == null) {
            return false;
        }
        if (obj == null) {
            return false;
        }
        if (kv == null) {
            return false;
        }
        byte[] content = DataUtils.parseSerializableToByte(obj);
        if(content == null){
            return false;
        }
        return kv.encode(key, content);
    }
    public boolean encodeParcelable(String key, Parcelable value) {
        if (kv == null) {
            return false;
        }
        return kv.encode(key, value);
    }
    /**
     * Type guess used by getObjectAll: a non-empty string is returned unless its first char has
     * code 1, in which case the entry is decoded as a string set instead; with no string, an empty
     * non-null string set leads to the floating-point probe, otherwise the int and long readings
     * decide.
     */
    private Object getObjectValue(MMKV mmkv, String key) {
        String stringValue = mmkv.decodeString(key);
        if (!TextUtils.isEmpty(stringValue)) {
            char tag = stringValue.charAt(0);
            if (tag == 1) {
                return mmkv.decodeStringSet(key);
            }
            return stringValue;
        }
        Set<String> set = mmkv.decodeStringSet(key);
        if (set != null && set.size() == 0) {
            Float f = mmkv.decodeFloat(key);
            Double d = mmkv.decodeDouble(key);
            // Float.compare, unlike ==, treats NaN as equal to NaN, so this test does screen out
            // NaN; a float that is zero or NaN falls back to the double reading.
            if (Float.compare(f, 0.0f) != 0 && Float.compare(f, Float.NaN) != 0) {
                return f;
            } else {
                //可能为Double or Float or Set
                return d;
            }
        }
        //可能为Integer or Float or Long
        int i = mmkv.decodeInt(key);
        long l = mmkv.decodeLong(key);
        // When the two readings differ the long is returned, otherwise the narrower Integer.
        if (i != l) {
            return l;
        }
        return i;
    }

    //只能获取八大基本类型 : 字符串，布尔 ，整形，长整型，单精度，双精度，
    //载荷数据 ，序列化链表对象
    private Object guestValue(String key) {
        // Probes in a fixed order and returns the first reading that looks present: non-empty
        // string, byte array, then float, int, long and double, and finally boolean, which is
        // returned unconditionally; reordering changes which type a value is reported as.
        String string = kv.decodeString(key);
        if (!TextUtils.isEmpty(string)) {
            return string;
        }
        byte[] bytes = kv.decodeBytes(key);
        if (bytes != null) {
            return bytes;
        }
        // -1 is the absent marker for every numeric probe, so a reading equal to -1 is passed over
        // and the next type is tried.
        float aFloat = kv.decodeFloat(key, -1);
        if (aFloat != -1) {
            return aFloat;
        }
        int integer = kv.decodeInt(key, -1);
        if (integer != -1) {
            return integer;
        }
        long aLong = kv.decodeLong(key, -1L);
        if (aLong != -1) {
            return aLong;
        }
        double aDouble = kv.decodeDouble(key, -1);
        if (aDouble != -1) {
            return aDouble;
        }

        boolean aBoolean = kv.decodeBool(key);
        return aBoolean;
    }

    /**
     * Builds a fresh map from every key to guestValue's guess; a closed store or one with no keys
     * gives an empty map, never null.
     */
    public Map<String, ?> getAll() {
        if (kv == null) {
            return new HashMap<>();
        }
        String[] keys = kv.allKeys();
        if (keys != null && keys.length > 0) {
            Map<String, Object> map = new HashMap<>();
            for (String key : keys) {
                Object v = guestValue(key);
                map.put(key, v);
            }
            return map;
        }
        return new HashMap<>();
    }


    public String[] getAllKeys() {
        if (kv == null) {
            return null;
        }
        return kv.allKeys();
    }

    /**
     * Same walk as getAll but with getObjectValue's guessing, and it returns null instead of an
     * empty map when the store is closed or has no keys.
     */
    @Deprecated
    public Map<String, ?> getObjectAll() {
        if (kv == null) {
            return null;
        }
        String[] keys = kv.allKeys();
        Map<String, Object> map = null;
        if (keys != null && keys.length > 0) {
            map = new HashMap<>();
            for (String key : keys) {
                Object v = getObjectValue(kv, key);
                map.put(key, v);
            }
        }
        return map;
    }

    /**
     * Only keys whose decodeString result is non-empty are included; the rest are left out of the
     * map rather than mapped to null.
     */
    public Map<String, String> getStringAll() {
        if (kv == null) {
            return new HashMap<>();
        }
        String[] keys = kv.allKeys();
        if (keys != null && keys.length > 0) {
            Map<String, String> map = new HashMap<>();
            for (String key : keys) {
                String v = kv.decodeString(key);
                if (!TextUtils.isEmpty(v)) {
                    map.put(key, v);
                }
            }
            return map;
        }
        return new HashMap<>();
    }

    public void importFromShared(SharedPreferences sp) {
        // Does nothing when either the store or the preferences are null; otherwise MMKV's
        // importer copies the entries across.
        if (kv == null || sp == null) {
            return;
        }
        Log.i(TAG, "importFromShared");
        kv.importFromSharedPreferences(sp);
    }

    public boolean isEmpty() {
        if (kv == null) {
            return true;
        }
        String[] keys = kv.allKeys();
        boolean empty = keys == null || keys.length == 0;
        return empty;
    }


    public String obtainMMapID() {
        if (kv == null) {
            return null;
        }
        return kv.mmapID();
    }

    /**
     * remove one entry
     */
    public void removeKey(String key) {

        if (kv != null) {
            kv.removeValueForKey(key);
        }
    }

    public int size() {
        if (kv == null) {
            return 0;
        }
        String[] keys = kv.allKeys();
        if (keys == null) {
            return 0;
        }
        return keys.length;
    }
}
