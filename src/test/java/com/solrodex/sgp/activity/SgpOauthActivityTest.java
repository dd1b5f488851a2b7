/*
 * Tests SgpOauthActivity with Google accounts added to the shadow AccountManager, started through
 * SgpController as request 2, 3 or 4. Request 4 links the picked Google ID to the signed-in
 * player, and requests 2 and 3 return it with the current termId. SgpWebviewActivity uses the
 * result to switch players. linkThenInstallAgain and pickOnTheAccountScreen chain these screens by
 * passing intents and results between their shadows. The cases cover success, server failures,
 * unknown IDs, the one-ID-per-player limit, having no account and cancelling.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpController;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.oauth.SgpOauthGoogle;
import com.solrodex.stubs.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SgpOauthActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
	}

	/**
	 * The account gets SgpOauthGoogle's type and an auth token of its token type, so a token
	 * lookup for it returns "token".
	 */
	private static void addAccount(String name) {
		Account account = new Account(name, SgpOauthGoogle.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app())).addAccount(account);
		AccountManager.get(app()).setAuthToken(account, SgpOauthGoogle.AUTH_TOKEN_TYPE, "token");
	}

	/** The account screen as SgpController starts it for request 2, 3 or 4. */
	private static SgpOauthActivity open(int requestCode) {
		// A plain Activity calls SgpController, and the Intent it started is used to build the
		// account screen, so the extras match what the app sends. Any code other than 2 or 3 gives
		// request four.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		if (requestCode == 2) {
			SgpController.startOauthRequestTwo(caller);
		} else if (requestCode == 3) {
			SgpController.startOauthRequestThree(caller);
		} else {
			SgpController.startOauthRequestFour(caller);
		}
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SgpOauthActivity.class, intent).setup().get();
	}

	/**
	 * Matches rows by the Account that getItem returns and clicks the button in a row view built
	 * from the adapter. Every row with that name is clicked.
	 */
	private static void tapAccount(SgpOauthActivity oauth, String name) {
		ListView list = (ListView) oauth.findViewById(R.id.sgpOauthListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Account) list.getAdapter().getItem(i)).name.equals(name)) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.sgpOauthBtn).performClick();
			}
		}
	}

	/** Links name to the signed-in player, then signs a new player in, as another install would. */
	private static JSONObject linkThenInstallAgain(String name) throws Exception {
		// The holder's server record is read before termId and account info are cleared, which
		// makes signIn register a new player.
		SgpOauthActivity link = open(4);
		tapAccount(link, name);
		waitFor(link::isFinishing);
		JSONObject holder = GameServer.findUser(app().getTermId());
		app().setTermId(null);
		app().setAccountInfo(null, null, null);
		TestSupport.signIn();
		return holder;
	}

	/** Picks name on the account screen the game screen opened and hands the result back to it. */
	private static void pickOnTheAccountScreen(SgpWebviewActivity web, String name) {
		// The result goes back to web with the intent it started. Intents started on the way are
		// cleared first, so the next getNextStartedActivity only sees what web starts.
		ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
		SgpOauthActivity oauth = Robolectric.buildActivity(SgpOauthActivity.class, request.intent).setup().get();
		tapAccount(oauth, name);
		waitFor(oauth::isFinishing);
		shadowOf(app()).clearNextStartedActivities();
		shadowOf(web).receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	@Test
	public void changingToALinkedGoogleAccountSignsInAsItsPlayer() throws Exception {
		addAccount("alice@gmail.com");
		JSONObject alice = linkThenInstallAgain("alice@gmail.com");
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		WebView page = (WebView) web.findViewById(R.id.sgpWebView);
		// A "change_account" JS alert opens a confirm dialog, and its positive button starts the
		// account screen for result.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "change_account", new JsResult(result -> { }));
		TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		pickOnTheAccountScreen(web, "alice@gmail.com");

		waitFor(web::isFinishing);
		// After the switch the app holds the linked player's termId, invitation code and the
		// picked Google ID.
		assertEquals(alice.getString("termId"), app().getTermId());
		assertEquals(alice.getString("invitationCode"), app().getInvitationCode());
		assertEquals("alice@gmail.com", app().getAccountId());
		// web then starts SgpTopActivity, which opens the web view again with the new player's
		// termId and authCode in the mypage URL.
		SgpTopActivity top = Robolectric.buildActivity(SgpTopActivity.class, shadowOf(app()).getNextStartedActivity())
				.setup().get();
		waitFor(top::isFinishing);
		SgpWebviewActivity again = Robolectric.buildActivity(SgpWebviewActivity.class,
				shadowOf(top).getNextStartedActivity()).setup().get();
		assertEquals("http://127.0.0.1:18080/mypage/?termId=" + alice.getString("termId") + "&authCode="
				+ alice.getString("authCode"), shadowOf((WebView) again.findViewById(R.id.sgpWebView)).getLastLoadedUrl());
	}

	@Test
	public void changingToAGoogleIdNoPlayerHoldsShowsTheErrorAndKeepsThePlayer() {
		addAccount("nobody@gmail.com");
		String termId = app().getTermId();
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		SgpController.startOauthRequestTwo(web);
		// a cancelled account screen (its cancel button returns no data) changes nothing
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		SgpController.startOauthRequestTwo(web);
		pickOnTheAccountScreen(web, "nobody@gmail.com");

		// A Google ID that no player holds shows the unknown-account message, and the screen and
		// player stay as they were.
		assertEquals(web.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN), message(TestSupport.waitForDialog(null)));
		assertEquals(termId, app().getTermId());
		assertFalse(web.isFinishing());
	}

	@Test
	public void linkingStoresTheGoogleIdAndReturnsIt() {
		addAccount("player@gmail.com");
		final SgpOauthActivity oauth = open(4);

		tapAccount(oauth, "player@gmail.com");
		waitFor(oauth::isFinishing);

		ShadowActivity shadow = shadowOf(oauth);
		// Request 4 finishes with result code 201 and saves the linked ID as the app's account ID.
		assertEquals(201, shadow.getResultCode());
		assertEquals("player@gmail.com", shadow.getResultIntent().getStringExtra("googleId"));
		assertEquals("player@gmail.com", app().getAccountId());
	}

	@Test
	public void linkErrorsShowTheirMessageAndTheListCanBeTappedAgain() throws Exception {
		addAccount("player@gmail.com");
		final SgpOauthActivity oauth = open(4);
		GameServer.setMaintenance(true);

		// The second tap comes while the first request is still failing, and only one dialog is
		// shown; its code is OA555.
		tapAccount(oauth, "player@gmail.com");
		tapAccount(oauth, "player@gmail.com");
		AlertDialog first = TestSupport.waitForDialog(null);
		assertEquals(oauth.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:OA555", message(first));
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		GameServer.setMaintenance(false);
		// A wrong auth code makes the server answer that the account is unknown.
		// waitForDialog(first) requires a dialog newer than the first one.
		app().setAccountInfo("wrong", null, null);
		tapAccount(oauth, "player@gmail.com");
		assertEquals(oauth.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN), message(TestSupport.waitForDialog(first)));
	}

	@Test
	public void aSecondGoogleIdOrOneAnotherPlayerHoldsIsOverTheLimit() throws Exception {
		addAccount("limit-first@gmail.com");
		addAccount("limit-second@gmail.com");
		// The first ID now belongs to another player, so linking it again hits the limit. Both the
		// app's account ID and the server's googleId stay empty.
		linkThenInstallAgain("limit-first@gmail.com");
		SgpOauthActivity held = open(4);
		tapAccount(held, "limit-first@gmail.com");
		AlertDialog dialog = TestSupport.waitForDialog(null);
		assertEquals(held.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT), message(dialog));
		assertEquals("", app().getAccountId());
		assertEquals("", GameServer.findUser(app().getTermId()).getString("googleId"));

		// The new player links the second ID, after which a second link attempt for that player
		// also hits the limit.
		SgpOauthActivity first = open(4);
		tapAccount(first, "limit-second@gmail.com");
		waitFor(first::isFinishing);
		SgpOauthActivity second = open(4);
		tapAccount(second, "limit-first@gmail.com");
		assertEquals(second.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT), message(TestSupport.waitForDialog(dialog)));
	}

	@Test
	public void requestsTwoAndThreeReturnTheGoogleIdAndTheHeldTermId() {
		addAccount("player@gmail.com");
		for (int request = 2; request <= 3; request++) {
			final SgpOauthActivity oauth = open(request);
			tapAccount(oauth, "player@gmail.com");
			waitFor(oauth::isFinishing);
			// Requests 2 and 3 finish with result code 0 and return the Google ID with the
			// signed-in termId.
			assertEquals(0, shadowOf(oauth).getResultCode());
			assertEquals("player@gmail.com", shadowOf(oauth).getResultIntent().getStringExtra("googleId"));
			assertEquals(app().getTermId(), shadowOf(oauth).getResultIntent().getStringExtra("termId"));
		}
	}

	@Test
	public void withoutAGoogleAccountTheAlertClosesTheScreen() {
		// With no account added, the screen shows the no-account dialog, and its positive button
		// finishes it.
		SgpOauthActivity oauth = open(4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(oauth.getString(R.string.SGP_MSG_ERR_ACCOUNT_NONE), message(dialog));
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(oauth.isFinishing());
	}

	@Test
	public void cancelLeavesTheScreen() {
		addAccount("player@gmail.com");
		SgpOauthActivity oauth = open(4);
		// Cancel finishes the screen directly.
		oauth.findViewById(R.id.sgpOauthButtonCancel).performClick();
		assertTrue(oauth.isFinishing());
	}
}
