// Stand-in for the User Messaging Platform's entry point (the consent SDK is not served here):
// one consent information and one form loader per application.
package consent;

import android.content.Context;

public final class ConsentComponents {
    private static ConsentComponents instance;

    public final Context application;
    public final PrivacyFormController formController = new PrivacyFormController();
    public final ConsentInfoImpl consentInfo = new ConsentInfoImpl(formController);

    private ConsentComponents(Context application) {
        this.application = application;
    }

    public static synchronized ConsentComponents from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new ConsentComponents(application);
        }
        return instance;
    }

    public PrivacyFormController formController() {
        return formController;
    }

    public ConsentInfoImpl consentInfo() {
        return consentInfo;
    }
}
