// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd: never loaded, every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final NoFill ad = new NoFill();

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        ad.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        ad.adUnitId = adUnitId;
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void loadAd(AdRequest request) {
        ad.load();
    }

    /**
     * Always false; the SDK's tracks loading.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
