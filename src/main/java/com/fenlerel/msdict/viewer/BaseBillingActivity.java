/*
 * Drives in-app purchasing for a subclass activity and keeps the app's local subscription and
 * premium flags in step with billing results. Purchases are queried on first creation and again
 * after the activity returns from the background. Purchase codes reported back through the
 * BillingCallback methods are mapped to MSDictApp flags, and updateUi runs after each change. A
 * purchase starts in purchaseDefault, which saves the purchase type and then either launches the
 * single available payment method or shows a chooser. handlePurchaseResult interprets result data
 * carrying a PayWithCardWebActivity.PurchaseResult.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.purchase.PurchaseSettings;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseBillingActivity extends BaseThemedActivity implements BillingManager.BillingCallback {

    /**
     * Set in onStop and cleared in every onResume, so it is true only during the first resume
     * after the activity was stopped.
     */
    private boolean pendingPurchaseCheck = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips the query when the activity is recreated from saved state, so a restore does not
        // start another purchase lookup.
        if (savedInstanceState == null && shouldAutoRegister()) {
            queryPurchases();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks purchases only for users already recorded as subscribed, so a subscription
        // that lapsed while the app was in the background is noticed on return.
        if (pendingPurchaseCheck && MSDictApp.isSubscribedUser(this)) {
            queryPurchases();
        }
        pendingPurchaseCheck = false;
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so that the next onResume knows the activity went through a
        // stop.
        pendingPurchaseCheck = true;
        super.onStop();
    }

    protected void queryPurchases() {
        // Passes this activity both as the context and as the callback, so results arrive through
        // the BillingCallback methods below.
        BillingManager.initialize(this, this);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only RESULT_OK is examined, so any other result code produces no message. Response code 0 is
     * success and 6 is reported as a billing error. Any other code is ignored, including the -1
     * used when RESPONSE_CODE is missing. Every failure text collected here ends in
     * resolveThemeName.
     */
    protected void handlePurchaseResult(int resultCode, Intent data) {
        String msg = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                switch (responseCode) {
                    case 0: {
                        if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                            Serializable serializable = data.getSerializableExtra("INAPP_PURCHASE_DATA");
                            if (serializable != null && serializable instanceof PayWithCardWebActivity.PurchaseResult) {
                                PayWithCardWebActivity.PurchaseResult purchaseResult = (PayWithCardWebActivity.PurchaseResult) serializable;
                                if (!TextUtils.isEmpty(purchaseResult.transactionId)) {
                                    // Records the transaction id with AppConfig before the
                                    // purchase type is reapplied and the subscription hooks fire.
                                    AppConfig.getInstance().registerTransaction(purchaseResult.transactionId);

                                    // Re-enters purchaseDefault with the type saved by the earlier
                                    // purchaseDefault call, which stores it again and goes through
                                    // payment method selection.
                                    purchaseDefault(PurchaseSettings.getPurchaseType(this));


                                    // force update
                                    onSubscribed();
                                    onSubscriptionChanged();

                                } else {
                                    msg = "No transaction id";
                                }
                            } else {
                                msg = "Cannot cast serializable";
                            }
                        } else {
                            msg = "No purchase data.";
                        }
                        break;
                    }
                    case 6: {
                        msg = "Billing error.";
                        break;
                    }
                }
            } else {
                msg = "No response data";
            }
        }
        if (msg != null)
            resolveThemeName(msg);
    }

    /**
     * INAPP_NONE revokes a locally recorded subscription, and the subscription codes set it if it
     * is not already set. The one-time and other codes confirm premium with BillingManager and
     * store the "registered" preference. Unknown codes change nothing, and updateUi runs in every
     * case.
     */
    @Override
    public void onLoaded(String purchase) {
        boolean registered = true;
        switch (purchase) {
            case "INAPP_NONE":
                if (MSDictApp.isSubscribedUser(this)) {
                    MSDictApp.setSubscribed(false, this);
                    onPurchasesCleared();
                    // After the flag is cleared, the dictionary store is reset; if it is not open
                    // afterwards, its first task is started.
                    DictionaryManager.getInstance(this).resetStore();
                    if (!DictionaryManager.getInstance(this).isStoreOpen()) {
                        DictionaryManager.getInstance(this).startFirstTask();
                    }
                }
                break;
            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                if (!MSDictApp.isSubscribedUser(this)) {
                    MSDictApp.setSubscribed(true, this);
                }
                break;
            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER": {
                // Only this group writes the "registered" preference: true when BillingManager
                // confirms premium, false otherwise.
                if (BillingManager.checkPremium(this)) {
                    checkSubscription();
                    // Recording the purchase is best effort; any exception from AppConfig is
                    // swallowed so that the preference below is still written.
                    try {
                        AppConfig.getInstance().recordPurchase("inapp");
                    } catch (Exception e) {
                        // ignored
                    }
                } else {
                    registered = false;
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("registered", registered);
                editor.apply();
                break;
            }
            default:
                break;
        }
        updateUi();
    }

    @Override
    public void onPurchased(String type) {
        switch (type) {
            case "subscription":
            case "subscription-triple":
                MSDictApp.setSubscribed(true, this);
                updateUi();
                onSubscribed();
                onSubscriptionChanged();
                break;
            case "one-time":
                MSDictApp.setPremium(true, this);
                AppConfig.getInstance().recordPurchase("inapp");
                updateUi();
                break;
        }
    }

    protected abstract void onSubscriptionChanged();

    protected abstract void onSubscribed();

    protected abstract void updateUi();

    protected abstract void onSubscriptionActive();

    protected abstract void onPurchasesCleared();

    /**
     * Decides whether onCreate queries purchases on a fresh start.
     */
    protected abstract boolean shouldAutoRegister();

    /**
     * Optional hooks that do nothing here; subclasses override the ones they need.
     */
    protected void onBillingUnavailable() {
    }

    protected void onPurchaseCanceled() {
    }

    protected void onPurchaseFailed() {
    }

    protected void onInventoryFailed() {
    }

    protected void onPurchasePending() {
    }

    protected boolean isPremiumScreen() {
        return false;
    }

    /**
     * Prefixes msg with a localized error text, logs the result as an analytics event and shows it
     * in a dialog.
     */
    protected void resolveThemeName(final String msg) {
        final String m = getString(AppResources.Strings.alipay_payment_error_msg) + ": " + msg;
        // The event name is the message with spaces and colons turned into underscores, so a tail
        // of ": No purchase data." becomes "__No_purchase_data.".
        AnalyticsLogger.logSimpleEvent(this, m.replace(" ", "_").replace(":", "_"));
        // Posted to the UI thread so that callers on any thread can use it; the dialog cannot be
        // cancelled and has only an OK button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseBillingActivity.this)
                        .setMessage(m)
                        .setPositiveButton(AppResources.Strings.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * Runs only when AdPermissions allows it, then reconciles the local premium flag with
     * AppConfig's status once the status check reports back.
     */
    public void checkSubscription() {
        if (AdPermissions.isAllowed(this)) {
            AppConfig.checkStatus(this, new AppConfig.Listener() {
                @Override
                public void onStatusChanged() {
                    // Remote premium but no local premium: grant premium locally and notify the
                    // subclass. Remote not premium but local premium: ask AppConfig to refresh
                    // instead of clearing the local flag here. Matching states do nothing.
                    if (AppConfig.getInstance().isPremium() && !MSDictApp.isPremiumUser(BaseBillingActivity.this)) {
                        MSDictApp.setPremium(true, BaseBillingActivity.this);
                        onSubscriptionActive();
                    } else if (!AppConfig.getInstance().isPremium() && MSDictApp.isPremiumUser(BaseBillingActivity.this)) {
                        AppConfig.getInstance().refreshStatus();
                    }
                }
            });
        }
    }

    protected void startBillingFlow(BillingManager.PurchaseType purchaseType) {
        try {
            // The second argument is true when RegistrationManager reports zero or fewer trial
            // days.
            BillingManager.purchaseOfType(this,
                    RegistrationManager.getInstance(this).getTrialDays() <= 0,
                    this,
                    purchaseType
            );
        } catch (IllegalStateException e) {
            // An IllegalStateException from billing is shown to the user as a long toast instead
            // of propagating.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void startBillingFlow() {
        // Goes straight to billing, bypassing the payment method choice that purchaseDefault
        // offers.
        startBillingFlow(BillingManager.PurchaseType.OneTime);
    }

    public void purchaseOneTime() {
        // Unlike startBillingFlow(), this goes through payment method selection.
        purchaseDefault(BillingManager.PurchaseType.OneTime);
    }

    public void openCardPayment(){
        Intent i = new Intent(BaseBillingActivity.this,
                PayWithCardWebActivity.class);
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);
        // Request code 4101 is handed back with this activity's result.
        startActivityForResult(i, 4101);
    }

    /**
     * Dispatches on the method string; null and unrecognised methods do nothing.
     */
    public void startPurchase(String selectedMethod, BillingManager.PurchaseType purchaseType) {
            if(selectedMethod != null) {
                switch (selectedMethod) {
                    case "google":
                        startBillingFlow(purchaseType);
                        break;
                    case "card":
                        // Last case, so no break is needed.
                        openCardPayment();
                }
        }
    }

    public void showDictionaryList(final ArrayList<String> paymentMethods){
        // The Handler is bound to the calling thread's Looper, so the dialog is added after the
        // current call returns. commitAllowingStateLoss avoids an exception if the activity state
        // has already been saved.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(PaymentMethodDialog.newInstance(paymentMethods), PaymentMethodDialog.CLASS_NAME);
                ft.commitAllowingStateLoss();
            }
        });
    }

    public void purchaseDefault(BillingManager.PurchaseType purchaseType) {
        // The type is saved first because handlePurchaseResult later reads it back through
        // PurchaseSettings.getPurchaseType.
        PurchaseSettings.setPurchaseType(this, purchaseType);
        ArrayList<String> paymentMethods = PaymentMethodDialog.getAvailablePaymentMethods();
        // Exactly one method starts at once. Zero or several methods open the PaymentMethodDialog,
        // which receives an empty list in the zero case.
        if(paymentMethods.size() == 1){
            startPurchase(paymentMethods.get(0), purchaseType);
        } else {
            showDictionaryList(paymentMethods);
        }
    }

    public void showRedeemDialog(boolean closeOnExit) {
        final AppConfig appConfig = AppConfig.getInstance();
        // Nothing is shown while AppConfig is missing or already registered.
        if (appConfig == null || appConfig.isRegistered())
            return;
        // Any earlier RedeemDialog is removed in its own committed transaction before the new one
        // is shown under the same tag.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
        final RedeemDialog redeemDialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putBoolean("closeOnExit", closeOnExit);
        redeemDialog.setArguments(args);
        // On dismissal the activity finishes when AppConfig is activated but this dialog redeemed
        // nothing; closeOnExit is only passed to the dialog in its arguments.
        redeemDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AppConfig.getInstance().isActivated() && !redeemDialog.isRedeemed()) {
                    finish();
                }
            }
        });
        redeemDialog.show(getSupportFragmentManager(), "RedeemDialog");
    }

}
