/*
 * Launcher screen that signs the user in and hands over to the game screen. startPlay sends
 * SgpPlay either an empty new user or the stored termId with its linked ids. On success the
 * returned account is saved, follow-up services start and SgpWebviewActivity replaces this screen.
 * On error a dialog closes the screen.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpGCMRegistrar;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpPfUser;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;

/**
 * 起動画面: 保存されたアカウントでサインインし、ゲーム画面を開く
 */
public class SgpTopActivity extends SgpBaseActivity {

	/** ログタグ */
	static final String TAG = SgpTopActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初回起動はオープニング動画へ (動画が終わるとトップ画面に戻る)
		if (sgpApplication.isOpeningMovieEnabled()
				&& SgpUtility.isNotEmpty(sgpConfig.getConfigString("OPENING_MOVIE"))) {
			// On a first launch with an opening movie configured, this screen only passes the
			// launch intent to the ad manager and closes without signing in.
			sgpApplication.getIgawManager().onInstalled(this, getIntent());
			finish();
			return;
		}
		setContentView(R.layout.sgp_top_activity_layout);
		startPlay();
	}

	/**
	 * Without a stored account a new user is created; a stored one is looked up by its termId.
	 */
	void startPlay() {
		// The new-user check is made once, before the request, and captured, so the install is
		// tracked only for an account created by this launch.
		final boolean isNewUser = !SgpUtility.isNotEmpty(sgpApplication.getTermId());
		SgpPfUser user;
		if (isNewUser) {
			user = new SgpPfUser(null, null, null, null, true);
		} else {
			user = new SgpPfUser(sgpApplication.getTermId(), null, sgpApplication.getGoogleId(),
					sgpApplication.getFacebookId());
		}
		new SgpPlay(this).startPlay(new SgpPlay.OnStartFinishedListener() {
			@Override
			public void onStart(SgpPfUser pfUser) {
				SgpLog.debug(TAG, "onStart " + pfUser);
				// The account is saved before the game screen opens, because that screen builds
				// its top page query from the stored authCode. A null id deletes its file.
				sgpApplication.setAccountInfo(pfUser.getAuthCode(), pfUser.getGoogleId(), pfUser.getFacebookId());
				if (isNewUser) {
					sgpApplication.getIgawManager().trackInstall(SgpTopActivity.this, pfUser.getAuthCode());
				}
				sgpApplication.getIgawManager().connectTapjoy();
				new SgpGCMRegistrar(SgpTopActivity.this).register();
				sendSavedReceipts();

				startActivity(new Intent(getApplication(), SgpWebviewActivity.class));
				finish();
			}

			@Override
			public void onError(int errorCode) {
				SgpLog.debug(TAG, "onError " + errorCode);
				String message;
				// Code 0 is shown as a network failure; any other code is appended to the generic
				// message.
				if (errorCode == 0) {
					message = getString(R.string.SGP_MSG_ERR_NETWORK);
				} else {
					message = getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:" + errorCode;
				}
				SgpUtility.showDialog(SgpTopActivity.this, new SgpUtility.onDialogFinishedListener() {
					@Override
					public void onDialogFinished(int which) {
						finish();
					}
				}, message);
			}
		}, user);
	}
}
