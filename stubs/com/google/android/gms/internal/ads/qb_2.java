// Stand-in for qb_2, the User Messaging Platform's retry failure callback that the build merged
// into the ads SDK's package (neither is served here): a failed retry lets the next one run.
// The int is the merged class's case number.
package com.google.android.gms.internal.ads;

import app.forms.FormDialog;
import app.forms.FormDialogError;

import consent.ConsentInfoImpl;

public final class qb_2 implements FormDialog.ResultListener {
    public final ConsentInfoImpl consentInfo;

    public qb_2(int caseNumber, ConsentInfoImpl consentInfo) {
        this.consentInfo = consentInfo;
    }

    @Override
    public void onResult(FormDialogError error) {
        consentInfo.setRetryInProgress(false);
    }
}
