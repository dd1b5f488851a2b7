/*
 * Holds process-wide static settings for a debug server; while useDebugUrl is true,
 * SgpWebViewClient treats getDebugUrl() instead of the configured GS URL as the in-app URL prefix.
 */
package com.solrodex.sgp.web;

/*
    デバッグ用のサーバーのURL用
*/
public class SgpDebugConf {

    private static final String TAG = SgpDebugConf.class.getSimpleName();

    public static String debugUrl = null;
    public static String getDebugUrl() { return debugUrl; }
    public static void setDebugUrl(String debugUrl) { SgpDebugConf.debugUrl = debugUrl; }

    public static boolean useDebugUrl = false;
    public static void setUseDebugUrl(boolean useDebugUrl) { SgpDebugConf.useDebugUrl = useDebugUrl; }
}
