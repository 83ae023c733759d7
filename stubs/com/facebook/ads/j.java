// Stand-in for Facebook Audience Network's InterstitialAdListener under the obfuscated name the app uses
// (com.facebook.ads.j): d(ad) displayed, e(ad) dismissed.
package com.facebook.ads;

public interface j extends d {
    void d(a_2 ad);

    void e(a_2 ad);
}
