/*
 * Stand-in for JNLua's JavaFunction (com.naef.jnlua, the Lua binding of the game engine), which no
 * registry serves: a Java function that Lua calls. It reads its arguments from the stack and
 * returns how many values it pushed.
 */
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState luaState);
}
