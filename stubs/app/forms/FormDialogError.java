// Stand-in for the User Messaging Platform's form error (the consent SDK is not served here).
package app.forms;

public final class FormDialogError {
    public final String message;

    public FormDialogError(String message) {
        this.message = message;
    }
}
