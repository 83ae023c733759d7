/*
 * Sends named events to Firebase Analytics from static methods. Most methods build an event name
 * from a card, item, notification tag or search term, and they log nothing when MSDictApp reports
 * analytics as disabled. One static FirebaseAnalytics instance is shared by all methods;
 * getAnalytics creates it on first use if initialize was not called. Two methods also read the
 * default SharedPreferences: one chooses which card click to log, and the other keeps a flag so an
 * uninstall event is logged only once.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;

@SuppressWarnings("ConstantConditions")
public class AnalyticsLogger {
    /**
     * Null until initialize or the first getAnalytics call; after that, every logging method
     * reuses it.
     */
    private static FirebaseAnalytics analytics;

    public static void initialize(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Unlike the event methods, this sets the user property without checking whether analytics is
     * enabled.
     */
    public static void setPublisherProperty(Context context, String publisher) {
        getAnalytics(context).setUserProperty("publisher", publisher);
    }

    /**
     * For example, itemId "pro" gives the event "Payment_Card_pro" with an empty parameter bundle.
     */
    public static void logPaymentCardShown(Context context, String itemId) {
        logEvent2(context, "Payment_Card_" + itemId, null);
    }

    public static void logCardShown(Context context, String card) {
        logEvent2(context, "Card_" + card + "_Shown", null);
    }

    public static void logSimpleEvent(Context context, String eventName) {
        logEvent2(context, eventName, null);
    }

    /**
     * Common event path: it returns before building anything when analytics is disabled. The
     * bundle is sent every time; it is empty when itemId is null and otherwise holds itemId under
     * Firebase's ITEM_ID key.
     */
    public static void logEvent2(Context context, String eventName, String itemId) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle params = new Bundle();
        if (itemId != null)
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);

        getAnalytics(context).logEvent(eventName, params);
    }

    /**
     * Logs a click on the card due next. The stored "next-premium-card" value defaults to
     * "premium", and bulk-promo eligibility overrides it with "promo". For example, stored "ads"
     * with no bulk promo logs "Card_Remove_Ads_Click".
     */
    public static void logCurrentCardClick(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String card = p.getString("next-premium-card", "premium");
        if (Notificator.shouldShowBulkPromo(context)) {
            card = "promo";
        }
        String event = null;
        switch (card) {
            case "premium":
                event = "Card_Premium_Click";
                break;
            case "ads":
                event = "Card_Remove_Ads_Click";
                break;
            case "audio":
                event = "Card_Audio_Click";
                break;
            case "offline":
                event = "Card_Offline_Click";
                break;
            case "promo":
                event = "Card_Promo_Click";
                break;
            case "trial":
                event = "Card_Trial_Click";
                break;
        }
        logSimpleEvent(context, event);
    }

    /**
     * For example, tag "WOTD" gives "Notification_WOTD_Show"; no parameters are attached.
     */
    public static void logNotificationShow(Context context, String tag) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle params = new Bundle();
        getAnalytics(context).logEvent("Notification_" + tag + "_Show", params);
    }

    /**
     * Converts the intent action into a short tag. The BUY action becomes "Trial", giving
     * "Notification_Trial_Open". An action that matches no case keeps the empty tag and produces
     * "Notification__Open".
     */
    public static void logNotificationOpen(Context context, String action) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        String tag = "";
        switch (action) {
            case "com.fenlerel.msdict.intent.action.BUY":
                tag = "Trial";
                break;
            case "com.fenlerel.msdict.intent.action.AD":
                tag = "AD";
                break;
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                tag = "Bulk";
                break;
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                tag = "Personal";
                break;
            case "com.fenlerel.msdict.intent.action.WOTD":
                tag = "WOTD";
                break;
        }
        Bundle params = new Bundle();
        getAnalytics(context).logEvent("Notification_" + tag + "_Open", params);
    }

    /**
     * The reason goes at the end of the name, so tag "X" with reason "Y" logs
     * "Notification_X_Not_Shown_Y".
     */
    public static void logNotificationNotShown(Context context, String tag, String reason) {
        if (!MSDictApp.isAnalyticsEnabled(context))
            return;
        Bundle params = new Bundle();
        getAnalytics(context).logEvent("Notification_" + tag + "_Not_Shown_" + reason, params);
    }

    /**
     * Uses Firebase's predefined SEARCH event and passes the raw text as SEARCH_TERM.
     */
    public static void logSearch(Context context, String text) {
        if (!MSDictApp.isAnalyticsEnabled(context)) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, text);
        getAnalytics(context).logEvent(FirebaseAnalytics.Event.SEARCH, params);
    }

    /**
     * A single flag covers all ids, so only the first call ever logs "Offer_Uninstalled_<id>" and
     * later calls do nothing. The flag is set even when logSimpleEvent skipped logging because
     * analytics was disabled. apply() writes it asynchronously.
     */
    public static void logOfferUninstalledOnce(Context context, String id) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        boolean logged = p.getBoolean("accepted-app-uninstall-logged", false);
        if (!logged) {
            AnalyticsLogger.logSimpleEvent(context, "Offer_Uninstalled_" + id);
            SharedPreferences.Editor e = p.edit();
            e.putBoolean("accepted-app-uninstall-logged", true);
            e.apply();
        }
    }

    /**
     * Creates the instance lazily, so callers may log before initialize has run.
     */
    private static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            initialize(context);
        }
        return analytics;
    }
}
