/*
 * Declares only a log tag constant and holds no settings.
 */
package com.solrodex.sgp.web;

public class SgpWebConf {

    // タグ名
    private static final String TAG = SgpWebConf.class.getSimpleName();
}
