/*
 * Stand-in for the GCM client library (a push service, not served by any registry here). It makes
 * one registration id per install and delivers it to the app's <package>.GCMIntentService as a
 * REGISTRATION intent, as the push service would; it keeps the id and whether the app's server has
 * it in the app's preferences.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_INSTALL_ID = "installRegId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static ComponentName serviceComponent(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	/**
	 * This accepts every device, while the library throws UnsupportedOperationException on a
	 * device without GCM support.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when the app declares no <package>.GCMIntentService.
	 */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceComponent(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceComponent(context).getClassName());
		}
	}

	/**
	 * The library also returns "" after the app's version changes, which this stub never does.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * senderIds are ignored and the id kept under PROPERTY_INSTALL_ID is delivered again, whereas
	 * the library asks the push service for the id.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = prefs(context).getString(PROPERTY_INSTALL_ID, null);
		if (regId == null) {
			regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString(PROPERTY_INSTALL_ID, regId).commit();
		}
		Intent intent = new Intent(INTENT_REGISTRATION).setComponent(serviceComponent(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		setRegisteredOnServer(context, false);
		Intent intent = new Intent(INTENT_REGISTRATION).setComponent(serviceComponent(context));
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * The stand-in keeps no receiver or retry of its own to release.
	 */
	public static void onDestroy(Context context) {
	}
}
