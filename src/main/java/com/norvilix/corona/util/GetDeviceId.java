/*
 * Registers, when the Corona runtime loads, a Lua library "DeviceId" with one function "get"
 * returning an ID string: a one-letter prefix picked from the package-name suffix, then the MD5
 * hex of the telephony device ID, or of Build.SERIAL when that ID is null. The other lifecycle
 * callbacks do nothing.
 */
package com.norvilix.corona.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GetDeviceId implements CoronaRuntimeListener {

	@Override
	public void onExiting(CoronaRuntime arg0) {
	}
	@Override
	public void onLoaded(CoronaRuntime coronaRuntime) {
		LuaState L = coronaRuntime.getLuaState();
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] { 
				new DeviceIdFunction()
		};
		
		// register leaves the new library table on the Lua stack; pop(1) removes it so the stack
		// is as it was.
		L.register("DeviceId", luaFunctions);
        L.pop(1);
	}

	@Override
	public void onResumed(CoronaRuntime arg0) {
	}

	@Override
	public void onStarted(CoronaRuntime arg0) {
	}

	@Override
	public void onSuspended(CoronaRuntime arg0) {
	}
	
	private class DeviceIdFunction implements NamedJavaFunction {
		@Override
		public int invoke(LuaState L) {
			Log.info("getDeviceId","1");
			Context context = CoronaEnvironment.getCoronaActivity();
			String android_id = getDeviceIdFunction(context);
			Log.info("getDeviceId","id : " + android_id);
			L.pushString(android_id);
			return 1;
		}

		@Override
		public String getName() {
			return "get"; // api명
		}
	}
	
	public static String getDeviceIdFunction(Context context){
		String deviceId = null;
		String applicationPackage = context.getPackageName();
		String packageName = "G";
		// Example: a package ending in ".tstore" gives "T", and a suffix matched by none of the
		// tests gives "G".
		if(applicationPackage.endsWith(".naver")){
			packageName = "N";
		}else if(applicationPackage.endsWith(".samsung")){
			packageName = "S";
		}else if(applicationPackage.endsWith(".tstore")){
			packageName = "T";
		}else{
			packageName = "G";	//구글
		}
	    
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String TelephonyDeviceId = tm.getDeviceId();
	    
	    if(TelephonyDeviceId != null ){
	    	deviceId = packageName+ getMD5(TelephonyDeviceId);
	    }else{	//단말이 IMEI 정보를 갖지 않는 경우
	    	deviceId = packageName +getMD5(Build.SERIAL);
	    }
		
	    return deviceId;
	}
	
	public static String getMD5(String str){
		String MD5 = ""; 
		try{
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			md.update(str.getBytes()); 
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer(); 
			for(int i = 0 ; i < byteData.length ; i++){
				// Adding 0x100 forces three hex digits and substring(1) drops the first, so byte
				// 0x0a gives "10a" then "0a"; sixteen bytes give 32 characters. Without MD5
				// support the result is null.
				sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
			}
			MD5 = sb.toString();
			
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace(); 
			MD5 = null; 
		}
		return MD5;
	}
}
