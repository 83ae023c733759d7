// Stand-in for Facebook Audience Network's NativeAd under the obfuscated name the app uses (com.facebook.ads.l):
// a(listener), b() load, s() unregisterView, d() icon, e() cover image, f() title, g() body, h() call to action,
// i() social context, a(view, clickable views) registerViewForInteraction, static a(image, view)
// downloadAndDisplayImage; l.a is its Image (a() = URL). Never filled: every load ends in a "no fill" error.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class l implements a_2 {
    private final NoFill ad;

    public l(Context context, String placementId) {
        ad = new NoFill(placementId);
    }

    public void a(d listener) {
        ad.shortListener = listener;
    }

    public void b() {
        ad.load(this);
    }

    public void s() {
    }

    public void a(View view, List<View> clickableViews) {
    }

    public a d() {
        return null;
    }

    public a e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    public String i() {
        return null;
    }

    public static void a(a image, ImageView imageView) {
    }

    public static class a {
        public String a() {
            return null;
        }
    }
}
