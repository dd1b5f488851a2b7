package com.solrodex.sgp;

import android.content.DialogInterface;

import com.solrodex.sgp.common.SgpSoundManager;

    class SgpBaseActivity$10 implements DialogInterface.OnClickListener {

    	SgpBaseActivity activity;

    	private SgpSoundManager soundManager;
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops the BGM whichever button index is passed.
            soundManager.stopBgm();
            SgpLog.debug(activity.tag, "OK whichButton = " + which);
        }
    }
