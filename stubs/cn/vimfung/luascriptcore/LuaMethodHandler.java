// Stand-in for LuaScriptCore's LuaMethodHandler: a Java method registered as a global Lua function.
package cn.vimfung.luascriptcore;

public interface LuaMethodHandler {
    LuaValue onExecute(LuaValue[] arguments);
}
