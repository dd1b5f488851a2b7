/*
 * Supplies the behaviour shared by the app's screens: a full-screen window, a back key that either
 * returns a result or asks to exit, an options menu whose items depend on the concrete screen and
 * the server number, and several debug dialogs. A screen must run onCreate or initOnCreate first.
 * That call fills currentActivity, sgpApplication and sgpConfig, which many later methods read
 * without a null check. The application object owns an analytics manager, and the start, resume,
 * pause, stop and destroy callbacks forward to it. Exits go through exitApp, which will not kill
 * the process while the application reports a SKU being bought. The heart counter and debug menu
 * flags are static, so every screen in the process shares them.
 */
package com.solrodex.sgp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.igaworks.IgawCommon;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpHistoryActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpOauthActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpGMReceiptSender;
import com.solrodex.sgp.billing.SgpPfManager;
import com.solrodex.sgp.billing.SgpPurchaseHelper;
import com.solrodex.sgp.billing.SgpReceiptSender;
import com.solrodex.sgp.billing.util.SgpPfSkuRecord;
import com.solrodex.sgp.billing.util.SkuDetails;
import com.solrodex.sgp.common.SgpSoundManager;
import com.solrodex.sgp.web.SgpDebugConf;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity of the SGP screens.
 */
public abstract class SgpBaseActivity extends Activity implements GestureDetector.OnGestureListener {
	/**
	 * The tag string value.
	 */
    protected String tag = SgpBaseActivity.class.getSimpleName();


	/** 
	 * cache for Activity
	 */
	public SgpBaseActivity currentActivity = null;

	/**
	 * cache for application
	 */
	public  SgpApplication sgpApplication = null;

	/**
	 * cache the configuration of app
	 */
	public  SgpConfig sgpConfig = null;

	/** 
	 * for Activity
	 */
	protected GestureDetector gestureDetector = null;

	/**
	 * to send back Google receipt
	 */
	protected SgpReceiptSender receiptSender;

	/**
	 * helper instance
	 */
	public SgpPfManager pfManager;

	/**
	 * google sku product data
	 */
	public HashMap<String, SgpPfSkuRecord> skuRecords = null;

	/** 
	 * Heart menu hide/display flag. display = true, hide = false
	 */
	public static boolean heartCounterEnabled = false;
	
	/**
	 * debug menu visible flag
	 */
	public static boolean debugMenuVisible = true;

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		SgpLog.debug(tag, "dispatchKeyEvent");
		// The back key is consumed on both its down and up events, so the framework's default back
		// handling never runs. handleBackPress runs once, on the up event. All other keys go
		// through normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				this.handleBackPress();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	
	/**
	 * Initializes the activity
	 */
	private void initActivity(final boolean noTitle) {
		SgpLog.debug(tag, "initActivity");
		// The detector is created once per instance, with this activity as its listener. That is
		// how a long press reaches onLongPress.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}
		currentActivity = this;
		sgpApplication = SgpApplication.getInstance(currentActivity);
		sgpConfig = sgpApplication.getConfig();
		// The analytics manager lives on the application object, so the first screen that finds it
		// missing creates it, and later screens reuse it.
		if (sgpApplication.getIgawManager() == null) {
			sgpApplication.initIgawManager(this);
		}
		// Adding FULLSCREEN and clearing FORCE_NOT_FULLSCREEN together keeps the second flag from
		// overriding the first.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// requestWindowFeature only works before content is set, so this initialisation must come
		// before setContentView. The custom title feature requested here is what setupTitleBar
		// needs.
		if (noTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	/**
	 * Builds the callback list from the SKU details held by the purchase helper
	 */
	public JSONObject createCallBackList(final SgpPurchaseHelper helper, final Bundle bundle, final JSONObject callbackList) {
		JSONObject result = null;
		// The result is null when the helper is null or gives no product map for the bundle.
		// Otherwise it is whatever the map overload returns.
		if (helper != null) {
			final HashMap<String, SkuDetails> googleDataMap = helper.getProductList(bundle);
			if (googleDataMap != null) {
				result = createCallBackList(googleDataMap, callbackList);
			}
		}
		return result;
	}

	/**
	 * Adds name and price of each SKU to the callback list, keyed by SKU
	 */
	public JSONObject createCallBackList(final HashMap<String, SkuDetails> googleDataMap, JSONObject callbackList) {
		if (googleDataMap == null) {
			SgpLog.debug(tag, "createCallBackList googleDataMap null");
			return null;
		}
		// A null list is replaced by a new object. A given list is filled in place and returned,
		// so an existing entry with the same product id is overwritten.
		if (callbackList == null) {
			callbackList = new JSONObject();
		}
		// Entries are keyed by details.getProductId(), not by the map key. Example: {"sku_a": {"name":
		// "...", "price": "..."}}. A JSONException skips only that SKU.
		for (String key : googleDataMap.keySet()) {
			final JSONObject entry = new JSONObject();
			final SkuDetails details = googleDataMap.get(key);
			try {
				entry.put("name", details.getTitle());
				entry.put("price", details.getPrice());
				callbackList.put(details.getProductId(), entry);
			} catch (JSONException e) {
				SgpLog.error(tag, "createCallBackList JSONException");
				e.printStackTrace();
			}
		}
		return callbackList;
	}

	/**
	 * Initializes the activity
	 */
	protected void initOnCreate(final Bundle savedInstanceState, final boolean noTitle) {
		// This calls Activity.onCreate directly and skips this class's onCreate. A subclass that
		// overrides onCreate calls this instead of super.onCreate, choosing the title mode, so
		// initialisation runs only once.
		super.onCreate(savedInstanceState);
		SgpLog.debug(tag, "onCreate");
		
		this.initActivity(noTitle);
	}
	
	/**
	 * Makes the screen keep glowing
	 */
	public void keepScreenOn() {
		// The flag holds only while set. onPause clears it, so a screen that needs it must set it
		// again after resuming.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Clears the screen glowing mode
	 */
	public void clearKeepScreenOn() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Sets the return value
	 * @param resultCode intent result code
	 * @param data sent intent
	 */
	public void finishWithResult(final int resultCode, final Intent data) {
		// The result is set before finish so the calling activity receives it.
		setResult(resultCode, data);
		finish();
	}


	/**
	 * Show a little alert
	 *
	 * @param msg message string
	 */

	public void showMessage(final String msg) {
		SgpUtility.showDialog(this, null, msg);
	}


	/**
	 * Show dialog if debug = true
	 *
	 * @param msg
	 */
	public void showDebugMessage(final Activity context, final String msg) {
		// Before initialisation, or outside debug mode, nothing is shown.
		if (sgpConfig == null) {
			return;
		}
		if (sgpConfig.isDebugMode()) {
			SgpUtility.showDialog(context, null, msg);
		}
	}
	
	/**
	 * Sets up the custom title bar
	 */
	protected void setupTitleBar() {
		// This works only when the window was set up with noTitle false. The icon and title views
		// exist only after this custom layout is installed.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.sgp_titlebar_layout);
		
		final ImageView ic = (ImageView) this.findViewById(R.id.sgpTitlebarIcon);
		ic.setImageResource(sgpConfig.getAppIconResId());
		
		final TextView t = (TextView) this.findViewById(R.id.sgpTitlebarTitle);
		t.setText(sgpConfig.getConfigString("APP_NAME"));
		final String color = sgpConfig.getConfigString("TITLE_BAR_COLOR");
		// When SgpUtility.isNotEmpty rejects TITLE_BAR_COLOR, the layout's own colour stays. Any
		// other value must be a string Color.parseColor accepts, or that call throws
		// IllegalArgumentException.
		if (SgpUtility.isNotEmpty(color)) {
			t.setTextColor(Color.parseColor(color));
		}
	}
	/**
	 * app instance
	 * @return
	 */
	public SgpApplication getSgpApplication() {
		return sgpApplication;
	}

	/**
	 * config instance
	 * @return
	 */
	public SgpConfig getSgpConfig() {
		return sgpConfig;
	}
	/**
	 * A Test code of send push notification
	 */
	public void sendPushTestAction() {
		SgpLog.debug(tag, "menuPushAction");
		
		// Stores a test message, a null image URL and view type 0 in the private "pref" file, each
		// with its own synchronous commit. It then shows a notification with the same text.
		final SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
		prefs.edit().putString("message", "★test_push_message★").commit();
		prefs.edit().putString("image_url", null).commit();
		prefs.edit().putInt("view_type", 0).commit();
        
		SgpUtility.showNotification(this.getApplicationContext(), "★test_push_message★", null, null, true);
	}
	/**
	 * Shows Exit menu. If clicked Exit, called exitApp()
	 */
	protected void confirmExit() {
		SgpLog.debug(tag, "confirmExit");
		
		// Only the positive button exits; any other choice just closes the dialog.
		SgpUtility.showConfirmDialog(this, new SgpUtility.onDialogFinishedListener() {
			@Override
			public void onDialogFinished(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		}, currentActivity.getString(R.string.SGP_MSG_CONFIRM_EXIT));
	}

	/**
	 * exit application
	 */
	protected void exitApp() {
		SgpLog.debug(tag, "exitApp()");
		
		this.clearKeepScreenOn();
		// A non-null buying SKU means a purchase is in progress, so the app stays open and only
		// logs. Otherwise the task moves to the back, the analytics session ends if enabled, and
		// the process is killed, so nothing after this call runs.
		if (sgpApplication.getBuyingSku() == null) {
			this.moveTaskToBack(true);
			// end IGAW session
			if (sgpApplication.getIgawManager() != null) {
				if (sgpApplication.getIgawManager().isAdbrixEnabled()) {
					IgawCommon.endSession();
				}
			}
			// exit application
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			SgpLog.debug(tag, "exitApp() mApplication.getBuyingSku() = " + sgpApplication.getBuyingSku());
			// When purchase on going, exit application is avoided
		}
	}
		
	/**
	 * Asks for confirmation, then clears the saved data and exits the application.
	 */
	protected void confirmInit() {
		SgpUtility.showConfirmDialog(this, new SgpUtility.onDialogFinishedListener() {
			@Override
			public void onDialogFinished(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					try {
						// Clears saved data with both flag values. If clearing throws, the exit is
						// skipped. If a purchase is in progress, the data is cleared but exitApp
						// leaves the app open.
						SgpUtility.clearSavedData(currentActivity, null, true);
						SgpUtility.clearSavedData(currentActivity, null, false);
						// end application
						exitApp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, currentActivity.getString(R.string.SGP_MSG_CONFIRM_INIT));
	}

	/**
	 * A positive "resultCode" intent extra marks a screen opened for a result, and that screen
	 * finishes with RESULT_OK. With the extra missing or not positive, billing, history and OAuth
	 * screens also finish with RESULT_OK, and every other screen asks whether to exit. For
	 * example, extra 3 finishes the screen, while no extra (read as 0) on the top screen opens the
	 * exit dialog.
	 */
	public void handleBackPress() {
		Intent in = getIntent();
		final int requestCode = in.getIntExtra("resultCode", 0);
		SgpLog.debug(tag, "backCallerActivity requestCode = " + requestCode);
		if (requestCode > 0) {
			this.finishWithResult(Activity.RESULT_OK, null);
			this.finish();
		} else {
			if ((this instanceof SgpBillingActivity) || (this instanceof SgpHistoryActivity) || (this instanceof SgpOauthActivity)) {
				this.setResult(Activity.RESULT_OK, null);
				this.finish();
			} else {
				confirmExit();
			}
		}

	}

	/**
	 * Shows Debug Text menu.
	 * Reference sgp_debug_list_layout.xml.
	 * Lists the Facebook test accounts of the current server.
	 *
	 */
	private void showDebugTextMenu() {
		SgpLog.debug(tag, "menuDebugText");
		
		String[] facebookTestAccounts = null;
		final ListView listView = new ListView(currentActivity);

		SgpLog.info(tag, "mConfig.getSvno() = " + sgpConfig.getSvno());
		// Server number 2 reads facebook_dev_test_account and 1 reads facebook_stg_test_account.
		// No other number sets the array given to the adapter.
		if (sgpConfig.getSvno() == 2) {
			facebookTestAccounts = sgpConfig.getStringArray("facebook_dev_test_account");
		} else if (sgpConfig.getSvno() == 1) {
			facebookTestAccounts = sgpConfig.getStringArray("facebook_stg_test_account");
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sgp_debug_list_layout, facebookTestAccounts);
		listView.setAdapter(adapter);
		
		final AlertDialog dlg = new AlertDialog.Builder(this)
									.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle("選択してください。")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													SgpLog.debug(tag, "OK onClick");
												}
											}).setView(listView).create();
		dlg.show();
		// Tapping an account copies its text to the clipboard as plain text, with the same text as
		// the clip label. A toast confirms it, and the dialog stays open for more copies.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView)parent;
				String selectedItem = (String) listView.getItemAtPosition(position);
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData.Item clipTitle = new ClipData.Item(selectedItem);

				String mimeTypes[] ={ ClipDescription.MIMETYPE_TEXT_PLAIN };
				ClipData cd = new ClipData(new ClipDescription(selectedItem, mimeTypes), clipTitle);
				//値をセット
				clipboard.setPrimaryClip(cd);
				SgpUtility.showToast(currentActivity, currentActivity.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD));
			}
		});

	}
	/**
	 * Shows web host debug url dialog
	 */
	public void showWebDebugUrlDialog(final String[] urls) {
        // The labels come from web_debug_members and the addresses from the urls argument, which
        // the menu fills from web_debug_urls.
        final String[] sites = sgpConfig.getStringArray("web_debug_members");
        final String host = "OK";

		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("web host 選択ダイアログ")
	    .setSingleChoiceItems(sites, 0, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            Toast.makeText(currentActivity, sites[which] + "を選択", Toast.LENGTH_SHORT).show();
	            SgpLog.debug(tag, "whichButton = " + which);
	        	// Position 0 turns the debug URL off, positions 1 to 3 use urls[0] to urls[2], and
	        	// any other position also turns it off. So the labels must line up with urls
	        	// shifted by one: choosing position 2 sets urls[1]. The setting changes on each
	        	// tap, while the preselected position 0 applies nothing until tapped. OK only logs
	        	// and closes the dialog.
	        	switch (which) {
				case 0:
					SgpDebugConf.setUseDebugUrl(false);
					SgpDebugConf.setDebugUrl(null);
					break;
				case 1:
					SgpDebugConf.setUseDebugUrl(true);
					SgpDebugConf.setDebugUrl(urls[0]);
					break;
				case 2:
					SgpDebugConf.setUseDebugUrl(true);
					SgpDebugConf.setDebugUrl(urls[1]);
					break;
				case 3:
					SgpDebugConf.setUseDebugUrl(true);
					SgpDebugConf.setDebugUrl(urls[2]);
					break;

				default:
					SgpDebugConf.setUseDebugUrl(false);
					SgpDebugConf.setDebugUrl(null);
					break;
				}
	        }
	    })
	    .setPositiveButton(host, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            SgpLog.debug(tag, host + " whichButton = " + whichButton);
	        }
	    })
	    .show();
}
	/**
	 * Shows the sound test dialog: choosing a name plays that BGM once, OK stops it.
	 */
	public void showSoundTestDialog(final String[] soundNames) {
		final SgpSoundManager soundManager = sgpApplication.getSoundManager(this);

		// No item starts checked (-1), so nothing plays until a name is tapped.
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("sound 選択ダイアログ")
	    .setSingleChoiceItems(soundNames, -1, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	            Toast.makeText(currentActivity, soundNames[which] + "を選択", Toast.LENGTH_SHORT).show();

	            String  bgmName = soundNames[which];
	            // Each tap calls playBgm with the chosen name, passing false as the second
	            // argument. OK calls stopBgm on the same manager.
	            soundManager.playBgm(bgmName, false);

	            SgpLog.debug(tag, "whichButton = " + which);
	        }
	    })
	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            soundManager.stopBgm();
	            SgpLog.debug(tag, "OK whichButton = " + which);
	        }
	    })
	    .show();
	}
	/**
	 * Shows the menu of version information
	 */
	@SuppressLint("InflateParams")
	private void showVersionDialog() {
		SgpLog.debug(tag, "viewVersion");
		
		try {
			final String appName = sgpConfig.getConfigString("APP_NAME");
			final LayoutInflater li = LayoutInflater.from(this);
			View layout = null;
			layout = li.inflate(R.layout.sgp_version_dialog_layout, null);
			
			final StringBuilder msg = new StringBuilder();
			
			// Version
			SgpVersionUtils vu = SgpVersionUtils.getInstance(this);
			// The build number is appended only when positive. For example, version name "1.2" and
			// code 15 give "Version 1.2  (build 15)", while code 0 gives just "Version 1.2".
			// Locale.US keeps the digits ASCII.
			int bld = vu.getVersionCode();
			msg.append(String.format("Version %s", vu.getVersionName()));
			if (bld > 0) {
				msg.append(String.format(Locale.US, "  (build %d)", bld));
			}
			TextView tv = (TextView) layout.findViewById(R.id.sgpVersionBuild);
			tv.setText(msg.toString());
			
			final String invite = sgpApplication.getInvitationCode();
			// A null or empty invitation code hides both its label and the layout that holds it.
			if ((invite != null) && (invite.length() > 0)) {
				tv = (TextView) layout.findViewById(R.id.sgpVersionInvite);
				tv.setText(invite);
			} else {
				((TextView) layout.findViewById(R.id.sgpVersionLabelInvite)).setVisibility(View.GONE);
				((RelativeLayout) layout.findViewById(R.id.sgpVersionInvitBase)).setVisibility(View.GONE);
			}
			
			// Linked account
			final String link = sgpApplication.getAccountId();
			tv = (TextView) layout.findViewById(R.id.sgpVersionLinked);
			// With no linked account id, both the label and the value view are hidden.
			if (SgpUtility.isNotEmpty(link)) {
				tv.setText(link);
			} else {
				((TextView) layout.findViewById(R.id.sgpVersionLabelLinked)).setVisibility(View.GONE);
				((TextView) layout.findViewById(R.id.sgpVersionLinked)).setVisibility(View.GONE);
			}
			
			final Button cpyButton = (Button) layout.findViewById(R.id.sgpVersionCopyButton);
			// The copy button copies the invitation code captured above, as plain text and
			// labelled with itself, then shows the same toast as the debug list.
			cpyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData.Item clipTitle = new ClipData.Item(invite);

					String mimeTypes[] ={ ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData cd = new ClipData(new ClipDescription(invite, mimeTypes), clipTitle);
					//値をセット
					clipboard.setPrimaryClip(cd);
					SgpUtility.showToast(currentActivity, currentActivity.getString(R.string.SGP_MSG_INFO_COPIED_CLIPBOARD));
				}
			});

			SgpUtility.showCustomDialog(
				this, 
				null, 
				null, 
				appName, 
				new String[] {getString(android.R.string.ok)}, 
				layout);
		} catch (Exception e) {
			// Any failure while building the dialog, such as a missing view, is only logged, and
			// no dialog appears.
			SgpLog.error(tag, e.getMessage());
		}
	}
	/**
	 * Logout from Facebook account
	 */
	public void doFacebookLogout() {
		SgpLog.debug(tag, "doFacebookLogout");
		// Only an open active session is closed, and its cached token is cleared. With no active
		// session, nothing happens.
		final Session currentSession = Session.getActiveSession();
		if (currentSession != null) {
			if (!currentSession.isClosed()) {
		        currentSession.closeAndClearTokenInformation();
			}
		}
	}
	/**
	 * Call in case of fatal error for restart application
	 */
	public void restartPlay() {
		SgpLog.debug(tag, "restartPlay()");
		sgpApplication.restart();
	}
	/**
	 * Call in case of fatal error
	 */
	public void requestExitApp() {
		// This goes through exitApp, so it is also refused while a purchase is in progress.
		exitApp();
	}
	/**
	 * Retries of saved receipts
	 */
	public void sendSavedReceipts() {
		SgpLog.debug(tag, "sendSaveReceipt");

		// The sender is created lazily, once per activity, from the application context rather
		// than the activity.
		if (receiptSender == null) {
			receiptSender = new SgpGMReceiptSender(this.getApplicationContext());
		}

		final HashMap receiptMap = receiptSender.getReceipts();
		SgpLog.debug(tag, "レシートリカバー処理  receiptMap.size() " + receiptMap.size());
		if (receiptMap != null && receiptMap.size() > 0) { // Include in case of multiple receipts
			// One BillingSendHandler is posted per stored receipt, each 200 ms later on the
			// calling thread's looper. For example, three receipts post three runnables, and all
			// of them use the single shared receiptSender.
			for (int i = 0; i < receiptMap.size(); i++) {
				SgpLog.debug(tag, "レシートリカバー処理  receiptMap.size() " + receiptMap.size() + " " + (i+1) + "枚目");
				final Handler handler = new Handler();
				handler.postDelayed(new BillingSendHandler(), 200);
			}
		} else {
			SgpLog.info(tag, "リカバーデータ無し");
		}
	}
	/**
	 * Asks the user to download the new version from Google Play, then exits the application.
	 */
	public void downloadNewVersion() {
		SgpLog.debug(tag, "downloadNewVersion()");
		
		final String msg = currentActivity.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION);
		SgpUtility.showDialog(
			currentActivity, 
			new SgpUtility.onDialogFinishedListener() {
				@Override
				public void onDialogFinished(int which) {
					// Opens the Play Store page for this package, e.g. "...details?id=" plus the
					// package name. This runs for any dialog button. Unlike exitApp, it kills the
					// process without checking getBuyingSku.
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
					SgpLog.debug(tag, "downloadNewVersion uri " + uri);
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// NO_HISTORY keeps the store page off the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					
					clearKeepScreenOn();
					// The activity is finished and the analytics session ended before the process
					// is killed, because nothing runs after killProcess.
					finish(); // terminate the current running activity
					// end Igaw session
					if (sgpApplication.getIgawManager() != null) {
						if (sgpApplication.getIgawManager().isAdbrixEnabled()) {
							IgawCommon.endSession();
						}
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 
			msg, 
			sgpConfig.getConfigString("APP_NAME")
		);
	}
	
	/**
	 * Call initActivity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A screen that uses this default always gets no title bar. A screen that wants the custom
		// title uses initOnCreate with false.
		super.onCreate(savedInstanceState);
		SgpLog.debug(tag, "onCreate");
		
		this.initActivity(true);
	}

	/**
	 * Use options menu of sgp_menu_layout.xml.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SgpLog.debug(tag, "onCreateOptionsMenu");

		// OAuth and movie screens return true without inflating anything, so their menu is empty.
		if (this instanceof SgpOauthActivity) {
			SgpLog.debug(tag, "onCreateOptionsMenu SgpOauthActivity return");
			return true;
		} else if (this instanceof SgpMovieActivity) {
			SgpLog.debug(tag, "onCreateOptionsMenu SgpMovieActivity return");
			return true;
		}

		getMenuInflater().inflate(R.menu.sgp_menu_layout, menu);
		// In debug mode an extra item with id Menu.FIRST is added. It matches no layout id, so
		// onOptionsItemSelected falls through to confirmInit for it.
		if (sgpConfig.isDebugMode()) {
			menu.add(0, Menu.FIRST, 0, getString(R.string.SGP_CAPTION_INIT))
					.setIcon(android.R.drawable.ic_menu_delete);
		}
		MenuItem item = menu.findItem(R.id.sgpMenuItemToTop);
		MenuItem item_history = menu.findItem(R.id.sgpMenuItemHistory);
		MenuItem item_push = menu.findItem(R.id.sgpMenuItemPush);
		MenuItem item_sound = menu.findItem(R.id.sgpMenuItemSound);
		MenuItem item_debug_text = menu.findItem(R.id.sgpMenuDebugText);
		MenuItem item_heart = menu.findItem(R.id.sgpMenuItemHeart);
		MenuItem item_test_purchase = menu.findItem(R.id.sgpMenuTestPurchase);

		// On the top screen, the to-top item is hidden. Push, sound and debug text appear only on
		// server 2 and only when debugMenuVisible is true. Test purchase stays hidden on every
		// server, and heart appears only on server 2.
		if (this instanceof SgpTopActivity) {
			SgpLog.debug(tag, "SgpTopActivity");
			if (item != null) item.setVisible(false);
			if (item_push != null) {
				item_push.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_push.setVisible(debugMenuVisible);
				}
			}
			if (item_sound != null) {
				item_sound.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_sound.setVisible(debugMenuVisible);
				}
			}
			if (item_debug_text != null) {
				item_debug_text.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_debug_text.setVisible(debugMenuVisible);
				}
			}
			if (item_test_purchase != null) {
				item_test_purchase.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_test_purchase.setVisible(false);
				}
			}
			if (item_heart != null) {
				item_heart.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_heart.setVisible(true);
				}
			}
		}

		// On the web view screen every item except sound is shown on server 2. On any other server
		// all six are hidden.
		if (this instanceof SgpWebviewActivity) {
			if (item != null) {
				item.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item.setVisible(true);
				}
			}
			if (item_push != null) {
				item_push.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_push.setVisible(true);
				}
			}
			if (item_sound != null) {
				item_sound.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_sound.setVisible(false);
				}
			}
			if (item_debug_text != null) {
				item_debug_text.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_debug_text.setVisible(true);
				}
			}
			if (item_test_purchase != null) {
				item_test_purchase.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_test_purchase.setVisible(true);
				}
			}
			if (item_heart != null) {
				item_heart.setVisible(false);
				if (sgpConfig.getSvno() == 2) {
					item_heart.setVisible(true);
				}
			}
		}
		// The history item is hidden on every screen this method builds.
		if (item_history != null) {
			item_history.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sgpApplication.getIgawManager() != null) {
			sgpApplication.getIgawManager().onDestroy(currentActivity);
		}
	}
	
	/**
	 * Long press opens the options menu
	 */
	@Override
	public void onLongPress(final MotionEvent ev) {
		// A long press reaches here through the detector fed by onTouchEvent.
		currentActivity.openOptionsMenu();
	}

	/**
	 * MenuItem Selected shows the pertinent menu respond
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		SgpLog.debug(tag, "onOptionsItemSelected");
		
		// Each item id is compared in turn. Any id that matches none of them, including the debug
		// Menu.FIRST item, opens the initialise confirmation.
		if (item.getItemId() == R.id.sgpMenuItemAbout) {
			// about
			showVersionDialog();
		} else if (item.getItemId() == R.id.sgpMenuItemExit) {
			// exit
			confirmExit();
		} else if (item.getItemId() == R.id.sgpMenuItemToTop) {
			// move to top
			if (this instanceof SgpWebviewActivity) {
				// This acts only on the web view screen. CLEAR_TOP brings back an existing top
				// screen and removes the screens above it, and the current screen also finishes.
				final Intent intent = new Intent(getApplication(), SgpTopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else if (item.getItemId() == R.id.sgpMenuItemHistory) {
			// payment history
			if (this instanceof SgpTopActivity) {
				// History opens only from the top screen, which then finishes.
				startActivity(new Intent(getApplication(), SgpHistoryActivity.class));
				finish();
			}
		} else if (item.getItemId() == R.id.sgpMenuItemPush) {
			// push notification display
			sendPushTestAction();
		
		} else if (item.getItemId() == R.id.sgpMenuItemSound) {
			// web host selection
            final String[] sites = sgpConfig.getStringArray("web_debug_urls");

            // The sound item opens the web host dialog, not a sound dialog, and only when
            // web_debug_urls has at least one entry.
            if (sites.length > 0) {
                showWebDebugUrlDialog(sites);
            }

		} else if (item.getItemId() == R.id.sgpMenuDebugText) {
			// DebugText Menu
			showDebugTextMenu();
		
		} else if (item.getItemId() == R.id.sgpMenuTestPurchase) {
			// test purchase
			openTestPurchase();
		
		} else if (item.getItemId() == R.id.sgpMenuItemHeart) {
			// Heart counter
			toggleHeartCounter();
		
		} else {
			// initialize
			confirmInit();
		}
		return true;
	}
	
	/**
	 * Toggles Heart counter display to On/Off
	 */
	private void toggleHeartCounter() {
		// The flag is static, so flipping it here changes it for every screen in the process.
		SgpBaseActivity.heartCounterEnabled = !SgpBaseActivity.heartCounterEnabled;
		SgpLog.debug(tag, "menuShowCounter isMenuShowheartCounter = " + SgpBaseActivity.heartCounterEnabled);
	}

	/**
	 * Opens the test purchase page in the web view
	 */
	private void openTestPurchase() {
		// This must be called on the web view screen, since the cast fails anywhere else. Among
		// the screens configured in onCreateOptionsMenu, only that one shows this item.
		final SgpWebviewActivity webViewActivity = (SgpWebviewActivity)currentActivity;
		webViewActivity.loadPage("sol.0000093843.en76a15.c0008");
	}

	/**
	 * Passes touch events to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent me) {
		// The event is consumed when the detector handles it; otherwise the default activity
		// handling runs. The detector is null only before initialisation.
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(me)) {
				return true;
			}
		}
		return super.onTouchEvent(me);
	}
	
	/**
	 * This and the other empty gesture callbacks below return false and do nothing, so long press
	 * is the only gesture with an effect.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each lifecycle callback forwards to the analytics manager only when it exists, passing
		// currentActivity.
		if (sgpApplication.getIgawManager() != null) {
			sgpApplication.getIgawManager().onStart(currentActivity);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sgpApplication.getIgawManager() != null) {
			sgpApplication.getIgawManager().onStop(currentActivity);
		}
	}

	@Override
	public void onPause() {
		// Keep-screen-on is cleared on every pause, before the superclass and the analytics
		// manager see the pause.
		this.clearKeepScreenOn();
		super.onPause();
		if (sgpApplication.getIgawManager() != null) {
			sgpApplication.getIgawManager().onPause(currentActivity);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sgpApplication.getIgawManager() != null) {
			sgpApplication.getIgawManager().onResume(currentActivity);
		}		
	}

	/**
	 * Send back registered Google receipt
	 */
	public class BillingSendHandler implements Runnable {
		@Override
		public void run() {
			SgpLog.debug(tag, "BillingSendHandler");
			// This installs on the shared receiptSender a listener that logs each send result's
			// request code, error flag and file count. With no sender, it only logs.
			if (receiptSender == null) {
				SgpLog.debug(tag, "mReceiptSender == null");
			} else {
				receiptSender.setListener(new SgpReceiptSender.OnReceiptSenderListener() {
					@Override
					public void onReceiptSent(int requestCode, boolean isError, int fileCount, String gmErrorMessage) {
						SgpLog.debug(tag, "BillingSendHandler onReceiptSendFinished status = " + requestCode + " isError = " + isError + " mFileCount " + fileCount);
					}
				});
			}
		}
	}
}
