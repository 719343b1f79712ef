// Stand-in for LuaScriptCore's LuaValueType (the JNI Lua bridge): the type tag of a LuaValue.
package cn.vimfung.luascriptcore;

public enum LuaValueType {
    Nil(0), Integer(1), Number(2), Boolean(3), String(4), Array(5), Map(6), Object(8), Tuple(10), Data(11);

    private final int code;

    LuaValueType(int code) {
        this.code = code;
    }

    public int value() {
        return code;
    }
}
