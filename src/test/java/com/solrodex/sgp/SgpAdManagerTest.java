/*
 * Checks how SgpAdManager drives the advertising and analytics SDKs, reading what each SDK
 * recorded. It covers which SDKs a config turns on, which install and purchase events reach them,
 * session start and stop on resume and pause, and opening the offer walls for the signed-in user.
 * Each test signs in first so the manager sees a known authCode.
 */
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
		activity = TestSupport.signIn();
		// SDK state is static and outlives a test in the same JVM, so Tapjoy's connection flag and
		// the IGAW session are reset before each test.
		ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
		IgawCommon.endSession();
	}

	/** A manager as a later start makes it (the user is known), with the shipped settings but for these. */
	private SgpAdManager initialize(String... settings) {
		// Arguments come in key, value pairs, and the config must be swapped before initialize,
		// which reads it.
		if (settings.length > 0) {
			activity.sgpConfig = TestSupport.overrideConfig(TestSupport.settings(settings));
		}
		SgpAdManager ads = new SgpAdManager();
		ads.initialize(activity);
		return ads;
	}

	@Test
	public void theShippedSettingsTurnEachSdkOnAndTheyGetTheEvents() {
		SgpAdManager ads = initialize();
		assertTrue(Track.isStarted());
		assertTrue((Boolean) ReflectionHelpers.getField(ads, "adjustEnabled"));
		assertTrue(ads.isAdbrixEnabled());
		AdManager fox = ReflectionHelpers.getField(ads, "foxAdManager");
		assertTrue(fox.getSent().get(0).endsWith(":" + app().getAuthCode()));

		// Sizes are taken first so that only events sent by the two calls below are compared, not
		// those sent during sign-in or initialize.
		int track = Track.getSent().size();
		int facebook = AppEventsLogger.getSent().size();
		ads.trackInstall(activity, app().getAuthCode());
		ads.trackPurchase(activity, app().getAuthCode(), "munef.coin100", 120, "GPA.1", null, null);
		List<String> tracked = Track.getSent().subList(track, Track.getSent().size());
		assertEquals("[event:56, payment:munef.coin100:120JPYx1]", tracked.toString());
		List<String> logged = AppEventsLogger.getSent().subList(facebook, AppEventsLogger.getSent().size());
		assertEquals("[fb_mobile_complete_registration, purchase:120JPY]", logged.toString());

		// onResume starts the IGAW session and logs a Facebook activate for the app id; onPause
		// ends the session.
		ads.onResume(activity);
		assertTrue(IgawCommon.isSessionStarted());
		assertTrue(AppEventsLogger.getSent().contains("activate:100000000000001"));
		ads.onPause(activity);
		assertFalse(IgawCommon.isSessionStarted());
	}

	@Test
	public void withoutSettingsNoSdkIsOn() {
		// An empty string counts as unset for every SDK key, so no SDK starts and later calls into
		// them send nothing.
		SgpAdManager ads = initialize("FACEBOOK_APPID", "", "PARTYTRACK_APP_ID", "", "APPADFORCE_APP_ID", "",
				"ADJUST_APP_TOKEN", "", "IGAW_APP_KEY", "", "TAPJOY_SDK_KEY", "");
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
		SgpAdManager ads = initialize();
		ads.connectTapjoy();
		// Tapjoy and IGAW are both given the user's authCode as the user id.
		assertEquals(app().getAuthCode(), Tapjoy.getUserID());
		assertTrue(ads.isOfferWallReady());
		ads.showOfferWall();
		TJPlacement placement = ReflectionHelpers.getField(ads, "offerwallPlacement");
		assertEquals(1, placement.getShowCount());

		ads.showAdpopcornOfferWall();
		assertTrue(IgawAdpopcorn.isOfferWallOpen());
		assertEquals(app().getAuthCode(), IgawCommon.getUserId());
	}
}
