/*
 * Gives Lua a function "redirectURL" that opens its string argument as a URI with an ACTION_VIEW
 * intent, pushing true, or false when starting the activity throws, as when no app can handle it.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class RedirectURLFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState lua) {
	
		String url = lua.checkString(1);
		 
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		i.setData(u);
		try {
			CoronaEnvironment.getCoronaActivity().startActivity(i);
			lua.pushBoolean(true);
		} catch (Exception e) {
			Log.e("TAG","error!!!!!");
			lua.pushBoolean(false);
		}
		return 1;
	}
	@Override
	public String getName() {
		return "redirectURL"; // api명
	}
}
