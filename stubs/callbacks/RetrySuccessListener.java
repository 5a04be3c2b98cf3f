// Stand-in for the User Messaging Platform's retry success callback (the consent SDK is not
// served here): a finished retry lets the next one run.
package callbacks;

import consent.ConsentInfoImpl;

public final class RetrySuccessListener implements Runnable {
    public final ConsentInfoImpl consentInfo;

    public RetrySuccessListener(ConsentInfoImpl consentInfo) {
        this.consentInfo = consentInfo;
    }

    @Override
    public void run() {
        consentInfo.setRetryInProgress(false);
    }
}
