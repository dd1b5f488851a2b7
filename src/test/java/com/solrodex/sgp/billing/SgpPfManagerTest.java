/*
 * Checks how SgpPfManager turns a product list reply into SKU records. conversionPfData with no
 * flag returns every product, with true the first 20, and with false the rest. getRequestSkuBundle
 * and toSkuIdList keep only the products whose status is "0". A reply with a failing status is
 * passed to pfListener and reads as an empty list.
 */
package com.solrodex.sgp.billing;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrodex.sgp.billing.util.SgpPfSkuRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpPfManagerTest {

	/** A product list of count products; every third one is not on sale. */
	private static JSONObject productList(int count) throws Exception {
		JSONArray entry = new JSONArray();
		for (int i = 0; i < count; i++) {
			// Products whose index i gives i % 3 == 2 (p2, p5, … p23) get status "9", meaning not
			// on sale, and every product's coin equals its index.
			entry.put(new JSONObject().put("productId", "p" + i).put("price", "120").put("coin", String.valueOf(i))
					.put("status", (i % 3 == 2) ? "9" : "0"));
		}
		return new JSONObject().put("status", 200).put("entry", entry);
	}

	@Test
	public void longListsAreReadInSlicesOfTwentyAndOnlyProductsOnSaleAreAsked() throws Exception {
		SgpPfManager manager = new SgpPfManager(app());
		JSONObject list = productList(25);
		assertEquals(25, manager.getListLength(list));
		assertEquals(25, manager.conversionPfData(list).size());
		// The 25 products split into a first slice of 20 and a rest of 5, p20 to p24.
		assertEquals(20, manager.conversionPfData(list, true).size());
		HashMap<String, SgpPfSkuRecord> rest = manager.conversionPfData(list, false);
		assertEquals(5, rest.size());
		assertEquals(24, rest.get("p24").coin);

		// Among p20 to p24, both p20 and p23 have i % 3 == 2, which leaves p21, p22 and p24. Sets
		// are compared so that order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("p21", "p22", "p24")), new HashSet<String>(
				manager.getRequestSkuBundle(list, false).getStringArrayList("ITEM_ID_LIST")));
		// The first slice, p0 to p19, holds six products not on sale (p2, p5, p8, p11, p14, p17),
		// which leaves 14.
		assertEquals(14, manager.toSkuIdList(manager.conversionPfData(list, true)).size());
	}

	@Test
	public void aFailedListIsReportedToTheListenerAndReadsEmpty() throws Exception {
		SgpPfManager manager = new SgpPfManager(app());
		final StringBuilder reported = new StringBuilder();
		// pfListener is assigned directly as a field, and it records the status and message it
		// receives.
		manager.pfListener = (status, message) -> reported.append(status).append(":").append(message);
		assertTrue(manager.conversionPfData(new JSONObject().put("status", 404)).isEmpty());
		// The listener gets the numeric status and a message of that status followed by " error".
		assertEquals("404:404 error", reported.toString());
		assertEquals(0, manager.getListLength(new JSONObject().put("status", 500)));
	}
}
