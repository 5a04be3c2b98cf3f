package utils;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

import events.RemoveAdsEvent;

/**
 * The remove-ads purchase on Play Billing. NPApplication checks at start whether the item is owned;
 * the settings screen buys or restores it and hears the outcome through listener. Only the store's
 * answer marks ads as removed: where no store is installed the client never connects, and the app
 * stays unpaid.
 */
public final class AdManager implements PurchasesUpdatedListener, PurchasesResponseListener {

    /** Hears 0 once the item is owned, 8 when the store holds no such purchase, else the store's code. */
    public interface PurchaseListener {
        void onPurchaseResult(int responseCode);
    }

    public final Context context;
    public final String sku;
    public final BillingClient billingClient;
    public SkuDetails skuDetails;
    public Purchase purchase;
    public PurchaseListener listener;
    public Activity activity;

    public AdManager(Context context, String sku) {
        this.context = context;
        this.sku = sku;
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /** Runs onConnected once connected; a failed connection goes to the listener with its code (3: no store). */
    public void startConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    onConnected.run();
                } else if (listener != null) {
                    listener.onPurchaseResult(result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // isReady() is false now, so the next purchase, restore or start connects again
            }
        });
    }

    /** The check at start; the store answers in onQueryPurchasesResponse. */
    public void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        handlePurchases(purchases);
    }

    /** Looks the item up, then opens the store's purchase screen over activity; the store answers in onPurchasesUpdated. */
    public void startPurchase() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK && (details == null || details.isEmpty())) {
                code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            } else if (code == BillingClient.BillingResponseCode.OK) {
                skuDetails = details.get(0);
                code = billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()).getResponseCode();
            }
            if (code != BillingClient.BillingResponseCode.OK && listener != null) {
                listener.onPurchaseResult(code);
            }
        });
    }

    /** Asks the store for what was bought before; its answer is told like a purchase's. */
    public void restorePurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
    }

    /**
     * The store's answer to a purchase or a restore. The listener hears 0 when it holds the item
     * as bought, 8 (ITEM_NOT_OWNED) when it answered without it, else the store's code (1: the
     * user cancelled).
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && !handlePurchases(purchases)) {
            code = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        if (listener != null) {
            listener.onPurchaseResult(code);
        }
    }

    /**
     * Stores removed_ads and posts RemoveAdsEvent when the list holds the item as bought (a
     * pending one is not paid yet). The store refunds a purchase left unacknowledged, so it is
     * acknowledged here once.
     */
    public boolean handlePurchases(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase p : purchases) {
            if (p.getSkus().contains(sku) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchase = p;
                if (!p.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken()).build(), ackResult -> { });
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("removed_ads", true).apply();
                EventBus.getDefault().post(new RemoveAdsEvent());
                return true;
            }
        }
        return false;
    }
}
