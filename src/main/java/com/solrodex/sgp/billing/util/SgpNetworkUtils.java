/*
 * Checks on a background thread whether a URL answers an HTTP POST with status 200, and reports
 * the result as a boolean. checkAccess starts an anonymous AsyncTask. Its doInBackground calls the
 * inner checkAccess, which sends the request and shuts the client down in a finally block. Its
 * onPostExecute hands the Boolean to deliverResult, which calls the listener on the UI thread.
 */
package com.solrodex.sgp.billing.util;

import android.os.AsyncTask;

import com.solrodex.sgp.SgpLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * ネットワークアクセス用のユーティリティ。
 */
public final class SgpNetworkUtils {
	static final String TAG = SgpNetworkUtils.class.getSimpleName();

	/**
	 * アクセスチェック完了後のコールバックリスナー。
	 */
	public static interface OnAccessCheckListener {
		/**
		 * Receives true only when the server answered 200; any other status or an exception gives
		 * false.
		 */
		public void onAccessChecked(boolean result);
	}

	/**
	 * Checks in the background that url answers HTTP 200; the listener is told on the UI thread.
	 */
	public static void checkAccess(final String accessUrl, final OnAccessCheckListener accessListener) {
		new AsyncTask() {
			private String url = accessUrl;
			private SgpNetworkUtils.OnAccessCheckListener listener = accessListener;

			protected Boolean checkAccess(String... params) {
				HttpPost httpPost = new HttpPost(this.url);

				BasicHttpParams httpParameters = new BasicHttpParams();

				DefaultHttpClient hc = null;

				try {
					hc = new DefaultHttpClient(httpParameters);
					HttpResponse response = hc.execute(httpPost);

					// Only 200 counts as success, so a redirect or any other 2xx status reports
					// false.
					int httpStatusCode = response.getStatusLine().getStatusCode();
					SgpLog.debug(SgpNetworkUtils.TAG, "status: " + httpStatusCode + ", url: " + this.url);

					// OKの場合
					if (httpStatusCode == HttpStatus.SC_OK) {
						return true;
					}
				} catch (Exception e) {
					// A failed connection or request is printed and falls through to false, so the
					// listener gets false rather than no call.
					e.printStackTrace();
				} finally {
					if (hc != null) {
						// Runs on success, on failure and on exception, so the client's
						// connections are released in every case once a client exists.
						hc.getConnectionManager().shutdown();
					}
				}
				return false;
			}

			protected void deliverResult(Boolean result) {
				super.onPostExecute(result);

				// 通知
				this.listener.onAccessChecked(result.booleanValue());
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// The raw AsyncTask passes Object arrays; the cast relies on execute being given a
				// String array.
				return checkAccess((String[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				deliverResult((Boolean)result);
			}
		}.execute(new String[0]);
	}
}
