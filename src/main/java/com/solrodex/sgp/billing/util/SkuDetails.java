/*
 * Holds one product's ID, type, price, title and description, plus an item type that the caller
 * supplies. The fields are either parsed from a JSON object or passed in directly. Only the JSON
 * constructor keeps the raw text for toString; the other sets it to null.
 */
package com.solrodex.sgp.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「商品詳細」レコードを表現するクラス。
 * 
 * 「商品詳細」の項目は次のとおり。
 * productId: 商品ID
 * type: 商品種別
 * price: 商品価格
 * title: 商品表示名
 * description: 商品説明文
 */
public class SkuDetails {
    String itemType;
    String type;
    String productId;
    String originalJson;
    String price;
    String title;
    String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonSkuDetails;
        // Unparsable text throws JSONException here, before any field except itemType and
        // originalJson is set.
        JSONObject o = new JSONObject(this.originalJson);
        // optString returns an empty string for a missing key, so absent fields become empty
        // rather than null and do not throw.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }
    public SkuDetails(String itemType, String productId, String type, String price, String title, String description) {
        this.itemType = itemType;
        this.originalJson = null;
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }
    
    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    @Override
    public String toString() {
        // Objects built from separate fields have no JSON, so this prints SkuDetails:null.
        return "SkuDetails:" + originalJson;
    }
}
