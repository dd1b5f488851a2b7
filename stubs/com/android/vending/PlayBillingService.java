/*
 * Stand-in for Google Play's in-app billing v3 service (a billing service, not rebuilt here). It
 * answers unpaid: it knows no product and makes no purchase until a test's own call adds a product
 * (addProduct) and completes a purchase of it (completePurchase); consumed purchases are gone.
 */
package com.android.vending;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends Service {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> purchase data */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return (apiVersion == 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (products.containsKey(sku)) {
					details.add(products.get(sku).toString());
				}
			}
			Bundle result = response(RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			if (!products.containsKey(sku)) {
				return response(RESULT_ITEM_UNAVAILABLE);
			}
			if (findOwned(sku) != null) {
				return response(RESULT_ITEM_ALREADY_OWNED);
			}
			Intent checkout = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			Bundle result = response(RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, sku.hashCode(), checkout,
					PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		// getPurchases here ignores type and continuationToken and returns no
		// INAPP_PURCHASE_ITEM_LIST or continuation token. Play's v3 service also lists the owned
		// product ids and pages long lists.
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (JSONObject purchase : owned.values()) {
				data.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
			Bundle result = response(RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return (owned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	};

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/**
	 * Signatures here are the hex hash code of the data, whereas Play gives a Base64 signature
	 * made with the key paired to the app's public key.
	 */
	private static String sign(String data) {
		return Integer.toHexString(data.hashCode());
	}

	private JSONObject findOwned(String sku) {
		for (JSONObject purchase : owned.values()) {
			if (sku.equals(purchase.optString("productId"))) {
				return purchase;
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** A test's own call: Play sells sku at price. */
	public void addProduct(String sku, String price, String title, String description) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description));
	}

	/**
	 * A test's own call: the user pays for sku in Play's checkout. Returns the result intent Play's
	 * checkout hands back to the app.
	 */
	public Intent completePurchase(String packageName, String sku) throws JSONException {
		// Purchase data here carry no developerPayload, whereas Play returns the payload that was
		// given to getBuyIntent.
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
				.put("packageName", packageName).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token);
		owned.put(token, purchase);
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
	}

	/** The purchases Play holds that are not consumed. */
	public int getOwnedCount() {
		return owned.size();
	}
}
