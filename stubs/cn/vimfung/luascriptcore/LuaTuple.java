// Stand-in for LuaScriptCore's LuaTuple: several return values of a registered method.
package cn.vimfung.luascriptcore;

import java.util.ArrayList;
import java.util.List;

public class LuaTuple {
    final List<Object> values = new ArrayList<>();

    public void addReturnValue(Object value) {
        values.add(value);
    }
}
