// Stand-in for the User Messaging Platform's consent information update (the consent SDK is not
// served here): runs the requester's update, then onSuccess. Without a server it cannot fail, so
// onFailure is kept for the callers' shape only.
package consent;

import android.app.Activity;

import app.forms.FormDialog;

import consentform.ConsentRequest;

public final class ConsentUpdateTask implements Runnable {
    public final ConsentRequester requester;
    public final Activity activity;
    public final ConsentRequest params;
    public final Runnable onSuccess;
    public final FormDialog.ResultListener onFailure;

    public ConsentUpdateTask(ConsentRequester requester, Activity activity, ConsentRequest params,
                             Runnable onSuccess, FormDialog.ResultListener onFailure) {
        this.requester = requester;
        this.activity = activity;
        this.params = params;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        requester.update(activity, params);
        onSuccess.run();
    }
}
