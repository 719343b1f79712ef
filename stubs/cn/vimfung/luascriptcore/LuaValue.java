// Stand-in for LuaScriptCore's LuaValue (JNI only), over LuaJ: numbers become Double, tables HashMap/ArrayList.
package cn.vimfung.luascriptcore;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a type tag and a Java value. Values go into LuaJ through toLuaj and toVarargs and come
 * back through fromLuaj, which turns every Lua number into a Number-tagged Double, so the Integer
 * tag is set only by the Java constructor.
 */
public class LuaValue {
    private final LuaValueType type;
    private final Object value;

    public LuaValue() {
        this(LuaValueType.Nil, null);
    }

    public LuaValue(String value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.String, value);
    }

    public LuaValue(Integer value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Integer, value);
    }

    public LuaValue(Double value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Number, value);
    }

    public LuaValue(Boolean value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Boolean, value);
    }

    public LuaValue(byte[] value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Data, value);
    }

    public LuaValue(Map<?, ?> value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Map, value);
    }

    public LuaValue(List<?> value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Array, value);
    }

    public LuaValue(LuaTuple value) {
        this(value == null ? LuaValueType.Nil : LuaValueType.Tuple, value);
    }

    private LuaValue(LuaValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public LuaValueType valueType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> toHashMap() {
        Map<String, Object> map = toMap();
        return map == null ? null : map instanceof HashMap ? (HashMap<String, Object>) map : new HashMap<>(map);
    }

    public long toInteger() {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public String toString() {
        if (value == null) return "";
        if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        // A whole double prints without a fraction, so 3.0 gives "3", while 2.5 stays "2.5".
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value.toString();
    }

    // ---- conversion to and from LuaJ ----

    org.luaj.vm2.LuaValue toLuaj() {
        return toLuaj(value);
    }

    static org.luaj.vm2.LuaValue toLuaj(Object v) {
        if (v == null) return org.luaj.vm2.LuaValue.NIL;
        if (v instanceof LuaValue) return ((LuaValue) v).toLuaj();
        if (v instanceof String) return org.luaj.vm2.LuaValue.valueOf((String) v);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return org.luaj.vm2.LuaValue.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) return org.luaj.vm2.LuaValue.valueOf(((Number) v).doubleValue());
        if (v instanceof Boolean) return org.luaj.vm2.LuaValue.valueOf((Boolean) v);
        if (v instanceof byte[]) return org.luaj.vm2.LuaValue.valueOf((byte[]) v);
        if (v instanceof Map) {
            LuaTable table = new LuaTable();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getKey() != null) table.set(String.valueOf(e.getKey()), toLuaj(e.getValue()));
            }
            return table;
        }
        if (v instanceof List) {
            LuaTable table = new LuaTable();
            int i = 1;
            for (Object o : (List<?>) v) table.set(i++, toLuaj(o));
            return table;
        }
        return org.luaj.vm2.LuaValue.valueOf(v.toString());
    }

    static Varargs toVarargs(Object v) {
        if (v instanceof LuaValue && ((LuaValue) v).value instanceof LuaTuple) {
            List<Object> list = ((LuaTuple) ((LuaValue) v).value).values;
            org.luaj.vm2.LuaValue[] out = new org.luaj.vm2.LuaValue[list.size()];
            for (int i = 0; i < out.length; i++) out[i] = toLuaj(list.get(i));
            return org.luaj.vm2.LuaValue.varargsOf(out);
        }
        return toLuaj(v);
    }

    static LuaValue fromLuaj(org.luaj.vm2.LuaValue v) {
        if (v == null || v.isnil()) return new LuaValue();
        switch (v.type()) {
            case org.luaj.vm2.LuaValue.TBOOLEAN:
                return new LuaValue(v.toboolean());
            case org.luaj.vm2.LuaValue.TNUMBER:
                return new LuaValue(v.todouble());
            case org.luaj.vm2.LuaValue.TSTRING:
                return new LuaValue(v.tojstring());
            case org.luaj.vm2.LuaValue.TTABLE:
                Object o = plain(v);
                return o instanceof List ? new LuaValue((List<?>) o) : new LuaValue((Map<?, ?>) o);
            default:
                return new LuaValue(LuaValueType.Object, v.tojstring());
        }
    }

    /** A Lua value as a plain Java object: Double, String, Boolean, ArrayList (a 1..n sequence), HashMap or null. */
    static Object plain(org.luaj.vm2.LuaValue v) {
        if (v == null || v.isnil()) return null;
        switch (v.type()) {
            case org.luaj.vm2.LuaValue.TBOOLEAN:
                return v.toboolean();
            case org.luaj.vm2.LuaValue.TNUMBER:
                return v.todouble();
            case org.luaj.vm2.LuaValue.TSTRING:
                return v.tojstring();
            case org.luaj.vm2.LuaValue.TTABLE:
                LuaTable t = (LuaTable) v;
                int n = t.length();
                int count = 0;
                for (org.luaj.vm2.LuaValue k = t.next(org.luaj.vm2.LuaValue.NIL).arg1(); !k.isnil(); k = t.next(k).arg1()) {
                    count++;
                }
                // A table counts as an array only when its length equals its key count. For {10,
                // 20}, n is 2 with 2 keys, so it becomes a list; for {10, x=1}, n is 1 but there
                // are 2 keys, so it becomes a map.
                if (n > 0 && n == count) {
                    ArrayList<Object> list = new ArrayList<>();
                    for (int i = 1; i <= n; i++) list.add(plain(t.get(i)));
                    return list;
                }
                HashMap<String, Object> map = new HashMap<>();
                for (Varargs kv = t.next(org.luaj.vm2.LuaValue.NIL); !kv.arg1().isnil(); kv = t.next(kv.arg1())) {
                    org.luaj.vm2.LuaValue k = kv.arg1();
                    // Whole-number keys become "1" rather than "1.0".
                    map.put(k.isnumber() && k.todouble() == Math.rint(k.todouble()) ? String.valueOf(k.tolong()) : k.tojstring(),
                            plain(kv.arg(2)));
                }
                return map;
            default:
                return v.tojstring();
        }
    }
}
