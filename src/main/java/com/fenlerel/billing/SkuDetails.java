/*
 * Immutable store listing built by BillingHelper.queryType from one row of service details; as an
 * InAppProduct its product id is the same sku that getSku returns.
 */
package com.fenlerel.billing;

/**
 * Store listing of a product: its id, formatted price, price in micro-units and currency.
 */
public class SkuDetails implements InAppProduct {
    private final String sku;
    private final String price;
    private final long priceMicros;
    private final String currency;

    public SkuDetails(String sku, String price, long priceMicros, String currency) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public long getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getProductId() {
        return sku;
    }

    /**
     * Only the id and formatted price; micros and currency are left out of the text.
     */
    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
