package com.fenlerel.prompts;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * A one-time hint after the buy page is closed the first time: premium stays on offer.
 */
public class PromptHelper {
    private static final String KEY = "buy-prompt-shown";

    public static boolean wasShown(Context context) {
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, false);
    }

    public static void show(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, true).apply();
        Toast.makeText(context, AppResources.Strings.label_go_premium, Toast.LENGTH_SHORT).show();
    }
}
