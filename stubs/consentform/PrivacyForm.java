// Stand-in for the User Messaging Platform's privacy options form (the consent SDK is not served
// here): no real form. It shows as an empty dialog that closes at once, then tells the listener
// null (no error). Like the real form it shows only once; a second show is an error.
package consentform;

import android.app.Activity;
import android.app.Dialog;

import app.forms.FormDialog;
import app.forms.FormDialogError;

import consent.MainThread;

public final class PrivacyForm {
    private boolean shown;

    public void show(Activity activity, FormDialog.ResultListener listener) {
        if (shown) {
            MainThread.handler.post(() -> listener.onResult(new FormDialogError("The form can be shown only once.")));
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity);
        dialog.setOnDismissListener(d -> listener.onResult(null));
        dialog.show();
        dialog.dismiss();
    }
}
