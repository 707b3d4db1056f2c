/*
 * Stand-in for the Corona engine's Lua binding (JNLua), which can't be had here: a Java function
 * that Lua calls under a name. LuaState.register puts it into a Lua table.
 */
package com.naef.jnlua;

public interface NamedJavaFunction {
	String getName();

	/**
	 * Reads its arguments from the LuaState (from index 1), pushes its results and returns how many
	 * of the values on top of the call's stack go back to Lua.
	 */
	int invoke(LuaState luaState);
}
