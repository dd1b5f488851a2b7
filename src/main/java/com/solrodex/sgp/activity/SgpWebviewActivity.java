/*
 * Hosts the game's web page and connects it to native features. onCreate wires SgpWebView to the
 * JavaScript interface and the clients, and starts SgpPurchaseHelper setup while loading either
 * the last page or the top page. Methods such as sendPurchaseList and execPurchase report back to
 * the page by loading javascript: URLs built by SgpJavaScriptMaker. onDestroy stops the heartbeat
 * and releases the helper; after that, callbacks that need the helper skip their work.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpPfUser;
import com.solrodex.sgp.SgpPlay;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.api.SgpPfProductGetTask;
import com.solrodex.sgp.billing.SgpPfManager;
import com.solrodex.sgp.billing.SgpPurchaseHelper;
import com.solrodex.sgp.billing.util.SgpNetworkUtils;
import com.solrodex.sgp.billing.util.SgpPfSkuRecord;
import com.solrodex.sgp.web.SgpJavaScriptInterface;
import com.solrodex.sgp.web.SgpJavaScriptMaker;
import com.solrodex.sgp.web.SgpWebChromeClient;
import com.solrodex.sgp.web.SgpWebView;
import com.solrodex.sgp.web.SgpWebViewClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * ゲーム画面 (WebView)
 */
public class SgpWebviewActivity extends SgpBaseActivity {

	/** ログタグ */
	static final String TAG = SgpWebviewActivity.class.getSimpleName();

	/** JavaScriptから見えるインターフェース名 */
	public static final String JS_INTERFACE_NAME = "SgpNative";

	SgpWebView webView;
	View loadingView;
	SgpJavaScriptInterface jsInterface;
	/** 購入ヘルパー (商品リストと購入) */
	SgpPurchaseHelper purchaseHelper;

	/**
	 * The handler is created on the activity's thread, so heartbeat runs and their web view
	 * changes happen on that thread.
	 */
	private final Handler heartbeatHandler = new Handler();
	/**
	 * This field is non-null only while a heartbeat is scheduled; stopHeartbeat clears it.
	 */
	private Runnable heartbeat = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sgp_webview_activity_layout);

		loadingView = findViewById(R.id.sgpWebLoading);
		webView = (SgpWebView) findViewById(R.id.sgpWebView);
		webView.applyPageSettings();
		jsInterface = new SgpJavaScriptInterface(this);
		// The web view keeps its own reference to the same interface object that scripts see under
		// JS_INTERFACE_NAME.
		webView.jsInterface = jsInterface;
		webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
		webView.setWebViewClient(new SgpWebViewClient(this));
		webView.setWebChromeClient(new SgpWebChromeClient(this, jsInterface));

		purchaseHelper = new SgpPurchaseHelper(this);
		purchaseHelper.startSetup(new SgpPurchaseHelper.OnSetupListener() {
			@Override
			public void onSetupSuccess(int respCode, String respString) {
				SgpLog.debug(TAG, "purchase helper ready " + respString);
				// Once billing is ready, the helper is asked for existing purchases.
				purchaseHelper.getPurchases();
			}

			@Override
			public void onSetupFailed(int respCode, String respString) {
				SgpLog.debug(TAG, "purchase helper setup failed " + respCode + " " + respString);
			}
		});

		String url = sgpApplication.getCurrentUrl();
		// A stored URL resumes the last page. changeAccount clears the URL so that a switched user
		// starts from the top page.
		if (SgpUtility.isNotEmpty(url)) {
			webView.loadUrlWithExtraHeaders(url);
		} else {
			goToTop(webView);
		}
	}

	@Override
	protected void onDestroy() {
		// The heartbeat stops first so that no queued run touches the web view after destruction.
		// Setting the helper to null makes onActivityResult and the product callback skip it.
		stopHeartbeat();
		if (purchaseHelper != null) {
			purchaseHelper.dispose();
		}
		purchaseHelper = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		jsInterface.pauseSound();
	}

	@Override
	public void onResume() {
		super.onResume();
		jsInterface.resumeSound();
	}

	public void loadPage(String page) {
		webView.loadPage(page);
	}

	/** トップページ (GSのトップ + ユーザーのパラメータ) を、loadPage と同じ接続先で表示する */
	public void goToTop(SgpWebView view) {
		// For example, GS_MYPAGE_PATH "/mypage" gives "/mypage?termId=...&authCode=..." with a
		// user and just "/mypage" without one.
		view.loadPage(sgpConfig.getConfigString("GS_MYPAGE_PATH") + sgpApplication.getQueryParameters("?"));
	}

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Checks the game server every seconds: a failed check hides the web view, a passing one shows
	 * and reloads a hidden one.
	 */
	public void startHeartbeat(final int seconds) {
		// Stopping first keeps a single loop alive when this is called again, and the new interval
		// replaces the old one.
		stopHeartbeat();
		heartbeat = new Runnable() {
			@Override
			public void run() {
				SgpNetworkUtils.checkAccess(sgpConfig.getGsUrl(), new SgpNetworkUtils.OnAccessCheckListener() {
					@Override
					public void onAccessChecked(boolean result) {
						SgpLog.debug(TAG, "heartbeat " + result);
						// The page reloads only on the change from hidden to visible, so a page
						// that is already showing is not reloaded on every beat.
						if (!result) {
							webView.setVisibility(View.INVISIBLE);
						} else if (webView.getVisibility() != View.VISIBLE) {
							webView.setVisibility(View.VISIBLE);
							webView.reload();
						}
					}
				});
				// The runnable reposts itself each time, so checks continue until stopHeartbeat
				// removes it. The long multiply turns seconds 3 into 3000 ms without int overflow
				// for large values.
				heartbeatHandler.postDelayed(this, seconds * 1000L);
			}
		};
		// The first check comes after one full interval, not immediately.
		heartbeatHandler.postDelayed(heartbeat, seconds * 1000L);
	}

	private void stopHeartbeat() {
		if (heartbeat != null) {
			heartbeatHandler.removeCallbacks(heartbeat);
			heartbeat = null;
		}
	}

	/** プラットフォームの商品のうちPlayにある商品をページに返す */
	public void sendPurchaseList(final SgpWebView view) {
		// pfManager is created on first use and reused on later calls.
		if (pfManager == null) {
			pfManager = new SgpPfManager(this);
		}
		pfManager.startPfProductGetTask(new SgpPfProductGetTask.OnPfProductGetListener() {
			@Override
			public void onProductGet(int resultCode, JSONObject pfJson) {
				JSONObject list = null;
				// A failed request or a released helper leaves list null. The null is still passed
				// to the page, so the page always gets a callback.
				if (resultCode == 200 && purchaseHelper != null) {
					HashMap<String, SgpPfSkuRecord> records = pfManager.conversionPfData(pfJson);
					// putAll overwrites records whose keys already exist, so the helper keeps the
					// latest platform data.
					purchaseHelper.getPfSkuRecords().putAll(records);
					list = createCallBackList(purchaseHelper,
							purchaseHelper.createItemIdBundle(pfManager.toSkuIdList(records)), null);
				}
				view.loadPage("javascript:" + SgpJavaScriptMaker.makePurchaseListCbScript(list));
			}
		});
	}

	/** 商品を購入し、結果をページに返す */
	public void execPurchase(final String productId) {
		int result = purchaseHelper.buyItem(new SgpPurchaseHelper.BuyItemListener() {
			@Override
			public void onBuyItemFinished(int status, String message) {
				webView.loadPage("javascript:" + SgpJavaScriptMaker.makeExecPurchaseCbScript(productId, status, message));
			}
		}, productId);
		// A non-zero result goes straight to the page as the status, with no message; a result of
		// 0 leaves the answer to the listener.
		if (result != 0) {
			webView.loadPage("javascript:" + SgpJavaScriptMaker.makeExecPurchaseCbScript(productId, result, null));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This step is skipped once onDestroy has released the helper.
		if (purchaseHelper != null) {
			purchaseHelper.handleActivityResult(requestCode, resultCode, data);
		}
		// アカウント画面 (リクエスト 2, 3) で選ばれたGoogleアカウントのユーザーに切り替える
		if ((requestCode == 2 || requestCode == 3) && data != null && data.getStringExtra("googleId") != null) {
			changeAccount(data.getStringExtra("googleId"));
		}
	}

	/** Google IDでユーザーを探し、そのアカウントを保存して起動画面からやり直す。エラーなら今のユーザーのまま */
	void changeAccount(String googleId) {
		new SgpPlay(this).startLinkAccount(new SgpPlay.OnStartFinishedListener() {
			@Override
			public void onStart(SgpPfUser user) {
				// All account files are rewritten from the found user, and null values delete
				// their files. The current URL is cleared so that the next game screen opens the
				// top page.
				sgpApplication.setTermId(user.getTermId());
				sgpApplication.setAccountInfo(user.getAuthCode(), user.getGoogleId(), user.getFacebookId());
				sgpApplication.setInvitationCode(user.getInvitationCode());
				sgpApplication.setCurrentUrl(null);
				restartPlay();
				finish();
			}

			@Override
			public void onError(int errorCode) {
				SgpLog.debug(TAG, "changeAccount onError " + errorCode);
				// Each code selects a message. The stored account is not changed, so the current
				// user stays signed in.
				if (errorCode == 404) {
					showMessage(getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN));
				} else if (errorCode == 433) {
					showMessage(getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID));
				} else if (errorCode == 0) {
					showMessage(getString(R.string.SGP_MSG_ERR_NETWORK));
				} else {
					showMessage(getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:" + errorCode);
				}
			}
		}, new SgpPfUser(null, null, googleId, null));
	}

	/** ENABLE_WEB_BACK が true ならWebの履歴を戻る */
	@Override
	public void handleBackPress() {
		// With web back disabled or no web history, the base class's back handling applies.
		if (sgpConfig.isEnableWebBack() && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.handleBackPress();
		}
	}
}
