/*
 * Wraps PlayBillingService calls in a listener-based billing API. startSetup must succeed first:
 * it sets setupDone and records whether subscriptions are supported, and queryInventoryAsync and
 * the purchase flows throw IllegalStateException without it. Only one async operation may be
 * pending at a time, tracked by asyncInProgress and asyncOperation. A purchase stores its request
 * code, item type and listener, then posts a synthetic activity result to the main thread, where
 * handleActivityResult consumes that state and reports the Purchase.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.PlayBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper: sets up the connection to the Play billing service, queries the
 * inventory (owned products and store listings) and runs the purchase flows. Results are
 * delivered on the main thread.
 */
public class BillingHelper {
    /**
     * Response codes: 0 is the service's success value; the negative values are the helper's own
     * errors, passed to listeners inside a BillingResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryLoadedListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * Set only after a successful startSetup; checkSetupDone reads it before every query or
     * purchase.
     */
    public boolean setupDone = false;

    private final Context context;
    private final String base64PublicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean subscriptionsSupported;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /**
     * Pending purchase state: set by launchPurchaseFlow and read by handleActivityResult, which
     * clears purchaseListener so each purchase is answered once.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context ctx, String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog)
            Log.d("BillingHelper", msg);
    }

    /**
     * Runs synchronously and calls the listener before returning. If in-app billing is not
     * supported, the service's response code is passed on and setupDone stays false; a failing
     * subscription check only leaves subscriptionsSupported false.
     */
    public void startSetup(OnSetupFinishedListener listener) {
        int response = PlayBillingService.isBillingSupported(ITEM_TYPE_INAPP);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
            return;
        }
        subscriptionsSupported = PlayBillingService.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        setupDone = true;
        logDebug("Setup successful, subscriptions " + (subscriptionsSupported ? "" : "NOT ") + "supported.");
        listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Allows one operation at a time: a second start before endAsyncOperation throws
     * IllegalStateException naming both operations.
     */
    private void flagStartAsync(String operation) {
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void endAsyncOperation() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * The queries run on the calling thread; only the listener call is posted to the main thread,
     * which ends the async operation just before it. Null or empty ids in moreSkus are dropped, so
     * a null list queries store listings with an empty id list.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final OnInventoryLoadedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        final Inventory inventory = new Inventory();
        List<String> skus = new ArrayList<String>();
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!TextUtils.isEmpty(sku))
                    skus.add(sku);

        // Subscriptions go into the same inventory only when setup found them supported.
        queryType(ITEM_TYPE_INAPP, querySkuDetails, skus, inventory);
        if (subscriptionsSupported)
            queryType(ITEM_TYPE_SUBS, querySkuDetails, skus, inventory);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsyncOperation();
                listener.onInventoryLoaded(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Adds every owned id of the type as a Purchase; store listings are fetched only when
     * querySkuDetails is set. Each listing row is read as id, formatted price, price in
     * micro-units and currency, e.g. a third field of "990000" becomes 990000 micros.
     */
    private void queryType(String itemType, boolean querySkuDetails, List<String> skus, Inventory inventory) {
        for (String sku : PlayBillingService.getPurchases(itemType))
            inventory.addPurchase(new Purchase(itemType, sku));
        if (!querySkuDetails)
            return;
        for (String[] d : PlayBillingService.getSkuDetails(itemType, skus))
            inventory.addSkuDetails(new SkuDetails(d[0], d[1], Long.parseLong(d[2]), d[3]));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    final OnPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        // Checked before flagStartAsync, so an unsupported subscription is reported at once
        // without marking an operation in progress.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);

        // Stored before the result is posted, because handleActivityResult matches on requestCode
        // and needs the item type and listener.
        this.requestCode = requestCode;
        this.purchasingItemType = itemType;
        this.purchaseListener = listener;

        // The purchase screen of the billing service answers like an activity result
        final Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", PlayBillingService.buy(sku, itemType));
        data.putExtra("INAPP_PURCHASE_SKU", sku);
        final int code = requestCode;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(code, Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * Returns false when the code is not the pending purchase's or no purchase is pending, so
     * callers can pass other results on. A missing RESPONSE_CODE counts as 0; success needs
     * RESULT_OK, response 0 and a non-null id, otherwise the listener gets the response code and a
     * null Purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;

        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsyncOperation();

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String sku = data.getStringExtra("INAPP_PURCHASE_SKU");
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && sku != null) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchasingItemType, sku));
        } else {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase did not complete."), null);
        }
        return true;
    }
}
