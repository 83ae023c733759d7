// Stand-in for Facebook Audience Network's InterstitialAd under the obfuscated name the app uses
// (com.facebook.ads.h): a() load, b() destroy, c() isAdLoaded, d() show, a(listener). Never filled: every load
// ends in a "no fill" error.
package com.facebook.ads;

import android.content.Context;

public class h implements a_2 {
    private final NoFill ad;

    public h(Context context, String placementId) {
        ad = new NoFill(placementId);
    }

    public void a(j listener) {
        ad.shortListener = listener;
    }

    public void a() {
        ad.load(this);
    }

    public void b() {
        ad.shortListener = null;
    }

    public boolean c() {
        return false;
    }

    public void d() {
    }
}
