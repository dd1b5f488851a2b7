/* Stand-in for the FOX (appAdForce) session analytics (see AdManager): it counts sessions. */
package jp.appAdForce.android;

import android.content.Context;

public class AnalyticsManager {
	private static int sessions = 0;

	/**
	 * Only counts; nothing is sent.
	 */
	public static void sendStartSession(Context context) {
		sessions++;
	}

	public static int getSessionCount() {
		return sessions;
	}
}
