// Stand-in for Facebook Audience Network's InterstitialAd under the obfuscated name the app uses
// (com.facebook.ads.h): a() load, b() destroy, c() isAdLoaded, d() show, a(listener). Never filled: every load
// ends in a "no fill" error.
package com.facebook.ads;

import android.content.Context;

public class h implements a_2, NoFill.ShortSource {
    private j listener;

    public h(Context context, String placementId) {
    }

    public void a(j listener) {
        this.listener = listener;
    }

    @Override
    public d getListener() {
        return listener;
    }

    public void a() {
        NoFill.report(this);
    }

    public void b() {
        listener = null;
    }

    public boolean c() {
        return false;
    }

    public void d() {
    }
}
