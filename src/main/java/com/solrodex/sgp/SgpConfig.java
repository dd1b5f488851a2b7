/*
 * Reads the app's settings by name from string resources and manifest meta-data and turns them
 * into typed values. Many getters cache their answer in a nullable wrapper field that is filled on
 * first use, while getConfigString, getMetaData and isLandscapeOrientation read again on each
 * call. The shared instance comes from SgpApplication through getConfig. Game-server paths are
 * built by appending configured or fixed suffixes to GS_URL.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class SgpConfig {

	private static final String TAG = SgpConfig.class.getSimpleName();

	public Context context = null;
	private Resources resources = null;
	/**
	 * These wrappers stay null until their getter first runs; several getters replace a missing
	 * resource with false or 0 before caching.
	 */
	private Boolean debugMode = null;
	private Integer svno = null;
	private Integer iconResId = null;
	private String gsUrl = null;
	private String billingTitle = null;
	private String oauthTitle = null;
	private String deviceType = null;
	private Boolean notSaveImage = null;
	private Boolean embedInvitationCode = null;
	private Boolean embedCopyright = null;
	private Boolean enableWebBack = null;
	private Float scaleFactor = null;
	private Boolean enableFacebook = null;
	private Float ratio = null;

	/**
	 * Constructor
	 */
	public SgpConfig(final Context context) {
		// The application context is kept so this long-lived object holds no activity.
		this.context = context.getApplicationContext();
		this.resources = this.context.getResources();
	}

	/**
	 * Any exception while reaching SgpApplication yields null, so callers must handle a null
	 * config.
	 */
	public static synchronized SgpConfig getConfig(Context context) {
		SgpConfig result = null;
		try {
			SgpApplication application = SgpApplication.getInstance(context);
			result = application.getConfig();
		}
		catch(Exception e) {
		}
		return result;
	}

	public int getResourceId(String name, String defType) {
		// getIdentifier returns 0 when no resource of that name and type exists in this package,
		// which the callers treat as missing.
		return resources.getIdentifier(
				name, defType, context.getPackageName());
	}

	/**
	 * ホルダの展開 （{パラメーター名}の形式で文字列内にプレースホルダを埋め込むと展開されます）
	 * @param rawString テキスト
	 * @return 展開後のテキスト
	 */
	public String expandPlaceholders(String rawString) {
		String string = rawString;
		try {
			// Example: "Hi {name}!" gives index 3, copies "Hi ", finds '}' at 8, appends the
			// string resource "name", finds no further '{' and appends "!".
			int index = string.indexOf('{');
			if (index >= 0) { // {が含まれる
				StringBuffer buff = new StringBuffer();
				buff.append(string.subSequence(0, index));
				int lastIndex = string.indexOf('}', index);
				while (lastIndex > 0) { // }が含まれる
					buff.append(getStringResource(
							string.substring(index + 1, lastIndex)));
					index = string.indexOf('{', lastIndex);
					// index <= 0 means no further '{'; position 0 cannot occur here because the
					// search starts after a '}'.
					if (index <= 0) {
						break;
					}
					// まだ{が含まれる
					buff.append(string.substring(lastIndex + 1, index));
					lastIndex = string.indexOf('}', index);
				}
				if (lastIndex > 0) {
					buff.append(string.substring(lastIndex + 1));
				} else {
					// A '{' with no '}' after it is kept as text.
					buff.append(string.substring(index));
				}
				string = buff.toString();
			}
		}
		catch (Exception e) {
			// On any exception the input is returned unchanged, since string is reassigned only
			// after the whole expansion; a null rawString throws here and comes back as null.
			SgpLog.error(TAG, e.getMessage());
		}
		return string;
	}

	public boolean isDebugMode() {
		if (debugMode == null) {
			// Missing DEBUG_MODE means false; parseBoolean gives true only for "true" in any
			// letter case.
			String value = getConfigString("DEBUG_MODE");
			if (value == null) {
				this.debugMode = false;
			}
			else {
				this.debugMode = Boolean.parseBoolean(value);
			}
		}
		SgpLog.debug(TAG, "getDebugMode = " + this.debugMode.booleanValue());
		return debugMode;
	}

	public String getGsUrl() {
		if(gsUrl == null) {
			gsUrl = getConfigString("GS_URL");
		}
		return gsUrl;
	}

	/**
	 * デバイス種別を得る
	 * @return デバイス種別
	 */
	public String getDeviceType(final Context context) {
		if (deviceType == null) {
			// Codes: "0" for a normal device, "1" for an emulator as isEmulator reports it, "9"
			// when SgpUtility flags another device type; the result is cached, so a later context
			// argument is ignored.
			int type = 0;
			if (isEmulator()) {
				type = 1;
			}
			else if (SgpUtility.isOtherDeviceType(context.getApplicationContext())) {
				type = 9;
			}
			this.deviceType = String.valueOf(type);
		}
		return deviceType;
	}

	public String getMetaData(final String key) {
		String result = null;
		try {
			ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(
					this.context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				// Any meta-data value type is returned through toString, so a manifest integer 5
				// comes back as "5"; a missing key or package gives null.
				Object value = appInfo.metaData.get(key);
				if (value != null) {
					result = value.toString();
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getSvno() {
		if (svno == null) {
			// Defaults to 0 both when SVNO is missing and when it is not a number; SgpAdManager
			// treats 0 as production.
			svno = Integer.valueOf(0);
			String value = getConfigString("SVNO");
			if (value != null) {
				try {
					svno = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					svno = 0;
				}
			}
		}
		return svno;
	}

	public Integer getMetaDataInteger(String key) {
		Integer result = null;
		try {
			String metaValue = getMetaData(key);
			if (metaValue != null) {
				// Null when the key is absent or its text is not an integer, so callers must check
				// for null.
				result = Integer.parseInt(metaValue);
			}
		}
		catch (NumberFormatException e) {
		}
		return result;
	}

	public int getAppIconResId() {
		if (iconResId == null) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				iconResId = ai.icon;
			}
			catch (PackageManager.NameNotFoundException e) {
				// 0 stands for no icon when the package lookup fails, and is cached like a real
				// ID.
				iconResId = 0;
			}
		}
		return iconResId;
	}

	/**
	 * 文字列の取得
	 * @param name パラメータ名
	 * @return 文字列
	 */
	public String getStringResource(String name) {
		try {
			int rid = getResourceId(name, "string");
			// Returns null for an unknown name or any lookup error.
			if (rid > 0) {
				return resources.getString(rid);
			}
		}
		catch (Exception e) {
			SgpLog.error(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * 画像を取得
	 * @param name リソース名
	 * @return Drawable
	 */
	public Drawable getDrawable(String name) {
		int rid = getResourceId(name, "drawable");
		// Null when no drawable has that name.
		return rid > 0 ? resources.getDrawable(rid) : null;
	}

	public String getGsTopPath() {
		SgpLog.debug(TAG, "getGsTopPath");
		// The top page is the same URL as the my-page path.
		return getGsMypagePath();
	}

	public int getDrawableId(String name) {
		return getResourceId(name, "drawable");
	}

	public String getGsMypagePath() {
		// GS_URL and GS_MYPAGE_PATH are joined with no separator, so one of them must supply any
		// slash between them.
		return new StringBuilder(String.valueOf(getGsUrl())).append(
				getConfigString("GS_MYPAGE_PATH")).toString();
	}

	public String getGsPostPath() {
		return new StringBuilder(String.valueOf(getGsUrl())).append(
				getConfigString("GS_POST_PATH")).toString();
	}

	public String[] getStringArray(String name) {
		int id = getResourceId(name, "array");
		return id > 0 ? resources.getStringArray(id) : null;
	}

	public String getGsPurchasePath() {
		// The fixed suffix shop/api/purchase is appended directly, so GS_URL must end with
		// whatever separator it needs.
		String value = new StringBuilder(String.valueOf(getGsUrl())).append("shop/api/purchase").
				toString();
		SgpLog.debug(TAG, "getGSPurchasePath = " + value);
		return value;
	}

	public String getConfigString(String paramName) {
		String confValue = null;
		// Not cached: each call resolves the resource again, and the result is null when no string
		// resource has this name.
		int rid = resources.getIdentifier(paramName, "string", context.getPackageName());
		if (rid > 0) {
			confValue = resources.getString(rid);
		}
		return confValue;
	}

	public String getBillingTitle() {
		if (this.billingTitle == null) {
			this.billingTitle = getConfigString("BILLING_TITLE");
			// A missing or blank BILLING_TITLE falls back to the library's SGP_TITLE_BILLING
			// string; the result is cached either way.
			if ((this.billingTitle == null) || (this.billingTitle.trim().length() == 0)) {
				this.billingTitle = context.getString(R.string.SGP_TITLE_BILLING);
			}
		}
		return this.billingTitle;
	}

	public String getOauthTitle() {
		if (this.oauthTitle == null) {
			this.oauthTitle = getConfigString("OAUTH_TITLE");
			// Same fallback rule as the billing title, using SGP_TITLE_OAUTH.
			if ((this.oauthTitle == null) || (this.oauthTitle.trim().length() == 0)) {
				this.oauthTitle = context.getString(R.string.SGP_TITLE_OAUTH);
			}
		}
		return this.oauthTitle;
	}

	public boolean isEmulator() {
		// Reports an emulator only in debug mode, so outside debug mode it is false even on an
		// emulator; Build.PRODUCT starting with "vbox" or equal to "sdk" or "google_sdk" counts.
		return (isDebugMode()) && ((Build.PRODUCT.indexOf("vbox") == 0) ||
				(Build.PRODUCT.equals("sdk")) || (Build.PRODUCT.equals("google_sdk")));
	}

	public boolean isNotSaveImage() {
		if (notSaveImage == null) {
			String value = getConfigString("NOT_SAVE_IMAGE");
			// The save-image flags follow the same rule as isDebugMode: a missing resource means
			// false.
			if (value == null) {
				notSaveImage = false;
			}
			else {
				notSaveImage = Boolean.parseBoolean(value);
			}
		}
		return notSaveImage;
	}

	public boolean isEmbedInvitationCodeOfSaveImage() {
		if (embedInvitationCode == null) {
			String value = getConfigString("EMBED_INVITATION_CODE_OF_SAVE_IMAGE");
			if (value == null) {
				this.embedInvitationCode = false;
			}
			else {
				embedInvitationCode = Boolean.parseBoolean(value);
			}    	
		}

		return embedInvitationCode;
	}

	public boolean isEmbedCopyrightOfSaveImage() {
		if(embedCopyright == null){
			String value = getConfigString("EMBED_COPYRIGHT_OF_SAVE_IMAGE");
			if (value == null) {
				embedCopyright = false;
			}
			else {
				embedCopyright = Boolean.parseBoolean(value);
			}   
		}
		return embedCopyright;
	}

	/**
	 * Webのブラウザバック機能が有効かどうか
	 * @return 有効な場合trueを返す
	 */
	public boolean isEnableWebBack() {
		if(enableWebBack == null){
			String value = getConfigString("ENABLE_WEB_BACK");
			if (value == null) {
				enableWebBack = false; 
			}
			else {
				enableWebBack = Boolean.parseBoolean(value);
			}       	
		}
		// Logged on every call, whether cached or not.
		SgpLog.debug(TAG, "getEnableWebBack = " + enableWebBack);
		return enableWebBack;
	}

	/**
	 * Facebookを利用した流入を受け入れるか
	 */
	public boolean isEnableFacebook() {
		if(enableFacebook == null){
			String value = getConfigString("ENABLE_FACEBOOK");
			// Missing means false; any other text goes through parseBoolean.
			if (value == null || value.equals("false")) {
				enableFacebook = false;
			}
			else {
				enableFacebook = Boolean.parseBoolean(value);
			}
		}
		return enableFacebook;
	}

	public boolean isLandscapeOrientation() {
		String value = getConfigString("APP_ORIENTATION_LANDSCAPE");
		// Not cached and case-sensitive: only the exact text "true" selects landscape, unlike the
		// parseBoolean getters above.
		return (value != null) && (value.equals("true"));
	}
}
