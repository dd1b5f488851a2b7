/*
 * Stand-in for the Tapjoy offer-wall SDK (an ad service, not served by any registry here): it keeps
 * the connection state and user id and answers connect at once, so the project's code can run.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
	private static boolean connected = false;
	private static boolean debugEnabled = false;
	private static String userId = null;

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Context and flags are ignored and no network call is made: any non-empty key connects at
	 * once.
	 */
	public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
		connected = sdkKey != null && sdkKey.length() > 0;
		if (connected) {
			listener.onConnectSuccess();
		} else {
			listener.onConnectFailure();
		}
	}

	/**
	 * Only stored here, with no effect on logging.
	 */
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void setUserID(String id) {
		userId = id;
	}

	public static String getUserID() {
		return userId;
	}
}
