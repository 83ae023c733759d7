package com.fenlerel.inapp;

import android.content.Context;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;

/**
 * Which purchase screen the dictionary sells through, from the products its catalogue entry lists:
 * "subscription" when it lists both the monthly-charged-yearly and the yearly-20 subscriptions,
 * "subscription-triple" when it lists the monthly, quarterly and yearly ones, else "one-time";
 * "not-initialized" while the catalogue is not open.
 */
public class InAppConfig {

    public static String getInAppType(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        if (!dm.isStoreOpen())
            return "not-initialized";
        if (dm.getDictionaryNameL() != null && dm.getDictionaryNameM() != null)
            return "subscription";
        if (dm.getDictionaryNameN() != null && dm.getDictionaryNameO() != null && dm.getDictionaryNameK() != null)
            return "subscription-triple";
        return "one-time";
    }

    public static String getDialogTag(Context context) {
        switch (getInAppType(context)) {
            case "subscription":
                return SubscriptionFragment.TAG;
            case "subscription-triple":
                return SubscriptionTripleFragment.TAG;
            default:
                return BuyFragment.TAG;
        }
    }
}
