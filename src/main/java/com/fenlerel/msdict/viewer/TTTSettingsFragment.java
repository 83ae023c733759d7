/*
 * Settings screen for tap-to-translate with three preferences: an on/off switch, the dictionary
 * package and the prompt type. On each resume it adjusts MainActivity's toolbar, copies the values
 * held by TapToTranslateSettings into the stored preferences where they differ, then binds this
 * fragment as change listener. A change goes through onPreferenceChange to an apply method that
 * updates TapToTranslateSettings, notifies TTTReceiver below API 26 or TTTProvider from 26 on, and
 * logs an analytics event. The switch and dictionary paths also refresh the tap-to-translate
 * service through MSDictApp.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment extends BasePreferenceFragment implements
		Preference.OnPreferenceChangeListener, DictChoiceListPreference.OnMarketSearchListener {
	private DictionaryManager dictionaryManager;

	/**
	 * Static and given its own context, so it needs no fragment instance; the settings are updated
	 * before the receiver or provider is notified and before the service refresh.
	 */
	public static void applyTttEnabled(Context context, boolean newValue) {
		// update TapToTranslate
		TapToTranslateSettings.getInstance().setEnabled(newValue, true, context);

		if (Build.VERSION.SDK_INT < 26) {
			TTTReceiver.notifyTranslateSwitch(context, newValue);
		} else {
			TTTProvider.notifyTranslateSwitch(context, newValue);
		}
		MSDictApp.updateTapToTranslateService(context);

		// report event
		String event = newValue ? "TTT_Settings_Enabled" : "TTT_Settings_Disabled";
		AnalyticsLogger.logSimpleEvent(context, event);
	}

	private void applyDictChange(Preference preference, Object newValue) {
		// The string form of newValue is the selected package name.
		String stringValue = newValue.toString();

		// update TapToTranslate
		TapToTranslateSettings.getInstance().setActivePackage(stringValue, true, getActivity());

		// report event
		AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Settings_Dict_Changed");

		if (Build.VERSION.SDK_INT < 26) {
			TTTReceiver.notifySelectedPackage(getActivity(), stringValue);
		} else {
			TTTProvider.notifyDictPackage(getActivity(), stringValue);
		}
		MSDictApp.updateTapToTranslateService(getActivity());
	}

	/**
	 * The prompt type goes to TTTReceiver on every API level and, unlike the other two changes,
	 * does not refresh the service.
	 */
	private void applyPromptChange(Preference preference, Object newValue) {
		String stringValue = newValue.toString();

		// update TapToTranslate
		TapToTranslateSettings.getInstance().setActiveType(stringValue, true, getActivity());

		TTTReceiver.notifyPromptType(getActivity(), stringValue);
		AnalyticsLogger.logSimpleEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
	}

	public static TTTSettingsFragment newInstance() {
		Bundle args = new Bundle();
		TTTSettingsFragment fragment = new TTTSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void initDictPreference() {
		DictChoiceListPreference pref = (DictChoiceListPreference) findPreference("ttt_dict_package");
		pref.setOnPreferenceChangeListener(this);
		pref.setOnMarketSearchListener(this);
	}

	private void initPromptPreference() {
		ListPreference pref = (ListPreference) findPreference("ttt_prompt_type");
		// The list shows the type held by TapToTranslateSettings rather than relying on the stored
		// value alone.
		pref.setValue(TapToTranslateSettings.getInstance().getActiveType());
		pref.setOnPreferenceChangeListener(this);
	}

	private void initSwitchPreference() {
		Preference pref = findPreference("ttt_translate_switch");
		pref.setOnPreferenceChangeListener(this);
		((SwitchPreference) pref).setChecked(TapToTranslateSettings.getInstance().isEnabled());
	}

	// Brings the stored preference values in line with the tap-to-translate settings
	private void syncPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();

		// The stored switch defaults to true and the strings to null, so a missing entry is
		// rewritten whenever the real value differs from those defaults.
		boolean translateSwitch = preferences.getBoolean("ttt_translate_switch", true);
		String dictPackage = preferences.getString("ttt_dict_package", null);
		String promptType = preferences.getString("ttt_prompt_type", null);

		// init comes before getInstance, and loadFromFiles refreshes the instance before its
		// values are read.
		TapToTranslateSettings.init(getActivity());
		TapToTranslateSettings.getInstance().loadFromFiles(getActivity());

		boolean realTranslateSwitch = TapToTranslateSettings.getInstance().isEnabled();
		String realDictPackage = TapToTranslateSettings.getInstance().getActivePackage();
		String realPromptType = TapToTranslateSettings.getInstance().getActiveType();

		if (realTranslateSwitch != translateSwitch) {
			editor.putBoolean("ttt_translate_switch", realTranslateSwitch);
		}
		if (!realDictPackage.equals(dictPackage)) {
			editor.putString("ttt_dict_package", realDictPackage);
		}
		if (!realPromptType.equals(promptType)) {
			editor.putString("ttt_prompt_type", realPromptType);
		}

		// commit writes synchronously, so stored values are updated before onResume attaches the
		// listeners; only keys that differed were put.
		editor.commit();
	}

	/**
	 * Each cast requires the host to be MainActivity; the toolbar keeps an 88 dp right margin.
	 */
	protected void configureActionBar() {
		((MainActivity) getActivity()).hideOfflineMode();
		((MainActivity) getActivity()).setDrawerIndicator(true);
		((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
		((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(88.0F));
		((MainActivity) getActivity()).setToolbarTitleVisible(true);
		((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
	}

	@Override
	public void openMarketSearch() {
		// Opens a store search; when nothing handles market URIs it falls back to MainActivity's
		// openFirstAvailableUrl, and in any other host nothing happens.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://search?q=publisher:examplesoft"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (getActivity() instanceof MainActivity)
				((MainActivity) getActivity()).openFirstAvailableUrl();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_clipboard);
		dictionaryManager = DictionaryManager.getInstance(getContext());

		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).clearToolbarMenu();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		switch (pref.getKey()) {
		case "ttt_dict_package":
			applyDictChange(pref, newValue);
			break;
		case "ttt_prompt_type":
			applyPromptChange(pref, newValue);
			break;
		case "ttt_translate_switch":
			applyTttEnabled(getActivity(), Boolean.valueOf(newValue.toString()));
			break;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		configureActionBar();

		// Values written by this sync do not pass through onPreferenceChange, so no apply method
		// runs for them.
		syncPreferences();

		initSwitchPreference();
		initDictPreference();
		initPromptPreference();

		// The dark theme gets a black list background and a 3 px separator-colored divider.
		if (BaseThemedActivity.isDarkTheme(getActivity())) {
			getListView().setBackgroundColor(Color.BLACK);
			getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
			getListView().setDividerHeight(3);
		}
	}
}
