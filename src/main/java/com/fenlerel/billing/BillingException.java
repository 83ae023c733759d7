/*
 * Wraps a BillingResult in a checked exception; all four constructors funnel into the last one,
 * which takes the exception message from the result and keeps the result for getResult.
 */
package com.fenlerel.billing;

public class BillingException extends Exception {
    BillingResult result;

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public BillingException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    public BillingException(BillingResult r) {
        this(r, null);
    }
    public BillingException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingResult getResult()
    {
    	return result;
    }
}
