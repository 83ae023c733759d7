/*
 * Settings screen that loads its preferences from an XML resource and, on each resume, rebuilds
 * each entry's state from the current dictionary store, download and account status. Each setup or
 * update method looks up one preference by key and then disables it, removes it from the screen,
 * or attaches a listener that hands the action to the hosting MainActivity, which the many casts
 * require as host. The DictionaryManager kept in onCreate is read by later setup methods, so they
 * depend on onCreate having run. The cache-index dialog gets this fragment as its dismiss
 * listener, so closing it refreshes the cache entry.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;

public class SettingsFragment extends BasePreferenceFragment
        implements DialogInterface.OnDismissListener,
        Preference.OnPreferenceChangeListener {

    /**
     * Dictionary manager obtained in onCreate; setupRedeemCodePreference and
     * setupWordDayPreference read it, so they must run after onCreate.
     */
    private DictionaryManager prefs;

    public SettingsFragment() {
    }

    /**
     * Disables the cache-index entry with an "already cached" summary when nothing is left to
     * cache. Otherwise it enables the entry and makes a click open the cache dialog with this
     * fragment as dismiss listener.
     */
    private void updateCachePreference() {
        Preference pref = findPreference("cache_index");

        DictionaryManager mgr = DictionaryManager.getInstance(getActivity());

        // Defaults to true, so when no store is open the entry is treated as loaded and disabled.
        // Only an open store that reports itself not loaded can leave this false.
        boolean storeLoaded = true;
        if (mgr.isStoreOpen())
            storeLoaded = mgr.isStoreLoaded();
        boolean cached = MainActivity.isDictionaryDownloaded(getActivity());
        boolean downloading = DownloadService.isDownloading();

        // Any one of the three conditions disables the entry. Example: not downloaded, no download
        // running, open store not yet loaded gives false, false, false, so the else branch enables
        // caching.
        if (cached || downloading || storeLoaded) {
            pref.setSummary(getString(AppResources.Strings.index_cached));
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The instanceof check keeps a click harmless if the fragment is hosted by
                    // another activity.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showCacheIndexDialog(SettingsFragment.this);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Drops the translate group from the screen when translation is disabled or unavailable.
     * Otherwise a click opens the translate settings in MainActivity.
     */
    private void updateTttTranslatePreference() {
        Preference pref = findPreference("ttt_translate_group");
        if (MSDictApp.isTranslateDisabled(getActivity()) || MSDictApp.isTranslateUnavailable(getActivity())) {
            if (getPreferenceScreen() != null && pref != null)
                getPreferenceScreen().removePreference(pref);
        } else {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showTTTSettings();
                    return true;
                }
            });
        }
    }

    /**
     * Sets the summary and installs a change listener that accepts every new value, so the stored
     * setting always updates.
     */
    private void setupCircleSharePreference() {
        Preference pref = findPreference("circle_share");
        pref.setSummary(AppResources.Strings.summary_circle_share);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean val = Boolean.valueOf(newValue.toString());
                return true;
            }
        });

    }

    /**
     * Shows the redeem entry only when there is something to unlock and removes it otherwise. The
     * method returns early if the entry is missing, for example after an earlier resume already
     * removed it.
     */
    private void setupRedeemCodePreference() {
        Preference pref = findPreference("redeem_code");
        if (pref == null) {
            return;
        }
        // Starts hidden; either of the two checks below can reveal the entry.
        boolean hidePref = true;

        // Reveals the entry when a store is open and the registration manager denies access to the
        // store's index range from getMinIndex to getMaxIndex.
        if (prefs.isStoreOpen()) {
            RegistrationManager restrictMgr = RegistrationManager.getInstance(getContext());
            if (!restrictMgr.checkAccess(prefs.getMinIndex(), prefs.getMaxIndex()))
                hidePref = false;
        }
        // Also reveals it when redeeming is available and the user is neither premium nor
        // subscribed.
        if (hidePref && MSDictApp.isRedeemAvailable(getContext())) {
            if (!MSDictApp.isPremiumUser(getActivity()) && !MSDictApp.isSubscribedUser(getActivity()))
                hidePref = false;
        }
        if (hidePref) {
            getPreferenceScreen().removePreference(pref);
        } else {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showRedeemDialog(false);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Applies a newly chosen theme through MainActivity as soon as it changes and accepts the
     * change.
     */
    private void setupThemePreference() {
        Preference pref = findPreference("theme");

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String mStrVal = newValue.toString();
                ((MainActivity) getActivity()).applyTheme(mStrVal, true);
                return true;
            }
        });
    }

    /**
     * Sets the word-of-the-day summary and disables the switch until the dictionary store reports
     * ready. The change listener accepts every value.
     */
    private void setupWordDayPreference() {
        Preference pref = findPreference("word_day");

        pref.setSummary(AppResources.Strings.summary_word_day);
        if (!prefs.isStoreReady())
            pref.setEnabled(false);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean val = Boolean.valueOf(newValue.toString());
                return true;
            }
        });
    }

    /**
     * Public so the hosting activity can lock the download entry, for example once data is
     * present. A missing entry is ignored.
     */
    public void disableDownloadPreference() {
        Preference dlPref = findPreference("download_data");
        if (dlPref != null) {
            dlPref.setEnabled(false);
            dlPref.setSummary(getString(AppResources.Strings.settings_downloaded_summary));
        }
    }

    /**
     * Enables the download entry with a prompt on click only when the dictionary is neither
     * downloaded nor downloading. Otherwise it disables the entry with the "downloaded" summary.
     */
    public void updateDownloadPreference() {

        Preference dlPref = findPreference("download_data");
        if (dlPref != null) {
            boolean cached = MainActivity.isDictionaryDownloaded(getActivity());
            boolean downloading = DownloadService.isDownloading();

            if (cached || downloading) {
                dlPref.setEnabled(false);
                dlPref.setSummary(getString(AppResources.Strings.settings_downloaded_summary));
            } else {
                dlPref.setEnabled(true);
                dlPref.setSummary(getString(AppResources.Strings.settings_download_summary));
                dlPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showDownloadPrompt();
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Sets the toolbar for the settings screen: it hides offline mode, the language bar and the
     * search view, shows the title and shadow, and uses an 88 dp right margin converted to pixels.
     */
    protected void configureMainActivity() {
        ((MainActivity) getActivity()).hideOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(88));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(AppResources.Strings.title_settings));
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before any findPreference call in the setup methods can
        // return an entry.
        addPreferencesFromResource(AppResources.Xml.settings);

        prefs = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    /**
     * Clears toolbar menu items left by the previous screen before the preference list view is
     * created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs when the cache-index dialog closes, so the entry reflects a cache that may have just
     * been built.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        updateCachePreference();
    }

    /**
     * Assumes the changed preference is a ListPreference. It stores the new value and then shows
     * that value's human-readable entry as the summary.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference lp = (ListPreference) preference;
        lp.setValue((String) newValue);
        lp.setSummary(lp.getEntry());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so each entry reflects state that may have changed while the screen
        // was hidden; listeners are attached again each time.
        configureMainActivity();
        updateDownloadPreference();
        updateCachePreference();
        setupWordDayPreference();
        setupCircleSharePreference();
        setupRedeemCodePreference();
        updateTttTranslatePreference();

        setupThemePreference();
        // In the dark theme the list gets a black background and themed dividers 3 pixels high.
        if(BaseThemedActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(AppResources.ThemeColors.color_pref_separator)));
            getListView().setDividerHeight(3);
        }
    }
}
