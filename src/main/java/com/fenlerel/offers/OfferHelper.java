package com.fenlerel.offers;

import android.content.Context;

import com.fenlerel.msdict.activation.AdPermissions;

/**
 * Whether this device can take up an app offer: the offers open the Play Store, over the network.
 */
public class OfferHelper {

    public static boolean isEligible(Context context) {
        return AdPermissions.canShowAppInstallAds(context) && AdPermissions.isNetworkAvailable(context);
    }
}
