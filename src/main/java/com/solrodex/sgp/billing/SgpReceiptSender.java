/*
 * Declares the receipt-verification contract: an implementation reports each send through
 * OnReceiptSenderListener and exposes its stored receipts as a string map. SgpPurchaseHelper
 * consumes a purchase only when the reported code is 201.
 */
package com.solrodex.sgp.billing;

import java.util.HashMap;

/**
 * 支付验证接口类
 */
public interface SgpReceiptSender {

	static final String TAG = SgpReceiptSender.class.getSimpleName();


	/**
	 * Set a listener to be notified by the receipt sender.
	 * @param listener リスナ
	 */
	void setListener(OnReceiptSenderListener listener);
	
	static interface OnReceiptSenderListener {
		/**
		 * @param respCode レスポンスコード
		 * @param next
		 * @param rejected
		 * @param errormessage
		 */
		public void onReceiptSent(int respCode, boolean next, int rejected, String errormessage);
	}
	/**
	 * The listener to notify receipt sender's state.
	 */
	OnReceiptSenderListener listener = null;
	
	HashMap<String, String> getReceipts();
}
