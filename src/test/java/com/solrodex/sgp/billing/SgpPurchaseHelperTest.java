/*
 * Tests SgpPurchaseHelper against the PlayBillingService stub returned by TestSupport.installPlay.
 * setUp calls startSetup and idles the main looper so the service connection arrives before
 * mService is checked. It then completes two purchases in the stub that the helper must read and
 * consume. The tests check that getPurchases returns and consumes them, that consumeAllItems
 * consumes them, and how response codes are described.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.PlayBillingService;
import com.solrodex.sgp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpPurchaseHelperTest {

	private PlayBillingService play;
	private SgpPurchaseHelper helper;

	@Before
	public void setUp() throws Exception {
		play = TestSupport.installPlay();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = new SgpPurchaseHelper(activity);
		helper.startSetup(null);
		// Idling delivers the service connection; without it, mService would still be null at the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(helper.mService);
		play.completePurchase(activity.getPackageName(), "munef.coin100");
		play.completePurchase(activity.getPackageName(), "munef.coin550");
	}

	@Test
	public void getPurchasesReturnsAndConsumesWhatPlayHolds() {
		assertEquals(2, helper.getPurchases().size());
		// getPurchases also consumes what it returns, so the owned count drops from 2 to 0.
		assertEquals(0, play.getOwnedCount());
	}

	@Test
	public void consumeAllItemsConsumesWhatPlayHolds() {
		helper.consumeAllItems();
		assertEquals(0, play.getOwnedCount());
	}

	@Test
	public void responseCodesAreDescribed() {
		// Descriptions read "code:text". A positive code with no known text reads as Unknown, and
		// a negative one with no known text reads as Unknown IAB Helper Error.
		assertEquals("1:User Canceled", SgpPurchaseHelper.getResponseDescription(1));
		assertEquals("9:Unknown", SgpPurchaseHelper.getResponseDescription(9));
		assertEquals("-1005:User cancelled", SgpPurchaseHelper.getResponseDescription(-1005));
		assertEquals("-1011:Unknown IAB Helper Error", SgpPurchaseHelper.getResponseDescription(-1011));
	}
}
