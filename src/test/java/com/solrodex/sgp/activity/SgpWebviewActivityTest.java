/*
 * Tests the screen that hosts the game pages for a signed-in user. It covers the URL and header it
 * loads, how its WebViewClient routes links, load errors and out-of-date apps, the heartbeat that
 * hides and restores the view, the options menu and the Back key. setUp starts the server stub,
 * signs in, builds the activity and keeps its SgpWebView and that view's Robolectric shadow. The
 * tests read the last loaded URL, the headers and the reload and goBack counts from the shadow.
 * tearDown clears SgpDebugConf's static debug URL settings so a host chosen in one test does not
 * carry over into the next.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.web.SgpDebugConf;
import com.solrodex.sgp.web.SgpWebView;
import com.solrodex.stubs.GameServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SgpWebviewActivityTest {

	/**
	 * The base URL of the game server stub; expected page URLs are this string plus a path.
	 */
	static final String GS = "http://127.0.0.1:18080/";

	private SgpWebviewActivity web;
	private SgpWebView view;
	private ShadowWebView shadow;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
		web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		view = (SgpWebView) web.findViewById(R.id.sgpWebView);
		shadow = shadowOf(view);
	}

	@After
	public void tearDown() {
		SgpDebugConf.setUseDebugUrl(false);
		SgpDebugConf.setDebugUrl(null);
	}

	@Test
	public void opensTheTopPageWithTheUserAgentHeader() {
		// The top page is mypage/ plus the app's query parameters after a "?", and every load
		// carries the user agent in the X-SOL-UA header.
		assertEquals(GS + "mypage/" + app().getQueryParameters("?"), shadow.getLastLoadedUrl());
		assertEquals(SgpUtility.getUserAgent(web), shadow.getLastAdditionalHttpHeaders().get("X-SOL-UA"));
	}

	@Test
	public void gameServerLinksStayOtherLinksOpenOutsideAndAppLinksWithoutAppGoToTheStore() {
		WebViewClient client = shadow.getWebViewClient();
		// Returning true means the client handled the URL itself, and a game server link is loaded
		// in the same view with the same header.
		assertTrue(client.shouldOverrideUrlLoading(view, GS + "event/"));
		assertEquals(GS + "event/", shadow.getLastLoadedUrl());
		assertEquals(SgpUtility.getUserAgent(web), shadow.getLastAdditionalHttpHeaders().get("X-SOL-UA"));

		// A link to any other host is still consumed, but it is handed to an ACTION_VIEW intent
		// for outside apps.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/news"));
		Intent outside = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://example.com/news"), outside.getData());

		// A store activity that accepts https VIEW intents is registered and activity checking is
		// turned on. A custom scheme with no installed handler then cannot resolve, and the client
		// falls back to that app's store page, with one package id per known scheme.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, filter);
		shadowOf(app()).checkActivities(true);
		client.shouldOverrideUrlLoading(view, "kakaolink://send?msg=hi");
		assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk",
				shadowOf(web).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(view, "solmunef2://game.example/invite");
		assertEquals("https://play.google.com/store/apps/details?id=com.solrodex.game.android.munef2",
				shadowOf(web).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPageWithoutTitleFromAnOldAppAsksForTheNewVersion() {
		// A minimum version above this app's, together with a new SgpWebView that has loaded no
		// page and so has no title, makes onPageFinished show the new-version prompt.
		GameServer.setMinimumVersion("9.0");
		SgpWebView untitled = new SgpWebView(web, Robolectric.buildAttributeSet().build());
		shadow.getWebViewClient().onPageFinished(untitled, GS + "mypage/");
		AlertDialog dialog = TestSupport.waitForDialog(null);
		assertEquals(web.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION), message(dialog));
	}

	@Test
	public void aLoadErrorHidesTheViewAndReloadsUnlessTheHostIsUnreachable() {
		WebViewClient client = shadow.getWebViewClient();
		// ERROR_CONNECT (-6) hides the view and loads the failing URL again.
		client.onReceivedError(view, -6, "net::ERR_CONNECTION_REFUSED", GS + "event/");
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(GS + "event/", shadow.getLastLoadedUrl());

		// ERROR_HOST_LOOKUP (-2) is the unreachable-host case, so nothing is reloaded and the last
		// URL is still event/.
		client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", GS + "gacha/");
		assertEquals(GS + "event/", shadow.getLastLoadedUrl());

		// ERROR_UNKNOWN (-1) reloads like the other errors.
		client.onReceivedError(view, -1, "The connection was reset", GS + "shop/");
		assertEquals(GS + "shop/", shadow.getLastLoadedUrl());
	}

	@Test
	public void theHeartbeatHidesTheViewWhileTheServerFailsAndShowsItAgain() {
		// The heartbeat period is 1, and idling the main looper for one second lets a beat run.
		// waitFor then polls, because the hidden state does not follow immediately.
		web.startHeartbeat(1);
		GameServer.setMaintenance(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> view.getVisibility() == View.INVISIBLE);

		GameServer.setMaintenance(false);
		int reloads = shadow.getReloadInvocations();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> view.getVisibility() == View.VISIBLE);
		// Recovery must reload the page exactly once.
		assertEquals(reloads + 1, shadow.getReloadInvocations());
	}

	@Test
	public void optionsMenuGoesToTopOpensTheTestPurchaseAndChoosesTheWebHost() {
		// The test purchase item loads a fixed product path on the game server.
		shadowOf(web).clickMenuItem(R.id.sgpMenuTestPurchase);
		assertEquals(GS + "sol.0000093843.en76a15.c0008", shadow.getLastLoadedUrl());

		// The item with id sgpMenuItemSound opens a list dialog. Item 1 moves loadPage, goToTop
		// and in-view links to the localhost host, and item 0 moves them back to the default host.
		shadowOf(web).clickMenuItem(R.id.sgpMenuItemSound);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		web.loadPage("event/");
		assertEquals("http://localhost:18080/event/", shadow.getLastLoadedUrl());
		web.goToTop(view);
		assertEquals("http://localhost:18080/mypage/" + app().getQueryParameters("?"), shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost:18080/gacha/"));
		assertEquals("http://localhost:18080/gacha/", shadow.getLastLoadedUrl());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		web.loadPage("event/");
		assertEquals(GS + "event/", shadow.getLastLoadedUrl());

		// The to-top item restarts SgpTopActivity and finishes this screen, rather than loading
		// the top page in place.
		shadowOf(web).clickMenuItem(R.id.sgpMenuItemToTop);
		assertEquals(SgpTopActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void backGoesBackInTheWebHistoryElseAsksToExit() {
		shadow.setCanGoBack(true);
		// With history available, Back steps back once. Without history, it asks to confirm exit
		// instead of closing the screen. An ACTION_UP event alone is enough to trigger either
		// path.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());

		shadow.setCanGoBack(false);
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(web.getString(R.string.SGP_MSG_CONFIRM_EXIT), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
