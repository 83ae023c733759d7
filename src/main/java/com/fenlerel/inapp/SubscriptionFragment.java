/*
 * Shows a dialog with one button per purchase type from getPurchaseTypes. The buttons stay hidden
 * behind a progress bar until BillingManager.initialize reports that loading is done, and are then
 * labelled with each product's price. A click logs an analytics event and hands the type to the
 * host's purchaseDefault; closing without a click logs a close event instead. Subclasses change
 * the offered types and labels by overriding getPurchaseTypes and getLabel.
 */
package com.fenlerel.inapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BaseBillingActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;

/**
 * The subscription page: one button per subscription period with its store price. Closing it
 * while the trial is over and the dictionary is not licensed closes the activity, as the buy page does.
 */
public class SubscriptionFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = SubscriptionFragment.class.getCanonicalName();

    /**
     * Where the page was opened from, read from the "comes-from" argument and used in the
     * analytics event names; null without arguments.
     */
    private String comesFrom;
    /**
     * True once any button was pressed; reset with each new view so onDismiss logs a close event
     * only when nothing was chosen.
     */
    private boolean clicked;
    private ProgressBar progress;
    private Button[] buttons;

    /**
     * Overridable list of offered types; each becomes one button, in this order.
     */
    protected BillingManager.PurchaseType[] getPurchaseTypes() {
        return new BillingManager.PurchaseType[]{
                BillingManager.PurchaseType.SubscriptionMonthChargedYearly,
                BillingManager.PurchaseType.SubscriptionYearly20};
    }

    protected String getLabel(BillingManager.PurchaseType type) {
        return type == BillingManager.PurchaseType.SubscriptionMonthChargedYearly ? "Monthly, billed yearly" : "Yearly";
    }

    /** The product bought for the type, as BillingManager.startPurchaseFlow picks it. */
    private String getSku(BillingManager.PurchaseType type) {
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        // While the bulk promo applies, each period uses its promo product rather than the regular
        // one, e.g. SubscriptionYearly20 gives getDictionaryNameR instead of getDictionaryNameM.
        boolean promo = Notificator.shouldShowBulkPromo(getActivity());
        switch (type) {
            case SubscriptionMonthChargedYearly:
                return promo ? dm.getDictionaryNameQ() : dm.getDictionaryNameL();
            case SubscriptionYearly20:
                return promo ? dm.getDictionaryNameR() : dm.getDictionaryNameM();
            case SubscriptionMonthly:
                return promo ? dm.getDictionaryNameS() : dm.getDictionaryNameN();
            case SubscriptionQuarterly:
                return promo ? dm.getDictionaryNameT() : dm.getDictionaryNameO();
            case SubscriptionYearly:
                return promo ? dm.getDictionaryNameP() : dm.getDictionaryNameK();
            default:
                return dm.getSearchTitle(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            comesFrom = getArguments().getString("comes-from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(getActivity());
        title.setText(AppResources.Strings.label_go_premium);
        layout.addView(title);

        progress = new ProgressBar(getActivity());
        layout.addView(progress);

        BillingManager.PurchaseType[] types = getPurchaseTypes();
        buttons = new Button[types.length];
        for (int i = 0; i < types.length; i++) {
            buttons[i] = new Button(getActivity());
            buttons[i].setText(getLabel(types[i]));
            // The tag carries the purchase type, which onPricesLoaded and onClick read back from
            // the button.
            buttons[i].setTag(types[i]);
            buttons[i].setOnClickListener(this);
            // Invisible rather than gone, so the buttons keep their space in the layout until
            // prices arrive.
            buttons[i].setVisibility(View.INVISIBLE);
            layout.addView(buttons[i]);
        }
        clicked = false;
        return layout;
    }

    private void onPricesLoaded() {
        progress.setVisibility(View.GONE);
        for (Button button : buttons) {
            BillingManager.PurchaseType type = (BillingManager.PurchaseType) button.getTag();
            // Without a price the button shows only its label.
            String price = BillingManager.getSkuPrice(getSku(type));
            button.setText(price != null ? getLabel(type) + ": " + price : getLabel(type));
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // Runs on every resume. isAdded guards the views in case the fragment is no longer
        // attached when the callback runs, and the result is forwarded to the host activity
        // whenever it is itself a BillingCallback.
        BillingManager.initialize(activity, new BillingManager.BillingCallback() {
            @Override
            public void onLoaded(String activeSku) {
                if (isAdded())
                    onPricesLoaded();
                if (activity instanceof BillingManager.BillingCallback)
                    ((BillingManager.BillingCallback) activity).onLoaded(activeSku);
            }

            @Override
            public void onPurchased(String subscriptionPeriod) {
            }
        });
    }

    /**
     * The host activity must be a BaseBillingActivity, or the cast fails.
     */
    @Override
    public void onClick(View v) {
        clicked = true;
        AnalyticsLogger.logSimpleEvent(getActivity(), BuyFragment.clickEventName(comesFrom));
        ((BaseBillingActivity) getActivity()).purchaseDefault((BillingManager.PurchaseType) v.getTag());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and then nothing is logged or
        // checked.
        if (activity == null)
            return;
        if (!clicked)
            AnalyticsLogger.logSimpleEvent(activity, BuyFragment.closeEventName(comesFrom));
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        RegistrationManager rm = RegistrationManager.getInstance(activity);
        // Finishes the activity only when a dictionary is open, access to its index range is
        // denied and no trial days remain.
        if (dm.getCurrentName() != null && !rm.checkAccess(dm.getMinIndex(), dm.getMaxIndex()) && rm.getTrialDays() <= 0)
            activity.finish();
    }
}
