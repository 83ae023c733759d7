// Stand-in for AdMob's com.google.android.gms.ads.MobileAds (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
