/*
 * Stand-in for the IGAWorks (Adbrix) analytics SDK (an ad service, not served by any registry here):
 * it keeps whether the application and a session were started and the user id.
 */
package com.igaworks;

import android.app.Activity;

public class IgawCommon {
	private static boolean applicationStarted = false;
	private static boolean sessionStarted = false;
	private static String userId = null;

	/**
	 * Only a flag is set here, while the SDK also reports the start.
	 */
	public static void startApplication(Activity activity) {
		applicationStarted = true;
	}

	public static void startSession(Activity activity) {
		sessionStarted = true;
	}

	public static void endSession() {
		sessionStarted = false;
	}

	public static boolean isSessionStarted() {
		return sessionStarted;
	}

	public static boolean isApplicationStarted() {
		return applicationStarted;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static String getUserId() {
		return userId;
	}
}
