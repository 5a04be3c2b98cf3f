// Stand-in for the User Messaging Platform's form reload (the consent SDK is not served here):
// loads a fresh privacy options form after one was shown.
package consent;

public final class FormReloadTask implements Runnable {
    public final PrivacyFormController formController;

    public FormReloadTask(PrivacyFormController formController) {
        this.formController = formController;
    }

    @Override
    public void run() {
        formController.load();
    }
}
