// Stand-in for the User Messaging Platform's form loader (the consent SDK is not served here):
// holds the loaded privacy options form; load() puts a fresh one there, as a form shows once.
package consent;

import consentform.PrivacyForm;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class PrivacyFormController {
    public final AtomicReference<PrivacyForm> formRef = new AtomicReference<>();
    /** The same reference under the name the consent information reads it by. */
    public final AtomicReference<PrivacyForm> form = formRef;
    public final Executor executor = MainThread.handler::post;

    public void load() {
        formRef.set(new PrivacyForm());
    }
}
