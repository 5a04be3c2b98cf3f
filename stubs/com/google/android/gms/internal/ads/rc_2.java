// Stand-in for rc_2, the User Messaging Platform's posted error when privacy options are not
// required, merged by the build into the ads SDK's package (the consent SDK is not served here):
// tells the listener the error. The int is the merged class's case number.
package com.google.android.gms.internal.ads;

import app.forms.FormDialog;
import app.forms.FormDialogError;

public final class rc_2 implements Runnable {
    public final FormDialog.ResultListener listener;

    public rc_2(int caseNumber, FormDialog.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onResult(new FormDialogError("Privacy options are not required."));
    }
}
