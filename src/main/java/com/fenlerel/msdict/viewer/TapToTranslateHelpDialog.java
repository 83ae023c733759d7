/*
 * Shows a help dialog for the tap-to-translate lookup and routes its controls: close, open
 * settings, continue to the pending word, or disable the feature. newInstance stores the word or
 * link, the continue mode and a show flag as arguments, which onClick and onCreateView read later.
 * onCreate builds a layout listener that onCreateView attaches to the root view and onStop
 * removes. Each layout pass resizes the window according to the multi-pane resource. A remote
 * config value chooses between action buttons and a settings link, and showing the buttons marks
 * the help as seen.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class TapToTranslateHelpDialog extends DialogFragment implements View.OnClickListener {
	public static final String TAG = TapToTranslateHelpDialog.class.getCanonicalName();
	
	private RelativeLayout layoutTop;
	private ImageView closeButton;
	private TextView titleText;
	private ImageView explanationImage;
	private LinearLayout buttonsLayout;
	private Button disableButton;
	private Button continueButton;
	private TextView settingsText;
	
	private DialogInterface.OnDismissListener dismissListener;
	
	private View.OnLayoutChangeListener layoutChangeListener;
	
	public static TapToTranslateHelpDialog newInstance(String word, String continueTo, boolean show) {
		TapToTranslateHelpDialog dialog = new TapToTranslateHelpDialog();
		
		Bundle args = new Bundle();
		args.putString("word-or-href", word);
		args.putString("continue", continueTo);
		args.putBoolean("show", show);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	/**
	 * Returns true until markHelpShown stores the flag in the default preferences, which only the
	 * button branch of onCreateView does.
	 */
	public static boolean shouldShowHelp(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return !sp.getBoolean("lookup-help-shown", false);
	}
	
	private void markHelpShown(Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("lookup-help-shown", true);
		edit.apply();
	}
	
	private boolean isMultiPaneLayout() {
		return getResources().getBoolean(AppResources.Booleans.multi_pane_layout);
    }
	
	/**
	 * Caps the window at 400 dp wide and 650 dp tall, or 600 when the MSDictApp check is true,
	 * once the screen exceeds those sizes. dp is converted to pixels with the density, so density
	 * 2 on a 480 dp wide screen gives 800 px. Smaller screens get MATCH_PARENT. A
	 * NullPointerException, such as when there is no dialog or activity, is swallowed and the size
	 * is left unchanged.
	 */
	public void sizeDialogForPortrait() {
		try {
			int maxHeight = 650; 
			if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
				maxHeight = 600;
			}
			
			Configuration config = getResources().getConfiguration();
			float scale = getResources().getDisplayMetrics().density;
			
			// Determine width.
			int width;
			if (config.screenWidthDp > 400) {
				width = Math.round(400 * scale);
			} else {
				width = WindowManager.LayoutParams.MATCH_PARENT;
			}
			
			// Determine height.
			int height;
			if (config.screenHeightDp > maxHeight) {
				height = Math.round(maxHeight * scale);
			} else {
				height = WindowManager.LayoutParams.MATCH_PARENT;
			}
			
			getDialog().getWindow().setLayout(width, height);
			
		} catch (NullPointerException npe) {
		}
    }
	
	/**
	 * When AdPermissions reports full screen, the window fills the screen. Otherwise it takes the
	 * configuration's screen size converted from dp to pixels. Both cases anchor the window at the
	 * bottom.
	 */
	public void sizeDialogForLandscape() {
		try {
			if (AdPermissions.isFullScreen()) {
				getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				getDialog().getWindow().setGravity(Gravity.BOTTOM);
			} else {
				Configuration config = getResources().getConfiguration();
				float scale = getResources().getDisplayMetrics().density;
				
				// Determine width.
				int width;
				width = Math.round(config.screenWidthDp * scale);
				
				// Determine height.
				int height;
				height = Math.round(config.screenHeightDp * scale);
				
				getDialog().getWindow().setLayout(width, height);
				getDialog().getWindow().setGravity(Gravity.BOTTOM);
			}
			
		} catch (NullPointerException npe) {
		}
    }
	
	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
			
		} else if (v == settingsText) {
			AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Help_Settings");
			dismiss();

			// Opening settings needs MainActivity as the host; with any other host the dialog only
			// closes.
			if (getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).showTTTSettings();
			}
			
		} else if (v == continueButton) {
			AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Help_Continue");
			String wordOrHref = null;
			if (getArguments() != null) {
				wordOrHref = getArguments().getString("word-or-href");
			}
			
			dismiss();
			
			// With no word or link there is nothing to resume, so continue just closes the dialog.
			if (!TextUtils.isEmpty(wordOrHref)) {
				// Defaults to search only when there are no arguments; a stored null continue
				// value matches neither branch.
				String continueTo = "search";
				if (getArguments() != null) {
					continueTo = getArguments().getString("continue");
				}
				
				// "define" passes the value to openLink, and "search" passes it to setSearchQuery.
				if ("define".equals(continueTo)) {
					((MainActivity)getActivity()).openLink((Fragment)null, wordOrHref);
					
				} else if ("search".equals(continueTo)) {
					((MainActivity)getActivity()).setSearchQuery(wordOrHref, true);
				}
			}
			
		} else if (v == disableButton) {
			AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Help_Disable");
			// Settings are initialised before getInstance is used. The switch-off is then sent to
			// TTTReceiver and the service is stopped.
			TapToTranslateSettings.init(getActivity());
			TapToTranslateSettings.getInstance().setEnabled(false, true, getActivity());
			TTTReceiver.notifyTranslateSwitch(getActivity(), false);
			MSDictApp.stopTapToTranslateService(getActivity());
			dismiss();
		}
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept in a field so onStop can remove the same instance that onCreateView added.
		layoutChangeListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Multi-pane layouts get the capped portrait sizing; single-pane layouts get the
				// landscape sizing.
				boolean isMultiPane = isMultiPaneLayout();
				
				if (isMultiPane) {
					sizeDialogForPortrait();
				} else {
					sizeDialogForLandscape();
				}
			}
		};
		
		AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Help_Shown");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds a titleless, transparent, full-screen shell. Its content is replaced by the view
		// from onCreateView, and the layout listener later resizes the window.
		RelativeLayout rootLayout = new RelativeLayout(getActivity());
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootLayout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(AppResources.Layouts.lookup_fragment, container, false);
		
		layoutTop = (RelativeLayout)rootView.findViewById(AppResources.ViewIds.relativeTop);
		
		closeButton = (ImageView)rootView.findViewById(AppResources.ViewIds.imageClose);
		titleText = (TextView)rootView.findViewById(AppResources.ViewIds.title);
		explanationImage = (ImageView)rootView.findViewById(AppResources.ViewIds.imageExplanation);
		
		buttonsLayout = (LinearLayout)rootView.findViewById(AppResources.ViewIds.linearButtons);
		disableButton = (Button)rootView.findViewById(AppResources.ViewIds.buttonDisable);
		continueButton = (Button)rootView.findViewById(AppResources.ViewIds.buttonContinue);
		settingsText = (TextView)rootView.findViewById(AppResources.ViewIds.textSettings);
		
		final RelativeLayout pulseCircle = (RelativeLayout)rootView.findViewById(AppResources.ViewIds.pulse_circle);
		// The pulse circle's background has to be an AnimationDrawable for this cast; it is
		// started once here.
		AnimationDrawable pulseAnimation = (AnimationDrawable)pulseCircle.getBackground();
		pulseAnimation.start();

		rootView.addOnLayoutChangeListener(layoutChangeListener);
		
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		
		if (disableButton != null) {
			disableButton.setOnClickListener(this);
		}
		
		if (continueButton != null) {
			continueButton.setOnClickListener(this);
		}
		
		// The layout has to provide the continue button, because this line uses it directly.
		continueButton.setBackground(DrawableStyles.getBuyButtonBackground(getActivity()));
		
		if (settingsText != null) {
			settingsText.setOnClickListener(this);
		}

		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// "always" shows the buttons every time, "once" shows them only when the show argument is
		// false, and any other value shows only the settings link.
		String show_disable = remoteConfig.getString("lookup_help_show_disable");
		
		boolean showCheckbox = getArguments().getBoolean("show");
		
		if (show_disable.equals("always") || (show_disable.equals("once") && !showCheckbox)){
			if (settingsText != null){
				settingsText.setVisibility(View.GONE);
			}
			
			if (buttonsLayout != null){
				buttonsLayout.setVisibility(View.VISIBLE);
			}
			// Only this branch records the help as seen, so shouldShowHelp turns false once the
			// buttons have appeared.
			markHelpShown(getActivity());
		} else {
			if (buttonsLayout != null){
				buttonsLayout.setVisibility(View.GONE);
			}
			
			if (settingsText != null){
				settingsText.setVisibility(View.VISIBLE);
			}
		}
		return rootView;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Forwards the dismissal to the optional listener after the fragment's own handling.
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// getView is null if no view was created, and the removal is skipped in that case.
		if (getView() != null && layoutChangeListener != null) {
			getView().removeOnLayoutChangeListener(layoutChangeListener);
		}
	}
}
