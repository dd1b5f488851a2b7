/*
 * Checks that SgpGMReceiptSender holds saved receipts until GameServer settles them. Each test
 * saves receipts built from a fake Play purchase and lets the sender deliver them. It then reads
 * the code the listener reports, the receipts left and the user's coins.
 */
package com.solrodex.sgp.billing;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrodex.sgp.TestSupport;
import com.solrodex.stubs.GameServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpReceiptTest {

	private SgpGMReceiptSender sender;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
		sender = new SgpGMReceiptSender(app());
	}

	private void save(String orderId, String productId) throws Exception {
		Purchase purchase = new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
				+ "\",\"purchaseToken\":\"token-" + orderId + "\"}", "signature");
		assertEquals(0, sender.saveReceiptData(sender.buildReceiptJson(purchase, "¥120"), productId));
	}

	private int send() {
		// MIN_VALUE marks that no callback has come yet. setListener has to start delivery,
		// because nothing else is called before the wait.
		final AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
		sender.setListener(new SgpReceiptSender.OnReceiptSenderListener() {
			@Override
			public void onReceiptSent(int respCode, boolean rejected, int fileCount, String message) {
				status.set(respCode);
			}
		});
		waitFor(() -> status.get() != Integer.MIN_VALUE);
		return status.get();
	}

	@Test
	public void aReceiptTheServerDidNotAcceptIsSentAgainAtTheNextStart() throws Exception {
		save("GPA.1", "munef.coin100");
		GameServer.setMaintenance(true);
		assertEquals(555, send());
		assertEquals(1, sender.getReceipts().size());
		// Saving "{}" while the unsent receipt is still held returns 1, not the 0 of a normal
		// save.
		assertEquals(1, sender.saveReceiptData("{}", "munef.coin100"));

		GameServer.setMaintenance(false);
		TestSupport.signIn();
		// Signing in again resends the held receipt, and the balance of 100 shows it was credited
		// once.
		waitFor(() -> sender.getReceipts().isEmpty());
		assertEquals(100, GameServer.findUser(app().getTermId()).getInt("balance"));
	}

	@Test
	public void settledReceiptsAreDeleted() throws Exception {
		save("GPA.2", "munef.coin100");
		assertEquals(201, send());
		save("GPA.2", "munef.coin100");
		// GameServer keeps every order id it has credited, so GPA.2 sent again gets 437. Next come
		// 430 for a product not on the server's list and 400 when the term id and owner id match
		// no user.
		assertEquals(437, send());
		save("GPA.3", "munef.unknown");
		assertEquals(430, send());
		app().setAccountInfo("wrong", null, null);
		save("GPA.4", "munef.coin100");
		assertEquals(400, send());
		assertTrue(sender.getReceipts().isEmpty());
		assertEquals(100, GameServer.findUser(app().getTermId()).getInt("balance"));
	}
}
