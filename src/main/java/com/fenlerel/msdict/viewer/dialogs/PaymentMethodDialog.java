/*
 * Lets the user choose a payment method from a list that getAvailablePaymentMethods derives from
 * the remote payment_method value. newInstance stores that list in the fragment arguments, and
 * onCreate reads it back into methods. onCreateView then shows only the card and Google options
 * the list allows. A card tap hands off to the hosting BaseBillingActivity, a Google tap starts a
 * purchase through BillingManager, and either tap then dismisses the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.purchase.PurchaseSettings;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BaseBillingActivity;

import java.util.ArrayList;

public class PaymentMethodDialog extends ResponsiveDialogFragment implements View.OnClickListener {
    public static final String CLASS_NAME = PaymentMethodDialog.class.getCanonicalName();
    private ArrayList<String> methods;
    private LinearLayout googleOption;
    private LinearLayout cardOption;

    public static PaymentMethodDialog newInstance(ArrayList<String> methods) {
        PaymentMethodDialog dialog = new PaymentMethodDialog();
        Bundle args = new Bundle();

        args.putStringArrayList("payment-methods", methods);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A linear equals search. A null list or null key returns false, and a null entry never
     * matches.
     */
    private boolean hasMethod(String methodToFind) {
        if (methods == null || methodToFind == null) {
            return false;
        }

        for (String method : methods) {
            if (methodToFind.equals(method)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits the remote value on hyphens and keeps known tokens in their given order. For
     * "card-google" it returns [card, google] on API 21 or higher and only [google] below that.
     * Unknown tokens are dropped, repeats are kept, and an empty value gives an empty list.
     */
    public static ArrayList<String> getAvailablePaymentMethods() {
        ArrayList<String> methods = new ArrayList<>();
        String remoteConfigMethods = FirebaseRemoteConfig.getInstance().getString("payment_method");

        if (! TextUtils.isEmpty(remoteConfigMethods)) {
            String[] remoteConfigMethodsArray = remoteConfigMethods.split("-");
            for (String method : remoteConfigMethodsArray) {
                if ("google".equals(method)) {
                    methods.add(method);
                } else if ("card".equals(method) && isCardSupported()) {
                    methods.add(method);
                }
            }
        }

        return methods;
    }

    public static boolean isCardSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The API level is checked again here, so the card option stays hidden below API 21 whatever
     * list was passed to newInstance.
     */
    private boolean isCardAvailable() {
        return hasMethod("card") && isCardSupported();
    }

    private boolean isGoogleAvailable() {
        return hasMethod("google");
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.Layouts.payment_method_dialog;
    }

    /**
     * Always uses the capped-size window, so this dialog never switches to the base class's
     * bottom-sheet layout on single-pane screens.
     */
    @Override
    protected void updateLayout() {
        applyDialogSize();
    }

    /**
     * On larger screens applyDialogSize caps the dialog at 350 by 200 dp; on a screen smaller than
     * a cap, that axis matches its parent.
     */
    @Override
    protected int getMaxHeightDp() {
        return 200;
    }

    @Override
    protected int getMaxWidthDp() {
        return 350;
    }

    @Override
    public void onClick(View v) {
        if (v == cardOption) {
            ((BaseBillingActivity) getActivity()).openCardPayment();
        } else if (v == googleOption) {
            // The host activity itself is passed as the purchase callback, so a host that does not
            // implement BillingManager.BillingCallback fails here before any purchase starts. The
            // card branch above also requires the host to be a BaseBillingActivity.
            if (! (getActivity() instanceof BillingManager.BillingCallback)) {
                throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements BillingUtils.BillingListener.");
            }

            // An IllegalStateException from the purchase call is shown as a long toast rather than
            // propagated, and the dialog is still dismissed below.
            try {
                BillingManager.purchaseOfType(getActivity(), false, (BillingManager.BillingCallback) getActivity(), PurchaseSettings.getPurchaseType(getActivity()));
            } catch (IllegalStateException ise) {
                Toast.makeText(getActivity(), ise.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // methods is read before super.onCreate, so it is ready when onCreateView decides which
        // options to show.
        if (getArguments() != null && getArguments().containsKey("payment-methods")) {
            methods = getArguments().getStringArrayList("payment-methods");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            cardOption = (LinearLayout) view.findViewById(AppResources.ViewIds.linearPaymentCard);
            googleOption = (LinearLayout) view.findViewById(AppResources.ViewIds.linearPaymentGoogle);
        }

        if (cardOption != null) {
            cardOption.setOnClickListener(this);

            if (! isCardAvailable()) {
                cardOption.setVisibility(View.GONE);
            } else {
                cardOption.setVisibility(View.VISIBLE);
            }
        }
        
        if (googleOption != null) {
            googleOption.setOnClickListener(this);

            if (! isGoogleAvailable()) {
                googleOption.setVisibility(View.GONE);
            } else {
                googleOption.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
}
