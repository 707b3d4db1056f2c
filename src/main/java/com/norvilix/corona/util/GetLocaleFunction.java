/*
 * Gives Lua a function "getLocale" that returns the JVM default locale's language code, such as
 * "en", as a single string after logging it.
 */
package com.norvilix.corona.util;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.util.Locale;

public class GetLocaleFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState L) {
		Locale locale = Locale.getDefault();
		String data = locale.getLanguage();
		Log.info("GetLocaleFunction","locale : " + data);
		L.pushString(data);
		return 1;
	}

	@Override
	public String getName() {
		return "getLocale"; // api명
	}
}
