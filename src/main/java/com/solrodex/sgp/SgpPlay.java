/*
 * Asks the platform server for the current user account, either creating one or fetching an
 * existing one, and a second flow links an account. Both startPlay and startLinkAccount pick a URL
 * from a lazily created SgpPfManager and fill a parameter map with the market type, user
 * identifiers and device type. They encode that map with toQueryString and send it through
 * SgpSendJsonTask. The server's JSON reply arrives in a callback that turns an "entry" into an
 * SgpPfUser for the listener's onStart, or passes a status code to onError. The listeners and the
 * last linked user are kept in fields so the callbacks can reach them after the request completes.
 */
package com.solrodex.sgp;

import com.solrodex.sgp.api.SgpSendJsonTask;
import com.solrodex.sgp.billing.SgpPfManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーアカウント情報を取得する
 */
public class SgpPlay{
	static final String TAG = SgpPlay.class.getSimpleName();

	public SgpPfManager pfManager;
	SgpBaseActivity activity = null;
	private String url = null;
	OnStartFinishedListener startListener = null;
	OnStartFinishedListener startLinkListener = null;
	/**
	 * Set by startLinkAccount and read by its 201 branch, which rebuilds the returned user from
	 * it.
	 */
	public SgpPfUser pfUser = null;

	/**
	 * インスタンスを生成する.
	 * @param activity
	 */
	public SgpPlay(SgpBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * 作成のパラメータ設定.
	 * @param param
	 * @param user
	 * @return
	 */
	private HashMap<String, String> putCreateParams(HashMap<String, String> param ,SgpPfUser user){
		//termIdが無い場合は空文字を送信する
		if (SgpUtility.isNotEmpty(user.getTermId()) || "null" == user.getTermId()) {
			param.put("termId", user.getTermId());
		}else {
			param.put("termId", "");
		}

		//Googleアカウントが存在する場合googleIdを追加する
		if (SgpUtility.isNotEmpty(user.getGoogleId())) {
			param.put("googleId", user.getGoogleId());
		}
		//Facebookアカウントが存在する場合facebookIdを追加する
		if (SgpUtility.isNotEmpty(user.getFacebookId())) {
			param.put("facebookId", user.getFacebookId());
		}

		//招待IDが入力、選択された場合invitationCodeを追加する
		if (SgpUtility.isNotEmpty(user.getInvitationCode())) {
			// Only the create request carries invitationCode, and it never carries authCode;
			// putGetParams does the reverse.
			param.put("invitationCode", user.getInvitationCode());
		}

		return param;
	}

	/**
	 * 取得のパラメータ設定.
	 * @param param
	 * @param user
	 * @return
	 */
	private HashMap<String, String> putGetParams(HashMap<String, String> param ,SgpPfUser user){
		//termIdが無い場合は空文字を送信する
		if (SgpUtility.isNotEmpty(user.getTermId()) || "null" == user.getTermId()) {
			param.put("termId", user.getTermId());
		}else{
			param.put("termId", "");
		}

		//authCodeが無い場合は送信しない
		if (SgpUtility.isNotEmpty(user.getAuthCode()) || "null" == user.getAuthCode()) {
			param.put("authCode", user.getAuthCode());
		}

		//Googleアカウントが存在する場合googleIdを追加する
		if (SgpUtility.isNotEmpty(user.getGoogleId())) {
			param.put("googleId", user.getGoogleId());
		}

		//Facebookアカウントが存在する場合facebookIdを追加する
		if (SgpUtility.isNotEmpty(user.getFacebookId())) {
			param.put("facebookId", user.getFacebookId());
		}
		return param;
	}

	/**
	 * リクエスト用にパラメータをクエリストリングに変換する.
	 */
	public String toQueryString(HashMap<String, String> param) {

		StringBuilder qs = new StringBuilder();
		boolean isFirst = true;
		try {
			// HashMap iteration order is unspecified, so the parameter order in the string can
			// vary; an encoding failure is swallowed and whatever was built so far is returned.
			for (String key : param.keySet()) {
				if (isFirst) {
					isFirst = false;
				}else {
					qs.append("&");
				}

				qs.append(URLEncoder.encode(key, "UTF-8"));
				qs.append("=");
				qs.append(URLEncoder.encode(param.get(key), "UTF-8"));
			}

		} catch (UnsupportedEncodingException e) {
		}
		return qs.toString();

	}

	/**
	 * ユーザー情報を取得開始.
	 * @param listener
	 */
	public void startPlay(final OnStartFinishedListener listener, SgpPfUser pfUser){

		SgpLog.debug(TAG, "OnStartFinishedListener startPlay user = " + pfUser.toString());

		startListener = listener;

		if (pfManager == null) {
			pfManager = new SgpPfManager(activity);
		}

		//パラメータ作成
		HashMap<String, String> param = new HashMap<>();

		//マーケットタイプ
		param.put("marketType", activity.getSgpConfig().getConfigString("MARKET_TYPE"));

		// Resulting rule: create when authCode is non-empty or continueFlag is set, otherwise get;
		// for example an empty authCode with a Facebook id and continueFlag false takes get, and
		// the same user with continueFlag true takes create.
		boolean isCreate = false;

		//authCode(オーソリID)が存在する場合は作成
		if (SgpUtility.isNotEmpty(pfUser.getAuthCode()) == false ) {
			isCreate = false;
		}else {
			isCreate = true;
		}

		//authCode(オーソリID)が存在せずfacebookIdが存在する場合は取得
		if (SgpUtility.isNotEmpty(pfUser.getAuthCode()) == false && SgpUtility.isNotEmpty(pfUser.getFacebookId())) {
			isCreate = false;
		}

		if(pfUser.continueFlag){
			// 連携アカウント利用中断は無条件に作成へ
			isCreate = true;
		}

		SgpLog.debug(TAG, "startPlay isNew = " + isCreate);

		//url作成
		if (isCreate) {
			url = pfManager.getCreateUrl();

			SgpLog.debug(TAG, "startPlay CREATE");

			param = putCreateParams(param, pfUser);

		}else {
			url = pfManager.getGetUrl();

			//パラメータ作成
			param = putGetParams(param, pfUser);

			SgpLog.debug(TAG, "startPlay GET");
		}

		//ワーニングキー（機種ごとの最大localNotificationインストール可能数チェック）
		param.put("warningDevice", activity.getSgpConfig().getDeviceType(activity));

		String queryString = toQueryString(param);

		//ログ出力
		SgpLog.debug(TAG, "startPlay["+url+"]["+queryString.toString()+"]");

		// パラメータを渡して通信
		SgpSendJsonTask task = new SgpSendJsonTask(SgpUtility.getUserAgent(activity));

		task.setOnSendFinishedListener(new SgpSendJsonTask.OnSendFinishedListener() {
			@Override
			public void onSendFinished(JSONObject jsonObject) {
				try {
					// status stays 0 when the reply is null or lacks "status", which ends in
					// onError(0); both 200 and 201 count as success.
					int status = 0;
					if (jsonObject != null) {
						SgpLog.debug(TAG, "startPlay onSendJsonFinished jsonObject = " + jsonObject.toString());
						if (jsonObject.has("status") == true) {
							status = (Integer) jsonObject.get("status");
						}
					}

					if (status == 201 || status == 200) {

						if (jsonObject.has("entry")) {
							JSONObject entry = (JSONObject) jsonObject.get("entry");

							// Building the user throws JSONException if the entry lacks termId or
							// authCode, and the catch reports that as onError(424).
							SgpPfUser mPfUser = new SgpPfUser(entry);

							int userStatus = 0;
							if (entry.has("status")) {
								// The entry's status is expected as a numeric string, unlike the
								// top-level status, which is read as an Integer.
								userStatus = Integer.parseInt((String) entry.get("status"));
								SgpLog.debug(TAG, "userStatus = " + userStatus);
							}

							// The application records termId, invitationCode and userStatus before
							// the listener is called.
							activity.getSgpApplication().setTermId(mPfUser.getTermId());
							activity.getSgpApplication().setInvitationCode(mPfUser.getInvitationCode());
							activity.getSgpApplication().setUserStatus(userStatus);

							if (startListener != null) {
								startListener.onStart(mPfUser);
							}
						}
					} else if (555 == status) {
						startListener.onError(555);

					} else if (404 == status) {
						SgpLog.debug(TAG, "404");

						startListener.onError(404);

					} else if (status == 0){
						SgpLog.debug(TAG, "mStartListener.onError(0)");

						startListener.onError(0);
					} else {
						startListener.onError(status);
					}

				} catch (JSONException e) {
					SgpLog.error(TAG, e.getMessage());
					if (startListener != null) {
						startListener.onError(424);
					}
				}
			}
		});

		// http通信を行う
		task.execute(new String[]{url, queryString});

	}


	/**
	 * 連携アカウント処理を開始.
	 * @param listener
	 */
	public void startLinkAccount(final OnStartFinishedListener listener,
			final SgpPfUser pfUserIn){
		SgpLog.debug(TAG, "startLinkAccount start user");

		if (pfUserIn != null) {
			SgpLog.debug(TAG, "startLinkAccount pfUser = " + pfUserIn.toString());
		}

		//利用中断処理フラグも含めて、今回以降の使うデータを固定しておく
		pfUser = pfUserIn;

		//リスナーを保持
		if (listener != null) {
			// A null listener keeps whichever listener an earlier call stored.
			startLinkListener = listener;
		}


		// リクエストパラメータ準備
		if (pfManager == null) {
			pfManager = new SgpPfManager(activity);
		}

		//url作成
		//利用中断処理判定
		if(pfUserIn.continueFlag){

			// continueFlag selects the link URL, otherwise the get URL is used; parameters are
			// built by putGetParams either way, so no invitationCode is sent.
			url = pfManager.getLinkUrl();
			SgpLog.debug(TAG, "startLinkAccount LINK");
		}else{
			url = pfManager.getGetUrl();
			SgpLog.debug(TAG, "startLinkAccount GET");
		}

		//パラメータ作成
		HashMap<String, String> param = new HashMap<>();

		//マーケットタイプ
		param.put("marketType", activity.getSgpConfig().getConfigString("MARKET_TYPE"));

		//パラメータ作成
		param = putGetParams(param, pfUserIn);

		//ワーニングキー（機種ごとの最大localNotificationインストール可能数チェック）
		param.put("warningDevice", activity.getSgpConfig().getDeviceType(activity));

		String queryString = toQueryString(param);

		//ログ出力
		SgpLog.debug(TAG, "startPlay["+url+"]["+queryString.toString()+"]");

		// パラメータを渡して通信
		SgpSendJsonTask task = new SgpSendJsonTask(SgpUtility.getUserAgent(activity));

		task.setOnSendFinishedListener(new SgpSendJsonTask.OnSendFinishedListener() {
			@Override
			public void onSendFinished(JSONObject jsonObject) {
				try {
					int status = 0;
					if (jsonObject != null) {
						// Unlike startPlay, a reply without "status" makes get throw
						// JSONException, so it ends in onError(424) rather than onError(0).
						status = (Integer) jsonObject.get("status");
						SgpLog.debug(TAG, "startLinkAccount onPfSendFinished. jsonObject = " + jsonObject.toString());
					}

					if (status == 200) {

						SgpLog.debug(TAG, "status = " + status);

						if (jsonObject.has("entry")) {
							JSONObject entry = (JSONObject) jsonObject.get("entry");

							SgpPfUser user = new SgpPfUser(entry);

							startLinkListener.onStart(user);
						}

					} else if (status == 201) {

						SgpLog.debug(TAG, "status = " + status);
						//201は元のやつを返す

						if (pfUser != null) {
							// Status 201 returns a copy of the stored input user built with the
							// four-argument constructor, so the listener receives invitationCode
							// as null and continueFlag and changed as false.
							SgpPfUser user = new SgpPfUser(pfUser.getTermId(),
									pfUser.getAuthCode(),
									pfUser.getGoogleId(),
									pfUser.getFacebookId());
							startLinkListener.onStart(user);
							SgpLog.debug(TAG, "201 mStartLinkListener.onStart");
						} else {
							SgpLog.debug(TAG, "mStartLinkListener.onError(901)");
							startLinkListener.onError(901);
						}

					}else if (status == 555) {

						SgpLog.debug(TAG, "メンテナンス status " + 555);

						startLinkListener.onError(status);
					}else if (status == 404) {
						startLinkListener.onError(status);
					}else if (status == 0) {

						SgpLog.debug(TAG, "mStartLinkListener.onError(status)");

						startLinkListener.onError(status);
					}else {
						//その他のエラー
						if (startLinkListener != null) {
							SgpLog.debug(TAG, "mStartLinkListener.onError " + status);
							startLinkListener.onError(status);
						}
					}
				} catch (JSONException e) {
					SgpLog.error(TAG, e.getMessage());
					if (startLinkListener != null) {
						startLinkListener.onError(424);
					}
				} catch (Exception e) {
					// Any other exception from the callback, such as a failed cast of the status,
					// is reported as onError(900).
					SgpLog.error(TAG, e.getMessage());
					if (startLinkListener != null) {
						startLinkListener.onError(900);
					}
				}
			}
		});

		// http通信を行う
		task.execute(new String[]{url, queryString});

	}

	/**
	 * ユーザー情報取得の開始の結果取得.
	 *
	 */
	public interface OnStartFinishedListener {
		/**
		 * Called with the user built from the server reply, or with a copy of the input user on a
		 * 201 link reply.
		 */
		void onStart(SgpPfUser pfUser);
		/**
		 * Receives the server status; startPlay passes 0 when there is no reply or no status, both
		 * flows pass 424 for JSON errors, and the link flow passes 900 for other exceptions and
		 * 901 for a 201 reply with no stored user.
		 */
		void onError(int errorCode);
	}
}
