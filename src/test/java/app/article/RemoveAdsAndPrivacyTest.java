/*
 * Checks the remove-ads purchase, its restore, the purchase check at start-up and the privacy
 * options, all driven through SettingsActivity under Robolectric. Each test opens the screen with
 * open(), taps entries with click() and drains the main looper with idle(), then reads the newest
 * dialog or the snackbar. Store answers are handed straight to the app's AdManager through its
 * listener methods. The tests share the "removed_ads" flag in the default SharedPreferences and a
 * count of RemoveAdsEvent posts, which EventBus delivers to this instance between listen() and
 * close().
 */
package app.article;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.activities.SettingsActivity;
import com.belvadex.newsplus.ru.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import events.RemoveAdsEvent;
import utils.AdManager;

/**
 * The remove-ads purchase, its restore, the purchase check at start and the privacy options, as
 * the app runs them: no store is installed, so the app is unpaid unless the test itself hands the
 * billing manager the store's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsAndPrivacyTest {
    /**
     * Stays null until open() runs, so the start-up check tests, which never open the screen, skip
     * the teardown in close().
     */
    private ActivityController<SettingsActivity> controller;
    /**
     * Counts the RemoveAdsEvent posts seen in one test; JUnit builds a fresh instance per test, so
     * each test starts at 0.
     */
    private int removeAdsEvents;

    @Before
    public void listen() {
        // Registers before any screen opens so that events posted while it starts are counted too;
        // EventBus accepts the registration because onRemoveAds is annotated @Subscribe.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        // Unregisters so the default bus does not keep this instance and pass it events from later
        // tests.
        EventBus.getDefault().unregister(this);
        // Walks the activity down through pause, stop and destroy in the lifecycle's order.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Subscribe
    public void onRemoveAds(RemoveAdsEvent event) {
        // EventBus's default thread mode delivers on the posting thread, so the count is current
        // as soon as a post returns.
        removeAdsEvents++;
    }

    @Test
    public void removeAdsWithoutStoreShowsTheErrorAndKeepsAds() {
        open();
        click("remove_ads");

        // 3: billing unavailable, the code the client gives where no store is installed
        assertEquals("Something went wrong", dialogText(androidx.appcompat.R.id.alertTitle));
        // The code sits between the Unicode marks U+202A and U+202C, so the expected text must
        // contain them too.
        assertEquals("The purchase could not be completed.\nError code: \u202a3\u202c",
                dialogText(android.R.id.message));
        // On failure neither the stored flag nor the event count may change.
        assertFalse(prefs().getBoolean("removed_ads", false));
        assertEquals(0, removeAdsEvents);
    }

    @Test
    public void boughtItemThanksRemovesAdsAndRecreates() throws Exception {
        open();
        click("remove_ads");
        AdManager manager = NPApplication.instance.adManager;
        // Records the dialog count so the cancel step below can prove that no new dialog appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // A cancelled purchase arrives with a null list and must pass quietly, without a dialog.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("remove_ads", 0)));
        idle();
        assertEquals("Thank you", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(prefs().getBoolean("removed_ads", false));
        assertEquals(1, removeAdsEvents);

        // Keeps the current instance because the thank-you dialog's positive button recreates the
        // activity, after which controller.get() returns a new one.
        SettingsActivity before = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(before != controller.get());
        // The rebuilt fragment reads removed_ads as true, so the buy entry is gone and the
        // thank-you entry is shown.
        assertNull(pref("remove_ads"));
        assertNotNull(pref("removed_ads"));
    }

    @Test
    public void restoreShowsErrorNoPurchaseOrThanks() throws Exception {
        open();
        click("restore_purchase");
        assertEquals("Something went wrong", dialogText(androidx.appcompat.R.id.alertTitle));
        // The restore error shows only the code, without the sentence that the purchase error
        // adds.
        assertEquals("Error code: \u202a3\u202c", dialogText(android.R.id.message));

        AdManager manager = NPApplication.instance.adManager;
        // An OK answer with an empty list means nothing was found to restore, so the flag stays
        // false.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.emptyList());
        idle();
        assertEquals("No previous purchase found", dialogText(androidx.appcompat.R.id.alertTitle));
        assertFalse(prefs().getBoolean("removed_ads", false));

        // After an empty answer the same open screen still accepts a later bought item.
        manager.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("remove_ads", 0)));
        idle();
        assertEquals("Thank you", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(prefs().getBoolean("removed_ads", false));
    }

    @Test
    public void startCheckWithoutStoreLeavesAdsOn() throws Exception {
        // No open() here, because the check starts with the application, not with the settings
        // screen.
        AdManager manager = NPApplication.instance.adManager;
        // The check at start runs on its own thread; it is done once the client gave up connecting.
        long end = System.currentTimeMillis() + 5000;
        while (!checkRan(manager) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(checkRan(manager));
        // Runs anything the check posted back to the main thread before the state is read.
        idle();

        assertFalse(prefs().getBoolean("removed_ads", false));
        assertEquals(0, removeAdsEvents);
        // No purchase was recorded on the manager.
        assertNull(manager.purchase);
    }

    @Test
    public void startCheckCountsOnlyAnOwnedRemoveAdsPurchase() throws Exception {
        AdManager manager = NPApplication.instance.adManager;
        BillingResult ok = result(BillingClient.BillingResponseCode.OK);

        // 4 is a pending purchase (not paid yet); another item does not remove ads
        manager.onQueryPurchasesResponse(ok, List.of(purchase("remove_ads", 4), purchase("coffee", 0)));
        assertFalse(prefs().getBoolean("removed_ads", false));
        assertEquals(0, removeAdsEvents);

        manager.onQueryPurchasesResponse(ok, List.of(purchase("remove_ads", 0)));
        assertTrue(prefs().getBoolean("removed_ads", false));
        // Exactly one event: the earlier call added none.
        assertEquals(1, removeAdsEvents);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void privacyOptionsFormShowsAndItsErrorReachesSnackbar() {
        open();
        boolean[] startedAds = {false};
        // The callback is where ads would start; the one-element array lets the lambda set a flag
        // from inside.
        NPApplication.instance.sdkHelper.requestConsent(controller.get(), () -> startedAds[0] = true);
        idle();
        assertTrue(startedAds[0]);
        // Recreates the screen so the fragment builds its entries again from the consent status it
        // now knows.
        controller.recreate();
        idle();

        click("privacy_settings");
        Dialog form = ShadowDialog.getLatestDialog();
        assertNotNull(form);
        // The tap creates the form dialog, but it is not showing yet and no snackbar has appeared.
        assertFalse(form.isShowing());
        assertNull(snackbarText());

        // a second tap before the next form is loaded finds the one already shown
        pref("privacy_settings").performClick();
        // Both taps come before idle(), so the second one runs while the first form is still
        // pending.
        pref("privacy_settings").performClick();
        idle();
        assertEquals("The form can be shown only once.", snackbarText());
    }

    @Test
    public void privacyOptionsStayHiddenWhereNotRequired() {
        open();
        NPApplication.instance.sdkHelper.requestConsent(controller.get(), () -> { });
        idle();
        controller.recreate();
        idle();
        // Even after recreation, the consent status here gives no reason to offer the entry.
        assertNull(pref("privacy_settings"));
    }

    private static boolean checkRan(AdManager manager) {
        // DISCONNECTED alone also holds before any connection attempt; the registered
        // purchases-updated receiver shows that the client did try and then gave up.
        return manager.billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED
                && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED"));
    }

    private static BillingResult result(int code) {
        // Only the response code is set; the test code reads nothing else from the result.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** The store's record of a purchase; purchaseState 0 is bought, 4 pending. */
    private static Purchase purchase(String sku, int state) throws Exception {
        // Purchase parses this JSON, and the throws clause covers its parse error; the token is
        // built from the product id, for example "token-coffee".
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":true}", "signature");
    }

    private static SharedPreferences prefs() {
        // This is the same preferences file the app reads; Robolectric gives each test an empty
        // one.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        // setup() drives create, start, resume and visible; idle() then runs any work that was
        // posted during startup.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
    }

    private Preference pref(String key) {
        // findPreference returns null for an entry the fragment left out, which is how the tests
        // check for hidden entries.
        SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Without idle(), a dialog posted by the click would not yet exist when the test reads it.
        pref(key).performClick();
        idle();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails fast if the newest dialog is already dismissed, rather than reading stale text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String snackbarText() {
        TextView text = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar has been shown.
        return text == null ? null : text.getText().toString();
    }

    private static void idle() {
        // Runs only main-looper tasks that are due now, never background threads.
        shadowOf(getMainLooper()).idle();
    }
}
