// Stand-in for AdMob's com.google.android.gms.ads.formats.NativeAd: the base of the native ad kinds, with the
// assets they share. The stand-in never serves an ad, so nothing implements these types.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<Image> getImages();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
