package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.monetization.AnalyticsLogger;

public class RateDialogFragment extends DialogFragment {
    /**
     * Set only by the rate button; dismiss reads it to tell a dismissal after rating from any
     * other dismissal.
     */
    private boolean rated;

    private void openMarketPage() {
        AnalyticsLogger.logSimpleEvent(this.getActivity(), "Rate_Dialog_Rate");

        Intent marketIntent = new Intent(Intent.ACTION_VIEW);

        marketIntent.setData(
                Uri.parse("market://details?id=" +
                        MSDictApp.wrapForDialog(this.getActivity()).getPackageName())
        );

        try {
            startActivity(marketIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        if (!rated)
            AnalyticsLogger.logSimpleEvent(this.getActivity(), "Rate_Dialog_Dismiss_No_Rate");

        super.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(AppResources.Layouts.rate_dialog, container, false);
        Button rateNow = root.findViewById(AppResources.ViewIds.rate_now);
        Button notNow = root.findViewById(AppResources.ViewIds.not_now);

        rated = false;

        rateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This must be set before dismiss() below, or dismiss would log the no-rate event.
                rated = true;

                dismiss();
                openMarketPage();
                RatePromptHelper.suppressRatePrompt();
            }
        });

        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return root;
    }
}
