/*
 * Runs the in-app coin purchase screen. onCreate lays out the title and cancel button, adds a
 * character image, message and notes when a face drawable is configured, and starts the purchase
 * helper's setup. When setup reports 0, the code loads purchases, fetches the server product list,
 * merges it into the helper's SKU records, asks the store for details, then fetches the coin
 * balance, and only then builds a list sorted by product id. Errors along this chain go to
 * showErrorDialog, which disposes and nulls the shared purchaseHelper field. Later steps test that
 * field, so setItemList returns early and getBalance reports an error once it is null.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.api.SgpPfProductGetTask;
import com.solrodex.sgp.billing.SgpPfManager;
import com.solrodex.sgp.billing.SgpPurchaseHelper;
import com.solrodex.sgp.billing.util.SgpPfSkuRecord;
import com.solrodex.sgp.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 課金画面
 * 
 */
public class SgpBillingActivity extends SgpBaseActivity {

	/** ログタグ */
	protected String logTag = SgpBillingActivity.class.getSimpleName();

	/** 購入ヘルパー */
	SgpPurchaseHelper purchaseHelper;

	/** 保有コイン数 */
	int balance = 0;

	/** 画面レイアウト定義 */
	private int layout = 0;
	/** 既定の画面レイアウト */
	protected static int defaultLayout = 3;

	/** キャラモデル画像マージン */
	private static final int[] faceMargins = { 20, 20, 20, 30 };
	/** キャラメッセージ画像マージン */
	private static final int[] charMessageMargins = { 0, 20, 0, 0 };
	/** 注意事項マージン */
	private static final int[] attentionMargins = { 20, 20, 20, 0 };
	/** キャンセルボタンマージン */
	private static final int[] cancelMargins = { 0, 20, 0, 20 };

	/**
	 * Set on the first onStart so the caution dialog or helper setup runs once per activity
	 * instance; later onStart calls, such as on return from the purchase flow, only log.
	 */
	private boolean hasStarted = false;

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Destroy purchase helper
		if (purchaseHelper != null) {
			// The helper is nulled after disposing, so later callbacks find no helper and
			// setItemList returns early.
			purchaseHelper.dispose();
		}
		purchaseHelper = null;

		// Super
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The logged flag is true on every start after the first.
		SgpLog.log(logTag, "onStart() isNotFirst = " + hasStarted);

		if (!hasStarted) {
			hasStarted = true;
			// In debug mode, helper setup waits until the configured caution dialog is closed;
			// outside debug mode it is requested at once.
			if (sgpConfig.isDebugMode()) {
				SgpLog.log(logTag, "DebugMode");
				String title = sgpConfig.getConfigString(
						"BILLING_CAUTION_TITLE");
				String msg = sgpConfig.getConfigString("BILLING_CAUTION_MSG");
				// With no caution message configured, nothing is shown and makeBillingUtility is
				// not called from here, so setup rests on the call already made in onCreate.
				if (msg != null) {

					SgpUtility
							.showDialog(
									currentActivity,
									new SgpUtility.onDialogFinishedListener() {
										@Override
										public void onDialogFinished(int result) {
											makeBillingUtility();
										}
									}, msg, title);
				}
			} else {
				makeBillingUtility();
			}
		}
	}

	/**
	 * onCreate has normally created the helper already, so this starts setup again only if the
	 * helper was disposed and nulled in between, for example by showErrorDialog.
	 */
	final void makeBillingUtility() {
		SgpLog.log(logTag, "makeBillingUtility()");
		if (purchaseHelper == null) {
			setUpPurchaseHelper();
		}
	}

	/**
	 * Fetches the server product list asynchronously. On status 200 the JSON feeds
	 * createRequestBundleToGoogle and getGoogleSkuList, which fill the helper's SKU records and
	 * store details, and then getBalance continues the chain. Any other status ends in the error
	 * dialog, which builds its message from the status.
	 */
	final void getProductList() {

		SgpPfProductGetTask task = new SgpPfProductGetTask(sgpConfig);
		task.setListener(new SgpPfProductGetTask.OnPfProductGetListener() {
			@Override
			public void onProductGet(int result, JSONObject json) {
				SgpLog.log(logTag,
						"onPfProductGetFinished status = " + result);
				ArrayList<String> productList = null;

				switch (result) {
				case 200:
					Bundle bundle = createRequestBundleToGoogle(json);
					HashMap<String, SkuDetails> googleData = getGoogleSkuList(bundle);
					productList = new ArrayList<String>();
					// googleData is null when the helper has no connected service; the balance is
					// still fetched and the list shows whatever details the helper holds.
					if (googleData != null) {
						for (String p : googleData.keySet()) {
							productList.add(p);
						}
					} else {
						SgpLog.log(logTag, "getProductList googleData null");
					}
					getBalance();
					break;
				default:
					// With no text given, status 0 shows the network error and, for example, 404
					// shows the generic error ending in CODE:SGPBA404.
					showErrorDialog(result, null);
					break;
				}
			}
		});
		// All the task needs comes from the config passed to its constructor, so it runs with an
		// empty argument array.
		task.execute(new String[0]);
	}

	final void getBalance() {
		SgpLog.log(logTag, "getBalance()");
		// A status of -1 reaches the dialog as CODE:SGPBA500, because showErrorDialog maps
		// negative statuses to 500.
		if (purchaseHelper == null) {
			showErrorDialog(-1, null);
		} else {
			// pfManager is created on first use, here or in createRequestBundleToGoogle, and the
			// same instance is then reused.
			if (pfManager == null) {
				pfManager = new SgpPfManager(currentActivity);
			}
			pfManager.getBalanceFromPf(new SgpPfManager.GetBalanceListener() {
				@Override
				public void onBalanceFinished(int status, int coin) {
					SgpLog.log(logTag, "onBalanceFinished status = " + status
							+ " balance = " + coin);
					switch (status) {
					// Both 0 and 200 count as success; any other status shows the error dialog and
					// leaves the screen.
					case 0:
					case 200:
						// Stored in the field before setItemList, because the layout-2 text and
						// the adapter's balance row read this.balance rather than the parameter.
						balance = coin;
						setItemList(balance);
						SgpLog.log(logTag, "setItemList()");
						break;
					default:
						showErrorDialog(status, null);
						break;
					}
				}
			});
		}
	}

	/**
	 * Returns null unless the helper is connected (mService set); the SKU records are built
	 * through pfManager either way.
	 */
	public Bundle createRequestBundleToGoogle(JSONObject jsonList) {
		SgpLog.log(logTag, "createRequestBundleToGoogle");
		Bundle querySkus = null;
		if (pfManager == null) {
			pfManager = new SgpPfManager(this);
		}
		HashMap<String, SgpPfSkuRecord> pfSkuRecords = pfManager
				.conversionPfData(jsonList);
		// The SKU id list is derived from the converted records, so the store query asks only for
		// products the server returned.
		ArrayList<String> skuIdList = pfManager.toSkuIdList(pfSkuRecords);
		if (purchaseHelper != null && purchaseHelper.mService != null) {
			// Merged into the helper's map so that getView can find each product's record by
			// product id; a repeated id replaces the earlier record.
			purchaseHelper.getPfSkuRecords().putAll(pfSkuRecords);
			querySkus = purchaseHelper.createItemIdBundle(skuIdList);
		}
		return querySkus;
	}

	public HashMap<String, SkuDetails> getGoogleSkuList(Bundle querySkus) {

		SgpLog.log(logTag, "getGoogleSkuList");
		HashMap<String, SkuDetails> result = null;
		if (purchaseHelper != null && purchaseHelper.mService != null) {
			// Without a connected service the method returns null and stores nothing in the
			// application data.
			result = purchaseHelper.getProductList(querySkus);
			// The history screen names unreflected receipts from this list.
			sgpApplication.setData("SkuDetailsList", purchaseHelper.getSkuDetails());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded to the helper, which handles the purchase flow it launched; a
		// false return is only logged.
		SgpLog.log(logTag, "onActivityResult requestCode = " + requestCode
				+ " resultCode = " + resultCode);
		// Pass on the activity result to the helper for handling
		if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper
			SgpLog.log(
					logTag,
					"onActivityResult !mPurchaseHelper.handleActivityResult(requestCode, resultCode, data) == false");
		}
	}

	/**
	 * 課金画面ＵＩ生成 <br>
	 * 
	 * layout値が2の場合キャラクタ画像他を表示する。
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// The screen falls back to the balance-loading state: the progress view stays visible
		// until setItemList hides it.
		SgpLog.log(logTag, "onCreate");

		// ConfigValue。
		SgpConfig config = SgpConfig.getConfig(this);

		// Helper setup starts before the content view is set. Its callbacks reach the views later
		// through getProductList and getBalance.
		if (purchaseHelper == null) {
			setUpPurchaseHelper();
		}

		String bgDrawable = null;
		bgDrawable = config.getConfigString("DRAWABLE_BILLING_FACE");
		if (SgpUtility.isNotEmpty(bgDrawable)) {
			// Any non-empty face drawable name selects layout 2; otherwise layout keeps its
			// initial 0 and the default branch is used.
			layout = 2;
		}
		switch (layout) {
		case 2:
			super.onCreate(savedInstanceState);
			setContentView(R.layout.sgp_billing2_activity_layout);
			break;
		default:
			// Only the default layout goes through initOnCreate with a title bar; layout 2 uses
			// the plain superclass onCreate and its own layout resource.
			super.initOnCreate(savedInstanceState, false);
			setContentView(R.layout.sgp_billing_activity_layout);
			this.setupTitleBar();
			break;
		}

		// タイトル設定
		String title = sgpConfig.getBillingTitle();
		TextView textView = (TextView) findViewById(R.id.sgpBillingTitle);
		textView.setText(title);

		// Sizes below, such as 24 for the font and 74 for the title height, are expressed against
		// a 640-wide design and passed to the SgpUtility scaling helpers together with this width.
		int width = 640;
		float fontSize = SgpUtility.getScaledFloat(currentActivity, width, 24);
		textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fontSize);
		String color = null;
		color = sgpConfig.getConfigString("BILLING_TITLE_COLOR");
		if (SgpUtility.isNotEmpty(color)) {
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
			// configured colours must be in a form such as #ffffffff.
			textView.setTextColor(Color.parseColor(color));
		}

		String resDrawable = sgpConfig.getConfigString("LIST_TITLE_BG");
		if (SgpUtility.isNotEmpty(resDrawable)) {
			Drawable drawable = sgpConfig.getDrawable(resDrawable);
			// The title background is stretched to the full screen width and to the scaled 74-unit
			// height.
			drawable = SgpUtility.getScaledDrawable(currentActivity, drawable,
					SgpUtility.getScreenWidth(currentActivity),
					SgpUtility.getScaledSize(currentActivity, width, 74));
			textView.setBackgroundDrawable(drawable);
		}

		// キャンセルボタン設定
		ImageButton button = null;
		int buttonWidth = 0, buttonHeight = 0;
		button = (ImageButton) findViewById(R.id.sgpBillingButtonCancel);
		resDrawable = sgpConfig.getConfigString("DRAWABLE_BUTTON_CANCEL");
		// The image, its 267 by 71 scaled size and its margins are applied only when a cancel
		// drawable is configured; cancelMargins follow setMargins order: left, top, right, bottom.
		if (SgpUtility.isNotEmpty(resDrawable)) {
			Drawable drawable = null;
			buttonWidth = SgpUtility.getScaledSize(currentActivity, width, 267);
			buttonHeight = SgpUtility.getScaledSize(currentActivity, width, 71);
			drawable = sgpConfig.getDrawable(resDrawable);

			drawable = SgpUtility.getScaledDrawable(currentActivity, drawable,
					buttonWidth, buttonHeight);
			button.setImageDrawable(drawable);

			button.getLayoutParams().height = buttonHeight;
			button.getLayoutParams().width = buttonWidth;
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);

			((ViewGroup.MarginLayoutParams) button.getLayoutParams()).setMargins(
					SgpUtility.getScaledSize(this, width, cancelMargins[0]),
					SgpUtility.getScaledSize(this, width, cancelMargins[1]),
					SgpUtility.getScaledSize(this, width, cancelMargins[2]),
					SgpUtility.getScaledSize(this, width, cancelMargins[3]));
			button.invalidate();

		}
		// The click handler is attached whether or not a custom image was set.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPress(); // EXIT
			}
		});

		switch (layout) {
		case 2:
			// キャラ画像
			String parm = null;
			parm = sgpConfig.getConfigString("DRAWABLE_BILLING_FACE");
			// The face image is scaled to 200 by 180 design units; the variables reused from the
			// cancel button only hold sizes here.
			buttonWidth = SgpUtility.getScaledSize(currentActivity, width, 200);
			buttonHeight = SgpUtility.getScaledSize(currentActivity, width, 180);

			Drawable drawable = sgpConfig.getDrawable(parm);
			drawable = SgpUtility.getScaledDrawable(currentActivity, drawable,
					buttonWidth, buttonHeight);
			ImageView faceImageView = (ImageView) this
					.findViewById(R.id.sgpBillingImageFace);
			faceImageView.setImageDrawable(drawable);

			((ViewGroup.MarginLayoutParams) faceImageView.getLayoutParams())
					.setMargins(
							SgpUtility
									.getScaledSize(this, width, faceMargins[0]),
							SgpUtility
									.getScaledSize(this, width, faceMargins[1]),
							SgpUtility
									.getScaledSize(this, width, faceMargins[2]),
							SgpUtility.getScaledSize(this, width,
									faceMargins[3]));

			// キャラメッセージ
			String message = sgpConfig.getConfigString(
					"CAPTION_BILLING_CHAR_MESSAGE");
			TextView charMessageTextView = (TextView) this
					.findViewById(R.id.sgpBillingCharMessage);
			// The two trailing newlines leave room for the balance line that setItemList appends
			// in layout 2.
			charMessageTextView.setText(message + "\n\n");
			((ViewGroup.MarginLayoutParams) charMessageTextView.getLayoutParams())
					.setMargins(
							SgpUtility.getScaledSize(this, width,
									charMessageMargins[0]),
							SgpUtility.getScaledSize(this, width,
									charMessageMargins[1]),
							SgpUtility.getScaledSize(this, width,
									charMessageMargins[2]),
							SgpUtility.getScaledSize(this, width,
									charMessageMargins[3]));
			String colorCode = sgpConfig.getConfigString(
					"TEXT_COLOR_BILLING_CHAR_MESSAGE");
			if (colorCode != null && colorCode.length() > 0) {
				charMessageTextView.setTextColor(Color.parseColor(colorCode));
			}

			// a line
			parm = sgpConfig.getConfigString("DRAWABLE_BILLING_LINE");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The separator line image comes from the DRAWABLE_BILLING_LINE config entry and is
			// shown unscaled.
			Drawable dr = sgpConfig.getDrawable(parm);
			ImageView lineImageView = (ImageView) this
					.findViewById(R.id.sgpBillingLine);
			lineImageView.setImageDrawable(dr);

			// 注意文章
			String notes = sgpConfig.getConfigString(
					"SGP_CAPTION_BILLING_NOTES1");
			// The three note captions are joined with blank lines; Java string concatenation turns
			// a missing (null) caption into the text null.
			notes += "\n\n";
			notes += sgpConfig.getConfigString("SGP_CAPTION_BILLING_NOTES2");
			notes += "\n\n";
			notes += sgpConfig.getConfigString("SGP_CAPTION_BILLING_NOTES3");
			TextView textview = (TextView) findViewById(R.id.sgpBillingAttention);
			textview.setText(notes);
			((ViewGroup.MarginLayoutParams) textview.getLayoutParams()).setMargins(
					SgpUtility.getScaledSize(this, width, attentionMargins[0]),
					SgpUtility.getScaledSize(this, width, attentionMargins[1]),
					SgpUtility.getScaledSize(this, width, attentionMargins[2]),
					SgpUtility.getScaledSize(this, width, attentionMargins[3]));
			colorCode = sgpConfig.getConfigString("TEXT_COLOR_BILLING_NOTES");
			if (colorCode != null && colorCode.length() > 0) {
				textview.setTextColor(Color.parseColor(colorCode));
			}

			break;
		default:
			break;
		}

		// -1 marks the balance as not yet fetched; getBalance overwrites it on success.
		this.balance = -1;

	}

	/**
	 * 購入ヘルパーの生成とセットアップ
	 */
	protected void setUpPurchaseHelper() {

		// Does nothing if a helper already exists, so the calls from onCreate and makeBillingUtility
		// start setup only once.
		SgpLog.log(logTag, "setUpPurchaseHelper");
		// The nested null check keeps a second call from replacing a helper whose setup is already
		// under way.
		if (purchaseHelper == null) {
			purchaseHelper = new SgpPurchaseHelper(this);

			if (purchaseHelper == null) {
				SgpLog.log(logTag, "viewErrorDialog(-1, null);");
				showErrorDialog(-1, null);
				return;
			}

			// Setup completes asynchronously; the screen continues only through these callbacks.
			purchaseHelper.startSetup(new SgpPurchaseHelper.OnSetupListener() {
				@Override
				public void onSetupSuccess(int response, String logText) {
					SgpLog.log(logTag, "onSetupFinished status = " + response
							+ " msg = " + logText);
					switch (response) {
					// Purchases are loaded before the product list is requested, and the product
					// list in turn triggers the balance fetch.
					case 0:
						purchaseHelper.getPurchases();
						getProductList();
						break;
					case -2:
						// Because the text passed is not null, the dialog shows this log text
						// instead of the generic status message.
						showErrorDialog(response, "-2 msg = " + logText);
						break;
					default:
						showErrorDialog(response, "default msg " + logText);
						break;
					}
				}

				@Override
				public void onSetupFailed(int response, String logText) {
					// エラーのダイアログ表示
					showErrorDialog(response, logText);
					SgpLog.log(logTag, "onSetupFailed status = " + response
							+ " msg = " + logText);
				}
			});
		}
	}

	/**
	 * Builds the list once the balance is known. In layout 2 the balance is appended to the
	 * character message; otherwise a synthetic balance entry joins the store details. The result
	 * is then sorted and handed to a new adapter.
	 */
	private void setItemList(int balance) {
		String text;
		SgpLog.log(logTag, "setItemList balance = " + balance);
		if (this.purchaseHelper == null) {
			return;
		}

		ListView listView = (ListView) this
				.findViewById(R.id.sgpBillingListView);

		ArrayList<SkuDetails> skuDetailsList = purchaseHelper.getSkuDetails();
		SkuDetails[] data = {};

		// A negative balance adds no balance line or row, so only product rows are shown.
		if (balance >= 0) {
			SgpLog.log(logTag, "this.mLayout = " + layout);
			switch (layout) {
			case 2:
				text = String.format(Locale.US,
						currentActivity
								.getString(R.string.SGP_CAPTION_BALANCE_COIN),
						this.balance);
				TextView charMessageTextView = (TextView) this
						.findViewById(R.id.sgpBillingCharMessage);
				charMessageTextView
						.setText(charMessageTextView.getText() + text);
				break;
			default:
				if (skuDetailsList == null) {
					skuDetailsList = new ArrayList<SkuDetails>();
				}

				// All three leading strings are balance, so whichever of them the constructor
				// takes as the type matches the check in getView, and the row is drawn as the coin
				// display.
				SkuDetails info = new SkuDetails("balance", "balance",
						"balance", String.valueOf(this.balance), null, null);
				skuDetailsList.add(info);
				break;
			}
		}
		SgpLog.log(logTag, "480 setItemList()");
		// If the list view or details are missing, data stays the empty array and the adapter
		// shows no rows.
		if (listView != null && skuDetailsList != null) {
			SgpLog.log(logTag, "mSkuListView != null && skuDetailsList != null");
			int size = skuDetailsList.size();
			SgpLog.log(logTag, "size = " + size);
			data = new SkuDetails[skuDetailsList.size()];
			for (int i = 0; i < skuDetailsList.size(); i++) {
				data[i] = skuDetailsList.get(i);
			}
			// String.compareTo orders product ids by character, so coin_100 sorts before coin_50
			// because '1' is less than '5'.
			Arrays.sort(data, new DataComparator());
		}

		// Progressを非表示にする
		LinearLayout progressView = (LinearLayout) currentActivity
				.findViewById(R.id.sgpBillingProgress);
		// The progress view is hidden only here, after the balance and details have arrived.
		progressView.setVisibility(View.GONE);

		BillingListAdapter<SkuDetails> adapter = new BillingListAdapter<SkuDetails>(this, data);
		listView.setAdapter(adapter);

	}

	/**
	 * A raw Comparator that casts both arguments to SkuDetails and orders them by product id.
	 */
	class DataComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			return ((SkuDetails) obj1).getProductId().compareTo(
					((SkuDetails) obj2).getProductId());
		}
	}

	/**
	 * 課金するための情報を保持するアダプター
	 * 
	 */
	class BillingListAdapter<T> extends BaseAdapter {
		private final LayoutInflater inflater;

		/**
		 * The sorted array from setItemList; its length is the row count.
		 */
		private final T[] items;

		public BillingListAdapter(Context context, T[] items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@SuppressWarnings("synthetic-access")
		@SuppressLint("StringFormatMatches")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is not consulted.
			View view = inflater.inflate(R.layout.sgp_billing_listview_layout,
					null);

			HashMap<String, SgpPfSkuRecord> pfSkuRecords = purchaseHelper
					.getPfSkuRecords();

			if (pfSkuRecords == null) {
				pfSkuRecords = new HashMap<String, SgpPfSkuRecord>();
			}

			final SkuDetails item = (SkuDetails) getItem(position);

			if (item != null) {

				ViewHolder holder = null;
				int bgType = 0; // 0:default 1:コイン表示
				// The balance row hides the icon, buy button and sub-text and shows the outer
				// balance field centred, in white unless POSSESS_POINT_TEXT_COLOR is set.
				if (item.getType().compareTo("balance") == 0) {
					holder = new ViewHolder();
					holder.icon = (ImageView) view
							.findViewById(R.id.sgpBillingIcon);
					holder.icon.setVisibility(View.GONE);
					holder.buyButton = (Button) view
							.findViewById(R.id.sgpBillingBtn);
					holder.buyButton.setVisibility(View.GONE);
					holder.itemText = (TextView) view
							.findViewById(R.id.sgpBillingItem);

					holder.itemText.setText(String.format(Locale.US,
							currentActivity.getString(
									R.string.SGP_CAPTION_BALANCE_COIN),
							balance));

					String textColor = sgpConfig.getConfigString(
							"POSSESS_POINT_TEXT_COLOR");
					if (textColor != null && textColor.length() > 0) {
						holder.itemText.setTextColor(Color.parseColor(textColor));
					} else {
						holder.itemText.setTextColor(Color.parseColor("#ffffffff"));
					}
					holder.itemText.setGravity(Gravity.CENTER);
					holder.subItemText = (TextView) view
							.findViewById(R.id.sgpBillingSubItem);
					holder.subItemText.setVisibility(View.GONE);
					bgType = 1; // 所持コイン表示用
				} else {

					// A store item with no server record under the same product id leaves holder
					// null, so its row is returned with no text or background set.
					final SgpPfSkuRecord pfSkuRecord = pfSkuRecords.get(item
							.getProductId());

					// ＳＤＫレコードあり
					if (pfSkuRecord != null) {

						holder = new ViewHolder();

						holder.icon = (ImageView) view
								.findViewById(R.id.sgpBillingIcon);
						String resDrawable = sgpConfig
								.getConfigString("DRAWABLE_ICON_COIN");
						if (SgpUtility.isNotEmpty(resDrawable)) {
							Drawable drawable = sgpConfig
									.getDrawable(resDrawable);
							holder.icon.setImageDrawable(drawable);
						}

						holder.buyButton = (Button) view
								.findViewById(R.id.sgpBillingBtn);
						String textColor = sgpConfig.getConfigString(
								"TEXT_COLOR_BUTTON_BUY");
						if (SgpUtility.isNotEmpty(textColor)) {
							holder.buyButton.setTextColor(Color
									.parseColor(textColor));
						}
						resDrawable = sgpConfig
								.getConfigString("DRAWABLE_BUTTON_BUY");
						if (SgpUtility.isNotEmpty(resDrawable)) {
							Drawable drawable = sgpConfig
									.getDrawable(resDrawable);
							// 背景指定
							holder.buyButton.setBackgroundDrawable(drawable);
							holder.buyButton.invalidate();
						}

						// Status 0 marks a product that can be bought; any other status hides the
						// buy button and shows the in-preparation caption.
						if (pfSkuRecord.status == 0) {
							String price = item.getPrice();

							holder.buyButton.setText(price);
							holder.buyButton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// When flag is set, a tap shows the generic error with
											// response 1, which builds the text CODE:SGPBA1,
											// disposes the helper and leaves the screen.
											if (pfSkuRecord.flag) {
												showErrorDialog(1, null);
											} else {
												// Starts the purchase for this product; when it
												// finishes, the returned message is shown and
												// closing it leaves the screen.
												purchaseHelper
														.buyItem(
																new SgpPurchaseHelper.BuyItemListener() {
																	@Override
																	public void onBuyItemFinished(int status, String message) {
																		// Closing the dialog leaves the screen through back handling.
																		SgpUtility.showDialog(currentActivity, new SgpUtility.onDialogFinishedListener() {
																			public void onDialogFinished(int id) {
																				handleBackPress();
																			}
																		}, message);
																	}
																},
																item.getProductId());
											}
										}
									});
						} else {
							holder.buyButton.setVisibility(View.GONE);
						}

						holder.subItemText = (TextView) view
								.findViewById(R.id.sgpBillingSubItem);
						String subItem = item.getTitle();
						// Cuts the title at the first parenthesis only when it is not the first
						// character, so 100 Coins (Game) becomes "100 Coins " with the trailing
						// space kept.
						int suffixIndex = subItem.indexOf("(");
						if (suffixIndex > 0) {
							subItem = subItem.substring(0, suffixIndex);
						}
						holder.subItemText.setText(subItem);

						holder.itemText = (TextView) view
								.findViewById(R.id.sgpBillingItem);
						// Flagged records show the store description; the others format the
						// record's coin count and the COIN_UNIT text into the grant-coin caption.
						if (pfSkuRecord.status == 0) {
							if (pfSkuRecord.flag) {
								holder.itemText.setText(item.getDescription());
							} else {
								String format = currentActivity
										.getString(
												R.string.SGP_CAPTION_GRANT_COIN);

								String coinUnit = sgpConfig.getConfigString(
										"COIN_UNIT");

								holder.itemText
										.setText(String.format(Locale.US,
												format, pfSkuRecord.coin,
												coinUnit));
							}

						} else {
							holder.itemText
									.setText(currentActivity
											.getString(
													R.string.SGP_CAPTION_IN_PREPARATION));

						}
					}

				}
				// Product rows (bgType 0) take the LIST_BG drawable; the balance row (bgType 1)
				// takes a colour, defaulting to #ff482500.
				if (holder != null) {
					view.setTag(holder);
					switch (bgType) {
					case 0:
						String listBG = sgpConfig.getConfigString("LIST_BG");
						view.setBackgroundDrawable(sgpConfig
								.getDrawable(listBG));
						break;
					case 1:
						listBG = sgpConfig.getConfigString(
								"POSSESS_POINT_BACKGROUND_COLOR");
						if (listBG != null && listBG.length() > 0) {
							view.setBackgroundColor(Color.parseColor(listBG));
						} else {
							view.setBackgroundColor(Color.parseColor("#ff482500"));
						}
						break;
					default:
						break;
					}

					RelativeLayout base = (RelativeLayout) view
							.findViewById(R.id.sgpBillingListBase);

					// An empty listener makes taps on the row base do nothing, so only the buy
					// button acts.
					base.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
				}
			}
			return view;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public T getItem(int position) {
			// getView casts the returned element to SkuDetails, so the adapter is used only with
			// that type.
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the row's views; it is stored as the row tag but not read back, since rows are
		 * never reused.
		 */
		class ViewHolder {
			ImageView icon;
			TextView itemText;
			TextView subItemText;
			Button buyButton;
		}
	}

	/**
	 * エラーダイアログを表示する。<br>
	 * メッセージ未指定の場合はステータスからメッセージを生成し、閉じると画面を終了する。
	 */
	private void showErrorDialog(int response, String logText) {
		SgpLog.log(logTag, "viewErrorDialog status = " + response + " msg = "
				+ logText);

		// The helper is disposed and nulled first so that later callbacks from the chain stop at
		// their null checks.
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
			purchaseHelper = null;
		}

		if (logText == null) {
			// Only when no text is given: 0 maps to the network error with code SGPBA01, and a
			// negative status becomes 500, so -1 shows CODE:SGPBA500 under the generic error.
			if (response == 0) {
				logText = currentActivity.getString(R.string.SGP_MSG_ERR_NETWORK)
						+ "\nCODE:SGPBA01";
			} else {
				if (response < 0) {
					response = 500;
				}
				logText = currentActivity.getString(R.string.SGP_MSG_ERR_OTHER)
						+ "\nCODE:SGPBA"
						+ String.format(Locale.US, "%d", response);
			}
		}
		// Closing the dialog always leaves the screen through handleBackPress.
		SgpUtility.showDialog(this,
				new SgpUtility.onDialogFinishedListener() {
					@Override
					public void onDialogFinished(int id) {
						handleBackPress();
					}
				}, logText);
	}
}
