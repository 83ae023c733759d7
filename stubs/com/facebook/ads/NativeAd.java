// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd: never filled, every load ends in a
// "no fill" error, so it has no texts and no images.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private final NoFill ad;

    public NativeAd(Context context, String placementId) {
        ad = new NoFill(placementId);
    }

    public void setAdListener(AdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.load(this);
    }

    public void unregisterView() {
    }

    /**
     * Ignores both views; the SDK wires clicks and impressions to them.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public static class Image {
        public String getUrl() {
            return null;
        }
    }
}
