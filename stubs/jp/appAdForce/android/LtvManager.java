/* Stand-in for the FOX (appAdForce) LTV conversion (see AdManager): it sends through its AdManager. */
package jp.appAdForce.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {
	private final AdManager adManager;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public LtvManager(AdManager adManager) {
		this.adManager = adManager;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void addParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	/**
	 * Appends to its AdManager's list in place of sending, then clears the params.
	 */
	public void sendLtvConversion(int ltvId, String buid) {
		adManager.sent.add("ltv:" + ltvId + ":" + buid + ":" + params);
		params.clear();
	}
}
