package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpController;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.oauth.SgpOauthGoogle;
import com.solrodex.stubs.GameServer;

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

	private static void addAccount(String name) {
		Account account = new Account(name, SgpOauthGoogle.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app())).addAccount(account);
		AccountManager.get(app()).setAuthToken(account, SgpOauthGoogle.AUTH_TOKEN_TYPE, "token");
	}

	/** The account screen as SgpController starts it for request 2, 3 or 4. */
	private static SgpOauthActivity open(int requestCode) {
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

	private static void tapAccount(SgpOauthActivity oauth, String name) {
		ListView list = (ListView) oauth.findViewById(R.id.sgpOauthListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Account) list.getAdapter().getItem(i)).name.equals(name)) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.sgpOauthBtn).performClick();
			}
		}
	}

	@Test
	public void linkingStoresTheGoogleIdAndReturnsIt() {
		addAccount("player@gmail.com");
		final SgpOauthActivity oauth = open(4);

		tapAccount(oauth, "player@gmail.com");
		waitFor(oauth::isFinishing);

		ShadowActivity shadow = shadowOf(oauth);
		assertEquals(201, shadow.getResultCode());
		assertEquals("player@gmail.com", shadow.getResultIntent().getStringExtra("googleId"));
		assertEquals("player@gmail.com", app().getAccountId());
	}

	@Test
	public void linkErrorsShowTheirMessageAndTheListCanBeTappedAgain() throws Exception {
		addAccount("player@gmail.com");
		final SgpOauthActivity oauth = open(4);
		GameServer.setMaintenance(true);

		tapAccount(oauth, "player@gmail.com");
		tapAccount(oauth, "player@gmail.com");
		AlertDialog first = TestSupport.waitForDialog(null);
		assertEquals(oauth.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:OA555", message(first));
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		GameServer.setMaintenance(false);
		app().setAccountInfo("wrong", null, null);
		tapAccount(oauth, "player@gmail.com");
		assertEquals(oauth.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN), message(TestSupport.waitForDialog(first)));
	}

	@Test
	public void aGoogleIdLinkedElsewhereIsOverTheLimit() {
		addAccount("limit-first@gmail.com");
		addAccount("limit-second@gmail.com");
		SgpOauthActivity first = open(4);
		tapAccount(first, "limit-first@gmail.com");
		waitFor(first::isFinishing);

		SgpOauthActivity second = open(4);
		tapAccount(second, "limit-second@gmail.com");
		assertEquals(second.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT), message(TestSupport.waitForDialog(null)));
	}

	@Test
	public void requestsTwoAndThreeReturnTheGoogleIdAndTheHeldTermId() {
		addAccount("player@gmail.com");
		for (int request = 2; request <= 3; request++) {
			final SgpOauthActivity oauth = open(request);
			tapAccount(oauth, "player@gmail.com");
			waitFor(oauth::isFinishing);
			assertEquals(0, shadowOf(oauth).getResultCode());
			assertEquals("player@gmail.com", shadowOf(oauth).getResultIntent().getStringExtra("googleId"));
			assertEquals(app().getTermId(), shadowOf(oauth).getResultIntent().getStringExtra("termId"));
		}
	}

	@Test
	public void withoutAGoogleAccountTheAlertClosesTheScreen() {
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
		oauth.findViewById(R.id.sgpOauthButtonCancel).performClick();
		assertTrue(oauth.isFinishing());
	}
}
