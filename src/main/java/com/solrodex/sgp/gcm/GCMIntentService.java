/*
 * Receives GCM callbacks. A new registration id is passed straight on to the game server through
 * ServerUtilities.register. Each incoming message is shown as a notification and re-broadcast
 * under the action "<package>.DISPLAY_MESSAGE" with the same "message" extra. Unregistration and
 * errors are only logged.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

/**
 * Handles GCM events: a new registration id goes to the game server, a message becomes a
 * notification and a DISPLAY_MESSAGE broadcast.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		SgpLog.debug(TAG, "onRegistered regId = " + registrationId);
		// The boolean result is ignored, so a failed POST leaves the device not marked as
		// registered on the server and nothing retries it here.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		SgpLog.debug(TAG, "onUnregistered regId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// This is null when the push carried no "message" extra, and the null is passed on
		// unchanged to both the notification and the broadcast.
		String message = intent.getStringExtra("message");
		SgpLog.debug(TAG, "onMessage message = " + message);
		SgpUtility.showNotification(context, message, null, null, true);
		Intent display = new Intent(context.getPackageName() + ".DISPLAY_MESSAGE");
		display.putExtra("message", message);
		context.sendBroadcast(display);
	}

	@Override
	protected void onError(Context context, String errorId) {
		SgpLog.error(TAG, "onError errorId = " + errorId);
	}
}
