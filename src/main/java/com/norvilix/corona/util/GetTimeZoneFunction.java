/*
 * Gives Lua a function "getTimeZone" that returns the ID of the default time zone read from a new
 * Calendar, such as "Europe/Paris", as a single string after logging it.
 */
package com.norvilix.corona.util;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class GetTimeZoneFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState L) {
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		String data = tz.getID();
		Log.info("GetTimeZoneFunction","TimeZone : " + data);
		L.pushString(data);
		return 1;
	}
	@Override
	public String getName() {
		return "getTimeZone"; // api명
	}
}
