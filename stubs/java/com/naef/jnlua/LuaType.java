/*
 * Stand-in for JNLua's LuaType (com.naef.jnlua), which no registry serves: the Lua types that the
 * app checks for, each with LuaJ's code of it.
 */
package com.naef.jnlua;

import org.luaj.vm2.LuaValue;

public enum LuaType {
    FUNCTION(LuaValue.TFUNCTION);

    final int code;

    LuaType(int code) {
        this.code = code;
    }
}
