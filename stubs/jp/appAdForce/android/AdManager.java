/*
 * Stand-in for the FOX (appAdForce) ad-measurement SDK (an ad service, not served by any registry
 * here): it keeps the conversions it was sent.
 */
package jp.appAdForce.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
	final List<String> sent = new ArrayList<String>();

	public AdManager(Context context) {
	}

	/**
	 * Empty body here.
	 */
	public static void updateFrom2_10_4g() {
	}

	/**
	 * Records the conversion in place of sending it.
	 */
	public void sendConversion(String url) {
		sent.add("conversion:" + url);
	}

	public void sendConversion(String url, String buid) {
		sent.add("conversion:" + url + ":" + buid);
	}

	public List<String> getSent() {
		return sent;
	}
}
