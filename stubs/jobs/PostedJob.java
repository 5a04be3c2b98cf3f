// Stand-in for PostedJob, the User Messaging Platform's posted error when no consent information
// exists (the consent SDK is not served here): tells the listener the error.
package jobs;

import app.forms.FormDialog;
import app.forms.FormDialogError;

public final class PostedJob implements Runnable {
    public final FormDialog.ResultListener listener;

    public PostedJob(FormDialog.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onResult(new FormDialogError("No consent information is available."));
    }
}
