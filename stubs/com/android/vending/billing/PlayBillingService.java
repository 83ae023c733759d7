package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, the service that
 * com.fenlerel.billing.BillingHelper talks to on a device. It answers unpaid:
 * billing is supported, prices come from the product list below, nothing is
 * owned, and every purchase ends without payment. Only a test's own call to
 * setOwned marks a product owned.
 */
public final class PlayBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The store's product list: sku, type ("inapp" or "subs"), price, price in micro-units, currency. */
    private static final String[][] PRODUCTS = {
            {"sample_full", "inapp", "$4.99", "4990000", "USD"},
            {"sample_monthly", "subs", "$0.99", "990000", "USD"},
            {"sample_quarterly", "subs", "$2.49", "2490000", "USD"},
            {"sample_yearly", "subs", "$7.99", "7990000", "USD"},
    };

    /** Owned products (sku to type); filled only by a test's call to setOwned. */
    private static final Map<String, String> owned = new HashMap<String, String>();

    private PlayBillingService() {
    }

    private static String[] find(String sku) {
        for (String[] p : PRODUCTS)
            if (p[0].equals(sku))
                return p;
        return null;
    }

    public static int isBillingSupported(String itemType) {
        return RESULT_OK;
    }

    /** Listings of the given skus of the given type: rows of sku, price, price in micro-units, currency. */
    public static synchronized List<String[]> getSkuDetails(String itemType, List<String> skus) {
        List<String[]> res = new ArrayList<String[]>();
        for (String sku : skus) {
            String[] p = find(sku);
            if (p != null && p[1].equals(itemType))
                res.add(new String[]{p[0], p[2], p[3], p[4]});
        }
        return res;
    }

    /** Skus of the given type the user owns. */
    public static synchronized List<String> getPurchases(String itemType) {
        List<String> res = new ArrayList<String>();
        for (Map.Entry<String, String> e : owned.entrySet())
            if (e.getValue().equals(itemType))
                res.add(e.getKey());
        return res;
    }

    /** The purchase dialog: it never takes a payment. */
    public static synchronized int buy(String sku, String itemType) {
        String[] p = find(sku);
        if (p == null || !p[1].equals(itemType))
            return RESULT_ITEM_UNAVAILABLE;
        if (owned.containsKey(sku))
            return RESULT_ITEM_ALREADY_OWNED;
        return RESULT_USER_CANCELED;
    }

    /** For tests only: marks a listed product owned (or no longer owned). */
    public static synchronized void setOwned(String sku, boolean isOwned) {
        String[] p = find(sku);
        if (p == null)
            throw new IllegalArgumentException("Not in the product list: " + sku);
        if (isOwned)
            owned.put(sku, p[1]);
        else
            owned.remove(sku);
    }
}
