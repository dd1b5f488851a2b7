package com.solrodex.sgp.activity;

import com.solrodex.sgp.SgpUtility;

/**
 * Closing the dialog leaves the screen through parent's back handling; parent must be set first.
 */
class SgpBillingActivity$BillingListAdapter$1$1$1 implements SgpUtility.onDialogFinishedListener {
    SgpBillingActivity parent;
    
    public void onDialogFinished(int id) {
        parent.handleBackPress ();
    }

}
