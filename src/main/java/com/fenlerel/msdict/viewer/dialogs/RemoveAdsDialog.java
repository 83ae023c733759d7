package com.fenlerel.msdict.viewer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.e.DrawableStyles;

/**
 * The "choice" preference records that the dialog was answered. It is set by the continue button
 * and by any dismissal while attached.
 */
public class RemoveAdsDialog extends ResponsiveDialogFragment {
    public static final String CLASS_NAME = RemoveAdsDialog.class.getCanonicalName();
    private Button removeAdsButton;
    private Button continueWithAdsButton;

    private boolean adsRemoved;


    public static boolean isAdsRemoved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("choice", false);
    }

    private void saveAdsRemovedChoice() {
        // Skipped when detached, as getActivity then returns null.
        if(isAdded()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("choice", true);
            editor.apply();
        }
    }


    @Override
    protected int getLayoutResId() {
        return AppResources.Layouts.remove_ads;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            adsRemoved = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView  = super.onCreateView(inflater, container, savedInstanceState);
        removeAdsButton = (Button)parentView.findViewById(AppResources.ViewIds.buttonRemoveAds);
        removeAdsButton.setBackground(DrawableStyles.getBuyButtonBackground(getActivity()));
        continueWithAdsButton = (Button)parentView.findViewById(AppResources.ViewIds.buttonContinueWithAds);

        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged once per dialog, however many taps follow.
                if(!adsRemoved) {
                    AnalyticsLogger.logSimpleEvent(getActivity(),
                            "RemoveAds_Remove_Ads");
                    adsRemoved = true;
                }
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPremiumDialog("Remove_Ads");
                }
                dismiss();
            }
        });

        continueWithAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAdsRemovedChoice();
                dismiss();
            }
        });
        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal while attached stores the choice, including the remove-ads path.
        if (isAdded() && !isAdsRemoved(getActivity())) {
            saveAdsRemovedChoice();
        }

        // Logged whenever remove was not tapped: continue, back, or tapping outside.
        if(!adsRemoved) {
            AnalyticsLogger.logSimpleEvent(getActivity(),
                    "RemoveAds_Continue_With_Ads");
        }
    }


}
