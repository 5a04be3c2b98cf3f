package utils;

import android.app.Activity;
import android.content.Context;

import consent.ConsentComponents;
import consent.ConsentInfoImpl;

import consentform.ConsentRequest;

/**
 * The app's side of the consent messages. NPApplication creates it; StartupFlow asks for consent
 * before the ads start; the settings screen offers privacy_settings when consent.privacyStatus()
 * is 3 (privacy options required).
 */
public final class SdkHelper {
    public final ConsentInfoImpl consent;

    public SdkHelper(ConsentInfoImpl consent) {
        this.consent = consent;
    }

    public static SdkHelper create(Context context) {
        return new SdkHelper(ConsentComponents.from(context).consentInfo());
    }

    /**
     * Updates the consent information (on the main thread, once the current work is done), then
     * runs then, e.g. the ads start. A failed update runs it too: the ads then go without consent.
     */
    public void requestConsent(Activity activity, Runnable then) {
        consent.requestUpdate(activity, new ConsentRequest(), then, error -> then.run());
    }
}
