/*
 * Shows the device's purchase history in a list. The first onStart sends one JSON POST to the
 * payment server, and parseHistory turns the reply into tab-separated rows in entries.
 * showHistoryList then merges in receipts stored on the device and binds every row to
 * HistoryListAdapter. Each row string holds invitation code, order id, item name and date
 * separated by tabs, while the literal strings "reflect" and "more" act as marker rows drawn as
 * message lines. parseHistory fills totalCount and entries before showHistoryList reads them, and
 * failures end in showError, whose dialog leaves the screen through handleBackPress.
 */
package com.solrodex.sgp.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.api.SgpPfSendJsonTask;
import com.solrodex.sgp.billing.SgpGMReceiptSender;
import com.solrodex.sgp.billing.SgpPurchaseHelper;
import com.solrodex.sgp.billing.util.SkuDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>購入履歴一覧画面クラス。</strong>
 * 
 */
public class SgpHistoryActivity extends SgpBaseActivity {
	private static final String TAG = SgpHistoryActivity.class.getSimpleName();
	
	/** 初回表示済みフラグ。**/
	private boolean isNotFirst = false;
	/** 決済/購入 操作用ヘルパークラス。 **/
	private SgpPurchaseHelper purchaseHelper = null;
	/** 取得済み購入履歴数。*/
	private int totalCount = 0;
	/** 購入履歴情報。 */
	private ArrayList<String> entries = null;

	/** 再反映ＩＤキャプション。 */
	private String unreflectedCaption = null;
	/** 再反映メッセージ。 */
	private String reflectMessage = null;
	/** さらに履歴がある メッセージ(キャプション)。 */
	private String moreMessage = null;
	
	/**
	 * 開始処理。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Base initialisation runs first; the findViewById calls below need setContentView to have
		// run before them.
		super.initOnCreate(savedInstanceState, false);

		setContentView(R.layout.sgp_history_activity_layout);

		setupTitleBar();
		
		// タイトルを設定する
		TextView titleView = (TextView)findViewById(R.id.sgpHistoryTitle);
		titleView.setText(getString(R.string.SGP_TITLE_HISTORY));
		
		// タイトルの背景を設定する
		String resourceId = sgpConfig.getConfigString("LIST_TITLE_BG");
		boolean isSet = SgpUtility.isNotEmpty(resourceId);
		if(isSet){
			// The background is sized to the title text, so a 40px text with 10px padding above
			// and below gives a 60px high drawable.
			int height = (int)(titleView.getTextSize() + titleView.getPaddingTop() + titleView.getPaddingBottom());
			Drawable bg = SgpUtility.createBackgroundDrawable(currentActivity, 
					sgpConfig.getDrawable(resourceId), SgpUtility.getDefaultColor(currentActivity), height);
			titleView.setBackgroundDrawable(bg);
		}

		final ImageButton base = (ImageButton)findViewById(R.id.sgpHistoryButtonCancel);
		resourceId = sgpConfig.getConfigString("DRAWABLE_BUTTON_CANCEL");
		if(SgpUtility.isNotEmpty(resourceId)){
			Drawable dr = sgpConfig.getDrawable(resourceId);
			base.setImageDrawable(dr);
			int	screenWidth = SgpUtility.getScreenWidth(currentActivity);
			// 画面サイズの8%の高さに合わせ、縦横比を保って幅を決める。
			float height = (int)(screenWidth * 0.08);
			// On a 1080px wide screen the height is (int)86.4 = 86, and a 120x60 drawable scales
			// by 86/60, giving about 172 for the width.
			float scale = height / (float)dr.getIntrinsicHeight();
			float width = (float)dr.getIntrinsicWidth() * scale;
			base.getLayoutParams().height = (int)height;
			base.getLayoutParams().width = (int)width;
			base.setScaleType(ImageView.ScaleType.FIT_XY);
			base.invalidate();
		}
		/** 戻るボタンからの処理。*/
		base.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button leaves the screen the same way the error dialog does.
				handleBackPress();
			}
		});

		// 都度変更されないRes項目は一度取得して、そのキャッシュを使い回す。
		unreflectedCaption = getString(R.string.SGP_CAPTION_UNREFLECTED);
		reflectMessage = getString(R.string.SGP_MSG_INFO_REFLECT);
		moreMessage = getString(R.string.SGP_MSG_INFO_HISTORY_MORE);
	}

	/**
	 * 終了処理。
	 */
	@Override
	public void onDestroy() {
		// Only a helper that exists is disposed, and the field is cleared afterwards.
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
		}
		purchaseHelper = null;
		super.onDestroy();
	}
	
	/**
	 * 画面表示時の処理。
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SgpLog.log(TAG, "onStart isNotFirst = " + isNotFirst);
		// The flag limits the history request to the first onStart of this instance, so coming
		// back from another screen keeps the list already shown.
		if (!isNotFirst) {
			isNotFirst = true;
			
			// 購入履歴取得処理を起動する。
			getTermHistoryPf();
		}
	}

	/**
	 * 購入履歴情報再取得処理。
	 */
	public void getTermHistoryPf() {
		SgpLog.log(TAG,"getTermHistoryPf");
		try{
			String url = sgpApplication.getConfig().getConfigString("PAYMENT_URL")
					+ "get";
			SgpLog.log(TAG,"getTermHistoryPf url = " + url);

			String appId = sgpApplication.getConfig().getConfigString("APPID");
			SgpHttp http = new SgpHttp(currentActivity);

			// The request body carries the application id, key "history", the fixed market type
			// "2" and the terminal id, and the reply reaches parseHistory through the listener
			// below.
			JSONObject json = new JSONObject();
			json.put("appId", appId);
			json.put("key", "history");
			json.put("marketType", "2");
			json.put("termId", sgpApplication.getTermId());	// 端末固有ＩＤ

			SgpLog.log(TAG,"getTermHistoryPf json = " + json.toString(4));

			// サーバにＪＳＯＮでデータを送信する。
			http.postPfJson(new SgpPfSendJsonTask.OnPfSendFinishedListener() {
				// parseHistory also accepts a null object and treats it as status 0, meaning no
				// reply.
				@Override
				public void onSendFinished(JSONObject jsonObject) {
					// 購入履歴情報をパースする。
					parseHistory(jsonObject);
				}
			}, url, json);

		} catch (JSONException ex) {
			// エラーはここ（コード側）からの場合は起こりえない。
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * サーバからの購入履歴情報をパースする。
	 * @param jsonObject サーバからの回答情報。
	 */
	private void parseHistory(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				SgpLog.log(TAG, "resultHistory jsonObject = " + jsonObject.toString(4));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		try {
			// totalCount is reset on every reply so an old count cannot produce a "more" row.
			totalCount = 0;
			// 応答がない場合は未接続として扱う。
			int code = 0;
			if(jsonObject != null){
				// A missing status key throws JSONException, which ends below as code -1.
				code = (Integer)jsonObject.get("status");
			}
			// statusが200（成功）かどうか確認する。
			if(code == 200){
				if(jsonObject.has("entry")){
					JSONObject data = (JSONObject)jsonObject.get("entry");
					if(data.has("count")){
						totalCount = data.getInt("count");
					}
					// Rows are built only when count is positive, each joined as code, order id,
					// item name and date, which is the layout the adapter splits again.
					if(totalCount > 0){
						if(data.has("list")){
							JSONArray list = (JSONArray)data.get("list");
							if(list != null){
								// A fresh list replaces the previous rows for each reply that
								// carries a list.
								entries = new ArrayList<String>();
								for(int ix = 0; ix < list.length(); ++ix){
									JSONObject entry = list.getJSONObject(ix);
									String line = entry.getString("invitation_code")
											+ "\t" + entry.getString("order_id")
											+ "\t" + entry.getString("item_name")
											+ "\t" + entry.getString("date");
									entries.add(line);
								}
							}
						}
					}
				}

				// 購入履歴一覧を表示する。
				showHistoryList();
			}else if(code == 404){
				// アイテム情報がない場合は項目は０で返る。
				entries = new ArrayList<String>();
				// A 404 means there are no items, so it shows an empty list rather than an error.
				showHistoryList();
			}else{
				// Any other status, including 0 for no reply, goes to the error dialog.
				showError(code, null);
			}
			
		} catch (JSONException e) {
			// showError maps -1 to 500.
			showError(-1, e.getMessage());
		}
	}
	

	/**
	 * 購入履歴一覧を表示する。
	 */
	private void showHistoryList(){
		SgpGMReceiptSender sender = new SgpGMReceiptSender(this);
		// 購入履歴のリストビューを取得する。
		ListView listView = (ListView)findViewById(R.id.sgpHistoryListView);
		
		// プログレスを終了させる。
		LinearLayout progress = (LinearLayout)currentActivity.findViewById(R.id.sgpHistoryProgress);
		progress.setVisibility(View.GONE);

		// 永続保存先の取得する。
		HashMap<String, String> temps = sender.getReceipts();
		
		boolean addMore = false;
		// entries can still be null here when the reply had no positive count or no list. When the
		// server count exceeds the rows received, for example count 25 with 10 listed rows, a
		// "more" row is added.
		if(entries == null){
			// 購入なしの場合は、さらにの情報は作らない。
			entries = new ArrayList<String>();
		}else if(totalCount > entries.size()){
			// サーバ側からさらにある場合は、さらに情報を生成させる。
			addMore = true;
		}
		
		if(!addMore){
			// デバック用処理１０件表示するまでダミー追加。
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd\u65e5 HH:mm:ss", Locale.getDefault());
			int offset = entries.size();
			for(int ix = offset; ix < 10; ++ix){
				String line = sgpApplication.getInvitationCode()
						+ "\t" + "DummyOrderID:" + String.valueOf(ix+1)
						+ "\t" + "DummyItem(Debug)"
						+ "\t" + format.format(Calendar.getInstance().getTime());
				entries.add(line);
			}
			addMore = true;
		}
		
		// "reflect" is inserted at index 0 before each receipt is also inserted at 0. The receipts
		// therefore end up on top in reverse iteration order, followed by the reflect message row
		// and then the server rows.
		if((temps != null) && (temps.size() > 0)){
			// 未反映レシート用の案内項目を追加する。
			entries.add(0, "reflect");
			// SKUの詳細情報を取得する。
			ArrayList<SkuDetails> skuList = (ArrayList<SkuDetails>)sgpApplication.getData("SkuDetailsList");

			Iterator<String>	keys = temps.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				String entry = temps.get(key);
				
				try {
					// A receipt with signature_items becomes a row whose date field is empty.
					// split drops that trailing empty field, and the adapter uses this to
					// recognise and highlight the row.
					JSONObject jsonObject = new JSONObject(entry);
					if(jsonObject.has("signature_items")){
						JSONObject signature = jsonObject.getJSONObject("signature_items");
						String code = "unknown";
						if(jsonObject.has("invitationCode")){
							code = jsonObject.getString("invitationCode");
						}
						String name = "unknown";
						if(signature.has("productId")){
							// 購入情報のproductIdを用いて、商品名を見つける。
							String productId = signature.getString("productId");
							if(skuList != null){
								for(int ix=0; ix<skuList.size(); ++ix){
									if(skuList.get(ix).getProductId().compareTo(productId) == 0){
										name = skuList.get(ix).getTitle();
										// " (AppNa***)"の取り除き。
										int pos = name. indexOf(" (");
										if(pos > 0){
											name = name.substring(0, pos);
										}
										break;
									}
								}
							}
						}
						String line = code
								+ "\t" + signature.getString("orderId")
								+ "\t" + name
								+ "\t";
						
						entry = line;
					}	
					entries.add(0, entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The "more" marker is appended last, after all other rows.
		if(addMore){
			entries.add("more");
		}
		
		// 取得した商品情報とアダプタを結び付ける。
        final String[] items = entries.toArray(new String[0]);
        // The array holds only strings, so the String cast in getView holds for every position.
        listView.setAdapter(new HistoryListAdapter(this, items));
	}

	/**
	 * アイテム情報用リスト画面。
	 * @param T	アイテム情報型。
	 */
	class HistoryListAdapter<T> extends BaseAdapter {
		/** アイテム情報。 */
		private final T[] items;
		/** ビューインスタンス。*/
		private final LayoutInflater inflater;

		/**
		 * コンストラクタ。
		 * @param context 親クラス情報。
		 * @param items アイテム情報。
		 */
		public HistoryListAdapter(Context context, T[] items) {
			// The inflater is created once per adapter, and items is the array built by
			// showHistoryList, with one entry per row.
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * アイテム総数取得。
		 * @return アイテム総数。
		 */
		@Override
		public int getCount() {
			return items.length;
		}

		/**
		 * アイテム情報取得。
		 * @return アイテム情報。
		 */
		@Override
		public T getItem(int position) {
			return items[position];
		}

		/**
		 * 指定項目のＩＤ取得。
		 * @param position 位置。
		 * @return ＩＤ。
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 指定したItemのViewを返します。
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so the colours
			// and visibility set below never carry over to another row.
			View view = inflater.inflate(R.layout.sgp_history_listview_layout, null);
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.sgpHistoryListLayout);
			final String entry = (String)getItem(position);
			
			if(entry == null){
				return view;
			}
			
			// 特殊項目（reflect / more）以外はタブ区切りで分解する。
			String[] values = null;
			// The two marker strings are not split, and values stays null to mark them for the
			// branches below.
			if((entry.compareTo("reflect") == 0) || (entry.compareTo("more") == 0)){
				values = null;
			} else {
				values = entry.split("\t");
			}

			/** 注文番号表示。*/
			TextView orderIdView = (TextView)view.findViewById(R.id.sgpHistoryOrderId);
			ViewHolder holder = new ViewHolder();
			holder.orderIdView = orderIdView;
			// Column 1 is the order id, column 2 the item name and column 0 the invitation code.
			if((values != null) && (values.length != 0)){
				holder.orderIdView.setText(values[1]);
			}
			
			/** アイテム名。 */
			TextView itemNameView = (TextView)view.findViewById(R.id.sgpHistoryItemName);
			holder.itemNameView = itemNameView;
			if((values == null) || (values.length == 0)){
				// アイテム名がなければ隠蔽。
				holder.itemNameView.setVisibility(View.GONE);
			}else{
				holder.itemNameView.setText(values[2]);
			}

			/** 招待コード。*/
			TextView userView = (TextView)view.findViewById(R.id.sgpHistoryUser);
			holder.userView = userView;
			if(values == null){
				holder.userView.setVisibility(View.GONE);
			} else{
				holder.userView.setText(values[0]);
			}
			
			/** 購入日時。*/
			TextView dateView = (TextView)view.findViewById(R.id.sgpHistoryDate);
			holder.dateView = dateView;
			String caption = unreflectedCaption;
			// Marker rows show only a right-aligned message in the order id view. "reflect" also
			// gets the highlight background, and neither marker has a date.
			if(values == null){
				if(entry.compareTo("reflect") == 0){
					holder.orderIdView.setText(reflectMessage);
					layout.setBackgroundColor(Color.parseColor("#ff990000"));
					holder.orderIdView.setTextColor(Color.parseColor("#ffffff99"));
				}else if(entry.compareTo("more") == 0){
					holder.orderIdView.setText(moreMessage);
					holder.orderIdView.setTextColor(Color.parseColor("#ff000099"));
				}
				holder.orderIdView.setGravity(Gravity.RIGHT);
				holder.dateView.setVisibility(View.GONE);
			}else{
				// A row with fewer than four fields or an empty date is a stored receipt. It gets
				// the highlight colours, and its date view shows the unreflected caption.
				if((values.length <= 3) || (values[3] == null) || (values[3].length() == 0)){
					layout.setBackgroundColor(Color.parseColor("#ff990000"));
					holder.orderIdView.setTextColor(Color.WHITE);
					holder.itemNameView.setTextColor(Color.parseColor("#ffdddddd"));
					holder.userView.setTextColor(Color.WHITE);
					holder.dateView.setTextColor(Color.YELLOW);
				} else {
					// サーバで JST で保持されているため、端末時間で表示する。
					int JSTOffset = TimeZone.getTimeZone("Asia/Tokyo").getRawOffset();
					int LocalOffset = TimeZone.getDefault().getRawOffset();
					Calendar c = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					try {
						c.setTime(format.parse(values[3]));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					c.add(Calendar.MILLISECOND, LocalOffset - JSTOffset);
					caption = format.format(c.getTime());
				}
				holder.dateView.setText(caption);
			}
			view.setTag(holder);
			
			// The configured LIST_BG drawable goes on the row root, separately from the inner
			// layout coloured above.
			String resource = sgpConfig.getConfigString("LIST_BG");
			view.setBackgroundDrawable(sgpConfig.getDrawable(resource));
			((RelativeLayout)view.findViewById(R.id.sgpHistoryListBase)).setOnClickListener(
			    new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        }
			});
			return view;
		}
		/**
		 * Holds the four text views of one row; it is attached with setTag, but each getView call
		 * builds a new one.
		 */
		class ViewHolder {
		    TextView userView;
		    TextView orderIdView;
		    TextView itemNameView;
		    TextView dateView;
		}
	}
		
	/**
	 * エラー表示処理。
	 * @param code	ＨＴＴＰエラーコード。（０は未接続。）
	 * @param text	独自メッセージ。
	 */
	private void showError(int code, String text){
		if(purchaseHelper != null){
			purchaseHelper.dispose();
		}
		
		// Text passed in by the caller is shown as is. Otherwise code 0 gives the network message
		// with SGPHA01, 403 gives the general message with SGPHA403, and negative codes such as -1
		// become SGPHA500.
		if(text == null){
			if(code == 0){
				// 通信エラー（もしくは繋がっていない）。
				text = currentActivity.getString(R.string.SGP_MSG_ERR_NETWORK);
				text = text + "\nCODE:SGPHA01";
			}else{
				// その他のエラー。
				if(code < 0){
					code = 500;
				}
				text = currentActivity.getString(R.string.SGP_MSG_ERR_OTHER);
				text = text + "\nCODE:SGPHA" + String.format(Locale.US, "%d", code);
			}
		}

		// Whatever result the dialog returns, closing it leaves the screen.
		SgpUtility.showDialog(currentActivity, (int result) -> handleBackPress(), text);
	}

	/**
	 * 商品情報（productId）比較用。
	 */
	class DataComparator implements Comparator<Object> {
		/**
		 * 比較処理。
		 * @param data1 比較対象１。
		 * @param data2 比較対象２。
		 * @return productIdの比較結果。
		 */
		@Override
		public int compare(Object data1, Object data2) {
			// Orders SkuDetails by productId in string order.
			return ((SkuDetails)data1).getProductId().compareTo(((SkuDetails)data2).getProductId());
		}
	}

}
