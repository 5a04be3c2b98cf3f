// Stand-in for ye, the User Messaging Platform's form reload that the build merged into the ads
// SDK's package (neither is served here): loads a fresh privacy options form after one was shown.
// The int is the merged class's case number.
package com.google.android.gms.internal.ads;

import consent.PrivacyFormController;

public final class ye implements Runnable {
    public final PrivacyFormController formController;

    public ye(int caseNumber, PrivacyFormController formController) {
        this.formController = formController;
    }

    @Override
    public void run() {
        formController.load();
    }
}
