/*
 * Exposes a Lua function get in the SendMail module that opens an email chooser filled with a
 * fixed recipient, a subject from Lua and a body from Lua. onLoaded registers the function. invoke
 * reads two string arguments and hands them, with the Corona activity, to sendMail. sendMail first
 * tries an intent aimed at an explicit compose activity, and if that throws it repeats the same
 * mail as a plain ACTION_SEND intent. The other lifecycle callbacks do nothing.
 */
package com.norvilix.corona.util;

import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

public class SendMail implements CoronaRuntimeListener {
	private class SendMailFunction implements NamedJavaFunction {


		public SendMailFunction() {
		}


		@SuppressWarnings("null")
		@Override
		public int invoke(LuaState L) {

			Log.info("SendMail", "sendMail!");

			
			Context c = CoronaEnvironment.getCoronaActivity();
			// Argument 1 becomes the body text and argument 2 the subject; checkString raises a
			// Lua error if either is missing or is not a string.
			String path = L.checkString(1);
			
			String modelName = L.checkString(2);
			
			sendMail(path, modelName, c);
			
			return 1;
		}


		@Override
		public String getName() {
			return "get";
		}
	}
	
	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();
		
				
		NamedJavaFunction[] fileFunctions = new NamedJavaFunction[] {
				new SendMailFunction(),
		};
		// register leaves the new module table on the Lua stack, and the pop that follows keeps
		// the stack balanced.
		L.register("SendMail", fileFunctions);
		
		L.pop(1);
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		
	}
	
	

	public void sendMail(String path, String modelName, Context context){
		
		// The package name is appended to the body, so a body "abc" ends as "abc", then a newline,
		// then "PackageName : " and the package name.
		String PackageName = "\nPackageName : " + context.getApplicationContext().getPackageName();
		try {
			 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	         emailIntent.setType("plain/text");
	         String aEmailList[] = { "feedback@mail.example" };
	         emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"); //Gmail일 경우
	         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
	         // 제목설정 
	         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,modelName);
	         emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, path + PackageName);
	         context.startActivity(Intent.createChooser(emailIntent,"이메일을 전송할 앱을 선택해주세요")); 
		} catch (Exception e) {
			// Reached when building or starting the targeted intent throws; this repeats the same
			// recipient, subject and body without setClassName, so any app handling ACTION_SEND
			// can be picked, and an exception thrown here propagates to invoke.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, modelName);
			i.putExtra(Intent.EXTRA_TEXT, path + PackageName);
			context.startActivity(Intent.createChooser(i, "이메일을 전송할 앱을 선택해주세요"));
		}
	}
}
