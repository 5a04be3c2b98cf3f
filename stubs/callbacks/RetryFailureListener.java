// Stand-in for the User Messaging Platform's retry failure callback (the consent SDK is not served
// here): a failed retry lets the next one run.
package callbacks;

import app.forms.FormDialog;
import app.forms.FormDialogError;

import consent.ConsentInfoImpl;

public final class RetryFailureListener implements FormDialog.ResultListener {
    public final ConsentInfoImpl consentInfo;

    public RetryFailureListener(ConsentInfoImpl consentInfo) {
        this.consentInfo = consentInfo;
    }

    @Override
    public void onResult(FormDialogError error) {
        consentInfo.setRetryInProgress(false);
    }
}
