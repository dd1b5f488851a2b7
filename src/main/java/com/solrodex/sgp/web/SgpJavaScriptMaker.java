/*
 * Builds JavaScript source strings that call $solmare.nativeUtils callbacks in the page, turning
 * native purchase results into literals the page can evaluate.
 */
package com.solrodex.sgp.web;

import com.solrodex.sgp.SgpLog;

import org.json.JSONObject;

/*
    Javascriptメーカー
    jsonデータから文字列にする
 */
public class SgpJavaScriptMaker {

    private static final String TAG = SgpJavaScriptMaker.class.getSimpleName();

    public static String makeExecPurchaseCbScript(String item, int id, String error) {
        // quote wraps each value as a JSON string, and String.valueOf turns null into "null"; e.g.
        // item gem, id 5, error null gives execPurchaseCb("gem","5", "null");
        String callback = JSONObject.quote(String.valueOf(item)) + ",\"" + id + "\", " + JSONObject.quote(String.valueOf(error));
        return String.format("$solmare.nativeUtils.execPurchaseCb(%s);", callback);
    }


    public static String makePurchaseListCbScript(final JSONObject mJsonData) {
        String script;
        SgpLog.info(TAG, "makePurcheseListCbScript");

        if (null == mJsonData) {
            script = "$solmare.nativeUtils.getPurchaseListCb('')";
            SgpLog.info(TAG, "null == jsonData script = " + script);
        } else {
            // Brackets become spaces and single quotes are backslash-escaped so the JSON fits
            // inside a single-quoted literal; e.g. {"a":[1]} becomes {"a": 1 }.
            script = String.format("$solmare.nativeUtils.getPurchaseListCb('%s')", mJsonData.toString().replaceAll("\\[", " ").replaceAll("\\]", " ").replaceAll("'", "\\\\'"));
            SgpLog.info(TAG, "sendScript = " + script);
        }
        return script;
    }
}
