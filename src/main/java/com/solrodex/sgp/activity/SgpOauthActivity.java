/*
 * Lists the device's Google accounts, lets the user pick one, and ends the activity with a result
 * built from the account check or from a follow-up link request. onStart calls showAccountList,
 * which reads requestCode from the launching intent, creates the SgpOauthGoogle helper with a
 * selection listener and fills the ListView through OauthListAdaper. Tapping a row's button shows
 * the progress panel and calls checkAccount. The listener then sends the status either to
 * handleGoogleId or to showError. lastClickTime is shared by these paths: a tap sets it to lock
 * further taps, and errors or a finished send reset it to zero.
 */
package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.solrodex.sgp.oauth.SgpOauthGoogle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lastClickTime holds the time of the last accepted tap in milliseconds, and zero means taps are
 * unlocked. requestCode chooses whether handleGoogleId posts to the link API (4) or returns at
 * once.
 */
public class SgpOauthActivity extends SgpBaseActivity {

	//**********************************************
	//  field
	//**********************************************
	/** log tag */
	static final String				TAG						= SgpOauthActivity.class.getSimpleName();

	/** Google 認証 */
	SgpOauthGoogle					googleOauth				= null;

	/** リクエストコード */
	int								requestCode				= 0;

	/** 前回ボタンを押下した時間 ミリ秒 */
	long							lastClickTime			= 0;

	/** ボタンの余白設定(left,top,right,bottom) */
	private final static int[]		buttonMargins			= { 0, 20, 0, 20 };

	//**********************************************
	//  private
	//**********************************************
	/** エラー系メッセージを表示するのみのメソッド */
	private void showError(int resultCode)
	{
		// Unlocks taps and hides the progress before picking the message, so the user can choose
		// an account again after closing the dialog, which leaves the activity open.
		String message = null;
		lastClickTime = 0;
		//
		LinearLayout progress = (LinearLayout) currentActivity.findViewById(R.id.sgpOauthProgress);
		progress.setVisibility(View.GONE);

		// Status 0 comes from a missing result, either no reply from the send or a null selection
		// result, so it is reported as a network error.
		switch (resultCode) {
		case 0:
			// 通信エラー
			message = currentActivity.getString(R.string.SGP_MSG_ERR_NETWORK);
			message = message + "\nCODE:OA000";
			break;
		case 404:
			// 404 アカウント不明 エラー メッセージを表示
			//
			message = currentActivity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
			break;
		case 432:
			// 432 Google 上限数 エラー メッセージを表示
			//
			message = currentActivity.getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
			break;
		case 433:
			// 433 Google IDが未登録 エラー メッセージを表示
			//
			message = currentActivity.getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
			break;
		case 434:
			// 434 招待コード不正 エラー メッセージを表示
			//
			message = currentActivity.getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
			break;
		default:
			message = currentActivity.getString(R.string.SGP_MSG_ERR_OTHER);
			// Unknown statuses are appended as a three-digit code, e.g. 500 gives "CODE:OA500" and
			// 7 gives "CODE:OA007".
			message = message + String.format(Locale.US, "\nCODE:OA%03d", resultCode);
			break;
		}
		if (message == null) {
			finishWithResult(-1, null);
		}
		else {
			// 結果コードを返さないアラートを表示
			SgpUtility.showDialog(currentActivity, null, message);
		}
	}

	/** 取得した Google ID を連携 API に送る、または結果として返す */
	@SuppressWarnings("unchecked")
	final void handleGoogleId(final String googleId)
	{
		ArrayList<NameValuePair> pfParams = new ArrayList<NameValuePair>();

		String stURL = sgpConfig.getGsPostPath();
		// Only request code 4 sends the Google ID to the server; any other code finishes at once
		// with result code 0.
		if (requestCode == 4) {
			// 引数は termId,authCode,googleId
			stURL += "link/";
			pfParams.add(new BasicNameValuePair("termId", sgpApplication.getTermId()));
			pfParams.add(new BasicNameValuePair("authCode", sgpApplication.getAuthCode()));
			pfParams.add(new BasicNameValuePair("googleId", googleId));
			SgpHttp http = new SgpHttp(currentActivity);

			// API呼び出し
			http.postPfParams(new SgpPfSendJsonTask.OnPfSendFinishedListener() {

				@Override
				public void onSendFinished(JSONObject result)
				{
					boolean isErr = false;
					String gpstermId = null;
					String authCode = null;
					String facebookId = null;
					// Runs before any branch so that every reply, success or error, unlocks the
					// account buttons.
					lastClickTime = 0;
					try {
						int status = 0;
						// With a null result the status stays 0, which each branch below treats as
						// an error.
						if (result != null) {
							status = (Integer) result.get("status");
						}

						// link用
						if (requestCode == 4) {
							// On a successful link, the ID is stored in the application and the
							// status itself becomes the activity's result code.
							if (status == 200 || status == 201) {
								// 成功なので返すパラメタ無し
								sgpApplication.setGoogleId(googleId);
								Intent intent = new Intent();
								intent.putExtra("googleId", googleId);

								finishWithResult(status, intent);
								return;
							}
							else {
								// 全てエラー
								showError(status);
								return;
							}
						}

						// OAUTHログイン
						switch (requestCode) {
						// Code 2 also accepts 404, in which case entry parsing is skipped and
						// termId, authCode and facebookId are returned as null.
						case 2:
							if (status == 200 || status == 201 || status == 404) {
								//
							}
							else {
								isErr = true;
							}
							break;
						case 3:
							if (status == 200 || status == 201) {
								//
							}
							else {
								isErr = true;
							}
							break;
						default:
							break;
						}

						if (isErr) {
							showError(status);
							return;
						}

						// A blank termId or authCode is turned into a JSONException, so the catch
						// below logs it and the activity stays open instead of finishing.
						if (status == 200 || status == 201) {
							JSONObject entry = result.getJSONObject("entry");
							gpstermId = entry.getString("termId");
							if (gpstermId == null || gpstermId.trim().length() == 0) {
								throw new JSONException("termId is null");
							}
							authCode = entry.getString("authCode");
							if (authCode == null || authCode.trim().length() == 0) {
								throw new JSONException("authCode is null");
							}
							String atgoogleId = entry.getString("googleId");
							facebookId = entry.getString("facebook_id");

							// termId is stored for both login codes, but the account info is
							// refreshed only for code 3.
							sgpApplication.setTermId(gpstermId);
							// リクエストコード 3 の時のみ情報更新
							if (requestCode == 3) {
								sgpApplication.setAccountInfo(authCode, atgoogleId, facebookId);
							}
						}

						// 共通・結果を返す
						Intent intent = new Intent();
						intent.putExtra("googleId", googleId);
						intent.putExtra("termId", gpstermId);
						intent.putExtra("authCode", authCode);
						intent.putExtra("facebookId", facebookId);
						// The result code is the server status (200, 201 or 404 for code 2).
						finishWithResult(status, intent);
					}
					catch (JSONException e) {
						String errmsg = e.getMessage();
						SgpLog.error(TAG, errmsg);
						showDebugMessage(currentActivity, errmsg);
					}
				}
			}, stURL, pfParams);
		}
		else {
			// それ以外は googleId,termId を結果として返す
			Intent intent = new Intent();
			intent.putExtra("googleId", googleId);
			intent.putExtra("termId", sgpApplication.getTermId());
			// The result carries the termId already held by the application, not one from the
			// server.
			finishWithResult(0, intent);
		}
	}

	/** アカウント一覧を表示する */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showAccountList()
	{
		//
		requestCode = getIntent().getIntExtra("requestCode", 0);
		//
		googleOauth = new SgpOauthGoogle(this, new SgpOauthGoogle.OnAccountSelectListener() {

			@Override
			public void onSelected(JSONObject result)
			{
				try {
					// A null result gives 0 and is shown as a network error. A result without
					// "status" gives -1, which only hides the progress and unlocks taps, with no
					// message.
					int status = 0;
					if (result != null) {
						status = -1;
						if (result.has("status")) {
							status = (Integer) result.get("status");
						}
					}

					if (status < 0) {
						// エラー表示なし
						lastClickTime = 0L;
						LinearLayout progress = (LinearLayout) currentActivity.findViewById(R.id.sgpOauthProgress);
						progress.setVisibility(View.GONE);
					}
					else if (status == 200 || status == 201) {
						// 200 または 201 なら Google ID を処理
						String suid = (String) result.get("googleId");
						// The ID goes to handleGoogleId, which then either finishes directly or
						// sends the link request.
						handleGoogleId(suid);
					}
					else {
						showError(status);
					}
				}
				catch (JSONException e) {
					String errmsg = e.getMessage();
					SgpLog.error(TAG, errmsg);
					showDebugMessage(currentActivity, errmsg);
				}
			}
		});

		// プログレス消す
		LinearLayout progress = (LinearLayout) currentActivity.findViewById(R.id.sgpOauthProgress);
		progress.setVisibility(View.GONE);

		// リスト更新
		Account[] accounts = googleOauth.getAccounts();
		// With no eligible account, the dialog's close leaves the activity through
		// handleBackPress.
		if (accounts == null || accounts.length == 0) {
			// 適格アカウント無メッセージ　
			String message = sgpConfig.getConfigString("SGP_MSG_ERR_ACCOUNT_NONE");
			SgpUtility.showDialog(currentActivity, new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onDialogFinished(int which)
				{
					handleBackPress();
				}
			}, message);
		}
		else {
			// アカウントリスト
			ListView list = (ListView) findViewById(R.id.sgpOauthListView);
			// The raw Account array is passed to the generic adapter, which casts each item back
			// to Account.
			OauthListAdaper accountListAdapter = new OauthListAdaper(this, accounts);
			list.setAdapter(accountListAdapter);
		}
	}

	//**********************************************
	//  public
	//**********************************************
	/** onCreate */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SgpLog.debug(TAG, "onCreate");
		super.initOnCreate(savedInstanceState, false);

		//
		setContentView(R.layout.sgp_oauth_activity_layout);
		setupTitleBar();

		// title
		TextView title = (TextView) findViewById(R.id.sgpOauthTitle);
		// Colour and background below are applied only when the config value is non-empty.
		title.setText(sgpConfig.getOauthTitle());
		// Listtitle の大きさ、色、背景
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SgpUtility.getScaledFloat(currentActivity, 640,
				24));
		String titleColor = sgpConfig.getConfigString("OAUTH_TITLE_COLOR");
		if (SgpUtility.isNotEmpty(titleColor)) {
			int color = Color.parseColor(titleColor);
			title.setTextColor(color);
		}
		String titleBg = sgpConfig.getConfigString("LIST_TITLE_BG");
		if (SgpUtility.isNotEmpty(titleBg)) {
			// The background is stretched to the full screen width, and its height is 74 on a 640
			// base passed to getScaledSize.
			int disw = SgpUtility.getScreenWidth(currentActivity);
			int dish = SgpUtility.getScaledSize(currentActivity, 640, 74);
			// 背景画像を表示サイズに合わせる
			Drawable titlerback = SgpUtility.getScaledDrawable(currentActivity, sgpConfig.getDrawable(titleBg), disw, dish);
			title.setBackgroundDrawable(titlerback);
		}

		// cancel button
		{
			ImageButton button = (ImageButton) findViewById(R.id.sgpOauthButtonCancel);
			String btnCancel = sgpConfig.getConfigString("DRAWABLE_BUTTON_CANCEL");
			if (SgpUtility.isNotEmpty(btnCancel)) {
				// The cancel image is sized 267 by 71 on the same 640 base. The layout params are
				// set to the same size so that FIT_CENTER fills the button exactly.
				int disw = SgpUtility.getScaledSize(currentActivity, 640, 267);
				int dish = SgpUtility.getScaledSize(currentActivity, 640, 71);
				// ボタン画像を表示サイズに合わせる
				Drawable bg = SgpUtility.getScaledDrawable(currentActivity, sgpConfig.getDrawable(btnCancel), disw, dish);
				button.setImageDrawable(bg);
				// 画像のサイズ指定
				button.getLayoutParams().height = dish;
				button.getLayoutParams().width = disw;
				button.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// 上下の余白
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
				// Each margin from buttonMargins is scaled on the same 640 base, giving top and
				// bottom spacing only.
				params.setMargins(
						SgpUtility.getScaledSize(this, 640, buttonMargins[0]),
						SgpUtility.getScaledSize(this, 640, buttonMargins[1]),
						SgpUtility.getScaledSize(this, 640, buttonMargins[2]),
						SgpUtility.getScaledSize(this, 640, buttonMargins[3]));
				button.invalidate();
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Ignores taps while the activity is already finishing, so handleBackPress
					// runs only once.
					if (isFinishing()) {
						return;
					}
					handleBackPress();
				}
			});
		}
	}

	/** onStart */
	@Override
	protected void onStart()
	{
		// The list is rebuilt on every start. This rereads requestCode and replaces googleOauth
		// and the adapter.
		super.onStart();

		// アカウント一覧を表示する
		showAccountList();
	}

	//**********************************************
	//  private class
	//**********************************************

	/** OauthListAdaper */
	class OauthListAdaper<T> extends BaseAdapter {

		/** インフレーター */
		private final LayoutInflater	inflater;

		/** 表示アイテム */
		private final T[]				items;

		//----------------------------------------------------------------------
		//  public
		//----------------------------------------------------------------------
		/** コンストラクタ */
		public OauthListAdaper(Context context, T[] items)
		{
			// インフレータの生成
			this.inflater = LayoutInflater.from(context);
			// The array is kept as given, and positions index it directly.
			this.items = items;
		}

		/** 要素数 */
		@Override
		public int getCount()
		{
			return this.items.length;
		}

		/** 個々の要素 */
		@Override
		public T getItem(int position)
		{
			return this.items[position];
		}

		/** position をそのまま ID として返す */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/** 個々の View */
		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// 各リストの画面表示
			View view = inflater.inflate(R.layout.sgp_oauth_listview_layout, null);

			// 値の設定
			ViewHolder holder = new ViewHolder();

			// start view
			holder.button = (ImageButton) view.findViewById(R.id.sgpOauthBtn);
			// The select button keeps its layout image unless DRAWABLE_BUTTON_SELECT names a
			// drawable.
			String btnStart = sgpConfig.getConfigString("DRAWABLE_BUTTON_SELECT");
			if (SgpUtility.isNotEmpty(btnStart)) {
				Drawable bg = sgpConfig.getDrawable(btnStart);
				holder.button.setImageDrawable(bg);
				holder.button.invalidate();
			}
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// タップ 30秒以内の連続押下は無視
					Calendar calendar = Calendar.getInstance();
					long now = calendar.getTimeInMillis();
					// Taps within 30 seconds of the last accepted one are ignored. For example,
					// with lastClickTime at 100000, a tap at 120000 fails since 100000 is not
					// below 90000. A lastClickTime of 0 always passes.
					if (lastClickTime < now - 30000L) {
						LinearLayout progress = (LinearLayout) currentActivity.findViewById(R.id.sgpOauthProgress);
						if (progress != null) {
							progress.setVisibility(View.VISIBLE);
						}

						// 選択されたアカウントで認証
						Account account = (Account) OauthListAdaper.this.getItem(position);
						if (account != null) {
							// Taps stay locked until the selection listener, showError or the send
							// callback resets lastClickTime.
							lastClickTime = now;
							googleOauth.checkAccount(account.name);
						}
						else {
							lastClickTime = 0L;
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// title
			holder.title = (TextView) view.findViewById(R.id.sgpOauthItem);
			// Each item is assumed to be an Account, as showAccountList passes the result of
			// getAccounts.
			Account account = (Account) items[position];
			holder.title.setText(account.name);

			// バックグラウンド
			view.setTag(holder);
			// The row background is read from LIST_BG on every getView call.
			String bg = sgpConfig.getConfigString("LIST_BG");
			Drawable bgdrawable = sgpConfig.getDrawable(bg);
			view.setBackgroundDrawable(bgdrawable);
			// タップ
			RelativeLayout base = (RelativeLayout) view.findViewById(R.id.sgpOauthListBase);
			// Only the select button starts the account check. Tapping the row base performs no
			// action.
			base.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (currentActivity == null || currentActivity.isFinishing()) {
						return;
					}
				}
			});
			return view;
		}

		class ViewHolder {
			TextView	title;
			ImageButton	button;
		}
	}
}
