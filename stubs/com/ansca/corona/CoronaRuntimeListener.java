/*
 * Stand-in for the Corona engine, which can't be had here: what the engine tells a plug-in about
 * its runtime. CoronaActivity makes these calls in the engine's order.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
