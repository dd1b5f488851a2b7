/*
 * Drives SgpHistoryActivity with one receipt already reflected on the server and one still saved
 * on the device. The list is checked for the saved receipt and its note first, then the server
 * history with its times shown in the device zone, and finally the "more" row. The default time
 * zone is forced to UTC for each test and restored afterwards, so the shown times can be parsed
 * exactly. A server error shows its code in a dialog.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.billing.Purchase;
import com.solrodex.sgp.billing.SgpGMReceiptSender;
import com.solrodex.sgp.billing.SgpReceiptSender;
import com.solrodex.sgp.billing.util.SkuDetails;
import com.solrodex.stubs.GameServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SgpHistoryActivityTest {

	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// The test changes a JVM-wide default, so the previous zone is saved here and put back in
		// tearDown.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TestSupport.startServer();
		TestSupport.signIn();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Builds the receipt JSON the way SgpGMReceiptSender does, with a fixed price of "¥120".
	 */
	private static String purchase(String orderId, String productId) {
		return new SgpGMReceiptSender(app()).buildReceiptJson(purchaseOf(orderId, productId), "¥120");
	}

	private static Purchase purchaseOf(String orderId, String productId) {
		try {
			// A minimal purchase JSON with only orderId and productId, and "s" as the signature.
			return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}", "s");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private SgpHistoryActivity open() {
		final SgpHistoryActivity history = Robolectric.buildActivity(SgpHistoryActivity.class).setup().get();
		waitFor(() -> history.findViewById(R.id.sgpHistoryProgress).getVisibility() == View.GONE
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return history;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsUnreflectedReceiptsThenTheServerHistoryInDeviceTime() throws Exception {
		SgpGMReceiptSender sender = new SgpGMReceiptSender(app());
		// Saving a receipt starts its send. The listener waits for the send so GPA.10 is on the
		// server before the next receipt is saved.
		sender.saveReceiptData(purchase("GPA.10", "munef.coin100"), "munef.coin100");
		final AtomicBoolean sent = new AtomicBoolean();
		sender.setListener(new SgpReceiptSender.OnReceiptSenderListener() {
			@Override
			public void onReceiptSent(int respCode, boolean rejected, int fileCount, String message) {
				sent.set(true);
			}
		});
		waitFor(sent::get);
		// GPA.11 is saved after the send, so it stays on the device as unreflected.
		sender.saveReceiptData(purchase("GPA.11", "munef.coin550"), "munef.coin550");
		ArrayList<SkuDetails> skus = new ArrayList<SkuDetails>();
		skus.add(new SkuDetails("inapp", "munef.coin550", "inapp", "¥600", "550コイン (Munef)", ""));
		// The SkuDetails list stored in the app data is where the screen finds the name for
		// munef.coin550.
		app().setData("SkuDetailsList", skus);

		SgpHistoryActivity history = open();
		ListView list = (ListView) history.findViewById(R.id.sgpHistoryListView);
		// Rows checked: 0 is the saved receipt, 1 is the reflect note, 2 is the newest server
		// entry and 12 is the "more" row.
		assertEquals(13, list.getAdapter().getCount());

		View receipt = list.getAdapter().getView(0, null, list);
		assertEquals("GPA.11", text(receipt, R.id.sgpHistoryOrderId));
		// The name is the SKU title with its bracketed part removed: "550コイン (Munef)" becomes
		// "550コイン".
		assertEquals("550コイン", text(receipt, R.id.sgpHistoryItemName));
		assertEquals(history.getString(R.string.SGP_CAPTION_UNREFLECTED), text(receipt, R.id.sgpHistoryDate));
		assertEquals(history.getString(R.string.SGP_MSG_INFO_REFLECT),
				text(list.getAdapter().getView(1, null, list), R.id.sgpHistoryOrderId));

		View bought = list.getAdapter().getView(2, null, list);
		assertEquals("GPA.10", text(bought, R.id.sgpHistoryOrderId));
		assertEquals("100コイン", text(bought, R.id.sgpHistoryItemName));
		assertEquals(app().getInvitationCode(), text(bought, R.id.sgpHistoryUser));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The shown time, read as UTC, must be within 60 s of now; with the zone forced to UTC
		// this checks it is shown in device time.
		long shown = utc.parse(text(bought, R.id.sgpHistoryDate)).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60000);

		assertEquals(history.getString(R.string.SGP_MSG_INFO_HISTORY_MORE),
				text(list.getAdapter().getView(12, null, list), R.id.sgpHistoryOrderId));
	}

	@Test
	public void aServerErrorShowsItsCode() {
		// Maintenance makes the history request fail, which shows SGPHA555.
		GameServer.setMaintenance(true);
		SgpHistoryActivity history = open();
		assertEquals(history.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPHA555",
				message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
