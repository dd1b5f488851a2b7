/*
 * Holds two maps that callers fill and read directly: product details keyed by ID and purchases
 * keyed by SKU.
 */
package com.solrodex.sgp.billing.util;

import com.solrodex.sgp.billing.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品詳細と購入情報の一覧。
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsById = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchasesBySku = new HashMap<String, Purchase>();
}
