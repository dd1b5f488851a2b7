/*
 * Stand-in for the Tapjoy SDK's placement (see Tapjoy): a request while connected makes the content
 * available and ready; showing it reports the show to the listener.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;
	private boolean contentAvailable = false;
	private int shows = 0;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	/**
	 * Unlike the SDK, which fetches over the network, this always makes content available and
	 * reports success and ready at once.
	 */
	public void requestContent() {
		if (!Tapjoy.isConnected()) {
			listener.onRequestFailure(this, new TJError(0, "not connected"));
			return;
		}
		contentAvailable = true;
		listener.onRequestSuccess(this);
		listener.onContentReady(this);
	}

	public boolean isContentAvailable() {
		return contentAvailable;
	}

	public boolean isContentReady() {
		return contentAvailable;
	}

	/**
	 * Nothing is displayed and onContentDismiss is never called, unlike the SDK.
	 */
	public void showContent() {
		if (contentAvailable) {
			shows++;
			listener.onContentShow(this);
		}
	}

	public int getShowCount() {
		return shows;
	}
}
