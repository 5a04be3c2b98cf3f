// Stand-in for the User Messaging Platform's consent information (the consent SDK is not served
// here). Its status tells whether privacy options must be offered: 1 unknown (no update yet),
// 2 not required, 3 required. An update sets it (see ConsentRequester).
package consent;

import android.app.Activity;

import app.forms.FormDialog;

import consentform.ConsentRequest;

public final class ConsentInfoImpl {
    public final Object lock = new Object();
    /** Guarded by lock. */
    public boolean updateCalled;
    public ConsentRequest requestParams;
    public final ConsentRequester requester = new ConsentRequester(this);
    public final PrivacyFormController formState;
    public volatile int status = 1;
    private boolean retryInProgress;

    public ConsentInfoImpl(PrivacyFormController formState) {
        this.formState = formState;
    }

    /** Updates the status on the requester's executor, then runs onSuccess there. */
    public void requestUpdate(Activity activity, ConsentRequest params, Runnable onSuccess,
                              FormDialog.ResultListener onFailure) {
        synchronized (lock) {
            updateCalled = true;
            requestParams = params;
        }
        requester.executor.execute(new ConsentUpdateTask(requester, activity, params, onSuccess, onFailure));
    }

    public int getStatus() {
        return status;
    }

    /** The same status under the name the app reads it by. */
    public int privacyStatus() {
        return status;
    }

    public boolean wasUpdateCalled() {
        synchronized (lock) {
            return updateCalled;
        }
    }

    public synchronized boolean isRetryInProgress() {
        return retryInProgress;
    }

    public synchronized void setRetryInProgress(boolean retryInProgress) {
        this.retryInProgress = retryInProgress;
    }
}
