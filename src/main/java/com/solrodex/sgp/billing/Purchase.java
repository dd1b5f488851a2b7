/*
 * Holds one in-app purchase. It keeps the raw purchase JSON and its signature exactly as given,
 * and reads the order id, product id and token out of that JSON when the object is built.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次应用内购买 (Play billing v3 的 INAPP_PURCHASE_DATA 和签名)
 */
public class Purchase {
	// 商品类型 ("inapp")
	public String mItemType;
	public String mOrderId;
	public String productId;
	// 购买数据 (JSON 文本)
	public String signatureItems;
	public String signature;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		signatureItems = jsonPurchaseInfo;
		// Throws JSONException when the text is not a JSON object, so no Purchase is created from
		// malformed data.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		productId = o.optString("productId");
		// Reads "token" first and falls back to "purchaseToken". When neither key exists,
		// optString yields an empty string, so mToken is never null.
		mToken = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	public String getSku() {
		return productId;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + signatureItems;
	}
}
