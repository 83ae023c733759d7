/*
 * Shares a store link to this app in two ways. The static shareApp sends plain text through the
 * system chooser. The dialog instead shows a grid of the activities that the package manager
 * resolves for shareIntent. Tapping one fills in the subject and text, sends the intent straight
 * to that activity, sets inviteSent and logs an analytics event with the package name. A throttled
 * layout listener resizes the window and the grid columns, and onDismiss logs a separate event if
 * nothing was shared.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareAppDialog extends DialogFragment {
    private View.OnLayoutChangeListener layoutChangeListener;
    private RecyclerView itemsList;
    private AppAdapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * The text is "Download " plus the name, plus the edition, plus the store details URL for this
     * package. For a free build labelled EN-DE it reads "Download EN-DE FREE " followed by the
     * URL.
     */
    public static void shareApp(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject(activity));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(activity));

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(AppResources.Strings.share_app)));
    }
    private Intent shareIntent;
    private ImageButton closeButton;
    private List<ResolveInfo> resolvedApps;
    private CollapsingToolbarLayout imageContainer;

    private LinearLayout outsideContainer;
    private Runnable dismissCallback;
    private boolean inviteSent;
    private CompoundButton hiderButton;
    private CoordinatorShowHideLayout invitesLayout;
    private long lastResizeTime;

    /**
     * Uses the fragment's context and follows the same rules as the static version. A full build
     * uses the app_name string and a single-space edition; any other build uses the dictionary's
     * source label and " FREE ". If reading the name throws, subject stays empty, which gives
     * "Download  FREE " in a free build.
     */
    private String getShareSubject() {
        DictionaryManager dm = DictionaryManager.getInstance(getContext());
        String subject = "";
        String edition = " ";

        dm.isPaidMode();
        if (!MSDictApp.isFullVersion(getActivity())) {
            edition = " FREE ";
        }

        try {
            if (MSDictApp.isFullVersion(getActivity())) {
                subject = getString(AppResources.Strings.app_name);
            } else {
                subject = dm.getSourceLabel();
            }
        } catch (Exception e) {
            // The stack trace is printed only when MSDictApp.isAppNamePlaceholder is set;
            // otherwise the failure goes unreported.
            if (MSDictApp.isAppNamePlaceholder) {
                e.printStackTrace();
            }
        }

        return "Download " + subject + edition;
    }

    /**
     * The subject already ends in a space, so the URL is appended with no separator of its own.
     */
    private String getShareText() {
        String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        return getShareSubject() + url;
    }

    private static String getShareText(Activity activity) {
        String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        return getShareSubject(activity) + url;
    }

    /**
     * Follows the same rules as the instance version, for callers that have only an Activity, such
     * as shareApp.
     */
    private static String getShareSubject(Activity activity) {
        DictionaryManager dm = DictionaryManager.getInstance(activity);
        String subject = "";
        String edition = " ";

        dm.isPaidMode();
        if (!MSDictApp.isFullVersion(activity)) {
            edition = " FREE ";
        }

        try {
            if (MSDictApp.isFullVersion(activity)) {
                subject = activity.getString(AppResources.Strings.app_name);
            } else {
                subject = dm.getSourceLabel();
            }
        } catch (Exception e) {
            if (MSDictApp.isAppNamePlaceholder) {
                e.printStackTrace();
            }
        }

        return "Download " + subject + edition;
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public View rootView;

        public AppViewHolder(View view) {
            super(view);

            rootView = view;
            iconView = (ImageView) view.findViewById(AppResources.ViewIds.imageAppIcon);
            labelView = (TextView) view.findViewById(AppResources.ViewIds.textAppName);
        }
    }

    /**
     * Binds the resolved share targets in list order. It keeps the list reference it receives, so
     * the list must not change without a matching notify call.
     */
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ResolveInfo> apps;
        private PackageManager packageManager;

        public AppAdapter(List<ResolveInfo> apps, PackageManager packageManager) {
            this.apps = apps;
            this.packageManager = packageManager;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppViewHolder appViewHolder = (AppViewHolder) holder;
            ImageView iconView = appViewHolder.iconView;
            TextView labelView = appViewHolder.labelView;
            ResolveInfo resolveInfo = apps.get(position);

            labelView.setText(resolveInfo.loadLabel(packageManager));
            iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));

            // The click listener captures the bound position, and it rebuilds the subject and text
            // on every tap.
            appViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityInfo activity = apps.get(position).activityInfo;
                    ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                            activity.name);

                    // The single shareIntent is reused: each tap overwrites its extras and
                    // component and then starts it explicitly, without going through a chooser.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
                    shareIntent.setComponent(name);
                    getActivity().startActivity(shareIntent);
                    inviteSent = true;

                    // Turns the package name into an event parameter: dots become underscores, and
                    // a name longer than 32 characters is cut to its first 31. A 40-character name
                    // therefore yields 31 characters, while one of exactly 32 is kept whole.
                    if (activity.packageName != null) {
                        String packageName = activity.packageName;

                        packageName = packageName.replace('.', '_');
                        if (packageName.length() > 32) {
                            packageName = packageName.substring(0, 31);
                        }
                        AnalyticsLogger.logEvent2(getActivity(), "Invite_Friends_Invite", packageName);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layouts.share_app_item, parent, false);
            return new AppViewHolder(view);
        }
    }

    /**
     * Uses four columns above 440 dp of screen width and three otherwise. It does nothing while
     * the fragment is detached or before the layout manager exists.
     */
    private void updateSpanCount() {
        if (! isAdded() || getResources() == null) {
            return;
        }

        int screenWidth;
        Configuration configuration = getResources().getConfiguration();

        screenWidth = configuration.screenWidthDp;
        if (layoutManager != null) {
            if (screenWidth > 440) {
                layoutManager.setSpanCount(4);
            } else {
                layoutManager.setSpanCount(3);
            }
        }
    }

    /**
     * Width snaps to one of three values: 440 dp above 440 dp, 300 dp above 300 dp, otherwise full
     * width. Height is capped at 566 dp. At density 2.0, a 400 by 700 dp screen gets a 600 by 1132
     * px window.
     */
    public void updateDialogSize() {
		try {
			int screenWidth;
			int screenHeight;
			Configuration configuration = getContext()
					.getResources().getConfiguration();
			float scale = getContext()
					.getResources().getDisplayMetrics().density;
			int dpWidth;
			int dpHeight;
	
			screenWidth = configuration.screenWidthDp;
			screenHeight = configuration.screenHeightDp;
	
			if (screenWidth > 440) {
				dpWidth = Math.round(440 * scale);
			} else if (screenWidth > 300) {
				dpWidth = Math.round(300 * scale);
			} else {
				dpWidth = WindowManager.LayoutParams.MATCH_PARENT;
			}
	
			if (screenHeight > 566) {
				dpHeight = Math.round(566 * scale);
			} else {
				dpHeight = WindowManager.LayoutParams.MATCH_PARENT;
			}
	
			// Also dims what lies behind the dialog and refreshes the column count. A
			// NullPointerException from a missing context, dialog or window is swallowed.
			getDialog().getWindow().setLayout(dpWidth, dpHeight);
			getDialog().getWindow().setDimAmount(0.6f);
			updateSpanCount();
		} catch (NullPointerException npe) {
			// ignore
		}
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastResizeTime = 0;
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // lastResizeTime starts at 0, so the first pass always resizes. After that, with
                // passes 100 ms apart, the next resize comes four passes later, because a gap of
                // exactly 300 ms does not count.
                long now = System.currentTimeMillis();

                // resize at most once every 300 ms
                if (now - lastResizeTime > 300) {
                    lastResizeTime = now;
                    updateDialogSize();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no dialog window, for example when the fragment is not shown as a dialog, there is
        // nothing to style, so the fragment dismisses itself and returns no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        // The animation, background and no-title feature are set before any content view exists;
        // requestFeature must come before that point or the platform throws.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        params.windowAnimations = AppResources.Styles.AnimationScale_Window;
        getDialog().getWindow().setBackgroundDrawableResource(AppResources.DrawableResources.share_dialog_inset);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The layout is inflated with a null parent, so its root layout attributes are not
        // applied; updateDialogSize sets the window size later.
        View dialogView = inflater.inflate(AppResources.Layouts.share_dialog, null, false);

        imageContainer = (CollapsingToolbarLayout) dialogView.findViewById(AppResources.ViewIds.imageContainer);
        invitesLayout = (CoordinatorShowHideLayout) dialogView.findViewById(AppResources.ViewIds.includeInvites);
        outsideContainer = (LinearLayout) dialogView.findViewById(AppResources.ViewIds.linearOutsideContainer);
        closeButton = (ImageButton) dialogView.findViewById(AppResources.ViewIds.buttonClose);
        hiderButton = (CompoundButton) dialogView.findViewById(AppResources.ViewIds.hider);
        itemsList = (RecyclerView) dialogView.findViewById(AppResources.ViewIds.items);

        invitesLayout.setHiderButton(hiderButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        // The list is resolved once and kept when the view is recreated. It holds the activities
        // that can handle shareIntent, queried with no flags.
        if (resolvedApps == null) {
            resolvedApps = getActivity().getPackageManager()
                    .queryIntentActivities(shareIntent, 0);
        }

        // The grid starts with three columns, and updateSpanCount corrects this at once on wide
        // screens.
        layoutManager = new GridLayoutManager(getContext(), 3);

        updateSpanCount();
        itemsList.setLayoutManager(layoutManager);
        adapter = new AppAdapter(resolvedApps, getActivity().getPackageManager());
        itemsList.setAdapter(adapter);
        // Reset for each new view, so the dismiss event reflects only the current showing.
        inviteSent = false;
        dialogView.addOnLayoutChangeListener(layoutChangeListener);

        return dialogView;
    }

    /**
     * Drops the adapter, runs dismissCallback if one is set, and logs the no-invite event when no
     * target was tapped.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        adapter = null;
        if (dismissCallback != null) {
            dismissCallback.run();
        }

        if (! inviteSent) {
            AnalyticsLogger.logSimpleEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
