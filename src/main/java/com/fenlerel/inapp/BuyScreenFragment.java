package com.fenlerel.inapp;

import android.app.Dialog;
import android.view.ViewGroup;

import com.fenlerel.msdict.viewer.dialogs.BuyFragment;

/**
 * The buy page as a full screen, for the actions that open it on their own
 * (article popup, notifications, start-up).
 */
public class BuyScreenFragment extends BuyFragment {

    private void fillScreen() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void resizeDialog() {
        fillScreen();
    }

    @Override
    public void applyWindowLayout() {
        fillScreen();
    }
}
