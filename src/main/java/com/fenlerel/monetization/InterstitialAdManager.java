/*
 * Loads and shows full-screen interstitial ads from AdMob or Facebook, trying the networks in the
 * order given by a remote config string. loadNextAd reads that order, picks the first usable
 * network and requests an ad. That network's load callback then records in currentAdType which ad
 * is ready. showInterstitial displays the ready ad, clears that marker and starts the next load.
 * When a load fails, the failure callback moves on to the next network in the list, wrapping round
 * to the start.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.util.AdEligibility;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

/**
 * Handles interstitial ad networks fallback
 */

public class InterstitialAdManager implements InterstitialAdListener {

    private Context context;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd adMobInterstitial;
    /**
     * Which network has a finished load waiting; only the load callbacks set it, and it goes back
     * to None when a new request starts, after a show or through resetAdType.
     */
    private AdType currentAdType;
    /**
     * Network names in priority order, such as "admob" and "facebook", or null when the remote
     * value is empty.
     */
    private String[] interstitialTypes;
    /**
     * Times in milliseconds when each load was last requested, not when it finished; used for the
     * 5 second throttle and the 30 minute expiry.
     */
    private long adMobLoadTime;
    private long facebookLoadTime;

    private enum AdType {
        AdMob,
        Facebook,
        None
    }

    public InterstitialAdManager(Context context) {
        this.context = context;
        adMobLoadTime = 0;
        facebookLoadTime = 0;
        currentAdType = AdType.None;
    }

    /**
     * Returns the network to load next. It returns None when the user is not eligible, ads are
     * off, no network resolves, or the chosen network fails its load check. With "none" as input
     * and types "facebook-admob", the first entry "facebook" is tried.
     */
    private AdType selectAdType(String tryNetwork) {
        AdType result = AdType.None;
        boolean eligible = AdEligibility.isEligible(context);
        boolean canShowAds = AdManager.canShowAds(context);
        if (eligible && canShowAds) {
            String nextNetwork = resolveAdNetwork(context, tryNetwork);

            switch (nextNetwork) {
                case "admob":
                    if (canLoadAdMob())
                        result = AdType.AdMob;
                    break;
                case "facebook":
                    if (canLoadFacebook())
                        result = AdType.Facebook;
                    break;
            }
        }
        return result;
    }

    /**
     * Walks forward from tryNetwork at most once per list entry, skipping unknown names and
     * skipping "facebook" when no content ad unit ID exists. It returns "none" if nothing fits or
     * the list is null. For types "admob-facebook" and input "admob", the first step gives
     * "facebook".
     */
    private String resolveAdNetwork(Context context, final String tryNetwork) {
        boolean resolved = false;
        String nextNetwork = tryNetwork;
        for (int i = 0; interstitialTypes != null && i < interstitialTypes.length; i++) {
            nextNetwork = nextInterstitialType(nextNetwork);
            switch (nextNetwork) {
                case "admob":
                    resolved = true;
                    break;
                case "facebook":
                    if (AdManager.hasContentAdUnitId(context))
                        resolved = true;
                    break;
            }
            if (resolved) {
                break;
            }
        }
        if (!resolved)
            nextNetwork = "none";
        return nextNetwork;
    }

    /**
     * Returns the entry after currentType, wrapping from the last entry to the first; a name not
     * in the list, such as "none", gives the first entry. With a one-entry list the same entry
     * comes back, so failure handling retries that network.
     */
    private String nextInterstitialType(String currentType) {
        if (interstitialTypes == null || currentType == null)
            return currentType;

        int currentIndex = -1;
        for (int i = 0; i < interstitialTypes.length; i++) {
            String s = interstitialTypes[i];
            if (currentType.equals(s)) {
                currentIndex = i;
                break;
            }
        }
        int index;
        if (currentIndex < interstitialTypes.length - 1)
            index = currentIndex + 1;
        else
            index = 0;
        currentType = interstitialTypes[index];
        return currentType;
    }

    /**
     * Reports the network whose ad is both marked ready and still reports itself loaded; returns
     * None when ads may not be shown or the remote list is null.
     */
    private AdType getLoadedAdType() {
        AdType result = AdType.None;
        boolean eligible = AdEligibility.isEligible(context);
        boolean canShowAds = AdManager.canShowAds(context);
        if (eligible && canShowAds) {
            if (interstitialTypes == null)
                return result;

            // The lower-cased enum names match the network strings "admob" and "facebook"; None
            // matches neither case.
            switch (currentAdType.name().toLowerCase()) {
                case "admob":
                    if (adMobInterstitial != null && adMobInterstitial.isLoaded())
                        result = AdType.AdMob;
                    break;
                case "facebook":
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded())
                        result = AdType.Facebook;
                    break;
            }
        }
        return result;
    }

    /**
     * Used by the failure callbacks to move to the network after the one that failed; unlike
     * selectAdType it does not recheck eligibility or canShowAds, only the per-network load
     * checks.
     */
    private void loadAdForNetwork(String currentNetwork) {
        String network = resolveAdNetwork(context, currentNetwork);
        switch (network) {
            case "admob":
                if (canLoadAdMob())
                    loadAdMob();
                break;
            case "facebook":
                if (canLoadFacebook())
                    loadFacebook();
                break;
            case "none":
                break;
        }
    }

    private boolean hasAdType() {
        return currentAdType != AdType.None;
    }

    /**
     * Age of the ready ad, measured from its load request; with no ad type the age stays -1, so
     * the result is false.
     */
    private boolean isAdExpired() {
        long time = System.currentTimeMillis();
        long lifeMs = -1;
        switch (currentAdType) {
            case AdMob:
                lifeMs = time - adMobLoadTime;
                break;
            case Facebook:
                lifeMs = time - facebookLoadTime;
                break;
        }
        return lifeMs > 30 * 60 * 1000; // 30 minutes
    }

    /**
     * Builds a fresh AdMob interstitial on each call, replacing any earlier one; the ad unit ID
     * comes from the index URL getter.
     */
    private void loadAdMob() {
        String adUnitId = DictionaryManager.getInstance(context).getIndexUrl();

        adMobInterstitial = new InterstitialAd(context);
        adMobInterstitial.setAdListener(new AdMobListener(adMobInterstitial));
        adMobInterstitial.setAdUnitId(adUnitId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            adMobInterstitial.setImmersiveMode(true);

        // Cleared so no old ready marker stays while the new ad loads; AdMobListener.onAdLoaded
        // sets it again.
        currentAdType = AdType.None;
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);
        adMobLoadTime = System.currentTimeMillis();
    }

    /**
     * Destroys the previous Facebook ad before creating a new one, using the store key as
     * placement ID; this class is its listener, so onAdLoaded and onError below receive its
     * events.
     */
    private void loadFacebook() {
        String placementId = DictionaryManager.getInstance(context).getStoreKey();

        if (facebookInterstitial != null)
            facebookInterstitial.destroy();
        facebookInterstitial = new com.facebook.ads.InterstitialAd(context, placementId);
        facebookInterstitial.setAdListener(this);

        currentAdType = AdType.None;
        facebookInterstitial.loadAd();
        facebookLoadTime = System.currentTimeMillis();
    }

    /**
     * Rereads the network order on every reload, so a changed remote value applies at the next
     * load; "facebook-admob" becomes {"facebook", "admob"}.
     */
    private void fetchRemoteTypes() {
        String typesStr = FirebaseRemoteConfig.getInstance().
            getString("interstitial_type_new");
        interstitialTypes = null;
        if (!TextUtils.isEmpty(typesStr)) {
            interstitialTypes = typesStr.split("-");
        }
    }

    /**
     * True when an ad unit ID exists and either no AdMob ad exists yet or the last request was
     * more than 5000 ms ago; a loaded, unshown AdMob ad does not block a new request.
     */
    private boolean canLoadAdMob() {
        String adMobId = DictionaryManager.getInstance(context).getIndexUrl();
        long time = System.currentTimeMillis();
        final int REFRESH_INTERVAL_MS = 5000;

        boolean hasAdUnitId = adMobId != null;
        boolean isStale = adMobInterstitial == null ||
            adMobInterstitial != null &&
                time - adMobLoadTime > REFRESH_INTERVAL_MS;
        return hasAdUnitId && isStale;
    }

    /**
     * Same rule for Facebook, except that an ad that has already loaded blocks a new request. A
     * request 6000 ms old that has not loaded passes; one 3000 ms old does not.
     */
    private boolean canLoadFacebook() {
        String mopubId = DictionaryManager.getInstance(context).getStoreKey();
        long currentTime = System.currentTimeMillis();
        final int REFRESH_INTERVAL_MS = 5000;

        boolean hasAdUnitId = mopubId != null;
        boolean isStale = facebookInterstitial == null
            || facebookInterstitial != null && !facebookInterstitial.isAdLoaded() &&
                currentTime - facebookLoadTime > REFRESH_INTERVAL_MS;

        return hasAdUnitId && isStale;
    }

    /**
     * Drops the ready marker so the next loadNextAd call requests a new ad.
     */
    public void resetAdType() {
        currentAdType = AdType.None;
    }

    /**
     * Requests a new ad only when none is marked ready, the ready one is older than 30 minutes, or
     * AdEligibility asks for a reload; otherwise the pending ad is kept.
     */
    public void loadNextAd(Context context) {
        if ((!hasAdType() || isAdExpired() || AdEligibility.needsReload(context))) {

            fetchRemoteTypes();
            // Starting from "none" makes the search begin at the first list entry, so each fresh
            // cycle goes back to the top-priority network.
            String current = "none";
            AdType adType = selectAdType(current);

            if (adType == AdType.Facebook)
                loadFacebook();
            else if (adType == AdType.AdMob)
                loadAdMob();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Marks the Facebook ad ready for showInterstitial.
        currentAdType = AdType.Facebook;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Falls back to the network listed after "facebook".
        loadAdForNetwork("facebook");
    }

    /**
     * Detaches both listeners so callbacks from the dropped ads no longer reach this object, and
     * destroys the Facebook ad; currentAdType itself is left as it is.
     */
    public void release() {

        if (adMobInterstitial != null)
            adMobInterstitial.setAdListener(null);
        if (facebookInterstitial != null) {
            facebookInterstitial.setAdListener(null);
            facebookInterstitial.destroy();
        }

        adMobInterstitial = null;
        facebookInterstitial = null;
    }

    /**
     * Shows interstitial ad if available. Initiates loading the next one anyway.
     *
     * @param context The context
     * @return True if some ad type is loaded
     */
    public boolean showInterstitial(Context context) {
        boolean shown = true;
        AdType loadedAdType = getLoadedAdType();
        if (loadedAdType == AdType.AdMob)
            adMobInterstitial.show();
        else if (loadedAdType == AdType.Facebook)
            facebookInterstitial.show();
        else {
            shown = false;
            if (hasAdType()) // a loaded ad that can't be shown; one still loading is kept
                release();
        }
        // Clearing the marker after a show makes the following loadNextAd call request a fresh ad.
        if (shown)
            resetAdType();
        // Runs even when nothing was shown, so a missing or expired ad leads to a new request.
        loadNextAd(context);
        return shown;
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override

    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    /**
     * Relays AdMob events for one interstitial. A load marks AdMob ready, a failure falls back to
     * the next network, and opening, closing or leaving the app requests another ad on the same
     * object.
     */
    private class AdMobListener extends AdListener {
        InterstitialAd ad;

        private AdMobListener(InterstitialAd interstitialAd) {
            ad = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest adRequest = new AdRequest.Builder().build();
            // Reuses the same InterstitialAd with a new request; adMobLoadTime is not updated
            // here, so the 30 minute age still counts from loadAdMob.
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Falls back to the network listed after "admob".
            loadAdForNetwork("admob");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Marks AdMob ready; this is the only place currentAdType becomes AdMob.
            currentAdType = AdType.AdMob;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }
}
