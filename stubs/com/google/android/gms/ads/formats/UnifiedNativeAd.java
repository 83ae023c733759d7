// Stand-in for AdMob's com.google.android.gms.ads.formats.UnifiedNativeAd (never served here).
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract NativeAd.Image getIcon();

    public abstract String getAdvertiser();

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract String getPrice();

    public abstract Double getStarRating();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
