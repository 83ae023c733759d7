package com.fenlerel.msdict.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.NativeAdHolder;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decides whether ads may show (not for premium or registered users, not during an offer's
 * ad-free period) and loads the AdMob native ads of the search list, the article and the
 * ad notifications.
 */
public class AdManager {

    public interface AdCallback {
        void onAdReady(Context context, String title, String text, Bitmap icon, int type);

        void onAdFailed(Context context);
    }

    public static final int AD_TYPE_INSTALL = 300;
    public static final int AD_TYPE_CONTENT = 301;

    private static AdManager instance;
    private AdCallback callback;

    public AdManager(AdCallback callback) {
        this.callback = callback;
    }

    public static synchronized AdManager getInstance() {
        if (instance == null)
            instance = new AdManager(null);
        return instance;
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    /** Ads are on: the user has not bought premium and no offer's ad-free period is running. */
    public static boolean isAdsEnabled(Context context) {
        return !BillingManager.checkPremium(context) && !OfferManager.isOfferAwaitingInstall(context);
    }

    /** Ads may show: ads are on and the user has no licence for the open dictionary. */
    public static boolean canShowAds(Context context) {
        if (!isAdsEnabled(context))
            return false;
        DictionaryManager dm = DictionaryManager.getInstance(context);
        return !(dm.isStoreOpen() && RegistrationManager.getInstance(context).checkAccess(dm.getMinIndex(), dm.getMaxIndex()));
    }

    public static boolean isAdmobNativeEnabled(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getStoreTimestamp());
    }

    public static boolean isFacebookNativeEnabled(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getStoreTag());
    }

    /** The house "go premium" banner, for users who have not bought premium. */
    public static boolean isMsBannerEnabled(Context context) {
        return !BillingManager.checkPremium(context);
    }

    /** A Facebook placement for content ads is configured. */
    public static boolean hasContentAdUnitId(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        return !TextUtils.isEmpty(dm.getStoreKey()) || !TextUtils.isEmpty(dm.getStoreTag());
    }

    /** An AdMob native unit for app-install ads is configured. */
    public static boolean hasInstallAdUnitId(Context context) {
        return isAdmobNativeEnabled(context);
    }

    public static Bitmap loadBitmap(URL url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap != null ? Bitmap.createScaledBitmap(bitmap, width, height, true) : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads a native ad into NativeAdHolder and reports it to the callback. */
    public void loadAd3(Context context, String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            if (callback != null)
                callback.onAdFailed(context);
            return;
        }
        NativeLoadListener listener = new NativeLoadListener(context);
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forAppInstallAd(listener);
        builder.forContentAd(listener);
        builder.withAdListener(listener);
        builder.build().loadAd(new AdRequest.Builder().build());
    }

    /** Loads a new ad for the search list. */
    public void refreshAd(Context context) {
        if (canShowAds(context))
            loadAd3(context, DictionaryManager.getInstance(context).getStoreHash());
    }

    /** Type of the ad the search list shows, used to recycle its views. */
    public String getAdType(Context context) {
        NativeAdHolder holder = NativeAdHolder.getInstance();
        if (holder.getAdMobInstallAd() != null)
            return "admob_install";
        if (holder.getAdMobContentAd() != null)
            return "admob_content";
        return "none";
    }

    /** The search list's ad view: the loaded native ad's headline, or an empty slot. */
    public View getAdView(Context context, int widthDp, int heightDp) {
        NativeAdHolder holder = NativeAdHolder.getInstance();
        CharSequence headline = holder.getAdMobInstallAd() != null ? holder.getAdMobInstallAd().getHeadline()
                : holder.getAdMobContentAd() != null ? holder.getAdMobContentAd().getHeadline() : null;
        FrameLayout slot = new FrameLayout(context);
        slot.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dpToPx(widthDp), (int) DisplayUtils.dpToPx(heightDp)));
        if (headline != null) {
            TextView text = new TextView(context);
            text.setText(headline);
            slot.addView(text);
        }
        return slot;
    }

    /** The article's ad slot; a native ad of the article unit fills it when one loads. */
    public View createAdView(Context context, int widthDp, int heightDp) {
        final FrameLayout slot = new FrameLayout(context);
        slot.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dpToPx(widthDp), (int) DisplayUtils.dpToPx(heightDp)));
        new AdManager(new AdCallback() {
            @Override
            public void onAdReady(Context context, String title, String text, Bitmap icon, int type) {
                TextView view = new TextView(context);
                view.setText(title);
                slot.addView(view);
            }

            @Override
            public void onAdFailed(Context context) {
                slot.setVisibility(View.GONE);
            }
        }).loadAd3(context, DictionaryManager.getInstance(context).getLanguage());
        return slot;
    }

    private class NativeLoadListener extends AdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener {
        private final Context context;

        NativeLoadListener(Context context) {
            this.context = context;
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            NativeAdHolder.getInstance().setAdMobInstallAd(ad);
            NativeAdHolder.getInstance().setAdMobContentAd(null);
            ready(ad.getHeadline(), ad.getBody(), ad.getIcon(), AD_TYPE_INSTALL);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            NativeAdHolder.getInstance().setAdMobContentAd(ad);
            NativeAdHolder.getInstance().setAdMobInstallAd(null);
            ready(ad.getHeadline(), ad.getBody(), ad.getLogo(), AD_TYPE_CONTENT);
        }

        private void ready(CharSequence title, CharSequence text, NativeAd.Image image, int type) {
            Bitmap icon = image != null && image.getDrawable() != null ? BitmapUtils.toBitmap(image.getDrawable(), 100, 100) : null;
            if (callback != null)
                callback.onAdReady(context, title != null ? title.toString() : null, text != null ? text.toString() : null, icon, type);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (callback != null)
                callback.onAdFailed(context);
        }
    }
}
