// Part of the AdMob stand-in: with no ad server, every load ends in "no fill" (ERROR_CODE_NO_FILL = 3),
// reported later on the main thread, as the real SDK does when it gets no ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class NoFill {
    private static final int ERROR_CODE_NO_FILL = 3;

    interface Source {
        AdListener getListener();
    }

    static void report(final Source source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.getListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
