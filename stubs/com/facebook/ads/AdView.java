// Stand-in for Facebook Audience Network's com.facebook.ads.AdView (g is its obfuscated name): an empty banner
// view whose loads end in a "no fill" error.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad, g, NoFill.Source {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public AdListener getAdListener() {
        return listener;
    }

    public void loadAd() {
        NoFill.report(this);
    }

    public void destroy() {
        listener = null;
    }

    @Override
    public void b() {
        destroy();
    }
}
