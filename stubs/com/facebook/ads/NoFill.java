// Part of the Facebook Audience Network stand-in: with no ad server, every load ends in a "no fill" error,
// reported later on the main thread to the listener the ad has by then.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

class NoFill {
    interface Source {
        AdListener getAdListener();
    }

    interface ShortSource {
        d getListener();
    }

    static void report(final Source ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = ad.getAdListener();
                if (listener != null) {
                    listener.onError((Ad) ad, new AdError());
                }
            }
        });
    }

    static void report(final ShortSource ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                d listener = ad.getListener();
                if (listener != null) {
                    listener.a((a_2) ad, new c());
                }
            }
        });
    }
}
