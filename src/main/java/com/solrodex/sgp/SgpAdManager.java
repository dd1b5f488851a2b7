/*
 * Drives several install-attribution, analytics and offer-wall SDKs from one object whose state is
 * set up by initialize. initialize stores the host activity, reads each SDK's keys from SgpConfig
 * string resources and starts only those whose keys are present, recording that in boolean flags
 * or non-null fields. trackPurchase and trackInstall then report sales or registrations to each
 * enabled SDK, each in its own try block so a failure in one does not stop the rest, while
 * onResume and onPause forward session events. Tapjoy follows its own path: connectTapjoy
 * connects, the connect listener creates and requests the offerwall placement, and the placement
 * listener marks it ready for showOfferWall.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.AppEventsLogger;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.igaworks.adpopcorn.interfaces.IAdPOPcornEventListener;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import it.partytrack.sdk.Track;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

public class SgpAdManager {

	static final String TAG = SgpAdManager.class.getSimpleName();
	/**
	 * Created once in initialize when APPADFORCE_APP_ID is set; its non-null value enables the FOX
	 * LTV and session calls.
	 */
	private AdManager foxAdManager = null;
	/**
	 * Set by initialize once a valid app ID and key are found; gates the Party Track calls in
	 * trackPurchase.
	 */
	private boolean partyTrackEnabled = false;
	/**
	 * Gates the Adjust event, resume and pause calls; set by initialize when ADJUST_APP_TOKEN is
	 * non-empty.
	 */
	private boolean adjustEnabled = false;
	/**
	 * Non-null only when FACEBOOK_APPID is configured, and serves as the enabled check for
	 * Facebook purchase events.
	 */
	private AppEventsLogger facebookLogger = null;
	/**
	 * Host activity stored by initialize; onInstalled, trackInstall, onResume and the Tapjoy
	 * methods read it, so initialize must run before them.
	 */
	protected SgpBaseActivity activity = null;
	/**
	 * Becomes true only from the placement listener's onContentReady and is not reset anywhere in
	 * this class.
	 */
	private boolean offerWallReady = false;
	// TJPlacement object
	TJPlacement offerwallPlacement = null;
	/**
	 * Set when both IGAW keys are present; gates the Adbrix session start and end.
	 */
	private boolean adbrixEnabled = false;

	// Listener for TJConnect SDK
	private TJConnectListener connectListener = new TJConnectListener() {
		// Successfully connected to Tapjoy.
		@Override
		public void onConnectSuccess() {
			// Runs after Tapjoy.connect succeeds: the Tapjoy user ID becomes the application's
			// auth code, and only here is offerwallPlacement created, so showOfferWall depends on
			// this having run.
			SgpLog.debug(TAG, "Tapjoy SDK connected");

			// Give the Tapjoy native user a user ID
			SgpLog.debug(TAG, "Tapjoy_setUserID: " + activity.getSgpApplication().getAuthCode());
			Tapjoy.setUserID(activity
					.getSgpApplication().getAuthCode());
			offerwallPlacement = new TJPlacement(activity, "offerwall",
					placementListener);
			// Content is requested at once so that the placement listener's onContentReady can
			// later set offerWallReady.
			offerwallPlacement.requestContent();
		}

		// Fail to connect to Tapjoy.
		@Override
		public void onConnectFailure() {
			// A failed connect leaves offerwallPlacement null and offerWallReady false.
			SgpLog.debug(TAG, "Tapjoy connect failed!");
		}
	};


	// FOX
	public void onInstalled(Activity activity, Intent intent) {
		// Picks the first screen after install: the movie screen when the opening movie is enabled
		// and an OPENING_MOVIE resource is non-empty, otherwise the top screen.
		SgpLog.debug(TAG, "installed");
		SgpApplication application = SgpApplication.getInstance(activity);
		SgpConfig config = SgpConfig.getConfig(activity);
		if ( intent != null ) {
			Uri intentTag = intent.getData();
			if (intentTag != null) {
				SgpLog.debug(TAG, "installed uri " + intentTag.toString());
				// The FOX _xuniq query value is only logged.
				String foxUniq = intentTag.getQueryParameter("_xuniq");
				SgpLog.debug(TAG, "installed FOX _xuniq= " + foxUniq);
				config.isDebugMode();
			}
		}
		String existMovie = config.getConfigString("OPENING_MOVIE");
		Intent newIntent = null;
		if ((application.isOpeningMovieEnabled() == true) &&
				(SgpUtility.isNotEmpty(existMovie))) {
			// Built from this.activity, the field set by initialize, rather than the activity
			// parameter, so initialize must have run first.
			newIntent = new Intent(this.activity.getApplication(), SgpMovieActivity.class);
			SgpLog.debug(TAG, "installed newIntent to SgpMovieActivity");
		}

		else {
			newIntent = new Intent(this.activity.getApplication(), SgpTopActivity.class);
			SgpLog.debug(TAG, "installed newIntent to SgpTopActivity");
		}
		// CLEAR_TOP drops any activities above an existing instance of the target screen in its
		// task.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.activity.startActivity(newIntent);
		return;
	}

	/**
	 * Empty lifecycle hook, like onStart, onStop and onDestroy; session work happens in onResume
	 * and onPause.
	 */
	public void onCreate(Context context) {

	}

	/**
	 * Every SDK call below treats priceJPY as an amount in yen.
	 */
	public void trackPurchase(Context context, String authCode, String itemId, int priceJPY, String name, String description, String gsTrack) {
		SgpLog.debug(TAG, "finishedPurchase sku = " + itemId + " price " + priceJPY + " orderID = " + name);
		SgpLog.debug(TAG, "finishedPurchase isAdjust = " + adjustEnabled);

		// Nothing is sent unless context, authCode and itemId are all non-null.
		if(context != null &&
				authCode != null &&
				itemId != null){
			boolean isNewUser = false;
			// compareTo gives 0 only for the exact string, e.g. "NewUser" from trackInstall;
			// "newuser" counts as a purchase.
			isNewUser = (itemId.compareTo("NewUser") == 0);
			SgpLog.debug(TAG, "finishedPurchase isNewUser = " + isNewUser);

			// FOX
			if(foxAdManager != null){
				// LTV参加のアプリ域では値が入る
				Integer FOX_LTV_ID = activity.getSgpConfig().getMetaDataInteger("APPADFORCE_LTV_ID");
				// The LTV conversion is sent only when APPADFORCE_LTV_ID manifest meta-data parses
				// to a positive integer; absent or non-numeric meta-data gives null and skips it.
				if(FOX_LTV_ID != null){
					SgpLog.debug(TAG, "finishedPurchase FOX_LTV_ID = " + FOX_LTV_ID.intValue());
					if(FOX_LTV_ID.intValue() > 0){
						try {
							LtvManager ltvma = new LtvManager(foxAdManager);
							ltvma.addParam("_sku", itemId);
							ltvma.addParam("_price", priceJPY);
							ltvma.sendLtvConversion(FOX_LTV_ID.intValue(), authCode);
							SgpLog.debug(TAG, "FOX LTVマネージャ呼び出し");
						}
						catch (Exception e) {
						}
					}
				}
			}

			// パーティトラック
			if(partyTrackEnabled) {
				// The auth code is attached as client_id before both the registration event and
				// the payment.
				try {
					//パーティトラックにuidを渡す
					Track.setOptionalparam("client_id", authCode);
					if(isNewUser){
						String eventId = activity.getSgpConfig().getConfigString(
								"PARTYTRACK_EVENT_NEWUSER");
						// An empty or missing PARTYTRACK_EVENT_NEWUSER skips the event; a
						// non-numeric one throws in parseInt and is swallowed by the catch below.
						if(eventId != null && eventId.length() > 0)  // イベントIDが指定されていたら呼び出す
							Track.event(Integer.parseInt(eventId));
					}
					else{
						// Reports one unit of itemId at priceJPY in JPY.
						Track.payment(itemId, priceJPY, "JPY", 1);
					}
				}
				catch (Exception e) {
				}
			}
			// Facebook
			if(facebookLogger != null)
			try {
				if(isNewUser){
					facebookLogger.logEvent("fb_mobile_complete_registration");
				}
				else{
					// Example: priceJPY 480 logs a purchase of 480 in the yen currency taken from
					// Locale.JAPAN.
					facebookLogger.logPurchase(BigDecimal.valueOf(priceJPY), Currency.getInstance(Locale.JAPAN));
				}
			}
			catch (Exception e) {
			}

			// Adjust
			if(adjustEnabled)
			try{
				String eventId;
				// New users send the ADJUST_NEWUSER_EVENT_TOKEN event with the auth code as a
				// callback parameter; purchases send ADJUST_CUSTOM_EVENT_TOKEN with the price as
				// JPY revenue.
				if(isNewUser){
					eventId = activity.getSgpConfig().getConfigString(
							"ADJUST_NEWUSER_EVENT_TOKEN");
					AdjustEvent event = new AdjustEvent(eventId);
					if(event != null){
						// Add callback parameter "auth_code".
						event.addCallbackParameter("auth_code", authCode);
						Adjust.trackEvent(event);
						SgpLog.debug(TAG, "finishedPurchase Adjust isNewUser = " + isNewUser);
					}
				}
				else{
					eventId = activity.getSgpConfig().getConfigString(
							"ADJUST_CUSTOM_EVENT_TOKEN");
					AdjustEvent event = new AdjustEvent(eventId);
					if(event != null){
						event.setRevenue(priceJPY, "JPY");
						Adjust.trackEvent(event);
						SgpLog.debug(TAG, "finishedPurchase Adjust eventId = " + eventId);
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	public void initialize(SgpBaseActivity activity) {
		SgpLog.debug(TAG, "create");

		// Facebook
		this.activity = activity;
		// Facebook needs only a non-empty FACEBOOK_APPID; the logger is bound to the stored
		// activity.
		String faceBookAppId = this.activity.getSgpConfig().getConfigString(
				"FACEBOOK_APPID");
		if(SgpUtility.isNotEmpty(faceBookAppId)){
			SgpLog.debug(TAG, "create FACEBOOK_APPID faceBookAppId " + faceBookAppId);
			facebookLogger = AppEventsLogger.newLogger(this.activity);
		}
		// PARTYTRACK
		String ptappid = this.activity.getSgpConfig().getConfigString(
				"PARTYTRACK_APP_ID");
		// Stays 0 when PARTYTRACK_APP_ID is empty or not a number, which keeps Party Track off;
		// e.g. "12345" parses to 12345 and passes the check below if PARTYTRACK_KEY is also set.
		int partytrackAppId = 0;
		if (SgpUtility.isNotEmpty(ptappid)) {
			try {
				partytrackAppId = Integer.parseInt(ptappid);
			}
			catch (NumberFormatException e) {
				SgpLog.error(TAG, "create NumberFormatException " + e.toString());
			}
		}
		String partyTrackKey = this.activity.getSgpConfig().getConfigString(
				"PARTYTRACK_KEY");
		if ((partytrackAppId > 0) && (SgpUtility.isNotEmpty(partyTrackKey))) {
			try {
				//ログ出力設定
				if (this.activity.getSgpConfig().isDebugMode()) {
					Track.setDebugMode(true);
				}
				//ゲームが開始したことを伝える
				Track.start(activity, partytrackAppId,partyTrackKey);	
			}
			catch (Exception e) {

			}
			// Set outside the try, so the flag is true whenever both settings are valid, even if
			// Track.start threw.
			partyTrackEnabled = true;
		}

		// FOX
		String foxAppID = this.activity.getSgpConfig().getConfigString(
				"APPADFORCE_APP_ID");
		String foxUrl;
		String authCode;

		if(SgpUtility.isNotEmpty(foxAppID)){
			SgpLog.debug(TAG, "foxAppID = " + foxAppID);
			// The null check keeps a repeated initialize from creating a second AdManager.
			if(foxAdManager == null)
			try {
				AdManager.updateFrom2_10_4g();
				foxAdManager = new AdManager(activity);
				SgpLog.debug(TAG, "mFoxAdManeger.updateFrom2_10_4g()");
			}
			catch (Exception e) {

			}

			String token = this.activity.getPackageName().substring(this.activity.
					getPackageName().lastIndexOf(".") + 1);
			foxUrl = token + "://game.studio.example/fox";
			authCode = this.activity.getSgpApplication().getAuthCode();
			SgpLog.debug(TAG, "create foxUrl " + foxUrl);
			try{
				// With an auth code the conversion is tied to that user; otherwise the form
				// without a user is sent.
				if(SgpUtility.isNotEmpty(authCode)){
					foxAdManager.sendConversion(foxUrl, authCode);
					SgpLog.debug(TAG, "sendConversion authCode = " + authCode);
				}
				else{
					foxAdManager.sendConversion(foxUrl);
					SgpLog.debug(TAG, "sendConversion");
				}
			}
			catch (Exception e) {
			}
		}

		// adjust
		String ajustToken = this.activity.getSgpConfig().getConfigString(
				"ADJUST_APP_TOKEN");
		//アプリIDパラメータが空でない時のみ処理をします。
		if(SgpUtility.isNotEmpty(ajustToken)){
			SgpLog.debug(TAG, "ajustToken = " + ajustToken);
			try {
				// SVNO 0, which is also the default when it is unset, selects the production
				// environment; any other value selects sandbox.
				String ver = (this.activity.getSgpConfig().getSvno() == 0) ?
						AdjustConfig.ENVIRONMENT_PRODUCTION: AdjustConfig.ENVIRONMENT_SANDBOX;
						boolean isDebugger = Debug.isDebuggerConnected();
						SgpLog.debug(TAG, "Adjust isDebugger = " + isDebugger);
						LogLevel level;
						// An attached debugger gives full logging; otherwise production logs only
						// assertions and sandbox logs errors.
						if (isDebugger)
							level = LogLevel.VERBOSE; //全ログ
						else if(this.activity.getSgpConfig().getSvno() == 0) 
							level = LogLevel.ASSERT;
						else
							level = LogLevel.ERROR;
						SgpLog.debug(TAG, "Adjust level = " + level);
						AdjustConfig config = new AdjustConfig(activity, ajustToken, ver);
						config.setLogLevel(level);
						Adjust.onCreate(config);
			}
			catch(Exception e) {
				SgpLog.error(TAG, "Exception Adjust " + e.toString());
				// 致命的なAdjust機能の問題が発生した場合、何もせずクライアントに通す
			}
			// Like the Party Track flag, set even when Adjust setup threw, so onResume and onPause
			// still call Adjust.
			adjustEnabled = true;
		}

		// アドブリックス
		String igawAppKey = this.activity.getSgpConfig().getConfigString(
				"IGAW_APP_KEY");
		String igawHashKey = this.activity.getSgpConfig().getConfigString(
				"IGAW_HASH_KEY");
		// Adbrix starts only when both IGAW_APP_KEY and IGAW_HASH_KEY are non-empty.
		if ((SgpUtility.isNotEmpty(igawAppKey)) && (SgpUtility.isNotEmpty(igawHashKey))) {
			try {
				// アドブリックス呼び出し開始
				SgpLog.debug(TAG, "IGAWorks/Adbrix: startApplication");
				IgawCommon.startApplication(this.activity);
			}
			catch(Exception e) {
				SgpLog.error(TAG, "Exception IGAWorks/Adbrix " + e.toString());
			}
			// Set outside the try, so sessions are started and ended even if startApplication
			// threw.
			adbrixEnabled = true;
			SgpLog.debug(TAG, "create IGAWorks/Adbrix: isUseAdbrix = true");
		}
	}

	/**
	 * Reports an install by sending the "NewUser" pseudo item at price 0, which routes
	 * trackPurchase into its registration branches.
	 */
	public void trackInstall(SgpBaseActivity activity, String authCode) {
		SgpLog.debug(TAG, "install authCode " + authCode);
		trackPurchase(activity, authCode, "NewUser", 0, null, null, null);
		if (this.activity.getSgpConfig().isDebugMode()) SgpLog.debug(TAG, "install LTV Call NewUser");
	}

	public boolean isOfferWallReady() {
		return offerWallReady;
	}

	public void connectTapjoy() {
		String tapjoySdkKey = this.activity.getSgpConfig().getConfigString(
				"TAPJOY_SDK_KEY");
		// A missing or whitespace-only TAPJOY_SDK_KEY leaves Tapjoy untouched, so
		// offerwallPlacement stays null.
		if ((tapjoySdkKey == null) || (tapjoySdkKey.trim().length() <= 0))
		{
			// Do nothing
		}
		else
		{
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>(); 
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
			// Connect to Tapjoy
			if (SgpUtility.isTapjoyAvailable(activity)) {
				try {
					SgpLog.debug(TAG, "Tapjoy.connected : " + Tapjoy.isConnected());
					// Connects only when not yet connected; an already connected SDK does not
					// invoke the connect listener here, so the else branch sets the user ID
					// itself.
					if (!Tapjoy.isConnected()) {
						SgpLog.debug(TAG, "*****Tapjoy未接続*****");
						Tapjoy.connect(activity, tapjoySdkKey, connectFlags, connectListener);
						// Tapjoy debug output follows whether a debugger is attached.
						if (Debug.isDebuggerConnected())//本番ではない可能性が高いのでデバッグモードへ追加で認識させてみる 
							Tapjoy.setDebugEnabled(true);
						else
							Tapjoy.setDebugEnabled(false);
					}
					else {
						SgpLog.debug(TAG, "*****Tapjoy接続済み*****");
						SgpLog.debug(TAG, "Tapjoy_setUserID: " + activity.getSgpApplication().getAuthCode());
						Tapjoy.setUserID(activity
								.getSgpApplication().getAuthCode());
					}
				} catch (Exception e) {

				}
			}
		}
	}
	// Content listener object
	TJPlacementListener placementListener = new TJPlacementListener()
	{
		// Of these placement callbacks only onContentReady changes state; the others only log.
		@Override
		public void onRequestSuccess(TJPlacement placement)
		{
			SgpLog.debug(TAG, "Tapjoy on request success, contentAvailable: "
					+ placement.isContentAvailable());
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError error)
		{
			SgpLog.debug(TAG, "Tapjoy send event 'offerwall' failed with error: "
					+ error.message);
		}

		@Override
		public void onContentReady(TJPlacement placement)
		{
			SgpLog.debug(TAG, "Tapjoy onContentReady show event: " + placement.getName());
			offerWallReady = true;
		}

		@Override
		public void onContentShow(TJPlacement placement)
		{
			SgpLog.debug(TAG, "Tapjoy onContentShow");
		}

		@Override
		public void onContentDismiss(TJPlacement placement)
		{
			SgpLog.debug(TAG, "Tapjoy onContentDismiss" + " offerwall content did disappear");

		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
		{
			SgpLog.debug(TAG, "Tapjoy onPurchaseRequest");
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
		{
			SgpLog.debug(TAG, "Tapjoy onRewardRequest");
		}

	};

	public void onStart(Context context) {

	}

	/**
	 * Needs offerwallPlacement, which exists only after a successful Tapjoy connect; content is
	 * shown only when it is both available and ready.
	 */
	public void showOfferWall() {
		SgpLog.debug(TAG, "viewOfferWall");

		if (offerwallPlacement.isContentAvailable()) {
			if (offerwallPlacement.isContentReady()) {
				SgpLog.debug(TAG, "display the offerwall");
				offerwallPlacement.requestContent();
				offerwallPlacement.showContent();
			} else {
				// the offerwall is not ready to be shown right now
				SgpLog.debug(TAG, "offerwall not ready to show");
			}
		} else {
			// content is not available
			SgpLog.debug("TAG",
					"No offerwall to show|Tapjoy.isConnected: "
							+ Tapjoy.isConnected());
		}
		return;
	}

	public void onStop(Context context) {

	}

	public void onDestroy(Context context) {

	}

	public void showAdpopcornOfferWall() {
		SgpLog.debug(TAG, "viewOfferWallAdpopcorn IGAWorks/Adbrix: offerwall");
		try {
			// Sets the Adpopcorn user to the auth code before opening, turns off sensor-driven
			// landscape and registers a close listener that does nothing; any exception is
			// swallowed.
			IgawCommon.setUserId(activity.getSgpApplication().getAuthCode());
			IgawAdpopcorn.openOfferWall(activity);
			IgawAdpopcorn.setSensorLandscapeEnable(activity, false);
			IgawAdpopcorn.setEventListener(activity, new IAdPOPcornEventListener() {
				
				@Override
				public void OnClosedOfferWallPage() {
				}
			});
		}
		catch(Exception e){

		}
	}

	public void onResume(Context context) {

		// FOX
		if(foxAdManager != null && context != null)
			try{
				// A FOX session starts only when the AdManager was created and a context was
				// given.
				AnalyticsManager.sendStartSession(context);
				SgpLog.debug(TAG, "resume FOX AnalyticsManager.sendStartSession");
			}
		catch (Exception e){}

		// FACEBOOK_APPID is read again on every resume rather than taken from facebookLogger, so
		// activation depends only on the resource.
		String faceBookAppId = this.activity.getSgpConfig().getConfigString(
				"FACEBOOK_APPID");
		if(SgpUtility.isNotEmpty(faceBookAppId))
		try{
			AppEventsLogger.activateApp(context, faceBookAppId);
			SgpLog.debug(TAG, "resume activateApp fbId :" + faceBookAppId);
		}
		catch (Exception e){}

		// Adjust and Adbrix resume calls are paired with the pause calls in onPause.
		if(adjustEnabled){
			SgpLog.debug(TAG, "isAdjust resume");
			Adjust.onResume();
		}

		// アドブリックス
		if (adbrixEnabled) {
			SgpLog.debug(TAG, "IGAWorks/Adbrix: startSession");
			IgawCommon.startSession(activity);
		}
	}

	public void onPause(Context context) {
		// Mirrors onResume for Adjust and Adbrix only; FOX and Facebook get no pause call.
		if(adjustEnabled){
			SgpLog.debug(TAG, "isAdjust pause");
			Adjust.onPause();
		}
		// アドブリックス
		if (adbrixEnabled) {
			SgpLog.debug(TAG, "IGAWorks/Adbrix: endSession");
			IgawCommon.endSession();
		}
	}

	public boolean isAdbrixEnabled() {
		return adbrixEnabled;
	}
}
