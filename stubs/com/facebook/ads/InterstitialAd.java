// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd. Never filled: every load ends in a
// "no fill" error.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final NoFill ad;

    public InterstitialAd(Context context, String placementId) {
        ad = new NoFill(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.load(this);
    }

    public void destroy() {
        ad.listener = null;
    }

    /**
     * Always false; the SDK's tracks loading.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
