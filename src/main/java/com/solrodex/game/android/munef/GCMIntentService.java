/*
 * Ties the shared push-message intent service base class to one fixed sender ID string.
 */
package com.solrodex.game.android.munef;

public class GCMIntentService extends com.solrodex.sgp.gcm.GCMIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
}
