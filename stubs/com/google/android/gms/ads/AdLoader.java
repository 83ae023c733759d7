// Stand-in for AdMob's com.google.android.gms.ads.AdLoader (native ads): every load ends in "no fill",
// so none of the native-ad listeners is ever called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final NoFill ad;

    private AdLoader(NoFill ad) {
        this.ad = ad;
    }

    public void loadAd(AdRequest request) {
        ad.load();
    }

    public static class Builder {
        private final NoFill ad = new NoFill();

        public Builder(Context context, String adUnitId) {
            ad.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            ad.listener = listener;
            return this;
        }

        /**
         * Options are dropped; the SDK applies them to loaded ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(ad);
        }
    }
}
