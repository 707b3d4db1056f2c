/*
 * Stand-in for the Corona engine, which can't be had here: a piece of work that a
 * CoronaRuntimeTaskDispatcher runs on the runtime's thread, where the Lua state may be used.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
