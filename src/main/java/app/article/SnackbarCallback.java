/*
 * Shows the message of a form dialog error as a short Snackbar on the settings fragment's view.
 */
package app.article;

import android.view.View;

import app.forms.FormDialog;
import app.forms.FormDialogError;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarCallback implements FormDialog.ResultListener {

    public final SettingsFragment fragment;

    public SnackbarCallback(SettingsFragment fragment) { this.fragment = fragment; }

    @Override
    public void onResult(final FormDialogError data) {
        // A null result, or a fragment without a view, shows nothing.
        if (data != null) {
            // The view is read when the result arrives, because the fragment may have lost its
            // view by then.
            final View view = fragment.getView();
            if (view != null)
                Snackbar.make(view, data.message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
