/*
 * Gives Lua a function "kakaolink" that takes five strings, a message then the Android execute and
 * install URLs then the iOS pair, and opens an app link through the shared link helper in
 * com.norvilix.common with one metadata map per OS, the package name, version name and app name.
 * It pushes true, or false if building or opening the link throws.
 */
package com.norvilix.corona.util;

import android.app.Activity;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.KakaoLink;
import com.norvilix.tomokidsJunglesurvival.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KakaolinkFunction implements NamedJavaFunction {
	private String kakaoString = "";
	private String customUrl_android = "";
	private String marketUrl_android = "";
	private String customUrl_ios = "";
	private String marketUrl_ios = "";
	@Override
	public int invoke(LuaState lua) {
			Activity app = CoronaEnvironment.getCoronaActivity();
			// checkString raises a Lua error when an argument is missing or cannot be read as a
			// string, so all five are required and a bad call fails before anything is sent.
			kakaoString = lua.checkString(1);
			customUrl_android = lua.checkString(2);
			marketUrl_android = lua.checkString(3);
			customUrl_ios = lua.checkString(4);
			marketUrl_ios = lua.checkString(5);
			Log.e(">>>> " , kakaoString + "/" + customUrl_android + "/" + marketUrl_android + "/" + customUrl_ios + "/" +marketUrl_ios);
		
			String app_name = app.getResources().getString(R.string.app_name);
				try {
					// Android entry first, iOS second; each map carries the os, installurl and
					// executeurl keys.
					ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
					Map<String, String> metaInfo;

					metaInfo = new HashMap<String, String>();
					metaInfo.put("os", "android");
					metaInfo.put("installurl", marketUrl_android);
					metaInfo.put("executeurl", customUrl_android);
					metaInfoArray.add(metaInfo);
					
					metaInfo = new HashMap<String, String>();
					metaInfo.put("os", "ios");
					metaInfo.put("installurl", marketUrl_ios);
					metaInfo.put("executeurl", customUrl_ios);
					metaInfoArray.add(metaInfo);
					
					KakaoLink.getLink(app.getApplicationContext()).openKakaoAppLink(
					app, 
							"http://tinyurl.com/tomokids",
							kakaoString, 
							CoronaEnvironment.getCoronaActivity().getPackageName(),
							app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, 
							app_name, "UTF-8", metaInfoArray);
					lua.pushBoolean(true);
				} catch (Exception e1) {
					e1.printStackTrace();
					lua.pushBoolean(false);
				}
		


		return 1;
	}
	@Override
	public String getName() {
		return "kakaolink"; // api명
	}
	
}
