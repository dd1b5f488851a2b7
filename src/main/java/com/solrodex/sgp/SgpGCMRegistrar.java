package com.solrodex.sgp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.gcm.ServerUtilities;

/**
 * Wraps GCM registration for the app. It keeps the application context, so the receiver registered
 * here is not tied to the caller's lifetime.
 */
public class SgpGCMRegistrar {
	static String tag = SgpGCMRegistrar.class.getSimpleName();
	private Context context = null;
	AsyncTask<Void, Void, Void> registerTask;

	public SgpGCMRegistrar(Context context) {
		this.context = context.getApplicationContext();
	}

	// GCM通信を開始
	public String register() {
		String regId;

		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(context);

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(context);

			// Register the message receiver
			String filter = context.getApplicationContext().getPackageName() + ".DISPLAY_MESSAGE";
			// Every call that passes the device and manifest checks registers this receiver again.
			// unregister() is the matching removal.
			context.registerReceiver(messageReceiver, new IntentFilter(filter));

			// Get GCM registration id
			regId = GCMRegistrar.getRegistrationId(context);
			SgpLog.debug(tag, "regId = "+ regId);

			// An empty id means the device has no GCM registration yet. GCMRegistrar.register
			// works asynchronously, so this path returns null.
			if (regId.equals("")) {
				// Automatically registers application
				// on startup.
				final String senderId = SgpConfig.getConfig(context).getConfigString("GCM_SENDER_ID");
				GCMRegistrar.register(context, senderId);
			} else {
				// Device is already registered on GCM,
				// check server.
				if (GCMRegistrar.isRegisteredOnServer(context)) {
					// Skips registration.
					return regId;
				} else {
					// Try to register again, but not in the UI thread.
					// The task is cancelled in unregister().
					final Context ctx = context;
					// Server registration runs off the UI thread. onPostExecute clears the field,
					// so unregister() only cancels a task that is still pending.
					registerTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = ServerUtilities.register(ctx, regId);
							// Registration with the app server failed,
							// so unregister the device from GCM.
							if (!registered) {
								GCMRegistrar.unregister(ctx);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							registerTask = null;
						}
					};
					registerTask.execute(null, null, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An id is returned only when both GCM and the server already know the device. Every other
		// path, including a caught exception, yields null.
		return null;
	}

	// GCM通信を終了
	public void unregister(){
		try{
			// Unregister on active threads
			if(registerTask != null) {
				registerTask.cancel(true);
			}
			
			context.unregisterReceiver(messageReceiver);
			GCMRegistrar.onDestroy(context);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Notification処理を行う
			try {
				// Any failure while building the notification, such as an intent without extras,
				// is caught and only printed.
				String newMessage = intent.getExtras().getString("message");
				SgpLog.debug(tag, "onReceive message = " + newMessage);
				SgpUtility.showNotification(context, newMessage, null, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
}
