/*
 * Stand-in for the GCM client library's receiver (see GCMRegistrar): it hands each push intent to
 * the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// This receiver holds no wake lock, unlike the library's receiver.
		context.startService(new Intent(intent).setComponent(GCMRegistrar.serviceComponent(context)));
	}
}
