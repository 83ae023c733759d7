/*
 * Process-wide singleton, created when the class loads, that holds at most one Facebook native ad,
 * one AdMob install ad and one AdMob content ad. This lets code that loads a native ad pass it to
 * code that displays it. Each setter replaces the stored reference, and each getter returns null
 * until its setter has been called.
 */
package com.fenlerel.monetization;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class NativeAdHolder {

    private static NativeAdHolder instance = new NativeAdHolder();
    private NativeAd facebookNativeAd;
    private NativeAppInstallAd adMobInstallAd;
    private NativeContentAd adMobContentAd;

    private NativeAdHolder() { }

    public static NativeAdHolder getInstance() {
        return instance;
    }

    public void setFacebookNativeAd(NativeAd facebookNativeAd) {
        this.facebookNativeAd = facebookNativeAd;
    }

    public void setAdMobInstallAd(NativeAppInstallAd adMobInstallAd) {
        this.adMobInstallAd = adMobInstallAd;
    }

    public void setAdMobContentAd(NativeContentAd adMobContentAd) {
        this.adMobContentAd = adMobContentAd;
    }

    public NativeAd getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public NativeContentAd getAdMobContentAd() { return adMobContentAd; }

    public NativeAppInstallAd getAdMobInstallAd() {
        return adMobInstallAd;
    }
}
