// Stand-in for PostedCall, the User Messaging Platform's posted error when no form is loaded yet
// (the consent SDK is not served here): tells the listener the error.
package tasks;

import app.forms.FormDialog;
import app.forms.FormDialogError;

public final class PostedCall implements Runnable {
    public final FormDialog.ResultListener listener;

    public PostedCall(FormDialog.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onResult(new FormDialogError("No privacy options form is loaded yet."));
    }
}
