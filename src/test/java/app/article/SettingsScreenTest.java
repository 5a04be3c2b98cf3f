/*
 * Checks the settings screen as a user meets it: SettingsActivity hosting SettingsFragment, each
 * entry clicked and its result read back. The tests read results from summaries, icons, stored
 * AppPreferences values, the newest dialog, the snackbar and the intents the activity started.
 * Links and mail are resolved against activities the test registers with the shadow package
 * manager through handle(). A HeadlineSizeChangeEvent listener, registered in listen() and removed
 * in close(), records what the headline switch tells the list.
 */
package app.article;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Formatter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppPreferences;

import events.HeadlineSizeChangeEvent;

/**
 * The settings screen as the main menu opens it: SettingsActivity with SettingsFragment, each
 * entry clicked as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ActivityController<SettingsActivity> controller;
    /**
     * Keeps the expanded flag of each event in arrival order, so the test can require exactly one
     * true.
     */
    private final List<Boolean> headlineEvents = new ArrayList<>();

    @Before
    public void listen() {
        // Registers before opening so that no event from the switch is missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void close() {
        // Unregisters so later test instances do not share this subscriber on the default bus.
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
    }

    @Subscribe
    public void onHeadlineSize(HeadlineSizeChangeEvent event) {
        // Delivered on the posting thread under EventBus's default mode, so the list is filled by
        // the time the click returns.
        headlineEvents.add(event.expanded);
    }

    @Test
    public void screenShowsEntriesAndSummariesAndUpCloses() {
        SettingsActivity activity = open();

        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        // With empty preferences, every summary shows its default.
        assertEquals("Follow system", summary("dark_theme"));
        assertEquals("Normal", summary("text_size"));
        // Uses the platform's formatting of 0 bytes so the expected text matches the locale's
        // format.
        assertEquals(Formatter.formatShortFileSize(activity, 0), summary("clear_cache"));
        assertEquals("1.0 (1)", summary("version"));
        // getCreatedFromResId tells which drawable backs the icon; "Follow system" uses the
        // invert-colors one.
        assertEquals(R.drawable.invert_colors_24px, shadowOf(pref("dark_theme").getIcon()).getCreatedFromResId());
        assertFalse(((TwoStatePreference) pref("large_headlines")).isChecked());
        // Unpaid: buying and restoring are offered, the thank-you entry is not; no consent
        // status asks for privacy options yet.
        assertNotNull(pref("remove_ads"));
        assertNotNull(pref("restore_purchase"));
        assertNull(pref("removed_ads"));
        assertNull(pref("privacy_settings"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Up button is the toolbar's ImageButton child, so clicking every ImageButton finds it
        // without needing an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidShowsOnlyTheThankYouEntry() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("removed_ads", true).commit();
        open();

        assertNull(pref("remove_ads"));
        assertNull(pref("restore_purchase"));
        // The thank-you entry opens a dialog instead of doing nothing.
        click("removed_ads");
        assertEquals("Thank you", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals("Thank you for your purchase. Ads are removed.", dialogText(android.R.id.message));
    }

    @Test
    public void themeChoiceIsStoredAndRecreatesTheScreen() {
        SettingsActivity first = open();
        click("dark_theme");
        assertEquals("Theme", dialogText(androidx.appcompat.R.id.alertTitle));
        // Index 2 of the theme list is "Dark", which is stored as MODE_NIGHT_YES.
        pick(2); // Dark

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppPreferences.getDarkThemeType(first));
        // The choice recreates the screen, so the controller now holds a new activity that reads
        // the dark flag at creation.
        SettingsActivity second = controller.get();
        assertNotSame(first, second);
        assertTrue(second.darkTheme);
        assertEquals("Dark", summary("dark_theme"));
    }

    @Test
    public void textSizeChoiceUpdatesTheSummary() {
        SettingsActivity activity = open();
        click("text_size");
        // Index 2 of the size list is "Large", which is stored as 125.
        pick(2); // Large

        assertEquals(125, AppPreferences.getTextSize(activity));
        assertEquals("Large", summary("text_size"));
    }

    @Test
    public void clearCacheEmptiesSummaryAndSaysSo() {
        open();
        click("clear_cache");

        // After clearing, the summary becomes null rather than a formatted zero.
        assertNull(pref("clear_cache").getSummary());
        assertEquals("Cache cleared", snackbarText());
    }

    @Test
    public void linksOpenTheirPagesAndShareOffersTheStorePage() throws Exception {
        SettingsActivity activity = open();
        // A browser takes http and https links; no app takes fb:// or market:// links here.
        handle(new ComponentName("org.example.browser", "org.example.browser.Browse"), Intent.ACTION_VIEW, "http", "https");

        click("website");
        assertEquals("http://news.example/", nextStarted().getDataString());
        click("facebook");
        assertEquals("https://www.facebook.com/FACEBOOK_PAGE_ID", nextStarted().getDataString());
        click("more_apps");
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", nextStarted().getDataString());
        click("privacy");
        assertEquals("http://apps.example/privacy-policy.html", nextStarted().getDataString());
        click("rate");
        // The expected link is built from the package name because the rate entry builds it from
        // the same name.
        assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());

        click("share");
        // Share wraps its send intent in a chooser; the inner intent travels as EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactWritesToMailAppOrSaysThereIsNone() throws Exception {
        open();
        click("contact");
        assertEquals("No email app found", snackbarText());
        // With no mailto handler, nothing is started and only the snackbar reports it.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Once a SENDTO activity for mailto exists, the same click starts the mail intent.
        handle(new ComponentName("org.example.mail", "org.example.mail.Compose"), Intent.ACTION_SENDTO, "mailto");
        click("contact");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void largeHeadlinesSwitchStoresIconAndTellsTheList() {
        SettingsActivity activity = open();
        click("large_headlines");

        assertTrue(AppPreferences.isLargeHeadlinesEnabled(activity));
        // One toggle sends exactly one event, carrying true.
        assertEquals(List.of(true), headlineEvents);
        assertEquals(R.drawable.photo_size_select_large_24px,
                shadowOf(pref("large_headlines").getIcon()).getCreatedFromResId());
    }

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    private Preference pref(String key) {
        SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        return fragment.findPreference(key);
    }

    private String summary(String key) {
        // Throws on an entry without a summary, so it is used only for entries that have one.
        return pref(key).getSummary().toString();
    }

    private void click(String key) {
        pref(key).performClick();
        idle();
    }

    /** Picks an item of the single-choice dialog on screen. */
    private void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String snackbarText() {
        TextView text = controller.get().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent from the recorded queue, so successive calls
        // check the starts in order.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void handle(ComponentName component, String action, String... schemes) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity resolution matches only filters with CATEGORY_DEFAULT, so the filter
        // carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        // Registers the activity and its filter so that the package manager resolves the intent to
        // it.
        shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void idle() {
        // Drains the main looper so that dialogs, snackbars and recreations posted by a click have
        // happened.
        shadowOf(getMainLooper()).idle();
    }
}
