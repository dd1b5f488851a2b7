/*
 * A mutable record of one SKU's coin amount, price and sale status. reset restores the defaults,
 * and toString renders the fields as one query-string-like line.
 */
package com.solrodex.sgp.billing.util;

import android.annotation.SuppressLint;

import java.util.Locale;

/**
 * プラットフォーム独自モジュール用の商品情報構造体。
 * 
 */
public class SgpPfSkuRecord {
	public String sku = null;
	public int coin = 0;
	public int price = 0;
	
	/**
	 * 9 is the start and reset value; only 0 counts as on sale.
	 */
	public int status = 9;

	public boolean flag = false;
	
	public boolean isOnSale() {
		return (status == 0);
	}
	
	public void reset() {
		sku = null;
		coin = price = 0;
		status = 9;
		flag = false;
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// Locale.US keeps the number formatting the same on every device locale; a null sku prints
		// as null.
		return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", "" + sku, coin, price, status);
	}
}
