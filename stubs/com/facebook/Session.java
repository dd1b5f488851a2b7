/*
 * Stand-in for the Facebook SDK's login session (a sign-in service, not served here as a jar): a
 * session opened by open() stays active until closed.
 */
package com.facebook;

public class Session {
	private static Session activeSession = null;
	private boolean closed = false;
	private String token;

	private Session(String token) {
		this.token = token;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session open(String token) {
		activeSession = new Session(token);
		return activeSession;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getAccessToken() {
		return token;
	}

	public void closeAndClearTokenInformation() {
		closed = true;
		token = null;
	}
}
