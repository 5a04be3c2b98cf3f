// Stand-in for the User Messaging Platform's posted error when privacy options are not required
// (the consent SDK is not served here): tells the listener the error.
package tasks;

import app.forms.FormDialog;
import app.forms.FormDialogError;

public final class NotRequiredNotice implements Runnable {
    public final FormDialog.ResultListener listener;

    public NotRequiredNotice(FormDialog.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onResult(new FormDialogError("Privacy options are not required."));
    }
}
