/*
 * Stand-in for the Corona engine's CoronaRuntime (com.ansca.corona), which no registry serves: the
 * running engine, here only its Lua state.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState;

    CoronaRuntime(LuaState luaState) {
        this.luaState = luaState;
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
