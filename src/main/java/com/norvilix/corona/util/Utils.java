/*
 * Registers nine Lua-callable functions, in the listed order, as the module Utils when the Corona
 * runtime loads this listener; the other lifecycle callbacks are empty.
 */
package com.norvilix.corona.util;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class Utils implements CoronaRuntimeListener {
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		
				
		NamedJavaFunction[] fileFunctions = new NamedJavaFunction[] {
				new UnzipFunction(),
				new KakaolinkFunction(),
				new RedirectURLFunction(),
				new RunAnyAppFunction(),
				new CheckAnyAppFunction(),
				new GetContentDirPathFunction(),
				new GetLocaleFunction(),
				new GetTimeZoneFunction(),
				new ClearBadgeFunction()
		};
		L.register("Utils", fileFunctions);
		
		// register leaves the module table on the stack, and popping it restores the stack the
		// runtime handed in.
		L.pop(1);
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		
	}
}
