/* Stand-in for the IGAWorks Adpopcorn offer wall (see IgawCommon): it keeps whether the wall is open. */
package com.igaworks.adpopcorn;

import android.content.Context;

import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;

public class IgawAdpopcorn {
	private static boolean offerWallOpen = false;
	private static IAdPOPcornEventListener listener = null;

	/**
	 * This opens no screen, unlike the SDK, and the flag never goes back to false.
	 */
	public static void openOfferWall(Context context) {
		offerWallOpen = true;
	}

	public static boolean isOfferWallOpen() {
		return offerWallOpen;
	}

	public static void setSensorLandscapeEnable(Context context, boolean enable) {
	}

	public static void setEventListener(Context context, IAdPOPcornEventListener eventListener) {
		listener = eventListener;
	}
}
