/*
 * A Lua function for the Corona runtime that asks the package manager for the named package and
 * turns a failed lookup into false instead of an error.
 */
package com.norvilix.corona.util;

import android.content.pm.PackageManager;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

/**
 * checkAnyApp(packageName) pushes whether that package is installed, looked up as runAnyApp does.
 */
public class CheckAnyAppFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState lua) {
		String packageName = lua.checkString(1);
		PackageManager manager = CoronaEnvironment.getCoronaActivity().getPackageManager();
		boolean installed;
		try {
			// The returned info is discarded; only whether this throws decides the answer.
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		Log.info("checkAnyApp", packageName + " : " + installed);
		lua.pushBoolean(installed);
		// One value, the boolean, goes back to Lua.
		return 1;
	}

	@Override
	public String getName() {
		return "checkAnyApp"; // api명
	}
}
