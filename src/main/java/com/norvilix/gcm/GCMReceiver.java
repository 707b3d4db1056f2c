package com.norvilix.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each c2dm RECEIVE and REGISTRATION broadcast to GCMService under its wake lock.
 */
public class GCMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GCMService.runIntentInService(context, intent);
	}
}
