// Part of the Facebook Audience Network stand-in: an ad's placement and listener. With no ad server, every load
// ends in a "no fill" error, logged and reported later on the main thread to the listener the ad has by then.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class NoFill {
    private final String placementId;
    AdListener listener;

    NoFill(String placementId) {
        this.placementId = placementId;
    }

    void load(final Object ad) {
        Log.i("AudienceNetwork", "no fill: " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError((Ad) ad, new AdError());
                }
            }
        });
    }
}
