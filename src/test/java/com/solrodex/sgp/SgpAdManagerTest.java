package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import it.partytrack.sdk.Track;

import java.util.List;

import jp.appAdForce.android.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SgpAdManagerTest {

	private SgpTopActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
		IgawCommon.endSession();
		activity = TestSupport.signIn();
	}

	private SgpAdManager initialize(String... settings) {
		TestSupport.overrideConfig(TestSupport.settings(settings));
		activity.sgpConfig = app().getConfig();
		SgpAdManager ads = new SgpAdManager();
		ads.initialize(activity);
		return ads;
	}

	@Test
	public void onlyTheSdksWithSettingsAreOnAndTheyGetTheEvents() {
		SgpAdManager ads = initialize("FACEBOOK_APPID", "fb-app", "PARTYTRACK_APP_ID", "1234", "PARTYTRACK_KEY",
				"pt-key", "APPADFORCE_APP_ID", "fox-app", "IGAW_APP_KEY", "igaw-app", "IGAW_HASH_KEY", "igaw-hash",
				"PARTYTRACK_EVENT_NEWUSER", "77", "ADJUST_APP_TOKEN", "abcdefghijkl", "ADJUST_NEWUSER_EVENT_TOKEN", "ev1234",
				"ADJUST_CUSTOM_EVENT_TOKEN", "ev5678");
		assertTrue(Track.isStarted());
		assertTrue((Boolean) ReflectionHelpers.getField(ads, "adjustEnabled"));
		assertTrue(ads.isAdbrixEnabled());
		AdManager fox = ReflectionHelpers.getField(ads, "foxAdManager");
		assertTrue(fox.getSent().get(0).endsWith(":" + app().getAuthCode()));

		int track = Track.getSent().size();
		int facebook = AppEventsLogger.getSent().size();
		ads.trackInstall(activity, app().getAuthCode());
		ads.trackPurchase(activity, app().getAuthCode(), "munef.coin100", 120, "GPA.1", null, null);
		List<String> tracked = Track.getSent().subList(track, Track.getSent().size());
		assertEquals("[event:77, payment:munef.coin100:120JPYx1]", tracked.toString());
		List<String> logged = AppEventsLogger.getSent().subList(facebook, AppEventsLogger.getSent().size());
		assertEquals("[fb_mobile_complete_registration, purchase:120JPY]", logged.toString());

		ads.onResume(activity);
		assertTrue(IgawCommon.isSessionStarted());
		assertTrue(AppEventsLogger.getSent().contains("activate:fb-app"));
		ads.onPause(activity);
		assertFalse(IgawCommon.isSessionStarted());
	}

	@Test
	public void withoutSettingsNoSdkIsOn() {
		SgpAdManager ads = initialize();
		assertFalse(ads.isAdbrixEnabled());
		assertFalse((Boolean) ReflectionHelpers.getField(ads, "adjustEnabled"));
		assertNull(ReflectionHelpers.getField(ads, "foxAdManager"));
		int facebook = AppEventsLogger.getSent().size();
		ads.trackInstall(activity, app().getAuthCode());
		assertEquals(facebook, AppEventsLogger.getSent().size());
		ads.onResume(activity);
		assertFalse(IgawCommon.isSessionStarted());
		ads.connectTapjoy();
		assertFalse(Tapjoy.isConnected());
	}

	@Test
	public void offerWallsOpenForTheUser() {
		SgpAdManager ads = initialize("TAPJOY_SDK_KEY", "tapjoy-key");
		ads.connectTapjoy();
		assertEquals(app().getAuthCode(), Tapjoy.getUserID());
		ads.showOfferWall();
		TJPlacement placement = ReflectionHelpers.getField(ads, "offerwallPlacement");
		assertEquals(1, placement.getShowCount());

		ads.showAdpopcornOfferWall();
		assertTrue(IgawAdpopcorn.isOfferWallOpen());
		assertEquals(app().getAuthCode(), IgawCommon.getUserId());
	}
}
