/*
 * Turns the result code of a remove-ads purchase into a dialog and an analytics event. Code 0
 * shows a thank-you dialog whose OK button recreates the activity. Code 1 shows nothing and logs
 * nothing. Any other code shows a general error with the code appended and logs that code.
 */
package app.article;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.ui.Analytics;
import utils.AdManager;

import com.belvadex.newsplus.ru.R;

/**
 * Represents callback that is called when purchase of remove ads activity is completed
 */
public final class PurchaseResultListener implements AdManager.PurchaseListener {
    public final SettingsFragment fragment;

    public PurchaseResultListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    // display the result to the user
    @Override public void onPurchaseResult(final int responseCode) {
        // Returning here also skips the analytics event, so code 1 leaves no trace.
        if (responseCode == 1) return;
        // The dialog needs the fragment's activity, so nothing happens while it is null.
        if (fragment.getActivity() == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        if (responseCode == 0) {
            builder.setTitle(fragment.getString(R.string.thank_you));
            builder.setMessage(R.string.ads_purchase_thanks);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) {
                    // Recreating rebuilds the activity so its UI reflects the completed purchase.
                    fragment.getActivity().recreate();
                }
            });
            Analytics.logSimpleEvent("ads_remove_purchased");
        } else {
            // The number is wrapped in the Unicode marks U+202A and U+202C so its digits keep
            // left-to-right order inside translated text.
            String code = "\u202a"+ responseCode +"\u202c";
            builder.setTitle(fragment.getString(R.string.error_general));
            builder.setMessage(fragment.getString(R.string.ads_purchase_error) + "\n" + fragment.getString(R.string.error_code) + " " + code);
            builder.setPositiveButton(android.R.string.ok, null);
            Bundle bundle = new Bundle();
            // The failing code goes into the event, so separate failure codes can be told apart in
            // analytics.
            bundle.putInt("response_code", responseCode);
            Analytics.logEvent(bundle, "ads_remove_not_purchased");
        }
        builder.create().show();
    }
}
