package com.fenlerel.billing;

/**
 * A product on sale, as the card checkout needs it: price in micro-units, currency and product id.
 */
public interface InAppProduct {
    long getPriceMicros();

    String getCurrency();

    String getProductId();
}
