// Stand-in for AdMob's com.google.android.gms.ads.formats.NativeAppInstallAd (never served here).
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {
    public abstract CharSequence getPrice();

    public abstract Double getStarRating();

    public abstract NativeAd.Image getIcon();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
