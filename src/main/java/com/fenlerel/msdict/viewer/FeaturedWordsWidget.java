/*
 * Starts ArticlePreviewService with the word-of-the-day action whenever the widget updates, but on
 * Android O and later while the app is in the background it stores a preference flag instead.
 * startWordOfTheDayService is the other half: when called and allowed to start the service, it
 * sends the deferred request and clears the flag.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider
{
    public static void startWordOfTheDayService(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service",
                false)) {
            Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null,
                    context, ArticlePreviewService.class);
            // Background apps on Android O and later may not start ordinary services, so the flag
            // is kept until the app is in the foreground; it is removed only after the service has
            // been started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.isAppInForeground()) {
                context.startService(intent);
                prefs.edit().remove("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service").apply();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context,
            ArticlePreviewService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !MSDictApp.isAppInForeground()) {
            // Defer starting the service; see startWordOfTheDayService.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service",
                    true);
            editor.apply();
        } else {
            context.startService(intent);
        }
    }
}
