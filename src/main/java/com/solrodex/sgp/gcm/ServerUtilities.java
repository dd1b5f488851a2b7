/*
 * Sends the GCM registration id, together with the signed-in user's termId and authCode from
 * SgpApplication, as a form-encoded POST to the game server's push/ path. Success is recorded with
 * GCMRegistrar so the device counts as registered on the server. Any other status, or an I/O
 * error, leaves that flag untouched and returns false.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Registers the device's GCM registration id with the game server.
 */
public final class ServerUtilities {

	private static final String TAG = ServerUtilities.class.getSimpleName();

	/**
	 * POSTs regId, termId and authCode to the game server's push/ API; true on 200 or 201, which
	 * also marks the device as registered on the server.
	 */
	public static boolean register(Context context, String regId) {
		SgpApplication application = SgpApplication.getInstance(context);
		String url = application.getConfig().getGsPostPath() + "push/";
		HttpURLConnection connection = null;
		try {
			// Each value is URL-encoded as UTF-8 so that characters such as & or = inside a value
			// cannot split the form fields; for example, "a b&c" becomes "a+b%26c".
			String body = "regId=" + encode(regId) + "&termId=" + encode(application.getTermId())
					+ "&authCode=" + encode(application.getAuthCode());
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("X-SOL-UA", SgpUtility.getUserAgent(context));
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			SgpLog.debug(TAG, "register status = " + status);
			// Only 200 and 201 count as success; a redirect or an error status falls through to
			// return false.
			if (status == 200 || status == 201) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}
		} catch (IOException e) {
			SgpLog.error(TAG, "register " + e.getMessage());
		} finally {
			// The connection stays null if building the URL or opening the connection failed,
			// hence the check before disconnecting.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	private static String encode(String value) throws IOException {
		// A missing value, such as an authCode not yet set, is sent as an empty field instead of
		// failing the encode.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
