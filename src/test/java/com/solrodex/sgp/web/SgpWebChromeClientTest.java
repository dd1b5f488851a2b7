/*
 * Sends the page's command strings to the WebChromeClient that SgpWebviewActivity installs on its
 * SgpWebView, as the text of JavaScript alerts or confirms. It checks the screens started and
 * their request codes, sound and its saved setting, the clipboard, offer walls, the movie,
 * restart, page loads, and the purchase list and a full purchase through PlayBillingService. Each
 * test signs in against GameServer first. Static recorders that outlive a test are read only past
 * the size they had before it.
 */
package com.solrodex.sgp.web;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.android.vending.PlayBillingService;
import com.facebook.AppEventsLogger;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import it.partytrack.sdk.Track;

import java.util.List;

import jp.appAdForce.android.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The page's JavaScript commands (alert and confirm texts), driven as the WebView engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class SgpWebChromeClientTest {

	private PlayBillingService play;
	private SgpWebviewActivity web;
	private SgpWebView view;
	private WebChromeClient chrome;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Tapjoy's static connected field lives on between tests, so it is set back to false
		// before sign-in.
		ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		TestSupport.signIn();
		// The billing service is kept so the purchase test can complete a checkout by hand.
		play = TestSupport.installPlay();
		web = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		view = (SgpWebView) web.findViewById(R.id.sgpWebView);
		chrome = shadowOf(view).getWebChromeClient();
	}

	@After
	public void tearDown() {
		// heartCounterEnabled is static and utilityCommandsDoTheirWork turns it on, so it is reset
		// here for later tests.
		SgpBaseActivity.heartCounterEnabled = false;
	}

	/** A JsResult that records "confirm" or "cancel". */
	private static JsResult result(final StringBuilder answer) {
		return new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				answer.append(result.getResult() ? "confirm" : "cancel");
			}
		});
	}

	private String alert(String message) {
		StringBuilder answer = new StringBuilder();
		// onJsAlert must report the alert as handled. The returned text is what the client has
		// done with the result so far, and it is empty if the result is still open.
		assertTrue(chrome.onJsAlert(view, "", message, result(answer)));
		return answer.toString();
	}

	private int startedForResult() {
		// Robolectric hands out each started activity only once, so every call reads the next one
		// in order.
		return shadowOf(web).getNextStartedActivityForResult().requestCode;
	}

	private List<?> players(String field) {
		return ReflectionHelpers.getField(app().getSoundManager(web), field);
	}

	@Test
	public void accountAndBillingCommandsOpenTheirScreens() {
		// With no Google id linked, regist_account confirms the alert and starts request 4.
		assertEquals("confirm", alert("regist_account"));
		assertEquals(4, startedForResult());
		alert("start_billing");
		ShadowActivity.IntentForResult billing = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(SgpBillingActivity.class.getName(), billing.intent.getComponent().getClassName());
		assertEquals(1, billing.requestCode);

		// change_account first asks with the SGP_MSG_CONFIRM_LINK dialog, and only its OK starts
		// SgpOauthActivity with request 3.
		alert("change_account");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.SGP_MSG_CONFIRM_LINK), message(confirm));
		TestSupport.click(confirm, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult oauth = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(SgpOauthActivity.class.getName(), oauth.intent.getComponent().getClassName());
		assertEquals(3, oauth.requestCode);

		// Once a Google id is set, regist_account shows SGP_MSG_ERR_ACCOUNT_LINKED filled in with
		// that id. change_account then starts request 3 without the test pressing any dialog.
		app().setGoogleId("player@gmail.com");
		alert("regist_account");
		assertEquals(String.format(web.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED), "player@gmail.com"),
				message(ShadowAlertDialog.getLatestAlertDialog()));
		alert("change_account");
		assertEquals(3, startedForResult());
	}

	@Test
	public void soundCommandsPlayAndStopAndSaveTheSetting() {
		alert("play_bgm:sgp_se_test");
		assertEquals(1, players("bgmPlayers").size());
		alert("stop_bgm");
		assertEquals(0, players("bgmPlayers").size());
		alert("play_se:sgp_se_test");
		assertEquals(1, players("sePlayers").size());
		alert("stop_se");
		assertEquals(0, players("sePlayers").size());

		// sound_off stores "1" under ".sound_off" and sound_on removes it. get_sound is asked
		// through onJsConfirm and, with sound on, completes the result as confirm.
		alert("sound_off");
		assertEquals("1", SgpUtility.loadData(web, ".sound_off", false));
		alert("sound_on");
		assertNull(SgpUtility.loadData(web, ".sound_off", false));
		StringBuilder answer = new StringBuilder();
		chrome.onJsConfirm(view, "", "get_sound", result(answer));
		assertEquals("confirm", answer.toString());
	}

	@Test
	public void utilityCommandsDoTheirWork() {
		// The text after the colon is what lands on the clipboard.
		alert("to_clipboard:INVITE42");
		ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("INVITE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		alert("view_offer_wall");
		TJPlacement placement = ReflectionHelpers.getField(app().getIgawManager(), "offerwallPlacement");
		assertEquals(1, placement.getShowCount());
		alert("view_offer_wall_adbrix");
		// IgawAdpopcorn's open flag is static and never reset, so this holds once any test in the
		// run has opened the wall.
		assertTrue(IgawAdpopcorn.isOfferWallOpen());

		alert("play_movie:sgp_opening");
		Intent movie = shadowOf(web).getNextStartedActivity();
		assertEquals(SgpMovieActivity.class.getName(), movie.getComponent().getClassName());
		assertEquals("sgp_opening", movie.getStringExtra("play_file"));
		// The movie screen is built from the intent that play_movie sent. A back key release
		// finishes it and shows no alert dialog.
		SgpMovieActivity screen = Robolectric.buildActivity(SgpMovieActivity.class, movie).setup().get();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		alert("restart");
		// restart starts SgpTopActivity from the application, so the app's shadow, not the
		// activity's, records it.
		Intent restart = shadowOf(app()).getNextStartedActivity();
		assertEquals(SgpTopActivity.class.getName(), restart.getComponent().getClassName());

		// Starting on event/ shows that goToTop loads mypage/ with the query parameters rather
		// than reloading the current page.
		view.loadPage("event/");
		alert("goToTop");
		assertEquals("http://127.0.0.1:18080/mypage/" + app().getQueryParameters("?"), shadowOf(view).getLastLoadedUrl());
		alert("clear_history");
		assertTrue(shadowOf(view).wasClearHistoryCalled());

		// A heartbeat shows its number as a toast only while heartCounterEnabled is on.
		// Robolectric clears toasts between tests, so null means none was shown here.
		alert("heartbeat:5");
		assertNull(ShadowToast.getTextOfLatestToast());
		SgpBaseActivity.heartCounterEnabled = true;
		alert("heartbeat:5");
		assertEquals("5", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseCommandsAnswerThePage() throws Exception {
		alert("get_purchaseList");
		// The list arrives later as a javascript: URL that calls getPurchaseListCb with a JSON
		// object keyed by product id, each entry holding a name and price. munef.coin1200 must not
		// be in it.
		TestSupport.waitFor(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
		String list = shadowOf(view).getLastLoadedUrl();
		assertTrue(list, list.startsWith("javascript:$solmare.nativeUtils.getPurchaseListCb('{"));
		assertTrue(list.contains("\"munef.coin100\":{\"name\":\"100コイン (Munef)\",\"price\":\"¥120\"}"));
		assertFalse(list.contains("munef.coin1200"));

		// Track, AppEventsLogger and the adjust packages keep every event in static lists, so only
		// entries past these sizes belong to this purchase.
		int track = Track.getSent().size();
		int facebook = AppEventsLogger.getSent().size();
		int adjust = TestSupport.adjustPackages.size();
		alert("execPurchase:munef.coin100");
		// execPurchase launches Play's buy intent through an intent sender. The checkout's result
		// is then passed to the protected onActivityResult by reflection, with request 1001 and
		// the intent built by completePurchase.
		assertNotNull(shadowOf(web).getLastIntentSenderRequest());
		ReflectionHelpers.callInstanceMethod(web, "onActivityResult", ClassParameter.from(int.class, 1001),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, play.completePurchase(web.getPackageName(), "munef.coin100")));
		// The page is called back with the product, the server's 201 and the server's message
		// built from the product name.
		TestSupport.waitFor(() -> shadowOf(view).getLastLoadedUrl().contains("execPurchaseCb"));
		assertEquals("javascript:$solmare.nativeUtils.execPurchaseCb(\"munef.coin100\",\"201\", \"100コインを購入しました。\");",
				shadowOf(view).getLastLoadedUrl());
		// the purchase is tracked by each SDK, in yen
		assertEquals("[payment:munef.coin100:120JPYx1]", Track.getSent().subList(track, Track.getSent().size()).toString());
		// The listed "¥120" becomes 120 in each tracker: "120JPY" for Facebook, _price=120 in the
		// Fox LTV event next to the auth code, and 120.00000 JPY in adjust's coins1 event.
		assertTrue(AppEventsLogger.getSent().subList(facebook, AppEventsLogger.getSent().size()).contains("purchase:120JPY"));
		AdManager fox = ReflectionHelpers.getField(app().getIgawManager(), "foxAdManager");
		assertTrue(fox.getSent().contains("ltv:1:" + app().getAuthCode() + ":{_sku=munef.coin100, _price=120}"));
		TestSupport.waitFor(() -> TestSupport.adjustPackages.subList(adjust, TestSupport.adjustPackages.size())
				.toString().contains("event(120.00000 JPY, 'coins1')"));
	}

	@Test
	public void otherConfirmTextsAskOkOrCancel() {
		StringBuilder answer = new StringBuilder();
		JsResult result = result(answer);
		// Any other text opens an OK/Cancel dialog with that text as its message. The result stays
		// open until a button is pressed, and Cancel cancels it.
		chrome.onJsConfirm(view, "", "削除しますか？", result);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("削除しますか？", message(dialog));
		assertFalse(shadowOf(result).wasCancelled());
		TestSupport.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(result).wasCancelled());
	}
}
