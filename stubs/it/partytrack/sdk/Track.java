/*
 * Stand-in for the Party Track install-tracking SDK (an ad service, not served by any registry
 * here): it keeps the start, the optional parameters and the events and payments it was sent.
 */
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Track {
	private static boolean started = false;
	private static boolean debugMode = false;
	private static final Map<String, String> optionalParams = new HashMap<String, String>();
	private static final List<String> sent = new ArrayList<String>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * All arguments are ignored and no server is contacted.
	 */
	public static void start(Context context, int appId, String appKey) {
		started = true;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void setOptionalparam(String key, String value) {
		optionalParams.put(key, value);
	}

	/**
	 * Events and payments are only recorded here, not sent; payment truncates the price, so 1.99
	 * is recorded as 1.
	 */
	public static void event(int eventId) {
		sent.add("event:" + eventId);
	}

	public static void payment(String itemName, float price, String currency, int count) {
		sent.add("payment:" + itemName + ":" + (int) price + currency + "x" + count);
	}

	public static List<String> getSent() {
		return sent;
	}
}
