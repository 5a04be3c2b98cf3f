// Stand-in for PostedNotice, the User Messaging Platform's posted error when the form loader holds
// no form (the consent SDK is not served here): tells the listener the error.
package tasks;

import app.forms.FormDialog;
import app.forms.FormDialogError;

public final class PostedNotice implements Runnable {
    public final FormDialog.ResultListener listener;

    public PostedNotice(FormDialog.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onResult(new FormDialogError("No privacy options form is loaded."));
    }
}
