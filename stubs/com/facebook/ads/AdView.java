// Stand-in for Facebook Audience Network's com.facebook.ads.AdView: an empty banner
// view whose loads end in a "no fill" error.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final NoFill ad;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        ad = new NoFill(placementId);
    }

    public void setAdListener(AdListener listener) {
        ad.listener = listener;
    }

    public void loadAd() {
        ad.load(this);
    }

    public void destroy() {
        ad.listener = null;
    }
}
