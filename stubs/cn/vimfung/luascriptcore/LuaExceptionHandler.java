// Stand-in for LuaScriptCore's LuaExceptionHandler: receives the message of a Lua error.
package cn.vimfung.luascriptcore;

public interface LuaExceptionHandler {
    void onException(String message);
}
