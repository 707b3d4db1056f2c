/*
 * Gives Lua a function "clearBadge" that resets the app icon badge for the running Corona activity
 * through IconBadgeUtils.
 */
package com.norvilix.corona.util;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.gcm.IconBadgeUtils;

public class ClearBadgeFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState lua) {
		IconBadgeUtils.resetBadge(CoronaEnvironment.getCoronaActivity());
		return 1;
	}
	@Override
	public String getName() {
		return "clearBadge"; // api명
	}
}
