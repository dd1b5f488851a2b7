package com.solrodex.sgp;

import android.content.DialogInterface;
import android.widget.Toast;

import com.solrodex.sgp.common.SgpSoundManager;

    class SgpBaseActivity$9 implements DialogInterface.OnClickListener {

    	SgpBaseActivity activity;

    	private String[] soundNames;
    	private SgpSoundManager soundManager;
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // which indexes soundNames, so the choice list must have the same order as soundNames.
            Toast.makeText(activity.currentActivity, soundNames[which] + "を選択", Toast.LENGTH_SHORT).show();

            String  bgmName = soundNames[which];
			soundManager.playBgm(bgmName, false);

            SgpLog.debug(activity.tag, "whichButton = " + which);
            switch (which) {
			default:
				return;
			}
        }
    }
