/*
 * Checks a Google account on the device. checkAccount finds the account by name and asks
 * AccountManager for an OAuth2 token with the email scope. It reports the outcome to the listener
 * as a JSON object with a numeric "status" and, on some paths, a "googleId". The token callback is
 * delivered through a Handler on the main looper, so the listener runs on the UI thread. The
 * activity passed in is used both to reach AccountManager and as the host for any consent prompt.
 */
package com.solrodex.sgp.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solrodex.sgp.SgpLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in through the device's accounts. checkAccount asks AccountManager for the chosen
 * account's token and tells the listener the outcome as {"status": ..., "googleId": ...}.
 */
public class SgpOauthGoogle {

	private static final String TAG = SgpOauthGoogle.class.getSimpleName();
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

	public interface OnAccountSelectListener {
		void onSelected(JSONObject result);
	}

	private final Activity activity;
	private final OnAccountSelectListener listener;

	public SgpOauthGoogle(Activity activity, OnAccountSelectListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public Account[] getAccounts() {
		return AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
	}

	/**
	 * 200 with the account name as googleId when a token is given, -1 when the user cancels, 404
	 * when the device has no such account, 0 when the token could not be had.
	 */
	public void checkAccount(final String name) {
		Account account = null;
		// The loop does not break, so if two accounts share the name, the last match is used.
		for (Account a : getAccounts()) {
			if (a.name.equals(name)) {
				account = a;
			}
		}
		if (account == null) {
			notifyResult(404, null);
			return;
		}
		// Passing the activity lets AccountManager show its own prompt when access has not been
		// granted yet; the callback runs once that finishes.
		AccountManager.get(activity).getAuthToken(account, AUTH_TOKEN_TYPE, null, activity,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
							// A result bundle without a token gives status 0 but still carries the
							// account name as googleId, unlike the exception paths, which send no
							// googleId.
							notifyResult(token != null ? 200 : 0, name);
						} catch (OperationCanceledException e) {
							notifyResult(-1, null);
						} catch (Exception e) {
							SgpLog.error(TAG, "checkAccount " + e);
							notifyResult(0, null);
						}
					}
				}, new Handler(Looper.getMainLooper()));
	}

	/**
	 * The listener is always called, even when building the JSON failed, so every path through
	 * checkAccount ends in one listener call.
	 */
	private void notifyResult(int status, String googleId) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			if (googleId != null) {
				result.put("googleId", googleId);
			}
		} catch (JSONException e) {
			SgpLog.error(TAG, e.getMessage());
		}
		listener.onSelected(result);
	}
}
