/*
 * Offers the monthly, quarterly and yearly periods through the parent's page by overriding only
 * the type list and labels; its own TAG lets InAppConfig.getDialogTag tell it apart.
 */
package com.fenlerel.inapp;

import com.fenlerel.billing.BillingManager;

/**
 * The subscription page with three periods: monthly, quarterly and yearly.
 */
public class SubscriptionTripleFragment extends SubscriptionFragment {
    public static final String TAG = SubscriptionTripleFragment.class.getCanonicalName();

    @Override
    protected BillingManager.PurchaseType[] getPurchaseTypes() {
        return new BillingManager.PurchaseType[]{
                BillingManager.PurchaseType.SubscriptionMonthly,
                BillingManager.PurchaseType.SubscriptionQuarterly,
                BillingManager.PurchaseType.SubscriptionYearly};
    }

    @Override
    protected String getLabel(BillingManager.PurchaseType type) {
        switch (type) {
            case SubscriptionMonthly:
                return "Monthly";
            case SubscriptionQuarterly:
                return "Quarterly";
            // Any type other than monthly or quarterly, including SubscriptionYearly, is labelled
            // Yearly.
            default:
                return "Yearly";
        }
    }
}
