/*
 * Stand-in for the Corona engine, which can't be had here: hands tasks from any thread to the
 * thread that runs the given Lua state. Here Lua runs on CoronaActivity's main looper, so a task
 * is posted there.
 */
package com.ansca.corona;

import android.os.Handler;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		runtime = new CoronaRuntime(luaState);
		handler = CoronaEnvironment.getCoronaActivity().getHandler();
	}

	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			public void run() {
				task.executeUsing(runtime);
			}
		});
	}
}
