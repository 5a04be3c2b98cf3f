// Stand-in for the User Messaging Platform's form callback (the consent SDK is not served here):
// told when a consent or privacy options form closes, with null or the error.
package app.forms;

public final class FormDialog {
    public interface ResultListener {
        void onResult(FormDialogError error);
    }
}
