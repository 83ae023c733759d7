/*
 * Decides which promotional screen, if any, to show at start or on the main screen, using Firebase
 * Remote Config values, the popup_on_article shared preferences and static flags that last for the
 * process. The main-screen path, resolveMainPopup, gives GoPremium and Download priority and then
 * walks a cycle of commercial screens. In that cycle getAvailablePopups collects the configured
 * types, filterByRemoteOrder sorts them by the remote article_popup_types list, and selectPopup
 * shows the current type when its article index comes due, then advances the stored cycle
 * position. The start path runs from the trigger methods through resolvePopup into
 * decideStartPopup, which offers the license agreement first and otherwise RemoveAds, OfferApp or
 * GoPremium. Persistent counters reset when the install day reported by AppConfig changes.
 */
package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.offers.OfferHelper;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.util.AdEligibility;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RatePromptHelper;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ArticlePopupManager {
    /**
     * Commercial screen candidates in remote order; the persisted index-commercial-type points
     * into it, so it must be non-empty before loadCurrentPopup runs. It is built lazily, or
     * rebuilt when the ad state changes.
     */
    private static ArrayList<PopupConfig> popupList;
    public static String licenseText;
    public static boolean licenseShown;
    public static boolean downloadDismissed;
    public static boolean downloadShown;
    /**
     * Set by onArticleTrigger, onSearchTrigger and onDictOpenTrigger respectively;
     * isInterstitialReady needs all three set.
     */
    private static boolean articleTriggered;
    private static boolean searchTriggered;
    public static boolean fromDictOpen;
    /**
     * Kept across activity recreation by saveState and restoreState, and set once
     * shouldShowDownload sees a downloaded dictionary.
     */
    public static boolean suppressDownloadPrompt;
    public static boolean fromArticle;
    public static boolean active = true;
    /**
     * Set when a start popup was chosen; it blocks later start popups through isInterstitialReady
     * and makes selectPopup skip one due commercial.
     */
    private static boolean popupShown;
    /**
     * Cached entry of popupList at the stored cycle position; cleared on an install-day change and
     * reloaded after each advance.
     */
    private static PopupConfig currentPopup;
    /**
     * Once true it is never cleared in this class, so the skip in selectPopup happens at most once
     * per process.
     */
    private static boolean commercialPending;

    /**
     * Gap, counted in index-popup steps, between repeat appearances of the first type in the
     * remote order; the remote long is narrowed to int.
     */
    private static int getArticlePopupInterval() {
        return (int) FirebaseRemoteConfig.getInstance()
                .getLong("article_popup_interval");
    }

    /**
     * Returns the current cycle type if it is due at articleIndex, else None. Whenever it is due,
     * even when skipped, the index is stored as index-last-commercial and the cycle advances, so
     * the next type measures its gap from here. Example with order Interstitial-RemoveAds,
     * Interstitial first 3, RemoveAds first 2 and interval 5: Interstitial shows at 3, RemoveAds
     * at 3+2=5, then Interstitial again at 5+5=10.
     */
    private static PopupType selectPopup(Context context, int articleIndex) {
        PopupType popupType = PopupType.None;
        if (currentPopup == null) {
            currentPopup = loadCurrentPopup(context);
        }
        String articleIndexKey = "index-last-commercial";

        boolean eligible = isEligibleAt(context, articleIndex);
        boolean doSaveNext = eligible;
        if (eligible && popupShown && !commercialPending) {
            // The first due commercial after a start popup is skipped once
            commercialPending = true;
        } else if (eligible) {
            popupType = currentPopup.type;
        }
        if (doSaveNext) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt(articleIndexKey, articleIndex);
            advanceCommercialType(prefs, edit);
            edit.commit();
            // Reads the index just committed, so the cached popup follows the advance.
            currentPopup = loadCurrentPopup(context);
        }
        return popupType;
    }

    public static PopupType onArticleTrigger(Context context, String word) {
        articleTriggered = true;
        return resolvePopup(context, word);
    }

    /**
     * Adds a config for each type whose isPopupDue holds; every type except GoPremium is also left
     * out for branded and American Heritage Plus editions. The list comes out in this fixed order,
     * and filterByRemoteOrder then reorders it.
     */
    public static ArrayList<PopupConfig> getAvailablePopups(Context context) {
        ArrayList<PopupConfig> result = new ArrayList<>();

        PopupConfig downloadConfig = PopupConfig.forType(PopupType.Download);
        if (isPopupDue(downloadConfig) && !MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(downloadConfig);
        }

        PopupConfig goPremiumConfig = PopupConfig.forType(PopupType.GoPremium);
        if (isPopupDue(goPremiumConfig)) {
            result.add(goPremiumConfig);
        }

        PopupConfig interstitialConfig = PopupConfig.forType(PopupType.Interstitial);
        if (isPopupDue(interstitialConfig) && !MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(interstitialConfig);
        }

        PopupConfig licenseConfig = PopupConfig.forType(PopupType.LicenseAgreement);
        if (isPopupDue(licenseConfig) &&!MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(licenseConfig);
        }

        PopupConfig offerAppConfig = PopupConfig.forType(PopupType.OfferApp);
        if (isPopupDue(offerAppConfig) && !MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(offerAppConfig);
        }

        PopupConfig rateConfig = PopupConfig.forType(PopupType.Rate);
        if (isPopupDue(rateConfig) && !MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(rateConfig);
        }

        PopupConfig removeAdsConfig = PopupConfig.forType(PopupType.RemoveAds);
        if (isPopupDue(removeAdsConfig)  && !MSDictApp.isBrandedEdition(context) && !MSDictApp.isAmericanHeritagePlus(context)) {
            result.add(removeAdsConfig);
        }

        return result;
    }

    /**
     * Builds the result in the order of the remote type names, taking at most one config per name;
     * names with no matching config are skipped, and configs whose type is not named are dropped.
     * Interstitial is left out while AdManager.canShowAds is false. The input list is consumed as
     * matches are taken.
     */
    private static ArrayList<PopupConfig> filterByRemoteOrder(Context context, ArrayList<PopupConfig> popups) {
        ArrayList<PopupConfig> result = new ArrayList<>();

        String[] typeStrings = getPopupTypeOrder();
        if (typeStrings != null) {
            for (String s : typeStrings) {
                for (PopupConfig c : popups) {
                    if ((AdManager.canShowAds(context) || c.type != PopupType.Interstitial) && c.type.toString().equals(s)) {
                        result.add(c);
                        // The removal from the list being iterated is followed at once by break,
                        // so the iterator never advances after the change.
                        popups.remove(c);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves the cycle position one step and wraps to 0 at the list size; with size 3, position 2
     * goes to 0. It only stages the write, and the caller commits.
     */
    private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor edit) {
        int index = prefs.getInt("index-commercial-type", 0);
        index++;
        if (index >= popupList.size()) {
            index = 0;
        }
        edit.putInt("index-commercial-type", index);
    }

    /**
     * Uses the same key as saveState; a missing key gives false.
     */
    public static void restoreState(Bundle savedInstanceState) {
        suppressDownloadPrompt = savedInstanceState.getBoolean("suppres-download-prompt");
    }

    /**
     * First remote type on its first appearance: due at the absolute index firstIndex.
     */
    private static boolean matchesCurrentIndex(int articleIndex) {
        return isFirstRemoteType(currentPopup) && currentPopup.firstIndex == articleIndex;
    }

    /**
     * Any other type: due firstIndex steps after the last shown commercial.
     */
    private static boolean isDueAfter(int articleIndex, int lastArticleIndex) {
        return !isFirstRemoteType(currentPopup) && (currentPopup.firstIndex + lastArticleIndex == articleIndex);
    }

    /**
     * Keeps a type whose first index is nonzero, or one that is first in the remote order, which
     * stays due by interval even with firstIndex 0. A null config, which forType gives for None,
     * is not kept.
     */
    private static boolean isPopupDue(PopupConfig config) {
        boolean res1 = config != null && config.firstIndex != 0 && !isFirstRemoteType(config);
        boolean res2 = config != null && isFirstRemoteType(config);
        return res1 || res2;
    }

    /**
     * Maps the remote commercial_screen_type to a screen only when isCommercialAllowed holds; any
     * unrecognised value leaves None.
     */
    public static PopupType getRemoteScreenType(Context context) {
        PopupType type = PopupType.None;
        if (isCommercialAllowed(context)) {
            String commercialType = FirebaseRemoteConfig.getInstance().getString("commercial_screen_type");
            switch (commercialType) {
                case "removeAds":
                    type = PopupType.RemoveAds;
                    break;
                case "offerApp":
                    type = PopupType.OfferApp;
                    break;
                case "buy":
                    type = PopupType.GoPremium;
                    break;
            }
        }
        return type;
    }

    public static PopupType getPopupTypeFor(Context context, String word) {
        return resolvePopup(context, word);
    }

    public static void saveState(Bundle outState) {
        outState.putBoolean("suppres-download-prompt", suppressDownloadPrompt);
    }

    /**
     * Priority order: GoPremium when in free mode with no trial days left and no premium or
     * registration, then Download, then the commercial cycle. refreshAdState and
     * resetIfInstallChanged run first so the list and counters match the current ad state and
     * install day before any selection.
     */
    public static PopupType resolveMainPopup(Context context) {
        refreshAdState(context);
        resetIfInstallChanged(context);
        PopupType popupType = PopupType.None;
        // Built lazily on the first call when refreshAdState did not rebuild it.
        if (popupList == null) {
            reloadPopupList(context);
        }
        RegistrationManager regManager = RegistrationManager
                .getInstance(context);
        DictionaryManager dictManager = DictionaryManager
                .getInstance(context);
        boolean isShowBuyPremiumScreen = dictManager.isFreeMode()
                && regManager.getTrialDays() <= 0
                && !BillingManager.checkPremium(context) && !MSDictApp.isRegisteredUser(context);
        if (isShowBuyPremiumScreen) {
            popupType = PopupType.GoPremium;
        } else if (shouldShowDownload(context)) {
            popupType = PopupType.Download;
            downloadShown = true;
        } else if (!popupList.isEmpty() && isCommercialAllowed(context)) {
            SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // index-popup advances on every call that reaches this branch, whether or not a screen
            // is chosen; it is the articleIndex that the due rules compare against.
            int articleIndex = prefs.getInt("index-popup", 0);
            int nextArticleIndex = articleIndex + 1;
            popupType = selectPopup(context, articleIndex);
            // A due commercial is replaced by the rate prompt when all of shouldPromptRate's
            // conditions hold.
            if (popupType != PopupType.None && shouldPromptRate(context)) {
                popupType = PopupType.Rate;
            }
            edit.putInt("index-popup", nextArticleIndex);
            edit.commit();
        }
        return popupType;
    }

    public static PopupType onSearchTrigger(Context context, String word) {
        searchTriggered = true;

        return resolvePopup(context, word);
    }

    public static PopupType getScreenType(Context context) {
        return getRemoteScreenType(context);
    }

    public static PopupType onDictOpenTrigger(Context context, String word) {
        fromDictOpen = true;
        return resolvePopup(context, word);
    }

    /**
     * First remote type on later rounds: due interval steps after the last shown commercial, so
     * last 5 with interval 5 gives 10.
     */
    private static boolean isDueByInterval(int articleIndex, int lastArticleIndex) {
        return isFirstRemoteType(currentPopup) && articleIndex == (getArticlePopupInterval() + lastArticleIndex);
    }

    /**
     * index-last-commercial defaults to 0, so before any commercial the offsets count from zero.
     */
    private static boolean isEligibleAt(Context context, int articleIndex) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int lastArticleIndex = prefs.getInt("index-last-commercial", 0);
        return matchesCurrentIndex(articleIndex)
                || isDueAfter(articleIndex, lastArticleIndex)
                || isDueByInterval(articleIndex, lastArticleIndex);
    }

    /**
     * Start popups are considered only while the license is pending or all three triggers have
     * fired; a non-None result sets popupShown, which closes the interstitial path.
     */
    private static PopupType resolvePopup(Context context, String word) {
        PopupType popupType = PopupType.None;
        if (isLicenseOrPending(context)) {
            popupType = decideStartPopup(context, word);
        }
        if (popupType != PopupType.None) {
            popupShown = true;
        }

        return popupType;
    }

    /**
     * Compares the enum constant name with the first remote name, so remote names must match the
     * constant spelling exactly, including case.
     */
    private static boolean isFirstRemoteType(PopupConfig config) {
        String[] typeStrings = getPopupTypeOrder();
        return config.type.toString().equals(typeStrings[0]);
    }

    /**
     * Splits the remote list on dashes; Interstitial-RemoveAds gives two names in that order.
     */
    private static String[] getPopupTypeOrder() {
        String firstScreen =
                FirebaseRemoteConfig.getInstance().getString("article_popup_types");
        String[] result = null;
        if (firstScreen != null) {
            result = firstScreen.split("-");
        }
        return result;
    }

    /**
     * A screen type paired with its article index setting from remote config. For the first remote
     * type firstIndex is an absolute index; for the other types it is an offset from the last
     * commercial.
     */
    private static class PopupConfig {
        public PopupType type;
        public int firstIndex;

        public PopupConfig(PopupType type, int firstIndex) {
            this.type = type;
            this.firstIndex = firstIndex;
        }

        private static PopupConfig fetchDownloadConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_download_first");
            return new PopupConfig(PopupType.Download, firstIndex);
        }

        /**
         * Reads the remote first-index setting for the given type; None has no case and yields
         * null.
         */
        public static PopupConfig forType(PopupType type) {
            PopupConfig config = null;

            switch (type) {
                case GoPremium:
                    config = fetchGoPremiumConfig();
                    break;
                case Interstitial:
                    config = fetchInterstitialConfig();
                    break;
                case LicenseAgreement:
                    config = fetchLicenseConfig();
                    break;
                case Rate:
                    config = fetchRateConfig();
                    break;
                case RemoveAds:
                    config = fetchRemoveAdsConfig();
                    break;
                case OfferApp:
                    config = fetchOfferAppConfig();
                    break;
                case Download:
                    config = fetchDownloadConfig();
                    break;
            }
            return config;
        }

        private static PopupConfig fetchGoPremiumConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_go_premium_first");
            return new PopupConfig(PopupType.GoPremium, firstIndex);
        }

        private static PopupConfig fetchInterstitialConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_interstitial_first");
            return new PopupConfig(PopupType.Interstitial, firstIndex);
        }

        private static PopupConfig fetchLicenseConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_license_first");
            return new PopupConfig(PopupType.LicenseAgreement, firstIndex);
        }

        private static PopupConfig fetchOfferAppConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_offer_app_first");
            return new PopupConfig(PopupType.OfferApp, firstIndex);
        }

        private static PopupConfig fetchRateConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_rate_first");
            return new PopupConfig(PopupType.Rate, firstIndex);
        }

        private static PopupConfig fetchRemoveAdsConfig() {
            int firstIndex = (int) FirebaseRemoteConfig.getInstance()
                    .getLong("article_remove_ads_first");
            return new PopupConfig(PopupType.RemoveAds, firstIndex);
        }
    }

    public enum PopupType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        None,
        OfferApp,
        Rate,
        RemoveAds
    }

    /**
     * The license agreement wins whenever showLicenseOnce holds. Otherwise a screen is chosen only
     * for a null word or the remove-ads action, and only for users who are neither registered nor
     * subscribed, or who have premium. RemoveAds, OfferApp and GoPremium are then tried in that
     * order, each under its remote switch.
     */
    private static PopupType decideStartPopup(Context context, String word) {
        boolean canStartForAction = word == null
                || "com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(word);
        // && binds tighter than ||, so this reads as (not registered and not subscribed) or
        // premium.
        boolean canStartRemoveAds = !MSDictApp.isRegisteredUser(context) && !MSDictApp.isSubscribedUser(context)
                || BillingManager.checkPremium(context);

        PopupType popupType = PopupType.None;

        if (showLicenseOnce(context)) {
            popupType = PopupType.LicenseAgreement;
            licenseShown = true;
        } else if (canStartForAction && canStartRemoveAds) {

            boolean withRemoveAds = FirebaseRemoteConfig.getInstance()
                    .getBoolean("on_start_remove_ads_enabled");

            String dictsWithRemoveAds = FirebaseRemoteConfig.getInstance()
                    .getString("dicts_with_remove_ads");
            DictionaryManager dictManager = DictionaryManager
                    .getInstance(context);
            boolean isPaidModeFreemium = dictManager.isPaidMode();
            // True for the value all, or for freemium when the dictionary manager reports paid
            // mode.
            boolean isWithDictsRemoveAds =
                    "all".equals(dictsWithRemoveAds) ||
                            isPaidModeFreemium
                                    && "freemium".equals(dictsWithRemoveAds);
            if (withRemoveAds
                    && isWithDictsRemoveAds
                    && !RemoveAdsDialog.isAdsRemoved(context)) {
                popupType = PopupType.RemoveAds;
            } else if (FirebaseRemoteConfig.getInstance()
                    .getBoolean("on_start_offer_app")
                    && OfferHelper.isEligible(context)
                    && OfferManager.shouldShowOfferNow(context)) {
                popupType = PopupType.OfferApp;
            } else if (FirebaseRemoteConfig.getInstance()
                    .getBoolean("on_start_buy_screen_enabled")) {
                popupType = PopupType.GoPremium;
            }
        }
        return popupType;
    }

    /**
     * Compares the current ad permission with the value stored as ad_state; when it flips, the
     * list is rebuilt because Interstitial depends on it, and the cycle moves on one step. The
     * stored default is the current value, so the first run counts as unchanged.
     */
    public static void refreshAdState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        boolean canShowAds = AdManager.canShowAds(context);
        boolean canShowAdsConfigured = prefs.getBoolean("ad_state", canShowAds);
        if (canShowAdsConfigured != canShowAds) {
            reloadPopupList(context);
            advanceCommercialType(prefs, edit);
            edit.putBoolean("ad_state", canShowAds);
        } else {
            edit.putBoolean("ad_state", canShowAdsConfigured);
        }
        edit.commit();
    }

    /**
     * Checks the in-memory flags, the persisted suppress preference, the dictionary manager's ad
     * setting, and that no dictionary is downloaded or downloading. As a side effect, a downloaded
     * dictionary sets suppressDownloadPrompt, so later calls also return false.
     */
    public static boolean shouldShowDownload(Context context) {
        DictionaryManager dictManager = DictionaryManager.getInstance(context);
        boolean canShowDownload = !downloadShown
                && !suppressDownloadPrompt && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("suppres-download-prompt", false)
                && dictManager.shouldShowAds(context)
                && !MainActivity.isDictionaryDownloaded(context)
                && !DownloadService.isDownloading();
        if (MainActivity.isDictionaryDownloaded(context)) {
            suppressDownloadPrompt = true;
        }
        return canShowDownload;
    }

    /**
     * Needs the remote switch, the rate helper's decision from preferences and launch count,
     * MSDictApp.isSuppressed, and ad eligibility.
     */
    private static boolean shouldPromptRate(Context context) {
        return FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")
                && RatePromptHelper.shouldShowRatePrompt(
                PreferenceManager
                        .getDefaultSharedPreferences(context), AdPermissions.getLaunchCount(context)) && MSDictApp.isSuppressed() && AdEligibility.isEligible(context);
    }

    /**
     * The stored day starts at 0, so the first run with a nonzero install day resets. On a change,
     * the cycle position, the last commercial index and the popup counter go back to 0 and the
     * cached popup is dropped; the return value tells whether that happened.
     */
    private static boolean resetIfInstallChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);

        boolean hasChanged = false;
        int daysSinceInstalled = prefs.getInt("days-since-install", 0);
        AppConfig.init(context);
        AppConfig config = AppConfig.getInstance();
        if (config != null && config.getInstallDay() != daysSinceInstalled) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("index-commercial-type", 0);
            edit.putInt("index-last-commercial", 0);
            edit.putInt("index-popup", 0);
            currentPopup = null;
            edit.putInt("days-since-install", AppConfig.getInstance().getInstallDay());
            edit.commit();
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Picks the rule by edition: American Heritage Plus and WordNet need only no premium purchase,
     * while branded and all other editions also need a user who is neither registered nor
     * subscribed.
     */
    private static boolean isCommercialAllowed(Context context) {
        boolean result;
        if (MSDictApp.isAmericanHeritagePlus(context)) {
            result = isNotBilled(context);
        } else if (MSDictApp.isBrandedEdition(context)) {
            result = isFreeForVariant(context);
        } else if (MSDictApp.isWordNet(context)) {
            result = isNotBilledInMode(context);
        } else {
            result = isFreeUser(context);
        }
        return result;
    }

    private static boolean isNotBilled(Context context) {
        return !BillingManager.checkPremium(context);
    }

    private static boolean isFreeUser(Context context) {
        return !MSDictApp.isRegisteredUser(context)
                && !MSDictApp.isSubscribedUser(context)
                && !BillingManager.checkPremium(context);
    }

    private static boolean isFreeForVariant(Context context) {
        return isFreeUser(context);
    }

    private static boolean isNotBilledInMode(Context context) {
        return !BillingManager.checkPremium(context);
    }

    /**
     * Needs all three trigger flags set, the store open, and no start popup shown yet.
     */
    private static boolean isInterstitialReady(Context context) {
        return !popupShown && searchTriggered && articleTriggered
                && DictionaryManager.getInstance(context).isStoreOpen()
                && fromDictOpen;
    }

    /**
     * Needs the preference still true (it defaults to true), a readable license asset, and no
     * license shown in this process.
     */
    private static boolean showLicenseOnce(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean hasNotShown = prefs.getBoolean("show_license_agreement", true)
                && ArticlePopupManager.readLicenseText(context) != null
                && !ArticlePopupManager.licenseShown;
        return hasNotShown;
    }

    private static boolean isLicenseOrPending(Context context) {
        return showLicenseOnce(context) || isInterstitialReady(context);
    }

    /**
     * Reads the asset in 1000-byte chunks, turns CRLF line ends into LF, and caches the text in
     * licenseText; any IOException from open or read gives null. The finally block closes the
     * stream even when reading fails.
     */
    private static String readLicenseText(Context context) {
        try {
            InputStream is = context.getAssets().open("licenseAgreement.txt");
            if (is == null) {
                return null;
            }

            StringBuffer buffer = new StringBuffer();
            int bytesRead;
            byte[] buffer1 = new byte[1000];

            try {
                while (!((bytesRead = is.read(buffer1)) < 0)) {
                    buffer.append(new String(buffer1, 0, bytesRead));
                }
            } catch (IOException e) {
                return null;
            } finally {
                is.close();
            }

            licenseText = buffer.toString().replace("\r\n", "\n");

            return licenseText;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Recomputes the candidates and applies the remote order; the stored cycle index is not reset
     * here.
     */
    private static void reloadPopupList(Context context) {
        popupList = filterByRemoteOrder(context, getAvailablePopups(context));
    }

    /**
     * Precondition: popupList is non-null and the stored index is below its size, or get throws.
     */
    private static PopupConfig loadCurrentPopup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int index = prefs.getInt("index-commercial-type", 0);
        return popupList.get(index);
    }
}
