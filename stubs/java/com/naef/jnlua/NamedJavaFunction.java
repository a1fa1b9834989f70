/*
 * Stand-in for JNLua's NamedJavaFunction (com.naef.jnlua), which no registry serves: a Java
 * function with the name under which LuaState.register puts it in the library's table.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
