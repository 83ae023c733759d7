package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.activation.AppConfig;

/**
 * Trial bookkeeping: the install day and the trial length from the catalogue.
 */
public class TrialManager {

    /** The day number (days since 1970-01-01) the app was installed on. */
    public static int getInstallDays(Context context) {
        return AppConfig.getInstance(context).getInstallDay();
    }

    /** The catalogue's "trial-days" value; throws NumberFormatException when it is not a number. */
    public static int resolveTrialDays(Context context, String attr) {
        return Integer.parseInt(attr.trim());
    }
}
