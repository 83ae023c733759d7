// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd: never loaded, every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd implements NoFill.Source {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void loadAd(AdRequest request) {
        NoFill.report(this);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
