/*
 * Hosts a subclass layout in an untitled dialog with a transparent background and keeps the dialog
 * window sized to the screen. A layout-change listener on the inflated root calls updateLayout on
 * each layout pass. By default, multi-pane screens get a window capped at getMaxWidthDp by
 * getMaxHeightDp, and other screens get a bottom-anchored window sized to the screen. The listener
 * is created in onCreate, attached in onCreateView and removed in onStop, so onCreate must run
 * before the view is built.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.viewer.AppResources;

public abstract class ResponsiveDialogFragment extends DialogFragment {
    private DialogInterface.OnDismissListener dismissListener;
    private View.OnLayoutChangeListener layoutChangeListener;

    protected abstract int getLayoutResId();

    /**
     * These dp caps are scaled to pixels by applyDialogSize. Subclasses can override them, as
     * PaymentMethodDialog does with 350 by 200.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    protected int getMaxWidthDp() {
        return 400;
    }

    /**
     * Comes from a boolean resource, so the value can differ by configuration qualifier such as
     * screen width.
     */
    protected boolean isMultiPane() {
        return getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    protected void updateLayout() {
        if (isMultiPane()) {
            applyDialogSize();
        } else {
            applyBottomSheetLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                updateLayout();
            }
        };
    }

    /**
     * Each axis is capped only when the screen exceeds the cap. With the 400 by 650 dp defaults
     * and density 2.0, a 360 by 640 dp screen fits on both axes, so the window is MATCH_PARENT
     * both ways. An 800 by 1280 dp screen gets an 800 by 1300 px window.
     */
    public void applyDialogSize() {
        try {
            int screenWidth;
            int screenHeight;
            Configuration configuration = getResources().getConfiguration();
            float scale = getResources().getDisplayMetrics().density;
            int dpWidth;
            int dpHeight;
    
            screenWidth = configuration.screenWidthDp;
            screenHeight = configuration.screenHeightDp;
    
            if (screenWidth > getMaxWidthDp()) {
                dpWidth = Math.round(getMaxWidthDp() * scale);
            } else {
                dpWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            }
    
            if (screenHeight > getMaxHeightDp()) {
                dpHeight = Math.round(getMaxHeightDp() * scale);
            } else {
                dpHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            }
    
            // getDialog() or its window is null when no dialog is showing. The resulting
            // NullPointerException is swallowed and the size is left unchanged.
            getDialog().getWindow().setLayout(dpWidth, dpHeight);
        } catch (NullPointerException npe) {
            // ignore
        }
    }

    /**
     * In full-screen mode the window matches its parent. Otherwise it is sized to the screen's dp
     * dimensions times density, so 360 by 640 dp at density 3.0 gives 1080 by 1920 px. Either way
     * the window sits at the bottom.
     */
    public void applyBottomSheetLayout() {
        try {
            if(AdPermissions.isFullScreenMode())
            {
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
            else {
                int screenWidth;
                int screenHeight;
                Configuration configuration = getResources().getConfiguration();
                float scale = getResources().getDisplayMetrics().density;
                int dpWidth;
                int dpHeight;

                screenWidth = configuration.screenWidthDp;
                screenHeight = configuration.screenHeightDp;

                dpWidth = Math.round(screenWidth * scale);
                dpHeight = Math.round(screenHeight * scale);

                getDialog().getWindow().setLayout(dpWidth, dpHeight);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException npe) {
            // ignore
        }
    }

    /**
     * The empty RelativeLayout is only initial content; the view returned by onCreateView replaces
     * it. The transparent window background means only the inflated layout's own background is
     * visible.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.addOnLayoutChangeListener(layoutChangeListener);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Detaching the listener here keeps layout passes after the fragment stops from calling
     * updateLayout.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
