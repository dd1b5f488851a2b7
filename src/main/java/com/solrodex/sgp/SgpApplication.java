/*
 * Application-wide holder of the signed-in user and of shared services. The termId, authCode,
 * Google and Facebook ids, the invitation code and the opening-movie mark live in small files in
 * the internal files directory through SgpUtility, so every activity reads the same values after a
 * restart. Setters go through saveOrDelete, so a null value removes the file and the getter then
 * returns null. The buying SKU, the current page URL and the data map live only in memory and are
 * lost with the process.
 */
package com.solrodex.sgp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.billing.util.SkuDetails;
import com.solrodex.sgp.common.SgpSoundManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Application of the SGP library. The user's account is kept in saved data files, so it survives a
 * restart until the debug init menu clears them.
 */
public class SgpApplication extends Application {

	private static final String TAG = SgpApplication.class.getSimpleName();

	private static final String FILE_TERM_ID = ".term_id";
	private static final String FILE_AUTH_CODE = ".auth_code";
	private static final String FILE_GOOGLE_ID = ".google_id";
	private static final String FILE_FACEBOOK_ID = ".facebook_id";
	private static final String FILE_INVITATION_CODE = ".invitation_code";
	private static final String FILE_USER_STATUS = ".user_status";
	private static final String FILE_MOVIE_PLAYED = ".opening_movie_played";

	private SgpConfig config = null;
	private SgpAdManager igawManager = null;
	private SgpSoundManager soundManager = null;
	private SkuDetails buyingSku = null;
	private String currentUrl = null;
	private final HashMap<String, Object> data = new HashMap<String, Object>();

	public static SgpApplication getInstance(Context context) {
		// The cast holds only when the manifest names this class as the application; otherwise it
		// throws ClassCastException.
		return (SgpApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The flag is set before the first log call so that SgpLog follows the configured debug
		// mode from the start.
		SgpLog.setDebug(getConfig().isDebugMode());
		SgpLog.debug(TAG, "onCreate");
	}

	public SgpConfig getConfig() {
		// The config is created lazily on first use, so the call in onCreate is normally what
		// builds it.
		if (config == null) {
			config = new SgpConfig(this);
		}
		return config;
	}

	public String getTermId() {
		return SgpUtility.loadData(this, FILE_TERM_ID, false);
	}

	public void setTermId(String termId) {
		saveOrDelete(FILE_TERM_ID, termId);
	}

	public String getAuthCode() {
		return SgpUtility.loadData(this, FILE_AUTH_CODE, false);
	}

	public void setAccountInfo(String authCode, String googleId, String facebookId) {
		saveOrDelete(FILE_AUTH_CODE, authCode);
		saveOrDelete(FILE_GOOGLE_ID, googleId);
		saveOrDelete(FILE_FACEBOOK_ID, facebookId);
	}

	public void setGoogleId(String googleId) {
		saveOrDelete(FILE_GOOGLE_ID, googleId);
	}

	public String getGoogleId() {
		return SgpUtility.loadData(this, FILE_GOOGLE_ID, false);
	}

	public String getFacebookId() {
		return SgpUtility.loadData(this, FILE_FACEBOOK_ID, false);
	}

	/**
	 * The Google id the user's account is linked with, or null.
	 */
	public String getAccountId() {
		return getGoogleId();
	}

	public String getInvitationCode() {
		return SgpUtility.loadData(this, FILE_INVITATION_CODE, false);
	}

	public void setInvitationCode(String invitationCode) {
		saveOrDelete(FILE_INVITATION_CODE, invitationCode);
	}

	public void setUserStatus(int userStatus) {
		SgpUtility.saveData(this, FILE_USER_STATUS, false, String.valueOf(userStatus));
	}

	private void saveOrDelete(String name, String value) {
		// saveData calls getBytes on the value, which would throw on null. Deleting the file
		// instead makes the matching getter return null, the same as a value that was never set.
		if (value == null) {
			SgpUtility.deleteDataFile(this, name, false);
		} else {
			SgpUtility.saveData(this, name, false, value);
		}
	}

	public SkuDetails getBuyingSku() {
		return buyingSku;
	}

	public void setBuyingSku(SkuDetails buyingSku) {
		this.buyingSku = buyingSku;
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public SgpSoundManager getSoundManager(SgpBaseActivity activity) {
		// The manager is built once with the first activity passed in; later calls ignore their
		// argument and return that same manager.
		if (soundManager == null) {
			soundManager = new SgpSoundManager(activity);
		}
		return soundManager;
	}

	public SgpAdManager getIgawManager() {
		return igawManager;
	}

	public void initIgawManager(SgpBaseActivity activity) {
		// Each call replaces the previous manager with a freshly initialized one.
		igawManager = new SgpAdManager();
		igawManager.initialize(activity);
	}

	/**
	 * The user's termId and authCode as a query string after prefix ("?" or "&"), or "" without a
	 * user.
	 */
	public String getQueryParameters(String prefix) {
		String termId = getTermId();
		// An empty or missing termId means no signed-in user, so no parameters are added.
		if (!SgpUtility.isNotEmpty(termId)) {
			return "";
		}
		String authCode = getAuthCode();
		try {
			// For example, termId "a b" with a null authCode gives "?termId=a+b&authCode=",
			// because URLEncoder encodes a space as a plus sign. UTF-8 is supported on every Java
			// platform; the catch is there only because encode declares the exception.
			return prefix + "termId=" + URLEncoder.encode(termId, "UTF-8")
					+ "&authCode=" + URLEncoder.encode(authCode == null ? "" : authCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String url) {
		this.currentUrl = url;
	}

	/**
	 * True until the opening movie has played once.
	 */
	public boolean isOpeningMovieEnabled() {
		// Only the existence of the file counts; its content is ignored.
		return SgpUtility.loadData(this, FILE_MOVIE_PLAYED, false) == null;
	}

	public void setOpeningMoviePlayed() {
		SgpUtility.saveData(this, FILE_MOVIE_PLAYED, false, "1");
	}

	/**
	 * Starts the app again from the launcher screen.
	 */
	public void restart() {
		Intent intent = new Intent(this, SgpTopActivity.class);
		// NEW_TASK is needed because an Application context has no task of its own. CLEAR_TOP
		// removes the activities above an existing SgpTopActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
