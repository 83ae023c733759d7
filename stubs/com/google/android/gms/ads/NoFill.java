// Part of the AdMob stand-in: an ad's unit id and listener. With no ad server, every load ends in "no fill"
// (ERROR_CODE_NO_FILL = 3), logged and reported later on the main thread, as the real SDK does when it gets no ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class NoFill {
    private static final int ERROR_CODE_NO_FILL = 3;
    String adUnitId;
    AdListener listener;

    void load() {
        Log.i("Ads", "no fill: " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
