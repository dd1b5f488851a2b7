/*
 * Launches the billing and OAuth screens for a result from a given activity, logging instead of
 * throwing when the launch fails. Billing uses request code 1 and the three OAuth entry points use
 * 2, 3 and 4, so the caller's result handler can tell them apart.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Intent;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;

public class SgpController {

    private static String TAG = SgpController.class.getSimpleName();
    public static int requestCodeFirst = 200;
    public static int requestCodeSecond = 201;

    public static void startBilling(Activity activity) {
		try {
			Intent intent = new Intent(activity.getApplication(),
					SgpBillingActivity.class);
			activity.startActivityForResult(intent,
					1);
		} catch (Exception exception) {
			SgpLog.debug(TAG, exception.getMessage());
		}
	}

	private static void startOauth(Activity activity, int requestCode) {
		SgpLog.debug(TAG, "startOauth requestCode = " + requestCode);
		try {
			Intent intent = new Intent(activity.getApplication(),
					SgpOauthActivity.class);
			// The request code is also put in the intent so the OAuth activity can read which
			// entry point started it.
			intent.putExtra("requestCode", requestCode);
            activity.startActivityForResult(intent, requestCode);
		} catch (Exception exception) {
			SgpLog.debug(TAG, exception.getMessage());
		}
	}

	public static void startOauthRequestTwo(Activity activity) {
		startOauth(activity, 2);
	}

	public static void startOauthRequestThree(Activity activity) {
		startOauth(activity, 3);
	}

	public static void startOauthRequestFour(Activity activity) {
		startOauth(activity, 4);
	}

}
