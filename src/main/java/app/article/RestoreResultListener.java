package app.article;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.e_2;

import app.ui.Analytics;
import app.ui.BillingHelper;

import com.belvadex.newsplus.ru.R;

/**
 * Represents callback that is called when restore purchase activity is completed
 */
public final class RestoreResultListener implements BillingHelper.PurchaseListener {

    public final SettingsFragment fragment;

    public RestoreResultListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    // display the result to the user
    @Override public void onPurchaseResult(int responseCode) {
        // Response code 1 returns without any dialog or analytics event.
        if (responseCode == 1) return;
        // The dialog needs the fragment's k() context, so nothing happens while it is null.
        if (fragment.k() == null) return;
        e_2.a_2 builder = new e_2.a_2(fragment.k());
        AlertController.b_2 params = builder.a;
        if (responseCode == 0) {
            params.d = fragment.u(R.string.thank_you);
            params.f = params.a.getText(R.string.ads_purchase_thanks);
            builder.b(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) {
                    fragment.k().recreate();
                }
            });
            Analytics.logSimpleEvent("ads_remove_purchase_restored");
        } else {
            // Code 8 shows only the no_previous_purchase title, with no message and no code.
            if (responseCode == 8) {
                params.d = fragment.u(R.string.no_previous_purchase);
            } else {
                String code = "\u202a"+ responseCode +"\u202c";
                params.d = fragment.u(R.string.error_general);
                params.f = fragment.u(R.string.error_code) + " " + code;
            }
            builder.b(null);
            // Every failure, code 8 included, logs the same event and carries no response code.
            Analytics.logSimpleEvent("ads_remove_purchase_not_restored");
        }
        builder.a().show();
    }
}
