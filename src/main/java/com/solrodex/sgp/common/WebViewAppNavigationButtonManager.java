/*
 * A RelativeLayout that binds the ImageButtons in its first child LinearLayout to entries of a
 * string array, and on click drives an attached SgpWebView. setupButtons runs when the view is
 * attached and on every setUrlStrings call, and it binds only when the button and string counts
 * match. Each click dispatches on the string's prefix. activity: starts a class in this app's
 * package, and function: runs a web view action. Anything else names a string resource that
 * resolves to a base URL, which gets query parameters and is loaded.
 */
package com.solrodex.sgp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.web.SgpWebView;

/**
 * ｗｅｂViewに設定して複数のWebアプリ間の画面遷移をサポートする機能を実現するためのクラス。
 * 
 * <RelativeLayout
 * 	xmlns:android="http://schemas.android.com/apk/res/android"
 * 	xmlns:tools="http://schemas.android.com/tools"
 * 	android:layout_width="match_parent"
 * 	android:layout_height="match_parent"
 * 	tools:context=".TestActivity" >
 * 
 *   <LinearLayout
 *       android:layout_width="wrap_content"
 *       android:layout_height="wrap_content"
 *       android:layout_centerHorizontal="true"
 *       android:layout_alignParentBottom="true"
 *       android:layout_alignParentTop="true"
 *       android:orientation="horizontal" >
 *       
 *       <ImageButton
 *           android:id="@+id/ImageButton02"
 *           android:layout_width="wrap_content"
 *           android:layout_height="wrap_content"
 *           android:layout_gravity="center"
 *           android:background="@drawable/bt01">
 *       </ImageButton>
 * 
 *       <ImageButton
 *           android:id="@+id/ImageButton01"
 *           android:layout_width="wrap_content"
 *           android:layout_height="wrap_content"
 *           android:layout_gravity="center"
 *           android:background="@drawable/bt02">
 *       </ImageButton>
 * 
 *       <ImageButton
 *           android:id="@+id/ImageButton03"
 *           android:layout_width="wrap_content"
 *           android:layout_height="wrap_content"
 *           android:layout_gravity="center"
 *           android:background="@drawable/bt03">
 *       </ImageButton>
 *       
 *       ・・・
 *       
 *   </LinearLayout>
 * </RelativeLayout>
 */
public class WebViewAppNavigationButtonManager extends RelativeLayout {
	
	/**
	 * Prefixes match only at position 0 of a button's string and are stripped by their length
	 * before use.
	 */
	private static String ACTIVITY_PREFIX = "activity:";
	private static String FUNCTION_PREFIX = "function:";
	
	private String[] urlStrings;
	private NavigationButton[] buttons;
	private SgpWebView webView;
	/**
	 * When non-null, set on the web view's JavaScript interface at each click, before navigation.
	 */
	private String callbackName;

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	// コンストラクタ

	protected WebViewAppNavigationButtonManager() {
		super(null);
	}

	public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	// ライフサイクル・イベントハンドラ

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setupButtons();
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------
	// 各種アクセッサ

	/**
	 * 子要素となるレイアウトに置かれた実際のボタンクラスの取得と、それに対するコールバック設定。
	 * ボタン数とURL文字列の数が一致する場合のみ設定する。
	 */
	private void setupButtons() {
		// Assumes child 0 is the button row and that each of its children is an ImageButton, so
		// urlStrings[i] belongs to the i-th button. Three buttons with three strings give three
		// NavigationButtons; with two strings, the earlier binding stays as it was.
		LinearLayout layout = (LinearLayout) getChildAt(0);
		int n = layout.getChildCount();
		if (urlStrings == null || n != urlStrings.length) return;

		// Rebuilding replaces each button's click listener, so repeated setup leaves one handler
		// per button.
		this.buttons = new NavigationButton[n];
		for (int i = 0; i < n; i++) {
			buttons[i] = new NavigationButton((ImageButton) layout.getChildAt(i), urlStrings[i]);
		}
	}

	/**
	 * 各ボタンに対応するURL文字列を設定し、ボタンを設定し直す。
	 */
	public final void setUrlStrings(String[] urlStrings) {
		this.urlStrings = urlStrings;
		setupButtons();
	}

	public final void setWebView(SgpWebView webView) {
		this.webView = webView;
	}

	// ========================================================================================================================================================
	// 内部クラス

	/**
	 * 画面遷移ボタン一つ一つ単位の管理。
	 */
	private class NavigationButton implements View.OnClickListener {
		private ImageButton button = null;
		private String url = "";

		private NavigationButton(ImageButton button, String url) {
			this.button = button;
			// A null child is tolerated; it simply gets no listener.
			if (this.button != null) {
				this.button.setOnClickListener(this);
			}
			this.url = url;
		}

		/**
		 * アクティビティの切り替えを行う。
		 */
		private void goActivity(View v, String cls) {
			try {
				// The view's context must be an Activity; otherwise the cast throws and the error
				// is only logged.
				Activity now_act = (Activity) v.getContext();
				// Stripping the 9-character prefix turns activity:MenuActivity into MenuActivity,
				// which is used as the class name within this app's package.
				String act_nm = cls.substring(ACTIVITY_PREFIX.length());
				String packageStr = now_act.getPackageName();

				Intent intent = new Intent();
				intent.setClassName(packageStr, act_nm);
				// 同じActivityが存在した場合はそちらが起動される
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The current activity finishes after starting the target, so it leaves the back
				// stack.
				now_act.startActivity(intent);
				now_act.finish();

			} catch (Exception e) {
				Log.d("goActivity", String.valueOf(e.getMessage()));
			}
		}

		/**
		 * ボタンに設定された機能を実行する。
		 */
		private void goFunction(View v, String url) {
			try {

				// Only two forms act. function:backWebPage steps the web view back, and
				// function:javascript:... loads the rest as a page. Any other name does nothing.
				String function_nm = url.substring(FUNCTION_PREFIX.length());

				// 前のページに戻る
				if (function_nm.compareTo("backWebPage") == 0) {
					webView.goBack();
				} else if (function_nm.indexOf("javascript:") == 0) {
					SgpApplication.getInstance(v.getContext());
					// javascript:のメソッドを実行
					if (webView != null) {
						webView.loadPage(function_nm);
					}
				}
			} catch (Exception e) {
				Log.d("goActivity", String.valueOf(e.getMessage()));
			}
		}

		/**
		 * ボタンが押された時の処理。
		 */
		@Override
		public void onClick(View v) {
			// イベントが設定されていた時のみ場合分け
			boolean isOK = ((webView != null) && (url != null) && (url.length() > 0));
			// A click does nothing until a web view is attached and the button has a non-empty
			// string.
			if (!isOK) return;

			SgpApplication application = SgpApplication.getInstance(v.getContext());
			if (callbackName != null) {
				webView.jsInterface.setCallbackName(callbackName);
			}
			if (webView != null) {
				webView.getUrl();
			}

			if (url.indexOf(ACTIVITY_PREFIX) == 0) {
				goActivity(v, url);
			} else if (url.indexOf(FUNCTION_PREFIX) == 0) {
				goFunction(v, url);
			} else {
				// 通常画面遷移
				String baseUrl = application.getConfig().getStringResource(url);
				// A '?' after the first character means the resolved URL already has a query, so
				// the parameters are joined with &; otherwise they are joined with ?. For example,
				// page?a=1 gets getQueryParameters("&") appended.
				String bear_url = baseUrl + ((baseUrl.indexOf('?') > 0) ? (application.getQueryParameters("&")) : (application.getQueryParameters("?")));

				// The full URL is recorded on the application before the web view loads it.
				application.setCurrentUrl(bear_url);

				// URLセット
				webView.loadPage(bear_url);
			}
		}
	}
}
