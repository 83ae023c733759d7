package com.fenlerel.purchase;

import android.content.Context;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Remembers the purchase type the user chose before leaving for a payment page, so the
 * result can be applied to the same product when it comes back.
 */
public class PurchaseSettings {
    private static final String KEY = "purchase-type";

    public static void setPurchaseType(Context context, BillingManager.PurchaseType type) {
        MSDictApp.getBillingPreferences(context).edit().putString(KEY, type.name()).apply();
    }

    public static BillingManager.PurchaseType getPurchaseType(Context context) {
        String name = MSDictApp.getBillingPreferences(context).getString(KEY, null);
        try {
            return name != null ? BillingManager.PurchaseType.valueOf(name) : BillingManager.PurchaseType.OneTime;
        } catch (IllegalArgumentException e) {
            return BillingManager.PurchaseType.OneTime;
        }
    }
}
