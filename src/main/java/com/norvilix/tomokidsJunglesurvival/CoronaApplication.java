/*
 * A start-up hook: onCreate adds one runtime listener per native library so that the Corona engine
 * can register their Lua APIs.
 */
package com.norvilix.tomokidsJunglesurvival;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.norvilix.corona.download.CoronaDownloadManager;
import com.norvilix.corona.util.GetDeviceId;
import com.norvilix.corona.util.SendMail;
import com.norvilix.corona.util.Utils;
import com.norvilix.corona.viewer.Viewer;
import com.norvilix.samsung.InAppPurchaseSamsung;

/**
 * Registers the app's Lua libraries with the engine before it loads.
 */
public class CoronaApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// These calls run in Application.onCreate, before any CoronaActivity starts, so each
		// library is in place for the first Lua script.
		CoronaEnvironment.addRuntimeListener(new Utils());
		CoronaEnvironment.addRuntimeListener(new GetDeviceId());
		CoronaEnvironment.addRuntimeListener(new SendMail());
		CoronaEnvironment.addRuntimeListener(new Viewer());
		CoronaEnvironment.addRuntimeListener(new InAppPurchaseSamsung());
		CoronaEnvironment.addRuntimeListener(new CoronaDownloadManager());
	}
}
