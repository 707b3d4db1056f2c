/*
 * Gives Lua a function "runAnyApp" taking a package name and a market URL. An installed package is
 * launched and true returned; otherwise the market URL is opened with ACTION_VIEW and true
 * returned when the store app tied to this app's package-name suffix is installed, or always for
 * an unmatched suffix, and false returned when that store app is missing.
 */
package com.norvilix.corona.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.util.List;

public class RunAnyAppFunction implements NamedJavaFunction {
	private String tomoCustomURL;
	private String tomoMarketURL;
	/**
	 * An instance field, but every call that completes sets it before it is pushed.
	 */
	private boolean returnValue;
	@Override
	public int invoke(LuaState lua) {
			tomoCustomURL = lua.checkString(1);
			tomoMarketURL = lua.checkString(2);
			Log.info("runAnyApp","tomoCustomURL : " + tomoCustomURL);
			Log.info("runAnyApp","tomoMarketURL : " + tomoMarketURL);
			
			CoronaActivity app = CoronaEnvironment.getCoronaActivity();
			PackageManager manager = app.getPackageManager();
			String packageName =app.getPackageName();
			
			try {
				// Throws NameNotFoundException when the package is absent, which sends control to
				// the market branch.
				manager.getPackageInfo(tomoCustomURL, PackageManager.GET_ACTIVITIES);
				Intent intent = manager.getLaunchIntentForPackage(tomoCustomURL);
				app.startActivity(intent);
				returnValue = true;
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
				
				String searchMarket = "";
				if(packageName.endsWith(".naver")){
					searchMarket = "com.nhn.android.appstore";
					
				}else if(packageName.endsWith(".samsung")){
					searchMarket = "S";
					
				}else if(packageName.endsWith(".tstore")){
					searchMarket = "com.skt.skaf.A000Z00040";
					
				}else{
					searchMarket = "playStore";	//구글
				}
				
				// With no matched suffix no scan is made and the market URL is opened directly.
				if(!searchMarket.equals("playStore")){	
					returnValue = false;
					 
					List<ApplicationInfo> apps = manager.getInstalledApplications(0);
					ApplicationInfo appInfo;

					int nSize = apps.size();
					for (int i = 0; i < nSize; i++) {
						appInfo =  apps.get(i);
						// A substring test: any installed package whose name contains searchMarket
						// counts as the store app.
						if (appInfo.packageName.indexOf(searchMarket) != -1) {
							returnValue = true;
							break;
						}
					}
				}else{
					returnValue = true;
				}
				
				if(returnValue){	//market 앱이 설치되어 있는 경우
					Intent i = new Intent(Intent.ACTION_VIEW);	//마켓 페이지를 띄워줌
					Uri u = Uri.parse(tomoMarketURL);
					i.setData(u);
					 app.startActivity(i);		 
				}
				
				
		}
			
			lua.pushBoolean(returnValue);
			
			return 1;
	}
	@Override
	public String getName() {
		return "runAnyApp"; // api명
	}
}
