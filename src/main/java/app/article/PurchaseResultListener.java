package app.article;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.e_2;

import app.ui.Analytics;
import app.ui.BillingHelper;

import com.belvadex.newsplus.ru.R;

/**
 * Represents callback that is called when purchase of remove ads activity is completed
 */
public final class PurchaseResultListener implements BillingHelper.PurchaseListener {
    public final SettingsFragment fragment;

    public PurchaseResultListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    // display the result to the user
    @Override public void onPurchaseResult(final int responseCode) {
        // Response code 1 returns without any dialog or analytics event.
        if (responseCode == 1) return;
        // The dialog needs the fragment's k() context, so nothing happens while it is null.
        if (fragment.k() == null) return;
        final e_2.a_2 builder = new e_2.a_2(fragment.k());
        final AlertController.b_2 params = builder.a;
        // Success shows a thank-you dialog whose button calls recreate() on the same object.
        if (responseCode == 0) {
            params.d = fragment.u(R.string.thank_you);
            params.f = params.a.getText(R.string.ads_purchase_thanks);
            builder.b(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int i) {
                    fragment.k().recreate();
                }
            });
            Analytics.logSimpleEvent("ads_remove_purchased");
        } else {
            // The numeric code is wrapped in two marker characters before being appended to the
            // message.
            String code = "\u202a"+ responseCode +"\u202c";
            params.d = fragment.u(R.string.error_general);
            params.f = fragment.u(R.string.ads_purchase_error) + "\n" + fragment.u(R.string.error_code) + " " + code;
            // Failure dialogs pass null, so their button only closes the dialog.
            builder.b(null);
            Bundle bundle = new Bundle();
            bundle.putInt("response_code", responseCode);
            Analytics.logEvent(bundle, "ads_remove_not_purchased");
        }
        builder.a().show();
    }
}
