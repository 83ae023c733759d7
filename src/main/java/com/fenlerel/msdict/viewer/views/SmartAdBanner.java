/*
 * A custom frame layout stacks five ad surfaces: an AdMob banner, a Facebook banner, a go-premium
 * image, a Facebook native layout and an AdMob native container. It switches among them by
 * changing their visibility. loadBanners reads a dash-separated order of banner types from
 * Firebase Remote Config and calls showBannerType, which steps through that order to the next
 * usable type and starts its load. Each of the four ad listeners calls showBannerType with its own
 * type when a load fails, so the chain moves on to the next type. The shared adRequested flag is
 * set by showBannerType and cleared by hideAds, and it decides whether a late load result is shown
 * or ignored. Load timestamps limit repeat requests to at most one per 1500 ms for each ad kind,
 * and destroyAds releases the ad objects when the host is done.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.BitmapUtils;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are only toggled by visibility after construction, and the container itself is shown or
 * hidden by showBannerType and hideAds.
 */
public class SmartAdBanner extends FrameLayout {
    /**
     * Every Facebook banner created by any instance is appended here, including replacements built
     * after destroyAds; nothing in this class removes entries.
     */
    public static List<com.facebook.ads.AdView> facebookBanners = new ArrayList<>();
    private AdView admobView;
    private FrameLayout admobNativeContainer;
    private com.facebook.ads.NativeAd facebookNativeAd;
    private com.facebook.ads.AdView facebookBanner;
    private ImageView goPremiumImage;
    private View facebookNativeView;
    /**
     * These four ad unit ids are read once in the constructor; a null or empty id makes
     * isBannerTypeAvailable reject that type.
     */
    private String admobBannerId;
    private String admobNativeId;
    private String facebookBannerId;
    private String facebookNativeId;
    /**
     * True from showBannerType until hideAds; the listeners check it before showing an ad or
     * moving on after a failure.
     */
    private boolean adRequested = false;
    /**
     * Set by the AdMob banner listener on load and cleared only by showGoPremium; it stops
     * canLoadAdmobBanner from re-requesting a loaded banner.
     */
    private boolean admobLoaded = false;
    /**
     * Set by the Facebook banner listener on load and cleared at the start of every
     * loadFacebookBanner call.
     */
    private boolean facebookLoaded = false;
    /**
     * These four timestamps hold -1 until the first request; after that each holds the wall-clock
     * millisecond time of the last request, compared against 1500 by the canLoad checks.
     */
    private long admobBannerLoadTime = -1;
    private long admobNativeLoadTime = -1;
    private long facebookBannerLoadTime = -1;
    private long facebookNativeLoadTime = -1;
    private SizeChangedListener sizeChangedListener;
    private GoPremiumListener goPremiumListener;
    /**
     * Listener of the latest AdMob native request; it also holds that request's ads so they can be
     * destroyed when a new request replaces it.
     */
    private AdmobNativeListener admobNativeListener;
    /**
     * Configured order of banner type names, or null when the remote value is empty.
     */
    private String[] bannerTypes;

    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ids must be assigned before the views are built, because createAdView and
        // createFacebookBanner pass them into the ad views.
        admobBannerId = DictionaryManager.getInstance(context).getVersion();
        admobNativeId = DictionaryManager.getInstance(context).getStoreTimestamp();
        facebookBannerId = DictionaryManager.getInstance(context).getDownloadUrl();
        facebookNativeId = DictionaryManager.getInstance(context).getStoreTag();

        admobView = createAdView(context);
        facebookBanner = createFacebookBanner(context);
        goPremiumImage = createGoPremiumView(context);
        facebookNativeView = inflateFacebookNative(context);
        admobNativeContainer = inflateAdmobNative(context);

        // All five views share the same frame and start hidden; later changes only switch their
        // visibility.
        addView(admobView);
        addView(facebookBanner);
        addView(goPremiumImage);
        addView(facebookNativeView);
        addView(admobNativeContainer);

        hideAllViews();
    }

    /**
     * Builds the AdMob banner centred at full width with the smart banner size; its listener
     * passes failures on to the next banner type.
     */
    private AdView createAdView(Context context) {
        AdView adView = new AdView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        adView.setLayoutParams(params);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setBackgroundResource(AppResources.ThemeColors.color_ad_background);
        adView.setAdUnitId(admobBannerId);
        adView.setAdListener(new AdmobBannerListener(context));

        return adView;
    }

    /**
     * Advances from bannerType through the configured order, taking up to six steps and stopping
     * at the first type whose check passes. Native types ask AdManager, banner types only need a
     * non-null id, and "ms" always passes. Example: with the order admob_n-facebook-admob and the
     * input "none", the first step gives admob_n; if that is disabled, the next step gives
     * facebook and stops there when its id is non-null. If no step passes, the result is "ms" when
     * that banner is enabled, else "none".
     */
    private String resolveBannerType(Context context, String bannerType) {
        boolean hasBanner = false;
        // The cap bounds the walk, because nextBannerType wraps around and would otherwise cycle
        // forever when no type passes.
        for (int i = 0; i < 6; i ++) {
            bannerType = nextBannerType(context, bannerType);

            // A name with no case here, such as "none", leaves hasBanner false, so the loop keeps
            // stepping.
            switch (bannerType) {
                case "facebook_n":
                    hasBanner = AdManager.isFacebookNativeEnabled(context);
                    break;
                case "admob_n":
                    hasBanner = AdManager.isAdmobNativeEnabled(context);
                    break;
                case "facebook":
                    // Only null is rejected at this step; an empty id passes here but is then
                    // refused by isBannerTypeAvailable.
                    hasBanner = facebookBannerId != null;
                    break;
                case "admob":
                    hasBanner = admobBannerId != null;
                    break;
                case "ms":
                    hasBanner = true;
                    break;
            }

            if (hasBanner) {
                break;
            }
        }

        if (!hasBanner) {
            if (AdManager.isMsBannerEnabled(context)) {
                bannerType = "ms";
            } else {
                bannerType = "none";
            }
        }

        return bannerType;
    }

    /**
     * Uses the height-90 size on multi-pane layouts and the height-50 size otherwise.
     */
    private com.facebook.ads.AdView createFacebookBanner(Context context) {
        boolean isMultiPane = isMultiPane(context);
        com.facebook.ads.AdSize adSize = isMultiPane ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, facebookBannerId, adSize);
        adView.setAdListener(new FacebookBannerListener(context));
        facebookBanners.add(adView);

        return adView;
    }

    /**
     * Returns the type after bannerType in the configured order. A name not in the list gives
     * index -1 and therefore the first entry; this covers "none", and "ms" when it is not listed.
     * After the last entry the result is "ms" when that banner is enabled, otherwise the first
     * entry again. Example: with the order facebook-admob, "admob" gives "ms" or "facebook". With
     * no configured order or a null type, the input comes back unchanged.
     */
    private String nextBannerType(Context context, String bannerType) {
        if (bannerTypes != null && bannerType != null) {
            int index = -1;
            for (int i = 0; i < bannerTypes.length; i ++) {
                if (bannerType.equals(bannerTypes[i])) {
                    index = i;
                    break;
                }
            }

            if (index < bannerTypes.length - 1) {
                bannerType = bannerTypes[index + 1];
            } else {
                if (AdManager.isMsBannerEnabled(context)) {
                    // After all other banner types have been tried try the "ms" one.
                    bannerType = "ms";
                } else {
                    bannerType = bannerTypes[0];
                }
            }
        }

        return bannerType;
    }

    private ImageView createGoPremiumView(final Context context) {
        ImageView goPremiumView = new ImageView(context);
        goPremiumView.setImageResource(AppResources.DrawableResources.banner_go_premium);
        goPremiumView.setBackgroundResource(AppResources.ThemeColors.color_ad_background);
        // Each tap is logged before the optional listener is notified, so taps are counted even
        // when no listener is set.
        goPremiumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsLogger.logSimpleEvent(context, "Banner_Go_Premium_Click");
                if (goPremiumListener != null) {
                    goPremiumListener.onGoPremiumClicked();
                }
            }
        });

        return goPremiumView;
    }

    private boolean isAdmobLoaded() {
        return admobLoaded;
    }

    /**
     * This is the final gate after resolveBannerType. Nothing is available while AdManager reports
     * ads as disabled. Id-based types need a non-empty id, "ms" is always available, and "none" or
     * any unknown name is not. A false result makes showBannerType hide the whole banner.
     */
    private boolean isBannerTypeAvailable(Context context, String bannerType) {
        boolean available = false;
        if (AdManager.isAdsEnabled(context)) {
            switch (bannerType) {
                case "facebook_n":
                    available = !TextUtils.isEmpty(facebookNativeId);
                    break;
                case "admob_n":
                    available = !TextUtils.isEmpty(admobNativeId);
                    break;
                case "facebook":
                    available = !TextUtils.isEmpty(facebookBannerId);
                    break;
                case "admob":
                    available = !TextUtils.isEmpty(admobBannerId);
                    break;
                case "ms":
                    available = true;
                    break;
                case "none":
                    available = false;
                    break;
            }
        }

        return available;
    }

    private FrameLayout inflateAdmobNative(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's layout attributes are not applied when the
        // constructor adds it to this frame.
        return (FrameLayout) inflater.inflate(AppResources.Layouts.native_banner_admob, null);
    }

    private boolean isFacebookLoaded() {
        return facebookLoaded;
    }

    private View inflateFacebookNative(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // This view is passed as the parent only so that the root keeps its layout parameters; the
        // constructor attaches it with addView.
        return inflater.inflate(AppResources.Layouts.native_banner_facebook, this, false);
    }

    /**
     * Hides every child and also pauses the AdMob banner, so any caller that then shows the AdMob
     * view must resume it.
     */
    private void hideAllViews() {
        if (facebookBanner != null) {
            facebookBanner.setVisibility(GONE);
        }
        if (admobView != null) {
            admobView.setVisibility(GONE);
            admobView.pause();
        }
        if (goPremiumImage != null) {
            goPremiumImage.setVisibility(GONE);
        }
        if (facebookNativeView != null) {
            facebookNativeView.setVisibility(GONE);
        }
        if (admobNativeContainer != null) {
            admobNativeContainer.setVisibility(GONE);
        }
    }

    /**
     * Splits the remote value on dashes; for example, "admob_n-facebook-admob" becomes three
     * entries. An empty value leaves bannerTypes null, which makes nextBannerType return its input
     * unchanged.
     */
    private void fetchBannerTypes() {
        String bannerTypesConcat = FirebaseRemoteConfig.getInstance().getString("banner_type_new");
        bannerTypes = null;
        if (!TextUtils.isEmpty(bannerTypesConcat)) {
            bannerTypes = bannerTypesConcat.split("-");
        }
    }

    private boolean isMultiPane(Context context) {
        // Without a context this returns false, so the Facebook banner gets the smaller height.
        return context != null ? context.getResources().getBoolean(AppResources.Booleans.multi_pane_layout) : false;
    }

    /**
     * Clearing admobLoaded lets canLoadAdmobBanner allow a new AdMob request once 1500 ms have
     * passed. The image is set again because hideAds replaces it with a null bitmap.
     */
    private void showGoPremium() {
        hideAllViews();
        admobLoaded = false;
        goPremiumImage.setVisibility(View.VISIBLE);
        goPremiumImage.setImageResource(AppResources.DrawableResources.banner_go_premium);
        Context context = getContext();
        if (context != null) {
            AnalyticsLogger.logSimpleEvent(context, "Banner_Go_Premium_Show");
        }
    }

    /**
     * The banner is shown and resumed before any request, so an ad that already loaded reappears;
     * a new request is sent only when canLoadAdmobBanner allows. An empty id skips straight to the
     * type after "admob".
     */
    private void loadAdmobBanner(Context context) {
        if (!TextUtils.isEmpty(admobBannerId)) {
            admobView.setVisibility(View.VISIBLE);
            admobView.resume();
            if (canLoadAdmobBanner()) {
                admobBannerLoadTime = System.currentTimeMillis();
                AdRequest adRequest = new AdRequest.Builder().build();
                admobView.loadAd(adRequest);
            }
        } else {
            showBannerType(context, "admob");
        }
    }

    /**
     * Within 1500 ms of the last request, nothing happens. Otherwise the previous listener's ads
     * are destroyed and that listener is marked inactive, so its late callbacks drop their ads. A
     * fresh listener then receives content ads and, where AdPermissions allows, app-install ads.
     */
    private void loadAdmobNative(Context context) {
        if (canLoadAdmobNative()) {

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();
            if (admobNativeListener != null) {
                admobNativeListener.destroyAds();
            }
            admobNativeListener = new AdmobNativeListener(context);

            AdLoader.Builder builder = new AdLoader.Builder(context, admobNativeId);
            builder.forContentAd(admobNativeListener);
            builder.withAdListener(admobNativeListener);
            builder.withNativeAdOptions(adOptions);

            if (AdPermissions.canShowAppInstallAds(context)) {
                builder.forAppInstallAd(admobNativeListener);
            }

            AdLoader adLoader = builder.build();
            AdRequest adRequest = new AdRequest.Builder().build();

            adLoader.loadAd(adRequest);
            // The timestamp is taken after loadAd is called and starts the next 1500 ms window.
            admobNativeLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * True for the first request; after that, true only when no AdMob banner is loaded and more
     * than 1500 ms have passed. Example: an unloaded request at t=0 allows another at t=1501 but
     * not at t=1500.
     */
    private boolean canLoadAdmobBanner() {
        return admobBannerLoadTime == -1 || (!isAdmobLoaded() && System.currentTimeMillis() - admobBannerLoadTime > 1500);
    }

    /**
     * A banner that is null after destroyAds is rebuilt and added before loading. Because
     * facebookLoaded is cleared first, canLoadFacebookBanner here depends only on the 1500 ms
     * spacing.
     */
    private void loadFacebookBanner(Context context) {
        if (!TextUtils.isEmpty(facebookBannerId)) {
            facebookLoaded = false;
            if (facebookBanner == null) {
                facebookBanner = createFacebookBanner(context);
                addView(facebookBanner);
            }
            facebookBanner.setVisibility(View.VISIBLE);
            if (canLoadFacebookBanner()) {
                facebookBannerLoadTime = System.currentTimeMillis();
                facebookBanner.loadAd();
            }
        } else {
            showBannerType(context, "facebook");
        }
    }

    /**
     * Unlike the banner checks, this ignores whether an ad has loaded, so a native request is
     * repeated whenever more than 1500 ms have passed.
     */
    private boolean canLoadAdmobNative() {
        return admobNativeLoadTime == -1 || (System.currentTimeMillis() - admobNativeLoadTime > 1500);
    }

    /**
     * The previous ad's views are unregistered before the ad is replaced; the new ad's listener
     * fills facebookNativeView once loading completes.
     */
    private void loadFacebookNative(Context context) {
        if (canLoadFacebookNative()) {
            if (facebookNativeAd != null) {
                facebookNativeAd.unregisterView();
            }
            facebookNativeAd = new com.facebook.ads.NativeAd(context, facebookNativeId);
            facebookNativeAd.setAdListener(new FacebookNativeListener(context));
            facebookNativeAd.loadAd();
            facebookNativeLoadTime = System.currentTimeMillis();
        }
    }

    private boolean canLoadFacebookBanner() {
        return facebookBannerLoadTime == -1 || (!isFacebookLoaded() && System.currentTimeMillis() - facebookBannerLoadTime > 1500);
    }

    /**
     * Allows the first request, or a later one when no native ad object exists or more than 1500
     * ms have passed since the last request.
     */
    private boolean canLoadFacebookNative() {
        boolean canLoad = facebookNativeLoadTime == -1;
        if (!canLoad) {
            long delta = System.currentTimeMillis() - facebookNativeLoadTime;
            canLoad = facebookNativeAd == null || delta > 1500;
        }
        return canLoad;
    }

    /**
     * Releases the AdMob banner, the Facebook banner and any AdMob native ads. facebookBanner is
     * set to null so that loadFacebookBanner and the Facebook banner listener build a new one if
     * banners are shown again; admobView keeps its reference.
     */
    public void destroyAds() {
        admobView.destroy();
        if (facebookBanner != null) {
            facebookBanner.destroy();
        }
        facebookBanner = null;
        if (admobNativeListener != null) {
            admobNativeListener.destroyAds();
        }
    }

    /**
     * Starting from "none", which nextBannerType never finds in the order, makes the walk begin at
     * the first configured type.
     */
    public void loadBanners(Context context) {
        fetchBannerTypes();
        showBannerType(context, "none");
    }

    /**
     * Receives the type that was just tried or that failed, and loads the type after it rather
     * than bannerType itself. adRequested is set first so that results from the requests started
     * below are shown.
     */
    public void showBannerType(Context context, String bannerType) {
        adRequested = true;

        // Release the current Admob native ads when moving on from the Facebook banner.
        if ("facebook".equals(bannerType) && admobNativeListener != null) {
            admobNativeListener.destroyAds();
        }

        bannerType = resolveBannerType(context, bannerType);

        if (isBannerTypeAvailable(context, bannerType)) {
            // The container becomes visible before the chosen ad has loaded.
            setVisibility(VISIBLE);

            // When banners are not permitted, the go-premium image is shown in place of any ad.
            if (AdPermissions.canShowBanners(context)) {
                switch (bannerType) {
                    case "facebook_n":
                        loadFacebookNative(context);
                        break;
                    case "admob_n":
                        loadAdmobNative(context);
                        break;
                    case "facebook":
                        loadFacebookBanner(context);
                        break;
                    case "admob":
                        loadAdmobBanner(context);
                        break;
                    // The only other available type that can reach this branch is "ms", which
                    // shows the go-premium image.
                    default:
                        showGoPremium();
                }

            } else {
                showGoPremium();
            }
        } else {
            // With no type available, the whole banner is hidden and adRequested is cleared, so
            // late ad callbacks change nothing.
            setVisibility(GONE);
            hideAds();
        }
    }

    public boolean isAdRequested() {
        return adRequested;
    }

    /**
     * Clearing adRequested makes every listener ignore later loads and failures, which also stops
     * the failure chain. The Facebook native listener is detached, while the banner listeners stay
     * attached and rely on the flag.
     */
    public void hideAds() {
        adRequested = false;
        if (admobView != null) {
            admobView.pause();
        }
        if (goPremiumImage != null) {
            goPremiumImage.setImageBitmap(null);
        }
        if (facebookNativeAd != null) {
            facebookNativeAd.setAdListener(null);
        }
        setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tells the host after each size change of this view, so it can lay out other content
        // around the banner.
        if (sizeChangedListener != null)
            sizeChangedListener.onBannerSizeChanged();
    }

    public void setBannerSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    /**
     * @param goPremiumListener the goPremiumListener to set
     */
    public void setOnGoPremiumListener(GoPremiumListener goPremiumListener) {
        this.goPremiumListener = goPremiumListener;
    }

    /**
     * Implemented by the host to react when the banner's size changes.
     */
    public interface SizeChangedListener {
        public void onBannerSizeChanged();
    }

    /**
     * Implemented by the host to handle taps on the go-premium image.
     */
    public interface GoPremiumListener {
        void onGoPremiumClicked();
    }

    /**
     * Passing "admob" on failure makes showBannerType move on to the type that follows AdMob in
     * the order.
     */
    private class AdmobBannerListener extends AdListener {
        private Context context;

        private AdmobBannerListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (isAdRequested()) {
                showBannerType(context, "admob");
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // hideAllViews also pauses admobView, so the view is resumed when it is shown; when
            // the banner is no longer requested, every child stays hidden.
            hideAllViews();
            if (isAdRequested()) {
                admobView.setVisibility(View.VISIBLE);
                admobView.resume();
                admobLoaded = true;
            }
        }
    }

    /**
     * Shows the Facebook banner on load and moves on to the next type on error, both only while
     * the banner is requested.
     */
    private class FacebookBannerListener implements com.facebook.ads.AdListener {
        private Context context;

        private FacebookBannerListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            hideAllViews();
            if (isAdRequested()) {
                // destroyAds may have set the banner to null after the request; in that case a
                // new, unloaded banner is created and shown in its place.
                if (facebookBanner == null) {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(View.VISIBLE);
                facebookLoaded = true;
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (isAdRequested()) {
                // Passing "facebook" makes showBannerType also destroy the current AdMob native
                // ads before picking the next type.
                showBannerType(context, "facebook");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    /**
     * Fills the Facebook native layout from the loaded ad and registers its views for clicks; on
     * error it moves on past "facebook_n".
     */
    private class FacebookNativeListener implements com.facebook.ads.AdListener {
        private Context context;

        private FacebookNativeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Each step has its own NullPointerException guard that logs a numbered event, so a
            // missing view or ad field skips only that step and the rest still run. The outer
            // guard logs anything else that escapes.
            try {
                try {
                    hideAllViews();
                } catch (NullPointerException e) {
                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }
                if (isAdRequested()) {
                    if (facebookNativeView != null) {
                        try {
                            facebookNativeView.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.2");
                        }

                        ImageView imageIcon = null;
                        Button buttonCallToAction = null;
                        TextView textTitle = null;
                        TextView textBody = null;
                        LinearLayout linearAdChoices = null;

                        try {
                            imageIcon = (ImageView) facebookNativeView.findViewById(AppResources.ViewIds.imageIcon);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.3");
                        }
                        try {
                            buttonCallToAction = (Button) facebookNativeView.findViewById(AppResources.ViewIds.buttonCallToAction);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.4");
                        }
                        try {
                            textTitle = (TextView) facebookNativeView.findViewById(AppResources.ViewIds.textTitle);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.5");
                        }
                        try {
                            textBody = (TextView) facebookNativeView.findViewById(AppResources.ViewIds.textBody);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.6");
                        }
                        try {
                            linearAdChoices = (LinearLayout) facebookNativeView.findViewById(AppResources.ViewIds.linearAdChoices);
                        } catch (NullPointerException e) {
                            AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.7");
                        }

                        if (facebookNativeAd != null) {
                            try {
                                // Releases any earlier registration before the views are bound
                                // again below.
                                facebookNativeAd.unregisterView();
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.8");
                            }

                            com.facebook.ads.NativeAd.Image adIcon = null;
                            AdChoicesView adChoicesView = null;
                            try {
                                adIcon = facebookNativeAd.getAdIcon();
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.9");
                            }
                            try {
                                com.facebook.ads.NativeAd.downloadAndDisplayImage(adIcon, imageIcon);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.10");
                            }
                            try {
                                buttonCallToAction.setText(facebookNativeAd.getAdCallToAction());
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.11");
                            }
                            String adTitle = null;
                            try {
                                adTitle = facebookNativeAd.getAdTitle();
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.12");
                            }
                            // Long titles get two lines and the body one; shorter titles get the
                            // reverse. Example: a 25-character title gives the title 2 lines and
                            // the body 1, and a 12-character title gives 1 and 2. An empty title
                            // leaves both line limits and the title text as they were.
                            if (!TextUtils.isEmpty(adTitle)) {
                                if (adTitle.length() > 20) {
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
                                    } catch (NullPointerException e) {
                                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.15");
                                    }
                                    try {
                                        textBody.setMaxLines(2);
                                    } catch (NullPointerException e) {
                                        AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.16");
                                    }
                                }

                                try {
                                    textTitle.setText(adTitle);
                                } catch (NullPointerException e) {
                                    AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.17");
                                }
                            }
                            try {
                                textBody.setText(facebookNativeAd.getAdBody());
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.18");
                            }

                            try {
                                adChoicesView = new AdChoicesView(context, facebookNativeAd, true);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.19");
                            }
                            try {
                                // Old AdChoices children are removed first, so repeated loads do
                                // not stack icons.
                                linearAdChoices.removeAllViews();
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.20");
                            }
                            try {
                                linearAdChoices.addView(adChoicesView);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.21");
                            }

                            // The icon, button, title and body become the clickable areas
                            // registered with the ad for the whole native view.
                            List<View> clickableViews = new ArrayList<>();
                            try {
                                clickableViews.add(imageIcon);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.22");
                            }
                            try {
                                clickableViews.add(buttonCallToAction);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.23");
                            }
                            try {
                                clickableViews.add(textTitle);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.24");
                            }
                            try {
                                clickableViews.add(textBody);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.25");
                            }
                            try {
                                facebookNativeAd.registerViewForInteraction(facebookNativeView, clickableViews);
                            } catch (NullPointerException e) {
                                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.26");
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                AnalyticsLogger.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (isAdRequested()) {
                // Passing "facebook_n" makes showBannerType try the type that follows it.
                showBannerType(context, "facebook_n");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    /**
     * One instance serves each request made by loadAdmobNative. It keeps the ads it receives and
     * an active flag; once destroyAds has run, any ad that still arrives is destroyed instead of
     * shown.
     */
    private class AdmobNativeListener extends AdListener implements NativeContentAd.OnContentAdLoadedListener, NativeAppInstallAd.OnAppInstallAdLoadedListener {
        private Context context;
        private boolean active;
        private NativeContentAd contentAd;
        private NativeAppInstallAd appInstallAd;

        private AdmobNativeListener(Context context) {
            this.context = context;
            active = true;
        }

        private void destroyAds() {
            active = false;
            if (contentAd != null) {
                contentAd.destroy();
            }
            if (appInstallAd != null) {
                appInstallAd.destroy();
            }
        }

        /**
         * The container is emptied in every case, so the old ad's view is dropped even when the
         * new one is not shown.
         */
        private void showNativeView(View nativeView) {
            hideAllViews();
            admobNativeContainer.removeAllViews();
            if (isAdRequested()) {
                admobNativeContainer.setVisibility(VISIBLE);
                admobNativeContainer.addView(nativeView);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (isAdRequested()) {
                // Passing "admob_n" makes showBannerType move on to the type after AdMob native.
                showBannerType(context, "admob_n");
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            boolean alreadyDestroyed = !active;
            if (alreadyDestroyed) {
                // An ad that arrives after destroyAds() is released right away.
                if (ad != null) {
                    ad.destroy();
                }

            } else {
                appInstallAd = ad;

                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated against the container for its layout parameters but not attached;
                // showNativeView adds it later.
                View nativeAdView = inflater.inflate(AppResources.Layouts.native_banner_admob_install, admobNativeContainer, false);
                NativeAppInstallAdView nativeAd = (NativeAppInstallAdView) nativeAdView.findViewById(AppResources.ViewIds.ad_install_native);

                TextView headlineText = (TextView) nativeAd.findViewById(AppResources.ViewIds.ad_install_text_headline);
                ImageView appIcon = (ImageView) nativeAd.findViewById(AppResources.ViewIds.ad_install_image_icon);
                Button callToActionButton = (Button) nativeAd.findViewById(AppResources.ViewIds.ad_install_button);
                TextView costText = (TextView) nativeAd.findViewById(AppResources.ViewIds.ad_install_text_price);
                RatingBar ratingBar = (RatingBar) nativeAd.findViewById(AppResources.ViewIds.ad_install_rating);

                headlineText.setText(ad.getHeadline());
                appIcon.setImageDrawable(ad.getIcon().getDrawable());
                callToActionButton.setText(ad.getCallToAction());
                // A null price leaves the price text untouched, while an empty price shows the
                // app's "free" string in upper case.
                CharSequence price = ad.getPrice();
                if (price != null) {
                    if (price.length() <= 0){
                        price = context.getString(AppResources.Strings.free).toUpperCase();
                    }
                    costText.setText(price);
                }
                // A missing rating hides the bar with INVISIBLE, so it still takes up its space; a
                // present rating is parsed from its string form into a float.
                if (ad.getStarRating() != null) {
                    ratingBar.setVisibility(VISIBLE);
                    ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
                } else {
                    ratingBar.setVisibility(INVISIBLE);
                }

                // All asset views are registered before setNativeAd passes the ad to the view.
                nativeAd.setHeadlineView(headlineText);
                nativeAd.setIconView(appIcon);
                nativeAd.setCallToActionView(callToActionButton);
                nativeAd.setPriceView(costText);
                nativeAd.setStarRatingView(ratingBar);
                nativeAd.setNativeAd(ad);

                showNativeView(nativeAdView);
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            boolean alreadyDestroyed = !active;
            if (alreadyDestroyed) {
                // An ad that arrives after destroyAds() is released right away.
                if (ad != null) {
                    ad.destroy();
                }

            } else {
                contentAd = ad;

                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with no parent, so the root's layout attributes are not applied when it
                // is added to the container.
                View nativeAdView = inflater.inflate(AppResources.Layouts.native_banner_admob_content, null);

                NativeContentAdView view = (NativeContentAdView) nativeAdView.findViewById(AppResources.ViewIds.native_ad_layout);

                // The icon slot is registered as the logo view, and the headline, call-to-action
                // and advertiser texts are filled from the ad right after.
                view.setLogoView(view.findViewById(AppResources.ViewIds.ad_content_icon));
                view.setHeadlineView(view.findViewById(AppResources.ViewIds.ad_content_text_headline));
                view.setCallToActionView(view.findViewById(AppResources.ViewIds.ad_content_button));
                view.setAdvertiserView(view.findViewById(AppResources.ViewIds.ad_content_text_advertiser));
                ((TextView) view.getHeadlineView()).setText(ad.getHeadline());
                ((TextView) view.getCallToActionView()).setText(ad.getCallToAction());
                ((TextView) view.getAdvertiserView()).setText(ad.getAdvertiser());

                // The ad's logo is used when present; otherwise the first ad image is drawn into a
                // 100 by 100 bitmap with BitmapUtils. With neither, the logo view stays empty.
                NativeAd.Image logo = ad.getLogo();
                if (logo != null) {
                    ((ImageView) view.getLogoView()).setImageDrawable(logo.getDrawable());
                } else {
                    List<NativeAd.Image> images = ad.getImages();
                    if (images.size() > 0) {
                        Drawable drawable = images.get(0).getDrawable();
                        Bitmap bitmap = BitmapUtils.toBitmap(drawable, 100, 100);
                        ((ImageView) view.getLogoView()).setImageBitmap(bitmap);
                    }
                }

                // setNativeAd comes after every asset binding, and the finished view then replaces
                // whatever the container held.
                view.setNativeAd(ad);
                showNativeView(nativeAdView);
            }
        }
    }
}
