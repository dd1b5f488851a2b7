/*
 * Steers page loading in the game's WebView. onPageStarted resets the view, records the URL and
 * shows or hides the loading indicator. onPageFinished shows the view again when online, starts
 * the activity heartbeat once and applies page settings. For untitled GS pages it also asks the
 * server whether a new version is needed. Errors hide the view and reload the failing URL unless
 * the host is unreachable or unresolved. shouldOverrideUrlLoading keeps GS URLs in the WebView and
 * sends everything else to external apps, falling back to Google Play.
 */
package com.solrodex.sgp.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.api.SgpHttpGetTask;

import java.util.Locale;

/*
    WebViewの遷移を制御するWebViewClient
 */
public class SgpWebViewClient extends WebViewClient {

    // タグ名
    static final String TAG = SgpWebViewClient.class.getSimpleName();
    // アクティビティ
    public SgpWebviewActivity activity;

    public SgpWebView webView = null;
    /**
     * Cleared on every page start, so a history clear is honoured only if this is set after the
     * page began loading.
     */
    public boolean clearHistoryOnFinish = false;
    /**
     * Makes the first finished page start the heartbeat at 20, and later pages skip it.
     */
    public boolean heartbeatStarted = false;

    /** 設定クラスへの参照 */
    protected SgpConfig config = null;

    public SgpWebViewClient(SgpWebviewActivity activity) {
        this.activity = activity;
        this.config = this.activity.getSgpConfig();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SgpLog.info(TAG,"onPageFinished url = " + url);
        webView = (SgpWebView)view;
        webView.setLoading(false);
        // A view hidden by onReceivedError becomes visible again only if the network is connected
        // at this moment; otherwise it stays hidden.
        if (View.VISIBLE != webView.getVisibility()) {
            if (SgpUtility.isNetworkConnected(activity)) {
                webView.setVisibility(View.VISIBLE);
            }
        }
        webView.reset();
        super.onPageFinished(webView, url);
        if (!heartbeatStarted) {
            activity.startHeartbeat(20);
            heartbeatStarted = true;
            SgpLog.info(TAG, "heartBeat start");
        }
        webView.requestFocus(View.FOCUS_DOWN);
        webView.applyPageSettings();

        // Clearing after the page finishes keeps the newly loaded page as the current entry while
        // dropping earlier ones.
        if (clearHistoryOnFinish) {
            webView.clearHistory();
        }
        clearHistoryOnFinish = false;

        // タイトルが無い場合はサーバーに問い合せる
        SgpLog.info(TAG,"mWebView.getTitle() = " + webView.getTitle());
        // Only a null title triggers the server check; an empty title does not.
        if (null == webView.getTitle()) {

            boolean isCheck = true;

            // GSのURL以外とローカルファイルはチェックしない
            if (url.indexOf(config.getGsUrl()) != 0) {
                isCheck = false;
            }
            else if (url.indexOf("file:")==0) {
                isCheck = false;
            }

            // 除外対象のURLが含まれている場合はチェックをしない
            if (isCheck && null != webView.excludeUrls) {
                for (int i=0; i < webView.excludeUrls.length; ++i) {
                    // indexOf > 0 means an exclusion entry counts only when it appears after the
                    // first character of the URL; the first hit ends the loop.
                    if (url.indexOf(webView.excludeUrls[i]) > 0) {
                        // 除外対象URLが含まれていた
                        isCheck = false;
                        break;
                    }
                }
            }

            if (isCheck) {
                SgpLog.info(TAG,"isCheck = " + isCheck);
                SgpHttp http = new SgpHttp(activity);

                SgpLog.info(TAG, "[タイトル無しページ]" + url);
                http.get(new SgpHttpGetTask.OnGetFinishedListener() {
                    @Override
                    public void onGetFinished(int resultCode, String response) {
                        SgpLog.info(TAG, "onGetFinished status = " + resultCode + " data = " + response);
                        // Only status 499 acts, by calling downloadNewVersion; 200, including an
                        // empty body, and every other status do nothing.
                        switch(resultCode){
                            case 200:
                                if (null != response && response.length() == 0) {
                                    // データ無し
                                }
                                break;
                            case 499:
                                activity.downloadNewVersion();
                                break;
                            default:
                                // 何もしない
                                break;
                        }
                    }
                },url);
            }
        }
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SgpLog.info(TAG,"onPageStarted url = " + url);
        webView = (SgpWebView)view;
        // A pending history clear from an earlier page is dropped when a new load begins.
        webView.reset();
        clearHistoryOnFinish = false;
        super.onPageStarted(webView, url, favicon);

        // Only a URL the view judges to be the top URL shows the loading indicator; every other
        // page hides it.
        if (webView.isTopUrl(url)) {
            activity.showLoading();
        } else {
            activity.hideLoading();
        }

        webView.setCurrentUrl(url);
        webView.saveUrl(url);
        webView.updateState();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        SgpLog.info(TAG,"onReceivedError errorCode = " + errorCode + " failingUrl = " + failingUrl);
        webView = (SgpWebView) view;
        webView.reset();
        // Locale.US keeps the code in ASCII digits regardless of the device locale.
        SgpLog.error(TAG, String.format(Locale.US, "errorCode:%d", errorCode));
        webView.setVisibility(View.INVISIBLE);
        // The description is split on "::" and the last part kept, e.g. net::ERR_NAME_NOT_RESOLVED
        // gives ERR_NAME_NOT_RESOLVED; a description with no separator is used whole.
        String[] msg = description.split("::");
        String reason = msg[msg.length - 1];
        // エラーメッセージがERR_ADDRESS_UNREACHABLEかERR_NAME_NOT_RESOLVEDの場合はリロードしない
        SgpLog.info(TAG,"reason = " + reason);
        if (!reason.equals("ERR_ADDRESS_UNREACHABLE") &&
            !reason.equals("ERR_NAME_NOT_RESOLVED")) {
            // それ以外のエラーの場合はリロード
            SgpLog.info(TAG,"!ERR_ADDRESS_UNREACHABLE  && !ERR_NAME_NOT_RESOLVED");
            // Other errors reload the failing URL through the view's header-adding load, and the
            // view stays invisible until onPageFinished shows it.
            webView.loadUrlWithExtraHeaders(failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        SgpLog.info(TAG,"shouldOverrideUrlLoading url = " + url);
        boolean consumed = false;

        webView = (SgpWebView)view;
        String gsUrl = config.getGsUrl();
        // The debug URL replaces the GS URL only in this method; onPageFinished still compares
        // against the config value.
        if(SgpDebugConf.useDebugUrl){
            gsUrl = SgpDebugConf.getDebugUrl();
        }
        SgpLog.info(TAG, "gsurl = " + gsUrl);
        // Returning true after loading with extra headers stops WebView's own load. Offline,
        // consumed stays false, so WebView loads the URL itself.
        if (url.indexOf(gsUrl) == 0) {
            if (SgpUtility.isNetworkConnected(activity)) {
                webView.loadUrlWithExtraHeaders(url);
                SgpLog.info(TAG,"to loadUrlWithExtraHeaders url = " + url);
                consumed = true;
            }
        }
        else {
            // SGPのURL以外は標準ブラウザを使用する
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the back stack once
                // the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                SgpLog.info(TAG,"標準ブラウザで開く url = " + url);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 対応するアプリが無い場合はGooglePlayに誘導
                String id = null;
                // When no app handles the URL, known schemes are mapped to a store package id.
                if(url.startsWith("kakaolink://")){
                    SgpLog.info(TAG,"kakaolink://");
                    id = "com.kakao.talk";
                }
                else if(url.startsWith("sol") && url.indexOf("://game.example") > 0){
                    int index = url.indexOf(":");
                    if( index > 0 ){
                        try{
                            id = "com.solrodex.game.android." + url.substring(3, index);
                            SgpLog.info(TAG,"id = " + id);
                        } catch (Exception e2) {}
                    }
                }
                // With no id nothing opens, and any failure to launch the store page is swallowed.
                if(null != id){
                    try {
                        SgpLog.info(TAG,"GooglePlayへ遷移");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+id));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                    } catch (Exception e2) {}
                }
            } catch (Exception e) {
            }
            // URLs outside the GS URL are always consumed, whether or not any app opened them.
            consumed = true;
        }
        return consumed;
    }
}
