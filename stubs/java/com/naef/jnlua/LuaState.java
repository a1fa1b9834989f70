/*
 * Stand-in for JNLua's LuaState (com.naef.jnlua, the game engine's Lua binding), which no registry
 * serves and which would need a native Lua. LuaJ does the Lua work. Like Lua's C API it keeps a
 * stack: a Java function called from Lua finds its arguments at 1, 2, ... and returns how many
 * values it pushed; negative indexes count from the top.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    /** Where argument 1 of the running Java function stands in the stack. */
    private int base;

    /** Puts a table of the functions, under their names, into the globals and on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable table = new LuaTable();
        for (NamedJavaFunction function : functions) {
            table.set(function.getName(), toLua(function));
        }
        globals.set(moduleName, table);
        stack.add(table);
    }

    private LuaValue toLua(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int count = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(values(stack.size() - count));
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = callerBase;
                }
            }
        };
    }

    private LuaValue[] values(int from) {
        List<LuaValue> top = stack.subList(from, stack.size());
        return top.toArray(new LuaValue[0]);
    }

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Calls the function below the argCount arguments on top, and pushes returnCount results. */
    public void call(int argCount, int returnCount) {
        int functionIndex = stack.size() - argCount - 1;
        LuaValue function = stack.get(functionIndex);
        Varargs results = function.invoke(LuaValue.varargsOf(values(functionIndex + 1)));
        stack.subList(functionIndex, stack.size()).clear();
        for (int i = 1; i <= returnCount; i++) {
            stack.add(results.arg(i));
        }
    }

    private LuaValue get(int index) {
        int position = index > 0 ? base + index - 1 : stack.size() + index;
        return position >= base && position < stack.size() ? stack.get(position) : LuaValue.NONE;
    }

    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void checkType(int index, LuaType type) {
        LuaValue value = get(index);
        if (value.type() != type.code) {
            throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase()
                    + " expected, got " + value.typename() + ")");
        }
    }

    public String checkString(int index) {
        return get(index).checkjstring();
    }

    public long checkInteger(int index) {
        return get(index).checklong();
    }

    public double checkNumber(int index) {
        return get(index).checkdouble();
    }

    public byte[] checkByteArray(int index) {
        LuaString string = get(index).checkstring();
        byte[] bytes = new byte[string.length()];
        string.copyInto(0, bytes, 0, bytes.length);
        return bytes;
    }

    public void pushNumber(double number) {
        stack.add(LuaValue.valueOf(number));
    }

    public void pushInteger(long integer) {
        stack.add(LuaValue.valueOf((double) integer));
    }

    public void pushString(String string) {
        stack.add(LuaValue.valueOf(string));
    }

    public void pushBoolean(boolean value) {
        stack.add(LuaValue.valueOf(value));
    }
}
