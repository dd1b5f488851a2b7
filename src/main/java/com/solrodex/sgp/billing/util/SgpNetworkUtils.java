package com.solrodex.sgp.billing.util;

/**
 * ネットワークアクセス用のユーティリティ。
 */
public final class SgpNetworkUtils {
	static final String TAG = SgpNetworkUtils.class.getSimpleName();

	/**
	 * アクセスチェック完了後のコールバックリスナー。
	 */
	public static interface OnAccessCheckListener {
		/**
		 * Gets true only when the check ended with HTTP 200; any other outcome gives false.
		 */
		public void onAccessChecked(boolean result);
	}
}
