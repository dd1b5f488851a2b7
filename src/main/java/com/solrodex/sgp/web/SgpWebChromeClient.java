/*
 * Uses JavaScript alert and confirm dialogs as a command channel from the page to native code.
 * onJsAlert matches the message against fixed command words or prefixes and forwards to
 * SgpJavaScriptInterface or to the activity. It always confirms the alert so page script resumes.
 * onJsConfirm answers get_sound directly and shows a native OK/Cancel dialog for anything else.
 * Purchase, top-page and heartbeat commands cast the activity to SgpWebviewActivity, so they need
 * that activity type.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.activity.SgpWebviewActivity;

/*
    WebView用のWebChromeClient
 */
public class SgpWebChromeClient extends WebChromeClient {

    // タグ名
    private final static String TAG = SgpWebChromeClient.class.getSimpleName();
    // アクティビティ
    public SgpBaseActivity activity;
    // JavaScriptInterface
    public SgpJavaScriptInterface javaScriptInterface = null;

    /**
     * webView is set from the view when clear_history arrives; historyCleared records that it
     * happened and is never reset in this class.
     */
    public SgpWebView webView = null;
    public boolean historyCleared = false;
    /** 設定クラスへの参照 */
    protected SgpConfig config = null;

    /**
     * SgpWebChromeClientクラスコンストラクタ
     *
     * @param activity アクティビティ
     */
    public SgpWebChromeClient(SgpBaseActivity activity, SgpJavaScriptInterface javaScriptInterface) {
        this.activity = activity;
        this.config = this.activity.getSgpConfig();
        this.javaScriptInterface = javaScriptInterface;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        SgpLog.verbose(TAG, "onConsoleMessage message = " + consoleMessage.message());
        // Level-based logging happens only when debug logging is on and the message is not null;
        // the verbose line above always runs.
        if (SgpLog.isDebug() && null != consoleMessage.message()) {
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                SgpLog.error(TAG, "message = " + consoleMessage.message());
            } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING){
                SgpLog.warning(TAG, "message = " + consoleMessage.message());
            } else {
                SgpLog.info(TAG, "message = " + consoleMessage.message());
            }
        }
        // Returning false leaves the WebView's default console handling in place.
        return false;
    }

    // jsにアラートが出たとき
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        try {
            // Exact commands test compareTo == 0, meaning equality. Commands with an argument test
            // indexOf == 0, meaning a prefix, and take the rest of the message as the argument;
            // e.g. play_bgm:town passes "town".
            if (message.compareTo("regist_account") == 0) {
                javaScriptInterface.registAccount2();
            } else if (message.compareTo("change_account") == 0) {
                javaScriptInterface.changeAccount2();
            } else if (message.compareTo("start_billing") == 0) {
                javaScriptInterface.startBilling2();
            } else if (message.compareTo("sound_on") == 0) {
                javaScriptInterface.setSound(true);
            } else if (message.compareTo("sound_off") == 0) {
                javaScriptInterface.setSound(false);
            } else if (message.indexOf("play_bgm:") == 0) {
                String name = message.substring("play_bgm:".length());
                javaScriptInterface.playBgm(name);
            } else if (message.compareTo("stop_bgm") == 0) {
                javaScriptInterface.stopBgm2();
            } else if (message.indexOf("play_se:") == 0) {
                String name = message.substring("play_se:".length());
                javaScriptInterface.playSe(name);
            } else if (message.compareTo("stop_se") == 0) {
                javaScriptInterface.stopSe();
            }
            else if (message.indexOf("to_clipboard:") == 0) {
                String value = message.substring("to_clipboard:".length());
                javaScriptInterface.toClipboard(value);
            }
            else if (message.compareTo("view_offer_wall") == 0) {
                javaScriptInterface.viewOfferWall();
            }
            else if (message.compareTo("restart") == 0) {
                activity.restartPlay();
            }
            else if (message.indexOf("play_movie:") == 0) {
                String name = message.substring("play_movie:".length());
                javaScriptInterface.playMovie(name);
            }
            else if (message.compareTo("clear_history") == 0) {
                // The view is stored, its back/forward history dropped, and the flag set.
                webView = (SgpWebView)view;
                webView.clearHistory();
                historyCleared = true;
            }
            else if (message.compareTo("enable_backbutton") == 0) {
            }
            else if (message.compareTo("view_offer_wall_adbrix") == 0) {
                javaScriptInterface.viewOfferWallAdbrix();
            }


            else if (message.indexOf("get_purchaseList") == 0) {
                SgpLog.info(TAG, "JS_GET_PURCHASE_LIST");
                ((SgpWebviewActivity) activity).sendPurchaseList((SgpWebView)view);
            }
            else if (message.indexOf("execPurchase") == 0) {
                SgpLog.info(TAG, "JS_EXEC_PURCHASE");
                // One character after the keyword is skipped as a separator, e.g.
                // execPurchase:item1 passes item1. A bare execPurchase makes substring throw,
                // after the finally block has still confirmed the alert.
                String param = message.substring("execPurchase".length()+1);
                SgpLog.info(TAG, "execPurchase message = " + message + " param = " + param);
                ((SgpWebviewActivity) activity).execPurchase(param);
                SgpLog.info(TAG, "toExecPurchaseCallBack param = " + param);
            }
            else if (message.indexOf("goToTop") == 0) {
                ((SgpWebviewActivity) activity).goToTop((SgpWebView) view);
                SgpLog.info(TAG, "goToTop");
                // Background music stops after the activity's goToTop call returns.
                javaScriptInterface.stopBgm2();
            }


            else if (message.indexOf("heartbeat") == 0) {
                // E.g. heartbeat:30 gives param "30" and restarts the heartbeat at 30. A value
                // that is not a number leaves interval at -1, and any value below 1 does nothing.
                String param = message.substring("heartbeat".length()+1);
                // ここで数値に変換して
                int interval=-1;
                try {
                    interval = Integer.parseInt(param);
                } catch (NumberFormatException e) {
                }
                if (interval > 0) {
                    ((SgpWebviewActivity) activity).startHeartbeat(interval);
                    // The interval text is shown as a toast only while the static
                    // heartCounterEnabled flag is on.
                    if (SgpBaseActivity.heartCounterEnabled) {
                        Toast.makeText(activity, param, Toast.LENGTH_SHORT).show();
                    }
                }
            }


            else {
                // Unknown messages are only logged; the alert is still confirmed below.
                SgpLog.info(TAG, "message = " + message);
            }
        } finally {
            // Confirming in finally releases the page's blocked alert() call even when a handler
            // throws.
            result.confirm();
        }
        // Returning true tells WebView the alert was handled, so no default dialog appears.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        // answered records that result was answered or handed to a dialog, so the finally block
        // cancels only when an exception came first.
        boolean isSound = false;
        boolean answered = false;
        try {
            if (message.compareTo("get_sound") == 0) {
                // Without an interface isSound stays false, so get_sound is cancelled.
                if (null != javaScriptInterface) {
                    isSound = javaScriptInterface.isSoundEnabled();
                }
                answered = true;
                if (isSound) {
                    // confirm makes the page's confirm() return true; cancel makes it return
                    // false.
                    result.confirm();
                } else {
                    result.cancel();
                }
            } else {
                // Any other confirm shows a native dialog, and result is answered later by
                // whichever button listener fires.
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                answered = true;
            }
        } finally {
            // 応答する前に例外が発生した場合はキャンセルする
            if (!answered) {
                result.cancel();
            }
        }
        // Returning true tells WebView that this client takes charge of answering the JsResult.
        return true;
    }
}
