// Stand-in for LuaScriptCore's LuaContext (JNI only): a Lua 5.2 state of LuaJ; errors go to the exception handler and give nil.
package cn.vimfung.luascriptcore;

import android.content.Context;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Every public method except create and onException locks on the context, so scripts, calls and
 * registrations run one at a time against a single globals table; a Java handler registered under
 * a name becomes a global Lua function whose arguments and result pass through LuaValue.
 */
public class LuaContext {
    private final Globals globals = JsePlatform.standardGlobals();
    private LuaExceptionHandler exceptionHandler;

    public static LuaContext create(Context context) {
        return new LuaContext();
    }

    public void onException(LuaExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public synchronized LuaValue evalScript(String script) {
        try {
            return LuaValue.fromLuaj(globals.load(script == null ? "" : script, "script").call());
        } catch (RuntimeException e) {
            raise(e);
            return new LuaValue();
        }
    }

    public synchronized LuaValue callMethod(String methodName, LuaValue[] arguments) {
        org.luaj.vm2.LuaValue fn = globals.get(methodName);
        if (!fn.isfunction()) {
            raise(new LuaError("attempt to call a nil value (global '" + methodName + "')"));
            return new LuaValue();
        }
        try {
            org.luaj.vm2.LuaValue[] args = new org.luaj.vm2.LuaValue[arguments == null ? 0 : arguments.length];
            for (int i = 0; i < args.length; i++) args[i] = LuaValue.toLuaj(arguments[i]);
            return LuaValue.fromLuaj(fn.invoke(org.luaj.vm2.LuaValue.varargsOf(args)).arg1());
        } catch (RuntimeException e) {
            raise(e);
            return new LuaValue();
        }
    }

    public synchronized void registerMethod(String methodName, LuaMethodHandler handler) {
        globals.set(methodName, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                LuaValue[] arguments = new LuaValue[args.narg()];
                for (int i = 0; i < arguments.length; i++) arguments[i] = LuaValue.fromLuaj(args.arg(i + 1));
                LuaValue result = handler.onExecute(arguments);
                return result == null ? org.luaj.vm2.LuaValue.NIL : LuaValue.toVarargs(result);
            }
        });
    }

    public synchronized void unRegisterMethod(String methodName, LuaMethodHandler handler) {
        globals.set(methodName, org.luaj.vm2.LuaValue.NIL);
    }

    private void raise(Throwable e) {
        if (exceptionHandler != null) {
            exceptionHandler.onException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
