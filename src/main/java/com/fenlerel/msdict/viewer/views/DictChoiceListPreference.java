/*
 * Each time the dialog is prepared, fills the ListPreference with the apps found by
 * TTTReceiver.queryTargetReceivers. App labels become the entries and package names the stored
 * values. A neutral button calls the registered market search listener.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the installed MSDict dictionary that answers tap-to-translate; its dialog also offers
 * a market search for more dictionaries.
 */
public class DictChoiceListPreference extends ListPreference {

    public interface OnMarketSearchListener {
        void openMarketSearch();
    }

    private OnMarketSearchListener marketSearchListener;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMarketSearchListener(OnMarketSearchListener listener) {
        marketSearchListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        PackageManager pm = getContext().getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        List<CharSequence> packages = new ArrayList<>();
        for (ResolveInfo target : TTTReceiver.queryTargetReceivers(getContext())) {
            // Null results and ones without activityInfo are skipped, and a package with several
            // receivers is listed once.
            if (target == null || target.activityInfo == null || packages.contains(target.activityInfo.packageName))
                continue;
            labels.add(target.activityInfo.applicationInfo.loadLabel(pm));
            packages.add(target.activityInfo.packageName);
        }
        // Set before calling super, which builds the single-choice list from them; labels and
        // packages stay the same length and order.
        setEntries(labels.toArray(new CharSequence[0]));
        setEntryValues(packages.toArray(new CharSequence[0]));

        super.onPrepareDialogBuilder(builder);

        // Like other alert buttons, the neutral button closes the dialog without storing a value;
        // with no listener set it only closes.
        builder.setNeutralButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (marketSearchListener != null)
                    marketSearchListener.openMarketSearch();
            }
        });
    }
}
