/*
 * Shows one native ad inside an article view, trying AdMob and Facebook Audience Network in the
 * order read from the Firebase Remote Config key "article_native_ad", and moving on to the next
 * network when one fails. The constructor inflates one child view per network, hides both and
 * calls showAd. showAd sets the shared loading flag and starts the chain through loadAd2. The
 * network listeners then either fill and show their view or call loadAd2 again with their own type
 * so the next entry is tried. hideAd clears the loading flag so that late callbacks stop; destroy
 * releases the AdMob objects. A SmartNativeAdListener set by the caller is told when an ad is
 * loaded or when none will be shown.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.AppResources.Layouts;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.msdict.viewer.AppResources.ViewIds;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SmartNativeAd extends FrameLayout {

    /**
     * Static, so one list is shared by every SmartNativeAd instance.
     */
    public static List<com.facebook.ads.AdView> sharedAds = new ArrayList<>();

    private View facebookView;
    private FrameLayout admobContainer;
    /**
     * Holds the current unified AdMob ad view; it is added straight to this frame rather than to
     * admobContainer, and destroy and onUnifiedNativeAdLoaded release it.
     */
    private UnifiedNativeAdView unifiedAdView;
    /**
     * Replaced on each AdMob request; the previous one has its stored ads destroyed first.
     */
    private NativeAdLoadListener admobListener;
    /**
     * The most recent Facebook ad; the Facebook listener reads this field rather than the ad it is
     * handed.
     */
    private com.facebook.ads.NativeAd facebookAd;

    private SmartNativeAdListener adListener;

    private String admobId;
    private String facebookId;
    /**
     * Network order split from the remote config string, for example "admob-facebook" gives
     * {"admob", "facebook"}; null when the config value is empty.
     */
    private String[] adTypes;
    /**
     * True from showAd until hideAd. The failure callbacks only move to the next network while it
     * is set, and showAd starts no new round while it is set, so it also stays true after a
     * successful load.
     */
    private boolean loading = false;
    private boolean initialized = false;
    private boolean hasAdShown = false;

    /**
     * -1 means no request has been made yet, which lets the first request past the 1500 ms
     * throttle.
     */
    private long lastAdmobLoadTime = -1;
    private long lastFacebookLoadTime = -1;

    public SmartNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Used as the AdMob ad unit id in loadAdmobAd.
        admobId = DictionaryManager.getInstance(context).getStoreTimestamp();

        // Used as the placement id for each new Facebook NativeAd in loadFacebookAd.
        facebookId = DictionaryManager.getInstance(context).getStoreTag();

        facebookView = inflateFacebookView(context);
        admobContainer = inflateAdmobView(context);

        // FrameLayout draws later children on top, so admobContainer sits above facebookView.
        addView(facebookView);
        addView(admobContainer);
        // Both children start GONE; only the callback of the network that loads turns its own view
        // back on.
        hideViews();

        // adListener is still null at this point, so on a small display the view is neither hidden
        // nor reported here; the caller has to call showAd again after setting a listener.
        showAd(context);
    }

    // Tries at most the next two ad types from the configured order, falling back to "none".
    private String getAvailableAdType(Context context, String adType) {
        // Example with adTypes {"admob", "facebook"} and adType "none": the first pass gets
        // "admob"; if AdMob native is disabled, the second pass gets "facebook" and returns it
        // when enabled; otherwise the loop ends unavailable and "none" is returned.
        String newAdType = adType;
        boolean adTypeAvailable = false;
        int tries = 0;

        // A configured name with no matching case leaves adTypeAvailable false and uses up one
        // try.
        while (!adTypeAvailable && tries < 2) {
            newAdType = nextAdType(newAdType);

            switch (newAdType) {
                case "none":
                    adTypeAvailable = true;
                    break;
                case "admob":
                    adTypeAvailable = AdManager.isAdmobNativeEnabled(context);
                    break;
                case "facebook":
                    adTypeAvailable = AdManager.isFacebookNativeEnabled(context);
                    break;
            }

            tries++;
        }

        if (!adTypeAvailable) {
            newAdType = "none";
        }

        return newAdType;
    }

    private String nextAdType(String adType) {
        // With no configured order the input comes back unchanged, so starting from "none" the
        // chain ends at once with "none".
        if (adTypes == null || adTypes.length <= 0 || adType == null) {
            return adType;
        }

        int index = -1;

        for (int i = 0; i < adTypes.length; i++) {
            if (adType.equals(adTypes[i])) {
                index = i;
                break;
            }
        }

        // A type not in the list leaves index at -1, and -1 is below length - 1, so the first
        // entry is returned. This is how showAd's start value "none" selects the first configured
        // network.
        if (index < adTypes.length - 1) {
            return adTypes[index + 1];
        }

        // Reached when adType is the last entry, ending the chain.
        return "none";
    }

    /**
     * Copies the unified ad's assets into the inflated layout and then registers each asset view
     * with the UnifiedNativeAdView, calling setNativeAd last.
     */
    private void populateUnifiedAd(Context context, UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ImageView icon = (ImageView) adView.findViewById(ViewIds.ad_image);
        MediaView media = (MediaView) adView.findViewById(ViewIds.ad_media);
        TextView headline = (TextView) adView.findViewById(ViewIds.ad_text_headline);
        Button button = (Button) adView.findViewById(ViewIds.ad_button);
        TextView advertiser = (TextView) adView.findViewById(ViewIds.ad_content_text_advertiser);
        TextView price = (TextView) adView.findViewById(ViewIds.ad_text_price);
        RatingBar rating = (RatingBar) adView.findViewById(ViewIds.ad_rating);

        // Without an icon the ImageView keeps whatever the layout gave it.
        if (nativeAd.getIcon() != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        advertiser.setText(nativeAd.getAdvertiser());
        headline.setText(nativeAd.getHeadline());
        button.setText(nativeAd.getCallToAction());

        CharSequence priceVal = nativeAd.getPrice();

        // A null price leaves the price text as inflated; an empty price shows the localized
        // "free" string in upper case.
        if (priceVal != null) {
            if (priceVal.length() > 0) {
                price.setText(priceVal);
            } else {
                price.setText(context.getString(Strings.free).toUpperCase());
            }
        }

        // Star rating and advertiser are shown one at a time. INVISIBLE keeps the hidden view's
        // layout space.
        if (nativeAd.getStarRating() != null) {
            // The rating is parsed from its string form, e.g. 4.5 becomes 4.5f.
            rating.setRating(Float.valueOf(nativeAd.getStarRating().toString()));
            rating.setVisibility(VISIBLE);
            advertiser.setVisibility(INVISIBLE);
        } else {
            rating.setVisibility(INVISIBLE);
            advertiser.setVisibility(VISIBLE);
        }

        // These views are registered with the SDK so it can attribute clicks and impressions to
        // the ad's assets.
        adView.setIconView(icon);
        adView.setHeadlineView(headline);
        adView.setMediaView(media);

        adView.setHeadlineView(headline);
        adView.setCallToActionView(button);
        adView.setPriceView(price);
        adView.setStarRatingView(rating);
        adView.setAdvertiserView(advertiser);
        adView.setNativeAd(nativeAd);
    }

    private FrameLayout inflateAdmobView(Context context) {
        // Inflated with no parent; the constructor attaches it with addView.
        return (FrameLayout) LayoutInflater.from(context)
                .inflate(Layouts.article_native_admob, null);
    }

    /**
     * adType is the network just tried, or "none" at the start; the next available entry after it
     * is loaded.
     */
    private void loadAd2(Context context, String adType) {
        String newAdType = getAvailableAdType(context, adType);

        // The ad enable checks are made on every step of the chain, so a failed network cannot
        // lead to a load once ads are switched off.
        if (!isAdsEnabled(context)) {
            hideAd();
            return;
        }

        // The frame itself is made visible, while its children stay hidden until a network
        // callback shows one.
        setVisibility(VISIBLE);

        switch (newAdType) {
            // No further network to try: the view is hidden and the caller gets onAdRequested, the
            // same callback used for small displays.
            case "none":
                hideAd();
                if (adListener != null) {
                    adListener.onAdRequested();
                }
                break;
            case "admob":
                loadAdmobAd(context);
                break;
            case "facebook":
                loadFacebookAd(context);
                break;
            // getAvailableAdType only returns "none", "admob" or "facebook", so any other value
            // ends up here.
            default:
                throw new UnsupportedOperationException(
                        "ArticleNativeAd.getNextAdType("
                                + adType
                                + ") returned an unknown native Ad type: "
                                + newAdType
                );
        }
    }

    private View inflateFacebookView(Context context) {
        // Passing this with false takes layout params from the frame without attaching; the
        // constructor adds it itself.
        return LayoutInflater.from(context).inflate(Layouts.article_native_facebook, this, false);
    }

    private UnifiedNativeAdView inflateUnifiedView(Context context) {
        return (UnifiedNativeAdView) LayoutInflater.from(context).inflate(Layouts.ad_unified, null);
    }

    /**
     * Hides only the two network child views, not the unified view or this frame.
     */
    private void hideViews() {
        if (facebookView != null) {
            facebookView.setVisibility(GONE);
        }

        if (admobContainer != null) {
            admobContainer.setVisibility(GONE);
        }
    }

    private void loadAdmobAd(Context context) {
        // Within 1500 ms of the previous AdMob request the call returns without loading anything,
        // and no other network is tried.
        if (!isAdmobRequestAllowed()) {
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, admobId);

        // The old listener's stored ads are destroyed before it is replaced, since only the newest
        // listener is kept.
        if (admobListener != null) {
            admobListener.destroyAds();
        }

        admobListener = new NativeAdLoadListener(context);
        // Only unified native ads are requested from this loader.
        builder.forUnifiedNativeAd(admobListener);

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true).build();
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(1)
                .build();
        builder.withNativeAdOptions(options);

        // The same listener receives both the loaded ad and the failure callback that moves the
        // chain on.
        AdLoader adLoader = builder.withAdListener(admobListener)
                .build();
        AdRequest request = new AdRequest.Builder()
                .build();
        adLoader.loadAd(request);

        // Stamped after the request is sent, starting the 1500 ms throttle window.
        lastAdmobLoadTime = System.currentTimeMillis();
    }

    private boolean isSmallDisplay() {
        Rect displayFrame = new Rect();
        // Uses the window's visible area, not the screen size.
        getWindowVisibleDisplayFrame(displayFrame);

        // Heights under 400 dp count as small, and no ad is shown on them.
        return DisplayUtils.pxToDp(displayFrame.height()) < 400;
    }

    private void fetchAdTypes() {
        String adTypesVal = FirebaseRemoteConfig
                .getInstance()
                .getString("article_native_ad");
        // Reset first so that an empty config value clears the order left from an earlier round.
        adTypes = null;

        if (!TextUtils.isEmpty(adTypesVal)) {
            // Split on "-"; for example "facebook-admob" tries Facebook first.
            adTypes = adTypesVal.split("-");
        }
    }

    private void loadFacebookAd(Context context) {
        if (!isFacebookRequestAllowed()) {
            return;
        }

        // The previous ad is detached from facebookView before the field is replaced.
        if (facebookAd != null) {
            facebookAd.unregisterView();
        }

        facebookAd = new com.facebook.ads.NativeAd(context, facebookId);
        // A new listener per ad captures the context used for the retry and for logging.
        facebookAd.setAdListener(new FacebookAdListener(context));
        facebookAd.loadAd();

        lastFacebookLoadTime = System.currentTimeMillis();
    }

    private boolean isAdmobRequestAllowed() {
        // Example: last request at 10000 ms; at 11000 ms the gap is 1000, not over 1500, so the
        // request is refused; at 11501 ms it is allowed.
        return (lastAdmobLoadTime == -1) ||
                (System.currentTimeMillis() - lastAdmobLoadTime) > 1500;
    }

    private boolean isAdsEnabled(Context context) {
        boolean enabledFromGoogle = AdManager.isAdsEnabled(context);
        boolean deviceHasAdPermissions = AdPermissions.hasAdPermissions(context);

        // Ads need both the AdManager switch and the device's ad permissions.
        return enabledFromGoogle && deviceHasAdPermissions;
    }

    private boolean isFacebookRequestAllowed() {
        return (lastFacebookLoadTime == -1) ||
                ((System.currentTimeMillis() - lastFacebookLoadTime) > 1500 || facebookAd == null);
    }

    public void hideAd() {
        // Clearing the flag makes pending failure callbacks stop the chain and makes late AdMob
        // results show nothing.
        loading = false;
        setVisibility(GONE);

        if (facebookAd != null) {
            // Detaching the listener means the current Facebook ad reports no further load or
            // error.
            facebookAd.setAdListener(null);
        }
    }

    public void showAd(Context context) {
        // On a small display the view is only hidden and reported when a listener is set;
        // otherwise it is left as it is.
        if (isSmallDisplay()) {
            if (adListener != null) {
                hideAd();
                adListener.onAdRequested();
            }

            return;
        }

        // A round already in progress or already finished with an ad is not restarted until hideAd
        // clears the flag.
        if (isLoading()) {
            return;
        }

        // Set before loading so the network callbacks treat their results as belonging to this
        // round.
        loading = true;
        // The network order is read again on every round, so a changed remote config value applies
        // to the next showAd.
        fetchAdTypes();

        // Starting from "none" makes nextAdType return the first configured network.
        loadAd2(context, "none");
    }

    /**
     * Releases the AdMob objects only; the Facebook ad, the loading flag and visibility are left
     * unchanged.
     */
    public void destroy() {
        if (admobListener != null) {
            admobListener.destroyAds();
        }

        if (unifiedAdView != null) {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setSmartNativeAdListener(SmartNativeAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * One instance per AdMob request. It is both the AdListener for failures and the callback for
     * loaded ads; the install and content callbacks keep their ads so destroyAds can release them.
     */
    private class NativeAdLoadListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        private Context context;
        private NativeAppInstallAd installAd;
        private com.google.android.gms.ads.formats.NativeContentAd contentAd;

        private NativeAdLoadListener(Context context) {
            this.context = context;
        }

        /**
         * Only the install and content ads stored by this listener are destroyed; the unified ad
         * view is released elsewhere.
         */
        private void destroyAds() {
            if (contentAd != null) {
                contentAd.destroy();
            }

            if (installAd != null) {
                installAd.destroy();
            }
        }

        private void showAdView(View adView) {
            hideViews();
            // The container is emptied before the loading check, so a result arriving after hideAd
            // leaves nothing on screen.
            admobContainer.removeAllViews();

            if (!isLoading()) {
                return;
            }

            admobContainer.setVisibility(VISIBLE);
            admobContainer.addView(adView);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // Moves the chain to the network after "admob", but only while the round is still
            // active.
            if (isLoading()) {
                loadAd2(context, "admob");
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        //AdMob app install
        @Override
        public void onAppInstallAdLoaded(com.google.android.gms.ads.formats.NativeAppInstallAd ad) {
            // Stored so destroyAds can release it when the listener is replaced or destroy is
            // called.
            this.installAd = ad;
            View adView = LayoutInflater.from(context)
                    .inflate(Layouts.article_native_admob_install, admobContainer, false);
            NativeAppInstallAdView installAdView =
                    (NativeAppInstallAdView) adView.findViewById(ViewIds.ad_install_native);

            ImageView imageLarge = (ImageView) installAdView.findViewById(ViewIds.imageLarge);
            TextView headline = (TextView) installAdView.findViewById(ViewIds.ad_install_text_headline);
            ImageView icon = (ImageView) installAdView.findViewById(ViewIds.ad_install_image_icon);
            Button callToAction = (Button) installAdView.findViewById(ViewIds.ad_install_button);
            TextView price = (TextView) installAdView.findViewById(ViewIds.ad_install_text_price);
            RatingBar rating = (RatingBar) installAdView.findViewById(ViewIds.ad_install_rating);

            // Only the first image is shown.
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = ad.getImages();

            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);

                if (image != null) {
                    imageLarge.setImageDrawable(image.getDrawable());
                }
            }

            headline.setText(ad.getHeadline());
            icon.setImageDrawable(ad.getIcon().getDrawable());
            callToAction.setText(ad.getCallToAction());

            CharSequence priceVal = ad.getPrice();

            if (priceVal != null) {
                // Same price rule as populateUnifiedAd: empty shows the upper-cased "free" string,
                // null leaves the view untouched.
                price.setText(priceVal.length() > 0 ? priceVal : context.getString(Strings.free).toUpperCase());
            }

            if (ad.getStarRating() != null) {
                rating.setVisibility(VISIBLE);
                rating.setRating(Float.valueOf(ad.getStarRating().toString()));
            } else {
                rating.setVisibility(INVISIBLE);
            }

            // Each asset view is registered before setNativeAd.
            installAdView.setHeadlineView(headline);
            installAdView.setImageView(imageLarge);
            installAdView.setIconView(icon);
            installAdView.setCallToActionView(callToAction);
            installAdView.setPriceView(price);
            installAdView.setStarRatingView(rating);
            installAdView.setNativeAd(ad);

            // Shown before the caller is notified, the reverse of the content ad path below.
            showAdView(adView);

            if (adListener != null) {
                adListener.onAdLoaded(ad, "admob");
            }
        }

        // AdMob content
        @Override
        public void onContentAdLoaded(com.google.android.gms.ads.formats.NativeContentAd ad) {
            // Stored so destroyAds can release it later.
            this.contentAd = ad;
            View adView = LayoutInflater.from(context)
                    .inflate(Layouts.article_native_admob_content, null);

            NativeContentAdView contentAdView = (NativeContentAdView) adView.findViewById(ViewIds.native_ad_layout);
            contentAdView.setImageView(contentAdView.findViewById(ViewIds.imageLarge));
            contentAdView.setLogoView(contentAdView.findViewById(ViewIds.ad_content_icon));
            contentAdView.setHeadlineView(contentAdView.findViewById(ViewIds.ad_content_text_headline));
            contentAdView.setCallToActionView(contentAdView.findViewById(ViewIds.ad_content_button));
            contentAdView.setAdvertiserView(contentAdView.findViewById(ViewIds.ad_content_text_advertiser));

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = ad.getImages();

            if (images != null && images.size() > 0) {
                com.google.android.gms.ads.formats.NativeAd.Image image = images.get(0);

                if (image != null) {
                    ((ImageView) contentAdView.getImageView()).setImageDrawable(image.getDrawable());
                }
            }

            ((TextView) contentAdView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView) contentAdView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView) contentAdView.getAdvertiserView()).setText(ad.getAdvertiser());

            NativeAd.Image logo = ad.getLogo();

            // Without a logo the logo view is GONE, so it takes no space.
            if (logo != null) {
                ((ImageView) contentAdView.getLogoView()).setVisibility(VISIBLE);
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                ((ImageView) contentAdView.getLogoView()).setVisibility(GONE);
            }

            contentAdView.setNativeAd(contentAd);

            // The caller is notified before the view is shown; if loading was cleared, showAdView
            // then shows nothing.
            if (adListener != null) {
                adListener.onAdLoaded(contentAd, "admob");
            }

            showAdView(adView);
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
            // The previous unified view is destroyed and removed so only one stays in the frame.
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
                removeView(unifiedAdView);
            }

            unifiedAdView = inflateUnifiedView(context);
            // Added directly to this frame, so hideViews and showAdView do not hide it, and it is
            // added without checking isLoading.
            addView(unifiedAdView);

            populateUnifiedAd(context, ad, unifiedAdView);

            if (adListener != null) {
                adListener.onAdLoaded(ad, "admob");
            }
        }
    }

    /**
     * Listens to one Facebook NativeAd. On load it fills facebookView and registers it; on error
     * it passes the chain on to the next network.
     */
    private class FacebookAdListener implements com.facebook.ads.AdListener {

        private Context context;

        private FacebookAdListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
        // Each step sits in its own try block, so a NullPointerException at one step logs a named
        // event and the remaining steps still run; the outer catch covers anything left.
        try
        {
            try
            {
                hideViews();
            }
            catch (NullPointerException e)
            {
                AnalyticsLogger.logSimpleEvent(context,"NativeFacebookListener.onAdLoaded.1");
            }

            // After hideAd the view stays hidden and the result is dropped.
            if (!isLoading()) {
                return;
            }

            if (facebookView != null) {
                try {
                    facebookView.setVisibility(VISIBLE);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.2");
                }

                ImageView imageLarge = null;
                try {
                    imageLarge = (ImageView) facebookView.findViewById(ViewIds.imageLarge);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.27");
                }

                ImageView imageIcon = null;
                try {
                    imageIcon = (ImageView) facebookView.findViewById(ViewIds.imageIcon);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.3");
                }

                Button buttonCallToAction = null;
                try {
                    buttonCallToAction = (Button) facebookView.findViewById(ViewIds.buttonCallToAction);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.4");
                }

                TextView textTitle = null;
                try {
                    textTitle = (TextView) facebookView.findViewById(ViewIds.textTitle);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.5");
                }

                TextView textBody = null;
                try {
                    textBody = (TextView) facebookView.findViewById(ViewIds.textBody);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.6");
                }

                LinearLayout linearAdChoices = null;
                try {
                    linearAdChoices = (LinearLayout) facebookView.findViewById(ViewIds.linearAdChoices);
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.7");
                }

                // Works on the facebookAd field, which is the newest requested ad, not necessarily
                // the ad passed in.
                if (facebookAd != null) {
                    try {
                        // Detached before registering again below, so the ad is tied only to the
                        // current views.
                        facebookAd.unregisterView();
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.8");
                    }

                    com.facebook.ads.NativeAd.Image adCoverImage = null;
                    try {
                        adCoverImage = facebookAd.getAdCoverImage();
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.28");
                    }

                    try {
                         com.facebook.ads.NativeAd.downloadAndDisplayImage(adCoverImage, imageLarge);
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.29");
                    }

                    com.facebook.ads.NativeAd.Image adIcon = null;
                    try {
                        adIcon = facebookAd.getAdIcon();
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.9");
                    }

                    try {
                         com.facebook.ads.NativeAd.downloadAndDisplayImage(adIcon, imageIcon);
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.10");
                    }

                    try {
                        buttonCallToAction.setText(facebookAd.getAdCallToAction());
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.11");
                    }

                    String title = null;
                    try {
                        title = facebookAd.getAdTitle();
                    } catch (NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.12");
                    }

                    // Long titles get two lines and the body one; otherwise the reverse. Example:
                    // a 25-character title sets title max lines to 2 and body to 1. An empty title
                    // leaves both line limits and the title text unchanged.
                    if (!TextUtils.isEmpty(title)) {
                        if (title.length() > 20) {
                            try {
                            textTitle.setMaxLines(2);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.13");
                            }

                            try {
                            textBody.setMaxLines(1);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.14");
                            }
                        } else {
                            try {
                            textTitle.setMaxLines(1);
                            } catch(NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.15");
                            }

                            try {
                            textBody.setMaxLines(2);
                            } catch(NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.16");
                            }
                        }

                        try {
                        textTitle.setText(title);
                        } catch(NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.17");
                        }
                    }

                    try {
                    textBody.setText(facebookAd.getAdBody());
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.18");
                    }

                        com.facebook.ads.AdChoicesView adChoicesView = null;
                        try {
                            adChoicesView = new com.facebook.ads.AdChoicesView
                                (context, facebookAd, true);
                        } catch(NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.19");
                        }

                    // Any earlier AdChoices view is removed so only one is shown.
                    try {
                        linearAdChoices.removeAllViews();
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.20");
                    }

                    try {
                        linearAdChoices.addView(adChoicesView);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.21");
                    }
                    // These are the clickable views passed to registerViewForInteraction; a null
                    // view from a failed lookup is still added.
                    List<View> viewsToRegister = new ArrayList<>();

                    try {
                        viewsToRegister.add(imageLarge);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }

                    try {
                        viewsToRegister.add(imageIcon);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.22");
                    }

                    try {
                        viewsToRegister.add(buttonCallToAction);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.23");
                    }

                    try {
                        viewsToRegister.add(textTitle);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.24");
                    }

                    try {
                        viewsToRegister.add(textBody);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.25");
                    }

                    //Register ad
                    try {
                        // Registers the whole facebookView as the ad container, with the listed
                        // views as click targets.
                        facebookAd.registerViewForInteraction(facebookView, viewsToRegister);
                    } catch(NullPointerException e) {
                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.26");
                    }


                    // The caller is only notified when facebookView and facebookAd were both
                    // present.
                    if (adListener != null) {
                        adListener.onAdLoaded(ad, "facebook");
                    }
                }
            }

        } catch(NullPointerException e) {
            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.27");
        }
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            // Moves the chain to the network after "facebook", but only while the round is still
            // active.
            if (isLoading()) {
                loadAd2(context, "facebook");
            }
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {

        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
        }
    }

    /**
     * Callback for the ad's host. onAdLoaded receives the ad object and "admob" or "facebook".
     * onAdRequested is called when this round will show no ad, either because the display is small
     * or because no network is left.
     */
    public interface SmartNativeAdListener {
        void onAdLoaded(Object nativeAd, String adType);
        void onAdRequested();
    }
}
