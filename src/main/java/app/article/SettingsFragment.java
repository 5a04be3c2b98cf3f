/*
 * Builds the settings screen from the preferences XML resource and handles taps on its entries.
 * onCreatePreferences fills in summaries, tints icons and removes entries that don't apply.
 * onPreferenceTreeClick dispatches each tap by preference key to dialogs, image-cache clearing,
 * external intents, billing and the consent form. The fragment registers with the default EventBus
 * in onCreate and unregisters in onDestroy, and while registered a text-size change event
 * refreshes the text size summary on the main thread. openUrl serves several click cases and
 * reports whether any activity accepted the URL, so callers can fall back from an app link to a
 * web link.
 */
package app.article;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentHostCallback;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import app.util.AssetUtils;

import consent.ConsentComponents;
import consent.ConsentInfoImpl;
import consent.ConsentRequester;
import consent.ConsentUpdateTask;
import consent.FormReloadTask;
import consent.MainThread;
import consent.PrivacyFormController;

import consentform.ConsentRequest;
import consentform.PrivacyForm;

import app.ratedialog.MarketLauncher;

import app.ui.Analytics;
import app.ui.AppPreferences;
import utils.AdManager;
import app.ui.Logger;
import app.ui.RestoreTask;
import utils.SdkHelper;
import app.ui.ThemeColors;
import app.ui.SettingsDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import callbacks.RetryFailureListener;
import callbacks.RetrySuccessListener;

import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.ru.R;
import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import events.TextSizeChangeEvent;


import jobs.PostedJob;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.drawee.backends.pipeline.Fresco;

import androidx.core.content.res.ResourcesCompat;


import tasks.NotRequiredNotice;
import tasks.PostedCall;
import tasks.PostedNotice;


import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static final int NO_VALUE;

    static {
        NO_VALUE = 0;
        Logger.makeTag(ArticleFragment.class);
    }

    /**
     * Unregistering here balances the register call in onCreate, so the bus stops delivering
     * TextSizeChangeEvent to a fragment whose preferences are being torn down.
     */
    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The text size summary is filled from the stored preference once the hierarchy exists;
        // later changes arrive through onTextSizeChangeEvent.
        updateTextSizeSummary();
        Preference darkThemeToggle = findPreference("dark_theme");
        if (darkThemeToggle != null) {
            Context themeContext = getActivity();
            int darkThemeType = AppPreferences.getDarkThemeType(themeContext);
            // Maps the stored mode to a label: MODE_NIGHT_NO gives the light label, MODE_NIGHT_YES
            // the dark label, and 0 the sync-with-system label. Any other stored value leaves the
            // summary empty.
            String summary = switch (darkThemeType) {
                case AppCompatDelegate.MODE_NIGHT_NO -> themeContext.getString(R.string.appearance_light);
                case AppCompatDelegate.MODE_NIGHT_YES -> themeContext.getString(R.string.appearance_dark);
                case 0 -> themeContext.getString(R.string.appearance_sync_system);
                default -> "";
            };
            darkThemeToggle.setSummary(summary);
        }
        // Each key in the map names a preference and its value a drawable id. A key with no
        // matching preference, a null id or a drawable that fails to load is skipped, so the map
        // may hold keys that this screen doesn't show.
        HashMap<String, Integer> map = new SettingsIconMap();
        boolean night = ThemeColors.isDarkTheme(getActivity());
        // One tint colour, chosen from whether the dark theme is active, is applied to every icon
        // so the icons follow the current theme.
        int color = ThemeColors.secondaryTextColor(getActivity(), night);
        for (String icoKey : map.keySet()) {
            Preference pref = findPreference(icoKey);
            if (pref == null) continue;
            Integer icoId = map.get(icoKey);
            if (icoId == null) continue;
            Drawable ico = ResourcesCompat.getDrawable(getResources(), icoId, null);
            if (ico == null) continue;
            DrawableCompat.setTint(ico, color);
            if (pref.getIcon() != ico) {
                pref.setIcon(ico);
            }
        }
        Preference clearCache = findPreference("clear_cache");
        if (clearCache != null) {
            // Reads the on-disk size of the main image file cache so the entry shows how much
            // space clearing would free.
            long size = ImagePipelineFactory.getInstance().getMainFileCache().getSize();
            // A negative size is clamped to zero, so for example -1 is shown as a zero-byte size
            // rather than a negative one.
            if (size <0) size = 0;
            Logger.debug("cache", "cache size " + size);
            clearCache.setSummary(Formatter.formatShortFileSize(getActivity(), size));
        }

        // The summary reads "versionName (versionCode)". With no activity, or when the package
        // lookup throws, it stays "N/A (0)".
        Preference version = findPreference("version");
        if (version != null) {
            String appVer = "N/A";
            int versionCode = 0;
            if (getActivity() != null) {
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    appVer = pInfo.versionName;
                    versionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            version.setSummary(appVer+" ("+versionCode+")");
        }

        // The large-headlines entry is either removed from the general category when AssetUtils
        // reports the feature disabled, or set up with its icon, checked state and a click
        // listener that is given this fragment.
        TwoStatePreference bigImages = (TwoStatePreference) findPreference("large_headlines");
        if (bigImages != null) {
            if (AssetUtils.isLargeHeadlinesDisabled()) {
                PreferenceGroup prefs = (PreferenceCategory) findPreference("preference_category_general");
                if (prefs != null) {
                    prefs.removePreference(bigImages);
                }
            } else {
                updateLargeHeadlinesIcon();
                bigImages.setChecked(AppPreferences.isLargeHeadlinesEnabled(getActivity()));
                bigImages.setOnPreferenceClickListener(new PreferenceClickListener(this));
            }
        }

        // Ad-related entries are pruned from the stored "removed_ads" flag. When it is true, the
        // purchase and restore entries are removed and the "removed_ads" thank-you entry stays.
        // When it is false, only the thank-you entry is removed.
        PreferenceGroup ads = (PreferenceCategory) findPreference("preference_category_ads");
        if (ads != null) {
            Context adsContext = getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(adsContext);
            boolean removed = prefs.getBoolean("removed_ads", false);
            if (removed) {
                Preference rem = findPreference("remove_ads");
                if (rem != null) {
                    ads.removePreference(rem);
                }
                Preference rest = findPreference("restore_purchase");
                if (rest != null) {
                    ads.removePreference(rest);
                }
            } else {
                Preference rem = findPreference("removed_ads");
                if (rem != null) {
                    ads.removePreference(rem);
                }
            }

            // The privacy settings entry is kept only when the application's sdkHelper exists and
            // its consent privacyStatus() returns 3. A null sdkHelper or any other status removes
            // the entry.
            SdkHelper sdkHelper = NPApplication.instance.sdkHelper;
            boolean isPrivacyOptionsRequired = false;
            if (sdkHelper != null) {
                if (sdkHelper.consent.privacyStatus() == 3) {
                    isPrivacyOptionsRequired = true;
                }
            }
            if (!isPrivacyOptionsRequired) {
                Preference ps = findPreference("privacy_settings");
                if (ps != null) {
                    ads.removePreference(ps);
                }
            }

        }
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey() != null) {
            switch (preference.getKey()) {
                case "dark_theme": {
                    SettingsDialogs.showThemeDialog(getActivity());
                    return true;
                }
                case "clear_cache": {
                    // Clears Fresco's memory and disk caches, then clears the summary so it no
                    // longer shows the size computed in onCreatePreferences.
                    ImagePipeline cache = Fresco.getImagePipeline();
                    cache.clearMemoryCaches();
                    cache.clearDiskCaches();
                    Preference clearCache = findPreference("clear_cache");
                    if (clearCache != null) {
                        clearCache.setSummary(null);
                    }
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.cache_cleared), Snackbar.LENGTH_SHORT).show();
                    }
                    // The size and count are read after clearing, so the analytics event records
                    // what remains in the cache rather than what was removed.
                    Bundle bnd = new Bundle();
                    bnd.putLong("cache_size", ImagePipelineFactory.getInstance().getMainFileCache().getSize());
                    bnd.putLong("cache_count", ImagePipelineFactory.getInstance().getMainFileCache().getCount());
                    Analytics.logEvent(bnd, "settings_clear_image_cache");
                    return true;
                }
                case "rate": {
                    MarketLauncher.openMarket(getActivity());
                    Analytics.logAction("settings_rate");
                    return true;
                }
                case "website": {
                    openUrl("http://news.example/");
                    return true;
                }
                case "facebook": {
                    Analytics.logAction("settings_show_facebook_page");
                    // Tries the app-scheme link first. openUrl returns false when no activity
                    // resolves it, and only then is the web address opened.
                    if (!openUrl("fb://page/FACEBOOK_PAGE_ID")) {
                        openUrl("https://www.facebook.com/FACEBOOK_PAGE_ID");
                    }
                    return true;
                }
                case "text_size": {
                    SettingsDialogs.showTextSizeDialog(getActivity());
                    return true;
                }
                case "contact": {
                    Context context = getContext();
                    if (context != null) {
                        String[] emails = { "feedback@mail.example" };
                        String subject = getString(R.string.app_name);
                        // ACTION_SENDTO with a bare "mailto:" URI limits resolution to email apps.
                        // The recipient and subject travel as extras.
                        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        boolean progressResult = false;
                        // Starting the intent only when an activity resolves it avoids an
                        // exception when no email app is installed. In that case a snackbar is
                        // shown, provided the fragment still has a view.
                        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(emailIntent);
                            progressResult = true;
                        }
                        if (!progressResult) {
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.no_email_title), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                    return true;
                }
                case "more_apps": {
                    Analytics.logAction("settings_more_apps");
                    if (!openUrl("market://dev?id=DEVELOPER_ID")) {
                        openUrl("https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
                    }
                    return true;
                }
                case "share": {
                    // The shared text is the store details URL built from the package name, and
                    // the app label is added as title and subject when it is non-empty. Without an
                    // activity neither extra is added, and the check at 300 then throws
                    // IllegalStateException.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    if (getActivity() != null) {
                        String appPackage = getActivity().getApplicationContext().getPackageName();
                        if (appPackage != null && appPackage.length() > 0) {
                            String appDetailsUrl = "https://play.google.com/store/apps/details?id=" + appPackage;
                            shareIntent.putExtra(Intent.EXTRA_TEXT, appDetailsUrl);
                        }
                        String appName = getApplicationName(getActivity());
                        if (appName != null && appName.length() > 0) {
                            shareIntent.putExtra(Intent.EXTRA_TITLE, appName);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                        }
                    }
                    // A null chooser title lets the system use its default prompt.
                    Intent chooser = Intent.createChooser(shareIntent, null);
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        throw new IllegalStateException("Fragment " + this + " not attached to Activity");
                    } else {
                        startActivity(chooser);
                        Bundle bnd = new Bundle();
                        bnd.putString("content_type", "app");
                        Analytics.logEvent(bnd, "share");
                        return true;
                    }
                }
                case "privacy": {
                    openUrl("http://apps.example/privacy-policy.html");
                    return true;
                }
                case "remove_ads": {
                    Analytics.logAction("ads_remove_pressed");
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The listener and activity are stored on the shared AdManager before any
                        // billing call, so the purchase flow reports back to this fragment. They
                        // replace whatever an earlier caller stored there.
                        AdManager ad = NPApplication.instance.adManager;
                        ad.listener = new PurchaseResultListener(this);
                        ad.activity = activity;
                        // When the billing client is not yet ready, startConnection receives
                        // startPurchase as the callback to run once the connection is made,
                        // instead of purchasing immediately.
                        if (ad.billingClient.isReady()) {
                            ad.startPurchase();
                        } else {
                            ad.startConnection(ad::startPurchase);
                        }
                    }
                    return true;
                }
                case "removed_ads": {
                    if (getActivity() != null) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        dlg.setTitle(getString(R.string.thank_you));
                        dlg.setMessage(R.string.ads_purchase_thanks);
                        dlg.setPositiveButton(android.R.string.ok, null);
                        dlg.create().show();
                    }
                    return true;
                }
                case "restore_purchase": {
                    Analytics.logAction("ads_restore_pressed");
                    if (getActivity() != null) {
                        AdManager ad = NPApplication.instance.adManager;
                        FragmentActivity activity = getActivity();
                        // Mirrors the purchase case: a RestoreResultListener is stored and
                        // restorePurchases runs at once or, if the client is not ready, through a
                        // RestoreTask passed to startConnection.
                        ad.listener = new RestoreResultListener(this);
                        ad.activity = activity;
                        if (ad.billingClient.isReady()) {
                            ad.restorePurchases();
                        } else {
                            ad.startConnection(new RestoreTask(ad));
                        }
                    }
                    return true;
                }
                case "privacy_settings": {
                    // Does nothing when the application's sdkHelper is null, but still consumes
                    // the tap. All outcomes below report through the same SnackbarCallback.
                    if (NPApplication.instance.sdkHelper != null) {
                        FragmentActivity activity = getActivity();
                        SnackbarCallback listener = new SnackbarCallback(this);
                        PrivacyFormController formController = ConsentComponents.from(activity).formController();
                        // MainThread.check runs before the consent info is read, and every
                        // listener notification below is posted to MainThread.handler rather than
                        // called directly.
                        MainThread.check();
                        ConsentInfoImpl consentInfo = ConsentComponents.from(activity).consentInfo();
                        // Four outcomes follow. Missing consent info posts a PostedJob. No loaded
                        // form with a status other than 2 posts a PostedCall and may retry the
                        // update. Status 2 posts a NotRequiredNotice. Otherwise the controller's
                        // form is shown, or a PostedNotice is posted if that form is null.
                        if (consentInfo == null) {
                            MainThread.handler.post(new PostedJob(listener));
                        } else if (consentInfo.formState.form.get() == null && consentInfo.getStatus() != 2) {
                            // no form loaded yet: report it and retry the consent update if possible
                            MainThread.handler.post(new PostedCall(listener));
                            boolean updateCalled;
                            // updateCalled is read while holding the consent info lock. The retry
                            // below runs only when an update was requested earlier and no retry is
                            // already running.
                            synchronized (consentInfo.lock) {
                                updateCalled = consentInfo.updateCalled;
                            }
                            if (updateCalled && !consentInfo.isRetryInProgress()) {
                                // Setting the in-progress flag before handing the task to the
                                // requester's executor means a second tap during the retry takes
                                // the log branch instead of queuing another update.
                                consentInfo.setRetryInProgress(true);
                                ConsentRequest requestParams = consentInfo.requestParams;
                                RetrySuccessListener onSuccess = new RetrySuccessListener(consentInfo);
                                RetryFailureListener onFailure = new RetryFailureListener(consentInfo);
                                ConsentRequester requester = consentInfo.requester;
                                ConsentUpdateTask updateTask = new ConsentUpdateTask(requester, activity, requestParams, onSuccess, onFailure);
                                requester.executor.execute(updateTask);
                            } else {
                                Log.w("UserMessagingPlatform",
                                        "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + consentInfo.wasUpdateCalled()
                                        + ", retryRequestIsInProgress=" + consentInfo.isRetryInProgress());
                            }
                        } else if (consentInfo.getStatus() == 2) {
                            MainThread.handler.post(new NotRequiredNotice(listener));
                        } else {
                            // Reads the form held by the form controller, which can differ from
                            // the form state checked above. A null form is reported instead of
                            // shown.
                            PrivacyForm form = (PrivacyForm) formController.formRef.get();
                            if (form == null) {
                                MainThread.handler.post(new PostedNotice(listener));
                            } else {
                                form.show(activity, listener);
                                // After showing the form, a reload task is queued on the
                                // controller's executor.
                                FormReloadTask reload = new FormReloadTask(formController);
                                formController.executor.execute(reload);
                            }
                        }
                    }
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Returns the label the package manager reports for this app, or null when the lookup throws
     * NameNotFoundException. The share case checks for null and an empty string before using it.
     */
    private static String getApplicationName(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            String packageName = applicationContext.getApplicationInfo().packageName;
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final boolean openUrl(String url) {
        // The analytics event is logged before any checks, so it is recorded even when the URL
        // cannot be opened.
        Bundle bnd = new Bundle();
        bnd.putString("content", url);
        Analytics.logEvent(bnd, "settings_show_website");

        Context context = getContext();
        // Returns false without a context. The facebook and more_apps cases rely on this false
        // result to try their web fallback.
        if (context == null) return false;
        context = getContext();

        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity guards startActivity, so an unhandled scheme such as an app link with no
        // app installed returns false instead of throwing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the text size summary from the stored percentage: 75 gives small, 100 normal and
     * 125 large. Any other value gives an empty summary. Does nothing when the preference is
     * absent.
     */
    public final void updateTextSizeSummary() {
        Preference txt = findPreference("text_size");
        if (txt != null) {
            Context context = getActivity();
            int size = AppPreferences.getTextSize(context);
            String summary = switch (size) {
                case 75 -> context.getString(R.string.small);
                case 100 -> context.getString(R.string.normal);
                case 125 -> context.getString(R.string.large);
                default -> "";
            };
            txt.setSummary(summary);
        }
    }

    /**
     * Picks the large or small photo icon from the current large-headlines setting and tints it
     * with the same colour used for the other settings icons, so the icon can be refreshed on its
     * own after the setting changes.
     */
    public final void updateLargeHeadlinesIcon() {
        boolean night = ThemeColors.isDarkTheme(getActivity());
        int color = ThemeColors.secondaryTextColor(getActivity(), night);
        Preference bigImages = findPreference("large_headlines");
        if (bigImages == null) return;
        int icoId = AppPreferences.isLargeHeadlinesEnabled(getActivity()) ? R.drawable.photo_size_select_large_24px : R.drawable.photo_size_select_small_24px;
        Drawable ico = ResourcesCompat.getDrawable(getResources(), icoId, null);
        if (ico == null) return;
        DrawableCompat.setTint(ico, color);
        if (bigImages.getIcon() != ico) {
            bigImages.setIcon(ico);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which the preference update needs.
     * Events are received only between registration in onCreate and unregistration in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextSizeChangeEvent(TextSizeChangeEvent event) {
        updateTextSizeSummary();
    }

    /**
     * super.onCreate runs first so that onCreatePreferences finds its manager. Registering here pairs
     * with unregistering in onDestroy.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }
}
