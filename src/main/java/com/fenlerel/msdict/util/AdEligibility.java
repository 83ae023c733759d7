package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.activation.AdPermissions;

/**
 * Whether ads may be loaded now: they need the network.
 */
public class AdEligibility {
    private static Boolean lastOnline;

    public static boolean isEligible(Context context) {
        return AdPermissions.isNetworkAvailable(context);
    }

    /** True when the connection has come or gone since the last call, so loaded ads are stale. */
    public static synchronized boolean needsReload(Context context) {
        boolean online = isEligible(context);
        boolean changed = lastOnline != null && lastOnline != online;
        lastOnline = online;
        return changed;
    }
}
