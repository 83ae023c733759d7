/*
 * Replaces the ListPreference dialog with a list of theme rows, each showing a color icon, a radio
 * button and an optional label, and saves the choice directly into the default SharedPreferences
 * under "theme". onPrepareDialogBuilder copies the entry values and builds a ThemeAdapter seeded
 * with the stored theme. The adapter's rows then save the picked value, call the change listener
 * and dismiss the dialog themselves. The preference's own row in the settings list gets title and
 * summary colors resolved from the theme, or the plain text color when disabled.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BaseThemedActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThemesListPreference extends ListPreference {

    private Context context;
    private LayoutInflater inflater;
    private CharSequence[] entryValues;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    private ThemeAdapter adapter;
    private int titleColor;
    private int summaryColor;

    /**
     * Opens the default shared preferences and resolves the title and summary colors from theme
     * attributes once, so getView only has to apply them.
     */
    public ThemesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        inflater = LayoutInflater.from(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        titleColor = BaseThemedActivity.resolveAttrData(context, AppResources.PreferenceColors.color_text_preference_title);
        summaryColor = BaseThemedActivity.resolveAttrData(context, AppResources.PreferenceColors.color_text_preference_summary);
    }

    /**
     * Maps a list row to its icon color resource: rows 1 to 5 have fixed colors, and any other
     * position, including -1 from getThemeIndex, yields 0.
     */
    private int getThemeColor(int position) {
        switch (position) {
            case 1:
                return AppResources.ThemeColors.color_brown_7;
            case 2:
                return AppResources.ThemeColors.color_blue_15;
            case 3:
                return AppResources.ThemeColors.color_blue_14;
            case 4:
                return AppResources.ThemeColors.color_orange_1;
            case 5:
                return AppResources.ThemeColors.color_red_2;
            default:
                return 0;
        }
    }

    /**
     * Turns the current theme name into the row whose color it uses, and names not listed give -1.
     * For example "orange" gives 4, which getThemeColor maps to color_orange_1.
     */
    private static int getThemeIndex(Context context) {
        String theme = BaseThemedActivity.getThemeName(context);

        switch (theme) {
            case "blue-dark":
                return 2;

            case "blue-light":
                return 3;

            case "orange":
                return 4;

            case "red":
                return 5;
        }

        return -1;
    }

    /**
     * Disabled preferences fall back to the generic text color for both title and summary; enabled
     * ones use the colors resolved in the constructor.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {

        View view = super.getView(convertView, parent);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

        titleView.setTextColor(this.isEnabled() ? titleColor : BaseThemedActivity.getTextColor(getContext()));
        summaryView.setTextColor(this.isEnabled() ? summaryColor : BaseThemedActivity.getTextColor(getContext()));
        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The adapter takes its row count and each row's stored value from this copy.
        this.entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);
        if (this.entryValues == null) {
            throw new IllegalStateException("ListPreference requires an _entryValues array.");
        }

        // The stored theme, possibly null, decides which radio starts checked.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null);
        adapter = new ThemeAdapter(context, value);

        // Choices are committed by the click listeners each row sets up, so the dialog's own item
        // listener is left empty.
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing
                    }
                });
        // With no positive button, tapping a row is the only way to pick a theme.
        builder.setPositiveButton(null, null);
    }

    /**
     * Row views cached per list item and kept as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        RadioButton radio;
        TextView label;
    }

    private class ThemeAdapter extends BaseAdapter {

        private Context context;
        private String selectedTheme;
        /**
         * Radios handed out by getView, keyed by row position, so a radio click can update the
         * checked state of every row bound so far.
         */
        private HashMap<Integer, RadioButton> radioButtons;

        public ThemeAdapter(Context context, String selectedTheme) {
            super();
            this.context = context;
            this.selectedTheme = selectedTheme;
            radioButtons = new HashMap<Integer, RadioButton>();
        }

        @Override
        public int getCount() {
            return ThemesListPreference.this.entryValues.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View theView, ViewGroup parent) {
            ViewHolder holder = null;
            View v = theView;
            // A null view means a new row must be inflated and its holder built; otherwise the
            // holder saved by setTag at the end of this method is reused.
            if (v == null) {
                v = ThemesListPreference.this.inflater.inflate(AppResources.Layouts.theme_choice_item,
                        parent, false /* no root container */);

                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(AppResources.Ids.imageThemeIcon);
                holder.radio = (RadioButton) v.findViewById(AppResources.Ids.radioThemeChoice);
                holder.label = (TextView) v.findViewById(AppResources.Ids.text);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            String theValue2 = ThemesListPreference.this.entryValues[position].toString();

            holder.radio.setId(position);
            radioButtons.put(position, holder.radio);
            // Checked state follows the stored theme only when one exists; with no stored theme
            // the radio keeps whatever state it already had.
            if (!TextUtils.isEmpty(selectedTheme)) {
                if (selectedTheme.equals(theValue2)) {
                    holder.radio.setChecked(true);
                } else {
                    holder.radio.setChecked(false);
                }
            }

            // A radio click saves the row's value under "theme" with commit, which writes
            // synchronously. It then checks only this row's radio, notifies the change listener
            // and closes the dialog.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String entryValue = ThemesListPreference.this.entryValues[position].toString();

                    ThemesListPreference.this.prefsEditor.putString("theme", entryValue);
                    ThemesListPreference.this.prefsEditor.commit();

                    for (Map.Entry<Integer, RadioButton> eachRadio : radioButtons.entrySet()) {
                        int key = eachRadio.getKey();
                        ((RadioButton) eachRadio.getValue()).setChecked(key == position ? true : false);
                    }
                    ThemesListPreference.this.callChangeListener(entryValue);
                    getDialog().dismiss();
                }
            });
            
            // Row 0, labelled auto, shows color_brown_7 under a dark theme and otherwise the color
            // of the current theme's own row, for example the orange icon when "orange" is active.
            // An unmatched theme leads to resource 0.
            if (position == 0) {
                if (BaseThemedActivity.isDarkTheme(context)) {
                    holder.icon.setImageResource(AppResources.ThemeColors.color_brown_7);
                } else {
                    holder.icon.setImageResource(getThemeColor(getThemeIndex(context)));
                }
            } else {
                holder.icon.setImageResource(getThemeColor(position));
            }

            // Only rows 0 and 1 carry labels; the empty string clears a label left on a recycled
            // row.
            String label = "";
            if (position == 1) {
                label = context.getString(AppResources.Strings.night_mode);
            } else if (position == 0) {
                label = context.getString(AppResources.Strings.auto);
            }
            holder.label.setText(label);

            // A click anywhere on the row does the same save, notify and dismiss as the radio, but
            // skips the radio updates because the dialog closes.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String entryValue = ThemesListPreference.this.entryValues[position].toString();

                    ThemesListPreference.this.prefsEditor.putString("theme", entryValue);
                    ThemesListPreference.this.prefsEditor.commit();

                    ThemesListPreference.this.callChangeListener(entryValue);
                    getDialog().dismiss();
                }
            });

            v.setTag(holder);
            return v;
        }
    }
}
