/*
 * Stand-in for the Corona engine, which can't be had here: the activity that runs the game. It
 * makes the runtime listeners' calls as the engine does (loaded then started, suspended on pause,
 * resumed on a later resume, exiting on destroy), gives Lua the engine's timer.performWithDelay
 * and runs the game's Lua script, the file the starting intent's data names, as the engine runs
 * main.lua. Lua errors are printed, as the engine's console shows them.
 */
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import java.util.HashMap;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class CoronaActivity extends Activity {

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final HashMap<Integer, OnActivityResultHandler> resultHandlers = new HashMap<Integer, OnActivityResultHandler>();
	private int nextRequestCode = 1;
	private Handler handler;
	private CoronaRuntime runtime;
	private boolean resumedBefore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		CoronaEnvironment.coronaActivity = this;

		Globals globals = JsePlatform.standardGlobals();
		LuaTable timer = new LuaTable();
		timer.set("performWithDelay", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue delay, final LuaValue listener) {
				handler.postDelayed(new Runnable() {
					public void run() {
						runLua(listener, LuaValue.tableOf(new LuaValue[] { LuaValue.valueOf("name"), LuaValue.valueOf("timer") }));
					}
				}, delay.checklong());
				return NIL;
			}
		});
		globals.set("timer", timer);
		runtime = new CoronaRuntime(new LuaState(globals));

		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onLoaded(runtime);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onStarted(runtime);
		}

		Uri script = getIntent().getData();
		if (script != null) {
			runLua(globals.loadfile(script.getPath()), LuaValue.NIL);
		}
	}

	private static void runLua(LuaValue function, LuaValue argument) {
		try {
			function.call(argument);
		} catch (LuaError e) {
			System.err.println("Runtime error: " + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumedBefore) {
			for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
				listener.onResumed(runtime);
			}
		}
		resumedBefore = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onExiting(runtime);
		}
		super.onDestroy();
	}

	public Handler getHandler() {
		return handler;
	}

	/** Returns a new request code, under which onActivityResult hands the result to the handler. */
	public int registerActivityResultHandler(OnActivityResultHandler resultHandler) {
		int requestCode = nextRequestCode++;
		resultHandlers.put(requestCode, resultHandler);
		return requestCode;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler resultHandler) {
		resultHandlers.values().remove(resultHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		OnActivityResultHandler resultHandler = resultHandlers.get(requestCode);
		if (resultHandler != null) {
			resultHandler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}
}
