/*
 * Checks the data passed between screens. An SgpPfUser survives a Parcel round trip and rejects
 * JSON without a usable termId or authCode. Page scripts are built with their values quoted, and
 * the purchase callback list keeps only products Play knows. A Facebook logout closes the session,
 * and the version is read from the manifest.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.android.vending.PlayBillingService;
import com.facebook.Session;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.billing.SgpPurchaseHelper;
import com.solrodex.sgp.billing.util.SkuDetails;
import com.solrodex.sgp.web.SgpJavaScriptMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The users, product lists and page scripts the screens pass around.
 */
@RunWith(RobolectricTestRunner.class)
public class SgpDataTest {

	@Test
	public void aUserSurvivesAParcelAndNeedsATermIdAndAuthCode() throws Exception {
		SgpPfUser user = new SgpPfUser(new JSONObject("{\"termId\":\"1\",\"authCode\":\"a\",\"googleId\":\"g\","
				+ "\"invitationCode\":\"INV\",\"facebook_id\":\"f\"}"));
		user.continueFlag = true;
		Parcel parcel = Parcel.obtain();
		user.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, since writing left its position at the end.
		parcel.setDataPosition(0);
		SgpPfUser copy = SgpPfUser.CREATOR.createFromParcel(parcel);
		assertEquals(user.toString(), copy.toString());
		assertEquals("f", copy.getFacebookId());

		// An empty termId and a missing authCode must both throw JSONException; reaching the
		// AssertionError means the constructor accepted the input.
		for (String json : new String[] { "{\"termId\":\"\",\"authCode\":\"a\"}", "{\"termId\":\"1\"}" }) {
			try {
				new SgpPfUser(new JSONObject(json));
				throw new AssertionError(json);
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void pageScriptsQuoteTheirValues() throws Exception {
		// Null gives an empty quoted argument. The expected text shows a single quote escaped with
		// a backslash and the array [1] written as " 1 ".
		assertEquals("$solmare.nativeUtils.getPurchaseListCb('')", SgpJavaScriptMaker.makePurchaseListCbScript(null));
		assertEquals("$solmare.nativeUtils.getPurchaseListCb('{\"a\": 1 ,\"b\":\"it\\'s\"}')",
				SgpJavaScriptMaker.makePurchaseListCbScript(new JSONObject("{\"a\":[1],\"b\":\"it's\"}")));
		// Here the id is double-quoted with its inner quote escaped, and both the status and a
		// null value go in as quoted strings.
		assertEquals("$solmare.nativeUtils.execPurchaseCb(\"p\\\"1\",\"-1\", \"null\");",
				SgpJavaScriptMaker.makeExecPurchaseCbScript("p\"1", -1, null));
	}

	@Test
	public void theCallbackListNamesEachPlayProductByItsId() throws Exception {
		TestSupport.startServer();
		PlayBillingService play = TestSupport.installPlay();
		SgpTopActivity activity = TestSupport.signIn();
		SgpPurchaseHelper helper = new SgpPurchaseHelper(activity);
		helper.startSetup(null);
		// Setup completes through the main looper, so the looper must be idled before querying.
		ShadowLooper.idleMainLooper();

		Bundle query = helper.createItemIdBundle(new ArrayList<String>(Arrays.asList("munef.coin100", "munef.none")));
		// Of the two ids, only munef.coin100 comes back, keyed by id with its name and price. A
		// null helper or a null map gives null, and Play ends the test with nothing owned.
		JSONObject list = activity.createCallBackList(helper, query, null);
		assertEquals("{\"munef.coin100\":{\"name\":\"100コイン (Munef)\",\"price\":\"¥120\"}}", list.toString());
		assertNull(activity.createCallBackList(null, query, null));
		assertNull(activity.createCallBackList((HashMap<String, SkuDetails>) null, null));
		assertTrue(play.getOwnedCount() == 0);
	}

	@Test
	public void facebookLogoutClosesAnOpenSession() {
		Session session = Session.open("token");
		SgpTopActivity activity = Robolectric.buildActivity(SgpTopActivity.class).get();
		activity.doFacebookLogout();
		assertTrue(session.isClosed());
		assertNull(session.getAccessToken());
	}

	@Test
	public void theVersionComesFromTheManifest() {
		assertEquals("1.0.0", SgpVersionUtils.getInstance(app()).getVersionName());
		assertEquals(1, SgpVersionUtils.getInstance(app()).getVersionCode());
	}
}
