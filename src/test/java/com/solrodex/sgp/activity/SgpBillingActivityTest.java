/*
 * Drives SgpBillingActivity against GameServer and PlayBillingService, which setUp starts, signs
 * in and installs. open builds the screen and waits for its load to end or for an error dialog.
 * Purchases are completed by asking play for the result Intent and feeding it to the activity's
 * onActivityResult through result. The checks cover the receipt sent to the server, the balance,
 * the consumed item and the error codes shown for each failure.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static com.solrodex.sgp.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.PlayBillingService;
import com.solrodex.sgp.R;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.billing.SgpGMReceiptSender;
import com.solrodex.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SgpBillingActivityTest {

	/**
	 * Tests complete purchases on this instance and count what it still owns.
	 */
	private PlayBillingService play;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
		play = TestSupport.installPlay();
	}

	private SgpBillingActivity open() {
		final SgpBillingActivity billing = Robolectric.buildActivity(SgpBillingActivity.class).setup().get();
		// On failure a dialog appears and the progress view may never hide, so either condition
		// ends the wait.
		waitFor(() -> billing.findViewById(R.id.sgpBillingProgress).getVisibility() == View.GONE
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return billing;
	}

	/**
	 * The row is built straight from the adapter, so no layout pass is needed. Position 0 is the
	 * balance row and the products follow.
	 */
	private static View row(SgpBillingActivity billing, int position) {
		ListView list = (ListView) billing.findViewById(R.id.sgpBillingListView);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Calls onActivityResult by reflection with request code 1001, the same code in every test, as
	 * if the purchase screen had returned.
	 */
	private static void result(Activity activity, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
				ClassParameter.from(int.class, 1001), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
	}

	@Test
	public void listsTheProductsOnSaleWithTheirCoinsAndTheBalance() {
		SgpBillingActivity billing = open();

		ListView list = (ListView) billing.findViewById(R.id.sgpBillingListView);
		// Three rows: the balance and the two products installPlay added.
		assertEquals(3, list.getAdapter().getCount());
		View first = row(billing, 1);
		assertEquals("¥120", ((Button) first.findViewById(R.id.sgpBillingBtn)).getText().toString());
		// The title "100コイン (Munef)" is shown without its bracketed part. The sub-item keeps the
		// trailing space that is left when that part is cut off.
		assertEquals("100コイン", text(first, R.id.sgpBillingItem));
		assertEquals("100コイン ", text(first, R.id.sgpBillingSubItem));
		assertEquals("550コイン", text(row(billing, 2), R.id.sgpBillingItem));
		// "balance" sorts before "munef..."
		assertEquals(billing.getString(R.string.SGP_CAPTION_BALANCE_COIN).replace("%1$d", "0"),
				text(row(billing, 0), R.id.sgpBillingItem));

		// The adapter reads the record when a row view is built, so setting status 9 and building
		// row 2 again shows the preparation caption with no buy button.
		billing.purchaseHelper.getPfSkuRecords().get("munef.coin550").status = 9;
		View preparing = row(billing, 2);
		assertEquals(billing.getString(R.string.SGP_CAPTION_IN_PREPARATION), text(preparing, R.id.sgpBillingItem));
		assertEquals(View.GONE, preparing.findViewById(R.id.sgpBillingBtn).getVisibility());

		billing.findViewById(R.id.sgpBillingButtonCancel).performClick();
		assertTrue(billing.isFinishing());
	}

	@Test
	public void layoutTwoShowsTheCharacterMessageWithTheBalanceAndTheNotes() {
		// Both billing drawables are set for this test's layout, with the character message and
		// notes views checked below.
		TestSupport.overrideConfig(TestSupport.settings("DRAWABLE_BILLING_FACE", "sgp_app_icon",
				"DRAWABLE_BILLING_LINE", "sgp_list_bg"));
		SgpBillingActivity billing = open();

		// The character message, a blank line, then the balance caption with 0 coins.
		assertEquals(app().getConfig().getConfigString("CAPTION_BILLING_CHAR_MESSAGE") + "\n\n"
				+ billing.getString(R.string.SGP_CAPTION_BALANCE_COIN).replace("%1$d", "0"),
				text(billing.getWindow().getDecorView(), R.id.sgpBillingCharMessage));
		assertEquals(billing.getString(R.string.SGP_CAPTION_BILLING_NOTES1) + "\n\n"
				+ billing.getString(R.string.SGP_CAPTION_BILLING_NOTES2) + "\n\n"
				+ billing.getString(R.string.SGP_CAPTION_BILLING_NOTES3),
				text(billing.getWindow().getDecorView(), R.id.sgpBillingAttention));
	}

	@Test
	public void buyingSendsTheReceiptConsumesItAndShowsTheServerMessage() throws Exception {
		SgpBillingActivity billing = open();
		row(billing, 1).findViewById(R.id.sgpBillingBtn).performClick();
		// The click starts the purchase screen through an IntentSender. A second buyItem made
		// while that purchase is open returns 1.
		assertNotNull(shadowOf(billing).getLastIntentSenderRequest());
		assertEquals(1, billing.purchaseHelper.buyItem(null, "munef.coin100"));

		// play hands back the Intent a completed purchase returns, and passing it to
		// onActivityResult starts the receipt send and the consume.
		result(billing, Activity.RESULT_OK, play.completePurchase(billing.getPackageName(), "munef.coin100"));

		AlertDialog dialog = waitForDialog(null);
		assertEquals("100コインを購入しました。", message(dialog));
		// After success the server balance is 100 and Play owns nothing, because the item was
		// consumed. No receipt is left saved and no SKU is marked as being bought.
		assertEquals(100, GameServer.findUser(app().getTermId()).getInt("balance"));
		assertEquals(0, play.getOwnedCount());
		assertTrue(new SgpGMReceiptSender(app()).getReceipts().isEmpty());
		assertNull(app().getBuyingSku());
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(billing.isFinishing());
	}

	@Test
	public void aPurchaseResentAtTheNextStartCanBeBoughtAgain() throws Exception {
		SgpBillingActivity billing = open();
		row(billing, 1).findViewById(R.id.sgpBillingBtn).performClick();
		// With maintenance on, the send fails, so the receipt stays saved and the item stays
		// owned.
		GameServer.setMaintenance(true);
		result(billing, Activity.RESULT_OK, play.completePurchase(billing.getPackageName(), "munef.coin100"));
		waitForDialog(null);
		assertEquals(1, play.getOwnedCount());

		GameServer.setMaintenance(false);
		// The next sign-in resends the saved receipt, and the wait ends once none is left.
		TestSupport.signIn();
		waitFor(() -> new SgpGMReceiptSender(app()).getReceipts().isEmpty());
		// The reset clears the earlier dialog, so open's wait is not ended at once by the leftover
		// one.
		ShadowAlertDialog.reset();
		SgpBillingActivity again = open();
		// The resend consumed the item, so the same product can be bought again and the balance
		// reaches 200.
		assertEquals(0, play.getOwnedCount());
		row(again, 1).findViewById(R.id.sgpBillingBtn).performClick();
		result(again, Activity.RESULT_OK, play.completePurchase(again.getPackageName(), "munef.coin100"));
		assertEquals("100コインを購入しました。", message(waitForDialog(null)));
		assertEquals(200, GameServer.findUser(app().getTermId()).getInt("balance"));
	}

	@Test
	public void aCancelledPurchaseSendsNothing() throws Exception {
		SgpBillingActivity billing = open();
		row(billing, 2).findViewById(R.id.sgpBillingBtn).performClick();

		// A cancelled result with RESPONSE_CODE 1 shows the cancel message, sends no receipt and
		// leaves the balance at 0.
		result(billing, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

		assertEquals("User canceled.", message(waitForDialog(null)));
		assertTrue(new SgpGMReceiptSender(app()).getReceipts().isEmpty());
		assertEquals(0, GameServer.findUser(app().getTermId()).getInt("balance"));
	}

	@Test
	public void withoutPlayBillingTheErrorDialogClosesTheScreen() {
		// Without a binder or a listed service, binding fails and the screen shows the unavailable
		// dialog.
		shadowOf(app()).setComponentNameAndServiceForBindService(null, null);
		shadowOf(app().getPackageManager()).removeService(
				new android.content.ComponentName("com.android.vending", PlayBillingService.class.getName()));
		SgpBillingActivity billing = open();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Billing service unavailable on device.", message(dialog));
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(billing.isFinishing());
	}

	@Test
	public void productListAndBalanceFailuresShowTheirCodes() throws Exception {
		// Each failure shows the error message with SGPBA plus the server status: 555 for
		// maintenance, 404 for an unknown auth code, 500 for a stopped server.
		GameServer.setMaintenance(true);
		SgpBillingActivity billing = open();
		assertEquals(billing.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA555",
				message(ShadowAlertDialog.getLatestAlertDialog()));

		GameServer.setMaintenance(false);
		// Resetting before each open makes getLatestAlertDialog refer only to the new screen's
		// dialog.
		ShadowAlertDialog.reset();
		app().setAccountInfo("unknown-auth-code", null, null);
		open();
		assertEquals(billing.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA404",
				message(ShadowAlertDialog.getLatestAlertDialog()));

		GameServer.stop();
		try {
			ShadowAlertDialog.reset();
			open();
			assertEquals(billing.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA500",
					message(ShadowAlertDialog.getLatestAlertDialog()));
		} finally {
			// Restarts the server even when an assertion failed, so later tests find it up.
			GameServer.start();
		}
	}
}
