/*
 * Reads the app's version code and name from the package manager once, when the process-wide
 * instance is first created, and serves them from fields afterwards. getInstance builds that
 * instance on the first call only, so any context passed to later calls is ignored.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * バージョン情報
 */
public class SgpVersionUtils {

	private static final String TAG = SgpVersionUtils.class.getSimpleName();

	private static SgpVersionUtils instance = null;
	private Context context = null;

	private Integer versionCode = null;
	private String versionName = null;

	/**
	 * インスタンスの生成.
	 * @param context
	 */
	private SgpVersionUtils(Context context) {
		SgpLog.debug(TAG, "SgpVersionUtils Constructor");
		if(context == null)
		{
			SgpLog.debug(TAG, "SgpVersionUtils context null");
		}

		// The field must be set before the two loads, because both read this.context rather than
		// their parameter and skip loading when it is null.
		this.context = context.getApplicationContext();
		versionCode = loadVersionCode(context);
		versionName = loadVersionName(context);
	}

	/**
	 * インスタンスを取得する.
	 * @param context
	 * @return
	 */
	public static SgpVersionUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SgpVersionUtils(context);
		}
		return instance;
	}

	/**
	 * アプリケーションのVersionNameをロードする.
	 * @param context
	 * @return アプリケーションのVersionName
	 */
	private String loadVersionName(Context context) {

		if (this.versionName == null && this.context != null) {
			PackageManager pmngr = this.context.getPackageManager();
			try {
				PackageInfo packageInfo = pmngr.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
				this.versionName = packageInfo.versionName;

			} catch (NameNotFoundException e) {
				// If the package lookup fails, the name becomes "" rather than staying null;
				// loadVersionCode likewise falls back to 0.
				this.versionName = "";
			}
		}

		return this.versionName;
	}

	/**
	 * アプリケーションのVersionCodeをロードする.
	 * @param context
	 * @return アプリケーションのVersionCode
	 */
	private Integer loadVersionCode(Context context) {

		if (versionCode == null && this.context != null) {
			PackageManager pmngr = this.context.getPackageManager();
			try {
				PackageInfo packageInfo = pmngr.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
				versionCode = Integer.valueOf(packageInfo.versionCode);

			} catch (NameNotFoundException e) {
				versionCode = 0;
			}
		}

		return versionCode;
	}

	/**
	 * アプリケーションのVersionCodeを取得する.
	 * @return アプリケーションのVersionCode
	 */
	public int getVersionCode() {
		// The Integer field is unboxed here; the constructor has already filled it with the
		// package's code or the fallback 0.
		return versionCode;
	}

	/**
	 * アプリケーションのVersionNameを取得する.
	 * @return アプリケーションのVersionName
	 */
	public String getVersionName() {
		return versionName;
	}
}
