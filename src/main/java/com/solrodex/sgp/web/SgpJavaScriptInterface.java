/*
 * Bridges page JavaScript to native actions: sound control, account linking, billing, clipboard,
 * movie playback and offer walls. Methods marked @JavascriptInterface can be called through the
 * WebView's JavaScript bridge. SgpWebChromeClient also parses alert messages and calls these
 * methods directly. The constructor takes the application instance and its sound manager from the
 * activity, and every sound method forwards to that manager. Account and billing flows are handed
 * to SgpController with the held activity.
 */
package com.solrodex.sgp.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpController;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpSoundManager;

/*
    WebViewから呼ばれるJavaScriptのインターフェース.
 */
public class SgpJavaScriptInterface {

    // タグ名
    private static final String TAG = SgpJavaScriptInterface.class.getSimpleName();

    // Activity
    private SgpBaseActivity activity = null;
    // Application
    private SgpApplication application = null;
    // サウンドマネージャー
    private SgpSoundManager soundManager = null;
    // コールバック名
    private String callbackName = null;

    /**
     * SgpJavaScriptInterfaceクラスコンストラクタ
     *
     * @param activity アクティビティ
     */
    public SgpJavaScriptInterface(SgpBaseActivity activity) {
        SgpLog.info(TAG, "SgpJavaScriptInterface constructor");
        this.activity = activity;
        // The sound manager comes from the application rather than being created here, so this
        // instance does not own how it is built.
        application = SgpApplication.getInstance(this.activity);
        if (null == soundManager) {
            SgpLog.info(TAG, "null == mSoundMgr");
        }
        soundManager = application.getSoundManager(this.activity);
    }

    // アカウント切り替えを開始する
    final void startChangeAccount() {
        SgpLog.info(TAG, "startChangeAccount()");
        SgpController.startOauthRequestThree(activity);
    }

    /**
     * アカウントをSGPサーバーと連携する
     */
    @JavascriptInterface
    public void registAccount2() {
        SgpLog.info(TAG, "registAccount()");

        // An account that is already linked stops the flow: the message resource is used as a
        // format string with the account id as its argument, and no OAuth request starts.
        String accountId = application.getAccountId();
        if (SgpUtility.isNotEmpty(accountId)) {
            String ymuTitle = activity.getString(R.string.SGP_MSG_ERR_ACCOUNT_LINKED);
            SgpUtility.showDialog(activity, null, String.format(ymuTitle, accountId));
            return;
        }
        SgpController.startOauthRequestFour(activity);
    }

    /**
     * 音楽ファイルを再生
     * @param name 音楽ファイル名称
     */
    @JavascriptInterface
    public void playBgm(String name) {
        SgpLog.info(TAG, "playBgm name = " + name);
        soundManager.playBgm(name, true);

    }

    @JavascriptInterface
    public boolean setSound(boolean isEnable) {
        SgpLog.info(TAG, "setSound isEnable = " + isEnable);
        // Returns whatever the sound manager reports; the alert path in SgpWebChromeClient ignores
        // this value.
        return soundManager.setSound(activity, isEnable, true);
    }


    /** ログイン画面に飛ぶ */
    @JavascriptInterface
    public void changeAccount2() {
        SgpLog.info(TAG, "changeAccount()");
        // Comparing class names means only an exact SgpWebviewActivity proceeds; any other
        // activity, including a subclass, makes this call do nothing.
        if (activity.getClass().getName().compareTo(SgpWebviewActivity.class.getName()) == 0) {
            String mSgpId = application.getTermId();
            String mAccountId = application.getAccountId();
            // When a terminal id exists but no account id is set, the switch waits for the
            // dialog's positive button. In every other case, including a null or empty terminal
            // id, it starts at once.
            if (null != mSgpId && mSgpId.length() > 0 && (null == mAccountId || mAccountId.length() == 0)) {
                SgpUtility.showConfirmDialog(activity, new SgpUtility.onDialogFinishedListener() {
                    @Override
                    public void onDialogFinished(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startChangeAccount();
                        }
                    }
                }, activity.getString(R.string.SGP_MSG_CONFIRM_LINK));
            } else {
                startChangeAccount();
            }
        }
    }

    /** サウンド再生 */
    @JavascriptInterface
    public void playSe(String name) {
        soundManager.playSe(name);
    }

    /** 有料アイテムを購入する */
    @JavascriptInterface
    public void startBilling2() {
        SgpLog.info(TAG, "startBilling()");
        SgpController.startBilling(activity);
    }

    public void toClipboard(String msg) {
        SgpLog.info(TAG, "toClipboard message " + msg);
        // Uses the older android.text ClipboardManager, whose setText replaces the current clip
        // with plain text.
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setText(msg);
    }

    public void playMovie(String name) {
        Intent intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
        // The movie activity always receives resultCode 1; play_file is added only for a name that
        // is not blank, so " " or null sends no file name.
        intent.putExtra("resultCode", 1);
        if (null != name && name.trim().length()>0) {
            intent.putExtra("play_file", name);
        }
        activity.startActivity(intent);
    }


    // サウンド設定を取得
    @JavascriptInterface
    public boolean isSoundEnabled() {
        // SgpWebChromeClient answers the page's get_sound confirm with this stored setting.
        return soundManager.loadSoundSetting(activity);
    }

    /** 音楽の再生を止める */
    @JavascriptInterface
    public void stopBgm2() {
        SgpLog.info(TAG, "stopBgm()");
        soundManager.stopBgm();
    }

    /** 効果音の再生を止める */
    @JavascriptInterface
    public void stopSe() {
        SgpLog.info(TAG, "stopBgm()");
        soundManager.stopSe();
    }

    /** サウンドを一時停止させる */
    public void pauseSound() {
        // Only background music is paused; sound effects are not touched here.
        soundManager.pauseBgm();
    }
    /** サウンドを再開させる */
    public void resumeSound() {
        soundManager.resumeBgm();
    }


    public void releaseSound() {
        // After this the reference is null, so any later sound call on this instance throws
        // NullPointerException; it must be the last sound call.
        soundManager.destroy();
        soundManager = null;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }

    public void viewOfferWall() {
        // Both offer wall methods delegate to the manager held by the application and return
        // nothing to the page.
        application.getIgawManager().showOfferWall();
    }

    public void viewOfferWallAdbrix() { application.getIgawManager().showAdpopcornOfferWall(); }

}
