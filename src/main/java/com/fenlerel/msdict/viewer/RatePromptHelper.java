/*
 * Decides from stored launch data when to show a rating prompt and lets callers turn the prompt
 * off. shouldShowRatePrompt counts launches and stores the first-launch time. When the version
 * code changes it resets that time and the suppression flag, and it returns true once
 * promptDelayDays have passed. The first SharedPreferences handed to shouldShowRatePrompt or
 * updateThreshold is kept in a static field, which recordFirstLaunch and suppressRatePrompt write
 * to, so one of those two calls must come first.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

public class RatePromptHelper {
    private static int promptDelayDays = 3;
    private static int minLaunchCount = 10;
    private static SharedPreferences prefs;

    public static void recordFirstLaunch() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());

        editor.commit();
    }

    public static boolean shouldShowRatePrompt(SharedPreferences preferences, int currentVersionCode) {
        if (RatePromptHelper.prefs == null)
            RatePromptHelper.prefs = preferences;

        /* Don't show the prompt once it has been suppressed */
        if (preferences.getBoolean("dontshowagain", false))
            return false;

        SharedPreferences.Editor editor = preferences.edit();
        Long date_firstLaunch;
        long launch_count;

        launch_count = preferences.getLong("launch_count", 0);

        /* Increment launch count */
        editor.putLong("launch_count", ++launch_count);

        /* Get date of first launch */
        date_firstLaunch = preferences.getLong("date_firstlaunch", 0);

        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        if (preferences.getInt("savedVersionCode", 0) != currentVersionCode) {
            editor.putInt("savedVersionCode", currentVersionCode);
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
            // A new version clears any earlier suppression, so the prompt can come back after the
            // delay.
            editor.putBoolean("dontshowagain", false);
        }

        editor.commit();

        /* Don't remind the user too soon */
        if (System.currentTimeMillis() < date_firstLaunch + promptDelayDays * 24 * 60 * 60 * 1000)
            return false;

        if (date_firstLaunch > 0)
            return true;

        return false;
    }

    public static void updateThreshold(SharedPreferences preferences, int days) {
        if (RatePromptHelper.prefs == null)
            RatePromptHelper.prefs = preferences;
        promptDelayDays = days;
    }

    public static void suppressRatePrompt() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }
}
