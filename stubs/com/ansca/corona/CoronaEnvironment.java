/*
 * Stand-in for the Corona engine, which can't be had here: the process-wide registry of runtime
 * listeners and the running CoronaActivity.
 */
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;

public final class CoronaEnvironment {
	static final ArrayList<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();
	static CoronaActivity coronaActivity;

	private CoronaEnvironment() {
	}

	/**
	 * A listener takes the place of an earlier one of its class, so a host that makes the
	 * Application anew in one process (a test host) still has each listener once.
	 */
	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		for (int i = 0; i < runtimeListeners.size(); i++) {
			if (runtimeListeners.get(i).getClass() == listener.getClass()) {
				runtimeListeners.set(i, listener);
				return;
			}
		}
		runtimeListeners.add(listener);
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return coronaActivity.getApplicationContext();
	}
}
