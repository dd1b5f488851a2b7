/*
 * Stand-in for the Facebook SDK's app events (an analytics service, not served here as a jar): it
 * keeps the events it was sent and the app ids activated.
 */
package com.facebook;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	/**
	 * Events only pile up here and are never sent or cleared, while the SDK sends them to
	 * Facebook.
	 */
	private static final List<String> sent = new ArrayList<String>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context, String appId) {
		sent.add("activate:" + appId);
	}

	public void logEvent(String eventName) {
		sent.add(eventName);
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		sent.add("purchase:" + amount + currency.getCurrencyCode());
	}

	public static List<String> getSent() {
		return sent;
	}
}
