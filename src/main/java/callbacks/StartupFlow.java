/*
 * Runs the rest of startup once the notifications step is done: it requests consent, then starts
 * ads unless they were removed.
 */
package callbacks;

import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.activities.MainActivity;

import app.common.CompletionCallback;
import app.ui.Notifications;

/**
 * What MainActivity's start runs once the notifications question is settled: at once, or from
 * PermissionRequestCallback after the answer. Consent is asked through the SDK helper first; then,
 * unless ads were removed, the ads start with a banner.
 */
public final class StartupFlow implements CompletionCallback, Notifications.RequestCallback {
    public final MainActivity activity;

    public StartupFlow(MainActivity activity) {
        this.activity = activity;
    }

    public void continueStartup() {
        // Everything after this runs inside the consent callback, so ads never start before
        // requestConsent calls back.
        NPApplication.instance.sdkHelper.requestConsent(activity, new Runnable() {
            @Override
            public void run() {
                // adsRemoved is read when consent finishes, not when startup began, so a removal
                // made in between still keeps ads off.
                if (activity.adsRemoved)
                    return;
                // bannerPending is set before initializeAds, so it already reads true once
                // initialization proceeds.
                activity.bannerPending.set(true);
                activity.initializeAds();
            }
        });
    }

    @Override
    public void onComplete() {
        continueStartup();
    }
}
