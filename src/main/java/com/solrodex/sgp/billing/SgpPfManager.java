/*
 * Turns payment-platform JSON responses into product records and an Android Bundle of on-sale
 * product ids, and queries the account balance. Product responses go through conversionPfData,
 * which refills the shared skuRecords and skuIds fields. getRequestBundle then keeps only the
 * on-sale ids and stores them under ITEM_ID_LIST. getBalanceFromPf posts a request and passes the
 * response to resultBalance, which reports to the GetBalanceListener stored before the post.
 * Status errors during product conversion go to pfListener through returnPfListener, which drops
 * the listener after one report and calls destroy on any status other than 200.
 */
package com.solrodex.sgp.billing;

import android.content.Context;
import android.os.Bundle;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.api.SgpPfProductGetTask;
import com.solrodex.sgp.api.SgpPfSendJsonTask;
import com.solrodex.sgp.billing.util.SgpPfSkuRecord;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpPfManager {

	static String TAG = SgpPfManager.class.getSimpleName();
	private Context context;
	private SgpConfig sgpConfig;
	/**
	 * Both collections stay null until conversionPfData or getRequestBundle runs, and each of
	 * those calls replaces them instead of adding to them.
	 */
	private ArrayList<String> skuIds = null;
	private HashMap<String, SgpPfSkuRecord> skuRecords = null;
	/**
	 * Public so callers can set it before conversion; returnPfListener sets it back to null after
	 * a single report, so it must be set again for each request.
	 */
	public SgpPfManager.PfListener pfListener = null;
	/**
	 * Set by getBalanceFromPf before the request goes out, so resultBalance finds it when the
	 * response arrives.
	 */
	private GetBalanceListener balanceListener = null;

	public interface PfListener {
		void onPfFinished(int status, String message);
	}

	/**
	 * 残高取得リスナー
	 */
	public interface GetBalanceListener {
		void onBalanceFinished(int status, int balance);
	}

	public SgpPfManager(Context context) {
		SgpLog.debug(TAG,"SgpPfManager Constructor");

		// With a null context, context and sgpConfig stay null, and later calls that read them,
		// such as the URL builders or getBalanceFromPf, throw NullPointerException.
		if(context == null)
		{
			SgpLog.error(TAG, "context is null");
		}
		else
		{
			this.context = context;
			sgpConfig = SgpApplication.getInstance(this.context).getConfig();
		}
	}

	/**
	 * 残高取得のためのJSONパラメータを作成する
	 * @param gsAppId
	 * @param gsAuthCode
	 * @return 残高取得用のJSONパラメータ (作成に失敗した場合はnull)
	 */
	private JSONObject createBalanceParam(String gsAppId, String gsAuthCode) {
		JSONObject createBalanceParam = new JSONObject();

		try {
			createBalanceParam.put("appId", gsAppId);
			createBalanceParam.put("authCode", gsAuthCode);
			createBalanceParam.put("key", "balance");
			createBalanceParam.put("marketType", "2");

		} catch (JSONException e) {
			createBalanceParam = null;
			SgpLog.debug(TAG,"createJsonParam JSONException");
			e.printStackTrace();
		}
		// A null return is passed unchanged to postPfJson by getBalanceFromPf.
		return createBalanceParam;
	}

	/**
	 * PfListenerに結果を返す。ステータスが200以外の場合は廃棄処理を行う。
	 * @param status ステータスコード
	 * @param message エラーメッセージ
	 */
	private void returnPfListener(int status, String message)
	{
		SgpLog.debug(TAG, "returnPfListener status = " + status + " message = " + message);

		// リスナーを返してnullを代入する
		if (pfListener != null) {
			pfListener.onPfFinished(status, message);
		}
		pfListener = null;

		// Any status other than 200, including -1 from a parse failure, ends in destroy, which
		// runs only after the listener has been told.
		if (status != 200) {
			destroy();
		}
	}

	/********** (getBalanceFromPf) PFから残高情報を取得するリスナーから呼び出される **********/
	final void resultBalance(JSONObject balanceInfo) {
		SgpLog.debug(TAG,"resultBalance");
		JSONObject entry;
		int status = -1;
		int balance = -1;

		try {
			if (balanceInfo != null) {
				status = (Integer)balanceInfo.get("status");
			}

			// A null response keeps status at -1, and the && stops before balanceInfo.has is
			// called, so null is never dereferenced here.
			if ((status == 200) && balanceInfo.has("entry")) {

				entry = (JSONObject)balanceInfo.get("entry");
				if (entry != null) {
					if (entry.has("balance")) {
						// The balance arrives as a string; for example
						// {"status":200,"entry":{"balance":"150"}} reports (200, 150), while
						// status 200 without entry.balance reports (200, -1).
						balance = Integer.parseInt(entry.getString("balance"));
					}
				}
			}
			else
			{
				balance = -1;
			}

			SgpLog.debug(TAG, "resultBalance status = " + status);

			if (balanceListener != null) {
				balanceListener.onBalanceFinished(status, balance);
				SgpLog.debug(TAG,"mGetBalanceListener.onBalanceFinished(status, balance)");
			}

		} catch (JSONException e) {
			SgpLog.error(TAG, e.getMessage());
			status = -1;
			balance = -1;
			if (balanceListener != null) {
				balanceListener.onBalanceFinished(status, balance);
				SgpLog.debug(TAG,"mGetBalanceListener.onBalanceFinished(-1, balance)");
			}
		}
	}

	/**
	 * PFのURLを取得する
	 * @return PFのURL
	 */
	public String getCreateUrl() {
		// Requires a non-null context at construction; the three URL builders differ only in the
		// suffix appended to the configured post path.
		return sgpConfig.getGsPostPath() + "create/";
	}

	/**
	 * 販売中の商品IDのリストを作成して返す。
	 * @param pfSkuRecords
	 * @return skuIds
	 */
	public ArrayList<String> toSkuIdList(HashMap<String, SgpPfSkuRecord> pfSkuRecords) {
		ArrayList<String> skuIds = new ArrayList<String>();
		SgpPfSkuRecord pfSkuRecord = new SgpPfSkuRecord();

		// Only records whose isOnSale() returns true are kept. The result follows HashMap key order,
		// not the order of the JSON entries.
		for (String skuId : pfSkuRecords.keySet()) {
			pfSkuRecord = pfSkuRecords.get(skuId);
			if( pfSkuRecord.isOnSale() == false)
			{
				SgpLog.debug(TAG,"isOnSale false " + skuId);
				continue;
			}
			skuIds.add(skuId);
		}
		return skuIds;
	}

	/**
	 * JSONObjectをpfSkuRecordの形式に変換して返します。
	 * @param json
	 * @return pfSkuRecord
	 */
	public HashMap<String, SgpPfSkuRecord> conversionPfData(JSONObject json) {

		conversionPfData(json, false);

		SgpLog.debug(TAG,"conversionPfData");

		skuRecords = new HashMap<String, SgpPfSkuRecord>();
		skuIds = new ArrayList<String>();

		try {
			int status = -1;

			if (json != null) {
				status = getStatus(json);
			}
			if (status == 200) {
				if(json.has("entry")){
					JSONArray arr = (JSONArray) json.get("entry");
					if (arr != null) {
						// Unlike the two-argument overload, every entry is converted, with no
						// 20-entry slice.
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							SgpPfSkuRecord skuRecord = new SgpPfSkuRecord();
							if (obj.has("productId")) {
								skuRecord.sku = obj.getString("productId");
							}
							if (skuRecord.sku != null) {
								if (obj.has("price")) {
									skuRecord.price = Integer.parseInt(obj.getString("price"));
								}
								if (obj.has("coin")) {
									skuRecord.coin = Integer.parseInt(obj.getString("coin"));
								}
								if (obj.has("status")) {
									skuRecord.status = Integer.parseInt(obj.getString("status"));
								}
								skuRecords.put(skuRecord.sku, skuRecord);
								skuIds.add(skuRecord.sku);

							}
						}
					}
				}
			}
			// エラー返却
			else if (status == 404) {
				returnPfListener(404, "404 error");
			} else {
				returnPfListener(status, null);
			}
		} catch (JSONException e) {
			SgpLog.error(TAG, "JSONException" + e.getMessage());
			returnPfListener(-1, null);
		}
		return skuRecords;
	}

	/**
	 * JSONObjectをpfSkuRecordの形式に変換して返します。
	 * @param json
	 * @param isContinue trueなら先頭20件、falseなら21件目以降を変換する
	 * @return pfSkuRecord
	 */
	public HashMap<String, SgpPfSkuRecord> conversionPfData(JSONObject json, boolean isContinue) {

		SgpLog.debug(TAG,"conversionPfData ContinueFlg = " + isContinue);

		skuRecords = new HashMap<String, SgpPfSkuRecord>();
		skuIds = new ArrayList<String>();

		try {
			int status = -1;

			if (json != null) {
				status = getStatus(json);
			}
			// A status of 200 with no entry array returns an empty map without notifying the
			// listener; any other status is reported and the fresh empty map is still returned.
			if (status == 200) {
				if(json.has("entry")){
					JSONArray arr = (JSONArray) json.get("entry");
					if (arr != null) {
						for (int i = 0; i < arr.length(); i++) {

							// With 25 entries, true converts indices 0 to 19 and false converts 20
							// to 24; with 20 or fewer entries, false yields an empty map.
							if (isContinue) {
								if (i >= 20) {
									break;
								}
							}
							else {
								if (i < 20) {
									continue;
								}
							}

							JSONObject obj = arr.getJSONObject(i);
							SgpPfSkuRecord skuRecord = new SgpPfSkuRecord();
							if (obj.has("productId")) {
								skuRecord.sku = obj.getString("productId");
							}
							// Entries without productId are skipped; price, coin and status are
							// read as strings and parsed, and a repeated productId overwrites its
							// map entry while skuIds keeps both copies.
							if (skuRecord.sku != null) {
								if (obj.has("price")) {
									skuRecord.price = Integer.parseInt(obj.getString("price"));
								}
								if (obj.has("coin")) {
									skuRecord.coin = Integer.parseInt(obj.getString("coin"));
								}
								if (obj.has("status")) {
									skuRecord.status = Integer.parseInt(obj.getString("status"));
								}
								skuRecords.put(skuRecord.sku, skuRecord);
								skuIds.add(skuRecord.sku);

							}
						}
					}
				}
			}
			// エラー返却
			else if (status == 404) {
				returnPfListener(404, "404 error");
			} else {
				returnPfListener(status, null);
			}
		} catch (JSONException e) {
			SgpLog.error(TAG, "JSONException" + e.getMessage());
			returnPfListener(-1, null);
		}
		return skuRecords;
	}

	/**
	 * PFから購入可能な商品IDを取得するSgpPfProductGetTaskを開始します。
	 * @param listener
	 */
	public void startPfProductGetTask(SgpPfProductGetTask.OnPfProductGetListener listener) {
		SgpLog.debug(TAG,"startPfProductGetTask");

		// タスクのリスナーのセットと実行
		SgpPfProductGetTask pfProductGetTask = new SgpPfProductGetTask(sgpConfig);
		pfProductGetTask.setListener(listener);
		// A new task is built for each call, and its results go only to the listener passed in,
		// not to pfListener.
		pfProductGetTask.execute(new String[0]);
	}

	/**
	 * PFから残高を取得します。
	 * @param listener 残高取得リスナー
	 */
	public void getBalanceFromPf(GetBalanceListener listener) {
		SgpLog.debug(TAG,"getBalanceFromPf");

		// PFのURLを文字列結合で生成
		String PaymentUri = sgpConfig.getConfigString("PAYMENT_URL") + "get";

		// パラメータ作成(PFに送る残高取得のためのJSONフォーマット)
		JSONObject jsonParam = null;
		final String GS_APP_ID = sgpConfig.getConfigString("APPID");
		// The cast requires the context given to the constructor to be an SgpBaseActivity; any
		// other Context throws ClassCastException here.
		String GS_AUTH_CODE = ((SgpBaseActivity)context).getSgpApplication().getAuthCode();

		// 取得したパラメータからJSONオブジェクトを作成
		jsonParam = createBalanceParam(GS_APP_ID, GS_AUTH_CODE);

		// A second call before the first response arrives replaces this listener, and both
		// responses then go to the newer one.
		balanceListener = listener;

		// 残高取得タスクの作成と実行
		SgpHttp http = new SgpHttp(this.context);
		http.postPfJson(new SgpPfSendJsonTask.OnPfSendFinishedListener() {

			@Override
			public void onSendFinished(JSONObject responseJson) {
				try {
					SgpLog.debug(TAG, "getBalanceFromPf = " + responseJson.toString(4));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// PFから取得した残高をライブラリ上で処理する
				resultBalance(responseJson);
			}

		}, PaymentUri, jsonParam);
	}

	public void clear(Object member) {
	}

	/**
	 * JSONObjectからHTTPステータスコードを取得して返します。
	 * @param json 変換したいJSONデータ
	 * @return statusHttp (取得できない場合は-1)
	 */
	public int getStatus(JSONObject json) {
		int status = -1;
		try {
			// A missing status key throws JSONException and leaves -1; for example {"entry":[]}
			// yields -1, which the callers treat as an error.
			status = (Integer) json.get("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * SkuQueryInventoryに使用するsku集合を取得します。
	 * @param pfSkuRecords
	 * @return SkuQueryInventoryに使用するsku集合
	 */
	public Bundle getRequestBundle(
			HashMap<String, SgpPfSkuRecord> pfSkuRecords) {
		SgpLog.debug(TAG,"getRequestBundle");

		// This replaces the skuIds field with the list filtered to isOnSale() records.
		skuIds = toSkuIdList(pfSkuRecords);
		ArrayList<String> mPfSkuList = new ArrayList<String>(
				30);
		Bundle querySkus = new Bundle();
		// The Bundle holds the list filtered by toSkuIdList, so ids of records that are not on
		// sale never reach the query.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuIds);

		for (int i = 0; i < mPfSkuList.size(); i++) {

			String skuId = mPfSkuList.get(i);
			SgpLog.debug(TAG,"getRequestBundle mPfSkuList = " + skuId);
		}
		return querySkus;
	}

	/**
	 * SkuQueryInventoryに使用するsku集合を取得します。 20個以上のリストでも対応できるPF向け
	 * @param queues
	 * @return SkuQueryInventoryに使用するsku集合
	 */
	public Bundle getRequestSkuBundle(JSONObject queues, boolean isContinue) {
		SgpLog.debug(TAG,"getRequestSkuBundle");

		// The isContinue flag picks the 20-entry slice, and those records then pass the isOnSale()
		// filter in getRequestBundle.
		skuRecords = conversionPfData(queues, isContinue);
		return getRequestBundle(skuRecords);
	}

	/**
	 * PFのURLを取得する
	 * @return PFのURL
	 */
	public String getGetUrl()
	{
		return sgpConfig.getGsPostPath() + "get/" ;
	}

	/**
	 * listの長さを取得する
	 * @param listItem listの中身
	 * @return listItemの長さ
	 */
	public int getListLength(JSONObject listItem) {

		int length = 0;
		// Counts every entry before any slicing or on-sale filtering, and gives 0 for null,
		// non-200 or entry-less responses.
		if( (listItem != null) && getStatus(listItem) == 200 && listItem.has("entry")){
			try {
				length = ((JSONArray) listItem.get("entry")).length();
			} catch (JSONException e) {
				e.printStackTrace();
				length = 0;
			}
		}
		SgpLog.debug(TAG,"listLength length = " + length);
		return length;
	}

	/**
	 * PFのURLを取得する
	 * @return PFのURL
	 */
	public String getLinkUrl()
	{
		String linkUri = sgpConfig.getGsPostPath() + "link/";
		return linkUri;
	}

	/**
	 * 廃棄処理
	 */
	public void destroy() {
		SgpLog.debug(TAG,"destroy");

		clear(context);
		clear(sgpConfig);
		clear(pfListener);
		clear(skuIds);
		clear(skuRecords);
	}

}
