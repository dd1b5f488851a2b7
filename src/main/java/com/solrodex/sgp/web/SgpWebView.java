/*
 * A WebView for the game screen. It reads its settings from SgpApplication's config when inflated
 * and mirrors its loading state onto the loading indicator of a hosting SgpWebviewActivity. Pages
 * are loaded with an extra X-SOL-UA header. loadPage decides, per string, whether to run script,
 * load an absolute URL, or prefix a relative path with the game server or debug base URL.
 */
package com.solrodex.sgp.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.util.HashMap;

/*
    ゲーム画面のWebView
 */
public class SgpWebView extends WebView {

    // タイトル確認をしないURL (設定 web_exclude_urls、無ければnull)
    public String[] excludeUrls = null;
    // JavaScriptInterface
    public SgpJavaScriptInterface jsInterface = null;

    private final SgpConfig config;
    private boolean loading = false;
    private String currentUrl = null;

    public SgpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        config = SgpApplication.getInstance(context).getConfig();
        excludeUrls = config.getStringArray("web_exclude_urls");
    }

    /** 読み込み中の状態を設定し、画面の読み込み表示を合わせる */
    public void setLoading(boolean loading) {
        this.loading = loading;
        // When hosted by anything other than SgpWebviewActivity, only the flag changes and no
        // indicator is shown.
        if (getContext() instanceof SgpWebviewActivity) {
            SgpWebviewActivity activity = (SgpWebviewActivity) getContext();
            if (loading) {
                activity.showLoading();
            } else {
                activity.hideLoading();
            }
        }
    }

    /** 表示位置を先頭に戻す */
    public void reset() {
        scrollTo(0, 0);
    }

    /** JavaScriptとDOM Storageを有効にし、ズームは使わない */
    public void applyPageSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    public boolean isTopUrl(String url) {
        // This is a prefix test, so any URL that begins with the top path counts, including deeper
        // pages and query strings under it.
        return url != null && url.startsWith(config.getGsTopPath());
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /** アプリケーションに現在のURLを保存する */
    public void saveUrl(String url) {
        SgpApplication.getInstance(getContext()).setCurrentUrl(url);
    }

    /** ページの読み込みが始まった */
    public void updateState() {
        // Unlike setLoading, this sets the flag without touching the loading indicator.
        loading = true;
    }

    public void loadUrlWithExtraHeaders(String url) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-SOL-UA", SgpUtility.getUserAgent(getContext()));
        loadUrl(url, headers);
    }

    /**
     * "javascript:" runs the script, an absolute URL is loaded as it is, and anything else is a path
     * on the game server (the debug host when one is chosen).
     */
    public void loadPage(String page) {
        if (page.startsWith("javascript:")) {
            loadUrl(page);
        } else if (page.contains("://")) {
            loadUrlWithExtraHeaders(page);
        } else {
            String base = SgpDebugConf.useDebugUrl ? SgpDebugConf.getDebugUrl() : config.getGsUrl();
            loadUrlWithExtraHeaders(base + page);
        }
    }
}
