/*
 * Turns the result code of a purchase restore into a dialog and an analytics event. Code 0 thanks
 * the user and recreates the activity on OK. Code 1 is ignored. Code 8 shows only a "no previous
 * purchase" title. Other codes show a general error with the code.
 */
package app.article;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.ui.Analytics;
import utils.AdManager;

import com.belvadex.newsplus.ru.R;

/**
 * Represents callback that is called when restore purchase activity is completed
 */
public final class RestoreResultListener implements AdManager.PurchaseListener {

    public final SettingsFragment fragment;

    public RestoreResultListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    // display the result to the user
    @Override public void onPurchaseResult(int responseCode) {
        if (responseCode == 1) return;
        // The dialog needs the fragment's activity, so nothing happens while it is null.
        if (fragment.getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        if (responseCode == 0) {
            builder.setTitle(fragment.getString(R.string.thank_you));
            builder.setMessage(R.string.ads_purchase_thanks);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) {
                    fragment.getActivity().recreate();
                }
            });
            Analytics.logSimpleEvent("ads_remove_purchase_restored");
        } else {
            // This branch sets a title but no message, and it omits the code.
            if (responseCode == 8) {
                builder.setTitle(fragment.getString(R.string.no_previous_purchase));
            } else {
                // The Unicode marks keep the code's digits in left-to-right order within
                // translated text.
                String code = "\u202a"+ responseCode +"\u202c";
                builder.setTitle(fragment.getString(R.string.error_general));
                builder.setMessage(fragment.getString(R.string.error_code) + " " + code);
            }
            builder.setPositiveButton(android.R.string.ok, null);
            // Every failure code logs the same event, and the code itself is not recorded, unlike
            // in the purchase listener.
            Analytics.logSimpleEvent("ads_remove_purchase_not_restored");
        }
        builder.create().show();
    }
}
