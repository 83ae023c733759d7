/*
 * Schedules and shows the app's local notifications: word of the day, trial reminders, bulk and
 * personal promos, and ads. scheduleAll runs scheduleNotification for each type. That method
 * checks shouldNotify for today and tomorrow, picks an alarm time, and hands it to AlarmManager or
 * NotificatorJobService. The resulting broadcast reaches onReceive, which refreshes Firebase
 * Remote Config and then calls handleAction. handleAction shows the matching notification and
 * calls scheduleAll again, so every delivery plans the next one. Dates of scheduled and received
 * notifications are kept in the "preference-notifications" store as year-month-day strings with a
 * zero-based month.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AdActivityAdMob;
import com.fenlerel.monetization.AdActivityFacebook;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.NativeAdHolder;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.util.AdEligibility;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.f.DailyArticle;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives the alarm broadcasts it schedules, and also serves as the AdManager callback for ad
 * notifications built from AdMob data.
 */
public class Notificator extends BroadcastReceiver implements AdManager.AdCallback {

    /**
     * The constant names are used as intent actions, channel-id suffixes and preference-key
     * prefixes, so renaming one changes all three.
     */
    public enum NotificationType {Trial, Personal, Bulk, Ad, WOTD, TTT, None}

    /**
     * Converts a "year-month-day" string to a day count since the epoch. Strings written by this
     * class already hold Calendar's zero-based month, so they pass minus1 = true and the month is
     * used as is. Remote Config dates pass false, so a month field of 3 becomes Calendar month 2.
     * A string without exactly three parts, or one that fails to parse, yields 0.
     */
    private static int parseDayNumber(String date, boolean minus1)
    {
        String[] s = date.split("-");
        if (s.length != 3)
            return 0;

        try {
            int year = Integer.parseInt(s[0]);
            int month = Integer.parseInt(s[1]);
            int day = Integer.parseInt(s[2]);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, minus1 ? month : month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Noon keeps the instant inside the same UTC day for time-zone offsets under twelve
            // hours, so the division below gives the local day.
            calendar.set(Calendar.HOUR_OF_DAY, 12);

            long millis = calendar.getTimeInMillis();
            int dayNumber = (int)(millis / 86400000); // 1000 * 60 * 60 * 24

            return dayNumber;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Low importance and a null sound keep download progress notifications silent.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createDownloadChannel()
    {
        String id = "channel_download";
        String title = "Download Database";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(id, title, importance);
        channel.setSound(null, null);

        return channel;
    }

    /**
     * Maps the integer used both as notification id and as channel selector to a channel id; for
     * example 3 gives "channel_Ad", the same string getChannelIdFor(Ad) builds. Any value outside
     * 1 to 6 gives the bare "channel_".
     */
    public static String getChannelId(int type)
    {
        String id = "channel_";

        switch (type)
        {
            case 1:
                id += NotificationType.WOTD.toString();
                break;
            case 2:
                id += NotificationType.Bulk.toString();
                break;
            case 3:
                id += NotificationType.Ad.toString();
                break;
            case 4:
                id += NotificationType.Trial.toString();
                break;
            case 5:
                id += NotificationType.Personal.toString();
                break;
            case 6:
                id += NotificationType.TTT.toString();
                break;
        }

        return id;
    }

    public static String getChannelIdFor(NotificationType type)
    {
        return "channel_" + type.toString();
    }

    /**
     * Bulk promos get high importance, and every other type gets the default.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int getChannelImportance(NotificationType type)
    {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (type.equals(NotificationType.Bulk))
            importance = NotificationManager.IMPORTANCE_HIGH;

        return importance;
    }

    /**
     * Output uses Calendar.MONTH, which is zero-based, so it must be read back with
     * parseDayNumber(..., true) or with a direct field comparison as in isScheduledFor.
     */
    private static String formatDate(Calendar calendar)
    {
        if (calendar != null)
            return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) +
                    "-" + calendar.get(Calendar.DAY_OF_MONTH);

        return null;
    }

    /**
     * Builds the instant at midnight UTC of the given day, then formats it in the local calendar.
     */
    private static String formatDayAsDate(int day)
    {
        // inverse of the day number computed in parseDayNumber
        long millis = 86400000L * day;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        return formatDate(calendar);
    }

    /**
     * The INSTALL_DAY extra is written by scheduleAlarm; 0 is used when it is absent.
     */
    private void handleAction(Context context, Intent intent)
    {
        String action = intent.getAction();

        int installDay = intent.getIntExtra("INSTALL_DAY", 0);

        // A null action also counts as unknown, which keeps the action.equals calls below from
        // running on null.
        if (isUnknownAction(action))
            return;

        if (action.equals(NotificationType.Bulk.toString()))
        {
            showBulkPromo(context);
        }
        else if (action.equals(NotificationType.Trial.toString()))
        {
            checkTrial(context);
        }
        else if (action.equals(NotificationType.Personal.toString()))
        {
            showPersonalPromo(context);
        }
        else if (action.equals(NotificationType.Ad.toString()))
        {
            showAdByConfig(context);
        }
        else if (action.equals(NotificationType.WOTD.toString()))
        {
            try {
                sendWotdNotification(context);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Rescheduling follows every known action, including None, which has no branch above and
        // exists only to trigger this call.
        scheduleAll(context, installDay);
   }

    /**
     * The stored month is zero-based, matching formatDate; commit writes synchronously so a later
     * read in the same broadcast sees the value.
     */
    private static void saveDate(Context context, Calendar date, String key)
    {
        if (context == null || date == null || TextUtils.isEmpty(key))
            return;

        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String dateString = date.get(Calendar.YEAR) + "-" + date.get(Calendar.MONTH) +
                "-" + date.get(Calendar.DAY_OF_MONTH);
        editor.putString(key, dateString);
        editor.commit();
    }

    /**
     * Stores the date an alarm was set for under "<Type>-scheduled-for". scheduleNotification uses
     * it to avoid replacing an alarm that is still pending today.
     */
    private static void saveScheduledFor(Context context, Calendar date, NotificationType type)
    {
        if (context == null || date == null || type == null)
            return;

        String key = type.toString() + "-scheduled-for";

        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, formatDate(date));
        editor.commit();
    }

    /**
     * Returns true only when the stored date equals the given date field by field. Empty or
     * malformed entries give false.
     */
    private static boolean isScheduledFor(Context context, Calendar date, NotificationType type)
    {
        if (context == null || type == null)
            return false;

        String key = type.toString() + "-scheduled-for";

        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dateString = sp.getString(key, "");
        if (!TextUtils.isEmpty(dateString))
        {
            String[] s = dateString.split("-");
            try {
                int year = Integer.parseInt(s[0]);
                int month = Integer.parseInt(s[1]);
                int day = Integer.parseInt(s[2]);
                if (year == date.get(Calendar.YEAR) && month == date.get(Calendar.MONTH) &&
                        day == date.get(Calendar.DAY_OF_MONTH))
                {
                    return true;
                }
            }
            catch (NumberFormatException | IndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Stores the target day as a date string, so it can be compared with later day numbers through
     * parseDayNumber.
     */
    private static void postponeTrial(Context context, int dayNumber)
    {
        String date = formatDayAsDate(dayNumber);
        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("postpone-trial-for", date);
        editor.commit();
    }

    private static boolean isTrialPostponedTo(Context context, int dayNumber)
    {
        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dateString = sp.getString("postpone-trial-for", "");
        if (!TextUtils.isEmpty(dateString))
        {
            // The stored string comes from formatDayAsDate and already has a zero-based month,
            // hence true.
            int day = parseDayNumber(dateString, true);
            return (day == dayNumber);
        }

        return false;
    }

    /**
     * dayNumber here counts days since install, as scheduleNotification passes for Trial.
     * getDayIndex turns it into an absolute day for the bulk check and for the postponement
     * record. A reminder fires when the value from getCacheLimit minus dayNumber is exactly 0, 3
     * or 27, or when an earlier clash postponed it to this day.
     */
    private static boolean shouldShowTrial(Context context, int dayNumber)
    {
        boolean showNotification = false;
        int dayWithOffset = Notificator.getDayIndex(context, dayNumber);

        boolean freeMode = DictionaryManager.getInstance(context).isFreeMode();

        int trialDaysLeft = DictionaryManager.getInstance(context).getCacheLimit() -
                dayNumber;

        boolean isWordNet = MSDictApp.isWordNet(context);

        // WordNet builds check premium billing, and other builds check registration; both also
        // require free mode.
        if ( (isWordNet && freeMode && !BillingManager.checkPremium(context)) ||
             (!isWordNet && freeMode && !MSDictApp.isRegisteredUser(context)) )
        {
            if (trialDaysLeft == 0 || trialDaysLeft == 3 || trialDaysLeft == 27 ||
                    isTrialPostponedTo(context, dayWithOffset))
            {
                showNotification = true;
            }

            // delay trial notification if other promo is scheduled
            if (showNotification) {
                // Bulk takes the absolute day while personal promo takes the relative one, because
                // shouldShowPersonalPromo does its own conversion.
                boolean otherPromoScheduled =
                        Notificator.shouldShowBulkNotification(context, dayWithOffset) ||
                        Notificator.shouldShowPersonalPromo(context, dayNumber);
                if (otherPromoScheduled)
                {
                    // Moves the reminder to the next absolute day. If a promo also falls on that
                    // day, it is pushed forward again on the next check.
                    postponeTrial(context, dayWithOffset + 1);
                    showNotification = false;
                }
            }
        }

        return showNotification;
    }

    /**
     * dayNumber must be an absolute day number, compared with the Remote Config date
     * "bulk_notification_date". The promo is disabled only when its type is "promo" and no in-app
     * value is set. For example, type "promo" with an empty in-app string gives enabled = false,
     * while any other type stays enabled.
     */
    public static boolean shouldShowBulkNotification(Context context, int dayNumber)
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String promoType = config.getString("bulk_notification_type");
        String inApp = config.getString("bulk_notification_inapp");

        boolean showInApp = (promoType != null && promoType.equals("promo"));
        boolean inAppEmpty = TextUtils.isEmpty(inApp);
        boolean enabled = !showInApp || !inAppEmpty;

        int bulkNotificationDay = Notificator.getBulkNotificationDay();
        boolean registered = MSDictApp.isRegisteredUser(context);
        return (!registered && dayNumber == bulkNotificationDay && enabled);
    }

    /**
     * Returns true when today's bulk notification is of type "promo". Otherwise it returns the
     * personal-promo decision for the personal day in AppConfig, and false if AppConfig is not
     * ready.
     */
    public static boolean shouldShowBulkPromo(Context context)
    {
        boolean reschedulePersonalPromo = false;
        int day = AppConfig.getDayNumber();

        if (Notificator.shouldShowBulkNotification(context, day))
        {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            String promoType = config.getString("bulk_notification_type");
            reschedulePersonalPromo = promoType.equals("promo");
        }
        else
        {
            AppConfig appConfig = AppConfig.getInstance();

            if (appConfig != null)
                reschedulePersonalPromo = Notificator.shouldShowPersonalPromo(context,
                        appConfig.getPersonalDay());
        }

        return reschedulePersonalPromo;
    }

    /**
     * dayNumber counts days since install. The personal promo fires on each nonzero multiple of
     * the interval, unless a bulk promo lands on the same absolute day. With the fallback interval
     * 7, days 7 and 14 qualify and day 0 does not.
     */
    public static boolean shouldShowPersonalPromo(Context context, int dayNumber)
    {
        int day = Notificator.getDayIndex(context, dayNumber);
        boolean bulkOnDay = Notificator.shouldShowBulkNotification(context, day);

        int interval = 7;
        try {
            // The fallback of 7 survives only if getLong throws; a value that is present replaces
            // it.
            interval = (int) FirebaseRemoteConfig.getInstance().getLong("personal_promo_interval");
        }
        catch (Exception ex)
        {
            Log.e("Notificator", "Error parsing personal promo interval");
        }

        boolean criteria = (dayNumber != 0 && dayNumber % interval == 0);

        return (!MSDictApp.isRegisteredUser(context) && criteria && !bulkOnDay);
    }

    private static int getBulkNotificationDay()
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String dateString = config.getString("bulk_notification_date");
        return parseDayNumber(dateString, false);
    }

    private static int getAdNotificationDay()
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String dateString = config.getString("ad_notification_date");
        return parseDayNumber(dateString, false);
    }

    /**
     * Converts a day offset from install into an absolute day number, or -1 when AppConfig cannot
     * be obtained.
     */
    private static int getDayIndex(Context context, int index)
    {
        AppConfig.initialize(context);
        AppConfig config =  AppConfig.getInstance();
        if (config != null)
            return config.getInstallDay() + index;

        return -1;
    }

    /**
     * Day 0 is excluded, so no word of the day is sent on the install day.
     */
    private static boolean shouldShowWotd(Context context, int dayNumber)
    {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        boolean storeReady = dm.isStoreReady();
        boolean firstRun = (dayNumber == 0);
        return storeReady && !firstRun;
    }

    /**
     * These strings also become the user-visible channel names in createChannel.
     */
    public static String getNotificationTitle(NotificationType type)
    {
        String title = "";
        switch (type)
        {
            case WOTD:
                title = "Word";
                break;
            case Bulk:
                title = "Special Promo";
                break;
            case Ad:
                title = "_";
                break;
            case Trial:
                title = "Trial Information";
                break;
            case Personal:
                title = "Promo";
                break;
            case TTT:
                title = "TTT";
                break;
        }

        return title;
    }

    /**
     * dayNumber is absolute, like the bulk check. Branded editions never get ad notifications, and
     * registered users get them only on WordNet builds.
     */
    public static boolean shouldShowAd(Context context, int dayNumber)
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean enabled = config.getBoolean("ad_notification_enabled");
        int scheduledDay = Notificator.getAdNotificationDay();

        boolean canShow = enabled && !MSDictApp.isBrandedEdition(context)
                && (!MSDictApp.isRegisteredUser(context) || MSDictApp.isWordNet(context));

        return canShow && (dayNumber == scheduledDay);
    }

    /**
     * TTT has no case, so it always yields false here; None always yields true, which keeps the
     * None alarm rescheduling daily.
     */
    public static boolean shouldNotify(Context context, int dayNumber, NotificationType type)
    {
        boolean result = false;

        switch (type)
        {
            case WOTD:
                result = shouldShowWotd(context, dayNumber);
                break;
            case Trial:
                result = shouldShowTrial(context, dayNumber);
                break;
            case Ad:
                result = shouldShowAd(context, dayNumber);
                break;
             case Bulk:
                 result = shouldShowBulkNotification(context, dayNumber);
                 break;
            case Personal:
                result = shouldShowPersonalPromo(context, dayNumber);
                break;
            case None:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Gives today's delivery time for the type, with minutes cleared; seconds and milliseconds
     * remain those of the current moment.
     */
    private static long getNotificationTime(NotificationType type)
    {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.MINUTE, 0);

        switch (type)
        {
            case WOTD:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case Bulk:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Ad:
                alarmTime.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case Trial:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Personal:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case TTT:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
            default:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
        }

        return alarmTime.getTimeInMillis();
    }

    /**
     * Tells whether today's slot for the type is still ahead, which decides between scheduling
     * today and tomorrow.
     */
    private static boolean isBeforeNotificationTime(NotificationType type)
    {
        long time = Notificator.getNotificationTime(type);
        long currentTimeMillis = System.currentTimeMillis();
        return (currentTimeMillis < time);
    }

    /**
     * Reports whether the notification stored under key was delivered on the given date. A null
     * context or key, or an unparsable entry, counts as received, so callers fall back to the
     * normal next-day path instead of retrying.
     */
    private static boolean wasReceivedOn(Context context, Calendar date, String key)
    {
        boolean wasReceived = true;

        if (context == null || key == null)
            return wasReceived;

        SharedPreferences sp = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String dateString = sp.getString(key, "");
        if (!TextUtils.isEmpty(dateString))
        {
            String[] s = dateString.split("-");
            try {
                int year = Integer.parseInt(s[0]);
                int month = Integer.parseInt(s[1]);
                int day = Integer.parseInt(s[2]);
                if (year == date.get(Calendar.YEAR) && month == date.get(Calendar.MONTH) &&
                    day == date.get(Calendar.DAY_OF_MONTH))
                {
                    return true;
                }
            }
            catch (NumberFormatException | IndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
                return true;
            }
        }
        else {
            // ad and bulk count as not received until their first delivery
            if (!key.equals("last-ad-received-on") && !key.equals("last-bulk-received-on"))
                return true;
        }

        // Reached when a stored date differs from the given one, or when an ad or bulk key has no
        // entry yet.
        return false;
    }

    /**
     * Same hour table as getNotificationTime, but for tomorrow.
     */
    private static long getNextNotificationTime(NotificationType type)
    {
        Calendar alarmTime = Calendar.getInstance();
        // tomorrow
        alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        alarmTime.set(Calendar.MINUTE, 0);

        switch (type)
        {
            case WOTD:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case Bulk:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Ad:
                alarmTime.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case Trial:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case Personal:
                alarmTime.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case TTT:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
            default:
                alarmTime.set(Calendar.HOUR_OF_DAY, 8);
                break;
        }

        return alarmTime.getTimeInMillis();
    }

    /**
     * Decides if and when the next alarm for one type fires. Ad and Bulk compare absolute day
     * numbers with Remote Config dates, while the other types count days since install. Trace for
     * WOTD at 07:00 when not yet scheduled: before the slot, so the alarm is today at 08:00. At
     * 09:00 with no delivery recorded today, it retries in 30 minutes. Once today's delivery is
     * recorded, it is set for tomorrow at 08:00, but only if tomorrow qualifies.
     */
    private static void scheduleNotification(Context context, int installDay, NotificationType type,
                                      String wasRecentlyShownKey, int notificationId)
    {
        int day = AppConfig.getDayNumber();
        int dayNumber = day - installDay;
        if (type == NotificationType.Ad || type == NotificationType.Bulk)
            dayNumber = day;

        long alarmTime;

        boolean canShow = Notificator.shouldNotify(context, dayNumber, type);
        boolean beforeNotificationTime = Notificator.isBeforeNotificationTime(type);
        boolean wasRecentlyShown = Notificator.wasReceivedOn(context, Calendar.getInstance(),
                wasRecentlyShownKey);
        Calendar today = Calendar.getInstance();
        // Both checks use today's date, so an alarm recorded for tomorrow does not count as
        // scheduled here.
        boolean alreadyScheduled = Notificator.isScheduledFor(context, today, type);

        if (canShow && alreadyScheduled && (beforeNotificationTime || !wasRecentlyShown))
            return; // today's alarm is still to come: rescheduling for tomorrow would cancel it

        if (canShow && !alreadyScheduled) {
            if (beforeNotificationTime)
            {
                alarmTime = Notificator.getNotificationTime(type);
            }
            else
            {
                if (!wasRecentlyShown)
                    // not received today yet: retry soon
                    alarmTime = Calendar.getInstance().getTimeInMillis() + 30 * 60 * 1000L; // in 30 minutes;
                else if (shouldNotify(context, dayNumber + 1, type))
                    alarmTime = Notificator.getNextNotificationTime(type);
                else
                    alarmTime = -1;
            }
        }
        else
        {
            // Reached when today does not qualify, or when today's alarm was already set and
            // delivered; only tomorrow is considered.
            if (shouldNotify(context, dayNumber + 1, type))
                alarmTime = Notificator.getNextNotificationTime(type);
            else
                alarmTime = -1;
        }

        // -1 means neither today nor tomorrow qualifies, so no alarm is set. A later scheduleAll,
        // run after any delivered notification or a rescheduleNotifications call, reconsiders the
        // type.
        if (alarmTime != -1)
            scheduleAlarm(context, installDay, alarmTime, type, notificationId);
    }

    /**
     * Records the target date before arming, so isScheduledFor sees the alarm on the next pass
     * through scheduleNotification.
     */
    private static void scheduleAlarm(Context context, int installDay, long alarmTime, NotificationType type, int notificationId)
    {
        Calendar scheduledFor = Calendar.getInstance();
        scheduledFor.setTimeInMillis(alarmTime);
        saveScheduledFor(context, scheduledFor, type);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // The action carries the type name that handleAction dispatches on, and INSTALL_DAY
            // lets it reschedule without reading AppConfig.
            Intent intent = new Intent(context, Notificator.class);
            intent.setAction(type.toString());
            intent.putExtra("INSTALL_DAY", installDay);
            intent.putExtra("not_used_request_code", notificationId);

            // Using notificationId as the request code gives each type its own PendingIntent, so
            // alarms of different types do not replace one another. FLAG_UPDATE_CURRENT refreshes
            // the extras of an existing one.
            PendingIntent pi = PendingIntent.getBroadcast(context, notificationId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Clears any earlier alarm for the same PendingIntent before arming the new time.
            am.cancel(pi);

            // setExact is used from KitKat on because plain set may be batched and delayed there;
            // RTC does not wake the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC, alarmTime, pi);
            else
                am.set(AlarmManager.RTC, alarmTime, pi);
        }
        else
        {
            // From Android O on, delivery is handed to the job service instead of an AlarmManager
            // broadcast.
            NotificatorJobService.schedule(context, installDay, alarmTime, type);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(NotificationType type)
    {
        String id = Notificator.getChannelIdFor(type);
        String title = Notificator.getNotificationTitle(type);
        int importance = Notificator.getChannelImportance(type);
        return new NotificationChannel(id, title, importance);
    }

    /**
     * Creating channels that already exist does not reset user changes, so this is repeated on
     * each scheduleAll. The set covers WOTD, Bulk, Personal, Trial, Ad and download.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannels(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
        {
            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel wotdChannel = createChannel(NotificationType.WOTD);
            NotificationChannel bulkChannel = createChannel(NotificationType.Bulk);
            NotificationChannel personalChannel = createChannel(NotificationType.Personal);
            NotificationChannel trialChannel = createChannel(NotificationType.Trial);
            NotificationChannel adChannel = createChannel(NotificationType.Ad);
            NotificationChannel downloadChannel = createDownloadChannel();

            channels.add(wotdChannel);
            channels.add(bulkChannel);
            channels.add(personalChannel);
            channels.add(trialChannel);
            channels.add(adChannel);
            channels.add(downloadChannel);

            nm.createNotificationChannels(channels);
        }
    }

    /**
     * If AppConfig cannot be obtained even after initialization, scheduling is deferred to a
     * callback that runs when the config becomes ready; exceptions from initialize are ignored so
     * that path is still reached.
     */
    public static void rescheduleNotifications(Context context)
    {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig == null)
        {
            try {
                AppConfig.initialize(context);
                appConfig = AppConfig.getInstance();
            }
            catch (Exception ex) {}
        }

        if (appConfig != null)
        {
            int installDay = appConfig.getInstallDay();
            Notificator.scheduleAll(context, installDay);
        }
        else
        {
            AppConfig.pendingCallbacks.add(new AppConfig.ConfigCallback() {
                @Override
                public void onConfigReady() {
                    AppConfig appConfig = AppConfig.getInstance();
                    int installDay = appConfig.getInstallDay();
                    Notificator.scheduleAll(context, installDay);
                }
            });
        }
    }

    /**
     * Each type is scheduled with its own received-date key and an id from 1 to 5; the ids match
     * getChannelId and the notification ids used when showing.
     */
    private static void scheduleAll(Context context, int installDay)
    {
        MSDictApp.updateTapToTranslateService(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notificator.createChannels(context);

        Notificator.scheduleNotification(context, installDay, NotificationType.WOTD,
                "last-wotd-received-on", 1);

        Notificator.scheduleNotification(context, installDay, NotificationType.Bulk,
                "last-bulk-received-on", 2);

        Notificator.scheduleNotification(context, installDay, NotificationType.Ad,
                "last-ad-received-on", 3);

        Notificator.scheduleNotification(context, installDay, NotificationType.Trial,
                "last-trial-received-on", 4);

        Notificator.scheduleNotification(context, installDay, NotificationType.Personal,
                "last-personal-received-on", 5);

        // While the dictionary store is not ready, a daily None alarm keeps waking the receiver so
        // that scheduling is retried until WOTD can qualify.
        if (!DictionaryManager.getInstance(context).isStoreReady())
        {
            scheduleNotification(context, installDay, NotificationType.None, null, -1);
        }
    }

    /**
     * Shows at most one trial stage per call, tracked by "notification-state": 0 none shown, 1
     * early notice, 2 last days, 3 expired. Each stage fires only if the state is below it. For
     * example, with 10 trial days left and state 0, the first message is shown and the state
     * becomes 1. Later, with 2 days left and a cache limit above 1, the second message is shown
     * and the state becomes 2.
     */
    private void showTrialNotifications(Context context)
    {
        int trialDays;

        DictionaryManager dm = DictionaryManager.getInstance(context);
        RegistrationManager regManager = RegistrationManager.getInstance(context);
        AppConfig.initialize(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationState = prefs.getInt("notification-state", 0);

        trialDays = regManager.getTrialDays();

        // Paying users are skipped entirely, so neither the received date nor the state is updated
        // for them.
        if (MSDictApp.isWordNet(context) ? BillingManager.checkPremium(context)
                : MSDictApp.isRegisteredUser(context) || MSDictApp.isSubscribedUser(context))
            return;

        int newNotificationState = notificationState;
        if (trialDays <= 27 && trialDays > 3 && notificationState == 0) { // 27
            String title = context.getString(AppResources.Strings.msg_trial_notification1_title);
            String text = context.getString(AppResources.Strings.msg_trial_notification1_text);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
            newNotificationState = 1;
        } else if (trialDays <= 3 && trialDays > 0 && notificationState < 2 &&
                dm.getCacheLimit() > 1) { // 3-1
            String title = String.format(context.getString(AppResources.Strings.msg_trial_notification2_title), trialDays);
            String text = context.getString(AppResources.Strings.msg_trial_notification2_text);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);

            newNotificationState = 2;
        } else if (trialDays <= 0 && notificationState < 3) { // 0
            String title = context.getString(AppResources.Strings.msg_trial_notification3_title);
            String text = context.getString(AppResources.Strings.msg_trial_notification3_text);
            showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BUY", 4);
            newNotificationState = 3;
        }

        // The received date and the analytics event are written on every call that passes the user
        // check, even when no stage matched.
        saveDate(context, Calendar.getInstance(), "last-trial-received-on");

        AnalyticsLogger.logNotificationShow(context, NotificationType.Trial.toString());

        prefs.edit().putInt("notification-state", newNotificationState).apply();
    }

    /**
     * Requires either ad eligibility or a downloaded dictionary, and starts DictionaryManager's
     * first task. The trial stages are checked only if the store is open afterwards.
     */
    private void checkTrialNotification(final Context context)
    {
        if (AdEligibility.isEligible(context) ||
            MainActivity.isDictionaryDownloaded(context)) {
            DictionaryManager.getInstance(context).startFirstTask();
            if (DictionaryManager.getInstance(context).isStoreOpen())
                showTrialNotifications(context);
        }
    }

    /**
     * Downloads the ad image off the calling thread, then posts the notification back to the
     * thread whose Handler was created in the constructor.
     */
    private class FacebookAdLoader extends Thread
    {
        private Context context;
        private NativeAd ad;
        private Handler handler;

        private FacebookAdLoader(Context context, NativeAd ad)
        {
            this.context = context;
            this.handler = new Handler();
            this.ad = ad;
        }

        /**
         * Prefers the ad icon and falls back to the cover image, scaled to 100 by 100 pixels. A
         * missing or malformed URL leaves the bitmap null, and the notification is then shown
         * without a large icon.
         */
        private Bitmap loadImage()
        {
            Bitmap bitmap = null;

            String url = null;
            if (ad.getAdIcon() != null) {
                url = ad.getAdIcon().getUrl();
            }

            if (url == null && ad.getAdCoverImage() != null) {
                url = ad.getAdCoverImage().getUrl();
            }

            if (url != null) {
                try {
                    bitmap = AdManager.loadBitmap(new URL(url), 100, 100);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            return bitmap;
        }

        @Override
        public void run() {
            final Bitmap bitmap = loadImage();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showFacebookNotification(context, ad, bitmap);
                }
            });
        }
    }

    /**
     * Loads a Facebook native ad using the value from getDownloadUrl as placement. The loaded ad
     * is kept in the shared NativeAdHolder, and its image is fetched on a FacebookAdLoader thread.
     */
    private void loadFacebookAd(final Context context)
    {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        String placement = dm.getDownloadUrl();

        final NativeAd ad = new NativeAd(context, placement);
        ad.setAdListener(new AdListener() {
            @Override
            public void onError(Ad facebookAd, AdError error) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

                // In "combined" mode a Facebook load error falls back to the AdMob path; in other
                // modes the miss is only logged.
                if ( config.getString("ad_notification_type").equals("combined"))
                {
                    if (AdManager.hasInstallAdUnitId(context)) {
                        showAdNotification(context);
                    }
                }
                else
                {
                    AnalyticsLogger.logNotificationNotShown(context,
                            "AD", "No_Fill");
                }
            }

            @Override
            public void onAdLoaded(Ad facebookAd) {
                NativeAdHolder nah = NativeAdHolder.getInstance();
                nah.setFacebookNativeAd(ad);

                FacebookAdLoader loader = new FacebookAdLoader(context, ad);
                loader.start();
            }

            @Override
            public void onAdClicked(Ad facebookAd) {
                AnalyticsLogger.logSimpleEvent(context, "Facebook_Ad_Click");
            }

            @Override
            public void onLoggingImpression(Ad facebookAd) {

            }
        });

        ad.loadAd();
    }

    /**
     * The received date is saved before the ad loads, so a failed load still counts as delivered
     * for today. The result comes back through onAdReady or onAdFailed.
     */
    private void showAdNotification(Context context)
    {
        if (AdEligibility.isEligible(context)) {
            Calendar calendar = Calendar.getInstance();
            String key = "last-ad-received-on";
            saveDate(context, calendar, key);
            DictionaryManager dm = DictionaryManager.getInstance(context);
            String adKey = dm.getStoreTimestamp();
            AdManager am = new AdManager(this);
            am.loadAd3(context, adKey);
        }
        else
        {
            String type = NotificationType.Ad.toString();
            AnalyticsLogger.logNotificationNotShown(context, type, "No_Internet");
        }
    }

    /**
     * Picks the ad network from the "ad_notification_type" Remote Config string. "combined" tries
     * Facebook first, and any other value shows nothing.
     */
    private void showAdByConfig(final Context context)
    {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String adType = config.getString("ad_notification_type");

        switch (adType)
        {
            case "admob":
            {
                if (AdManager.hasInstallAdUnitId(context))
                    showAdNotification(context);
            }
                break;
            case "facebook":
            {
                if (AdManager.hasContentAdUnitId(context))
                    loadFacebookAd(context);
            }
                break;
            case "combined":
            {
                if (AdManager.hasContentAdUnitId(context))
                    loadFacebookAd(context);
                else if (AdManager.hasInstallAdUnitId(context))
                    showAdNotification(context);
            }
                break;
        }
    }

    /**
     * Today is saved as the delivery date before the enabled and connectivity checks, so a skipped
     * day is not retried by the 30-minute rule in scheduleNotification.
     */
    private void sendWotdNotification(final Context context)
    {
        Calendar calendar = Calendar.getInstance();
        String key = "last-wotd-received-on";
        saveDate(context, calendar, key);
        if (context == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("word_day", true);
        if (!enabled) {
            AnalyticsLogger.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }
        if (!AdEligibility.isEligible(context) &&
                !MainActivity.isDictionaryDownloaded(context)) {
            AnalyticsLogger.logNotificationNotShown(context, "WOTD", "No_Internet");
            return;
        }
        // The article URL's query is parsed into a DictLocation, and the dictionary path at its
        // index becomes the bold notification text. An unparsable query shows nothing and logs
        // nothing.
        DailyArticle.ArticleCallback callback = new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleReady(String url) {
                Uri uri = Uri.parse(url);
                String query = uri.getQuery();
                DictLocation loc = DictLocation.parse(query);
                if (loc == null)
                    return;
                DictionaryManager dm = DictionaryManager.getInstance(context);
                String part = dm.getDictionaryPathAt(loc.getIndex());
                String title = context.getString(AppResources.Strings.msg_word_day_notification_title);
                part = "<b>" + part + "</b>";
                CharSequence summary = Html.fromHtml(part);

                showNotification(context, title, summary, "com.fenlerel.msdict.intent.action.WOTD", 1);
                String type = NotificationType.WOTD.toString();
                AnalyticsLogger.logNotificationShow(context, type);
            }
        };
        DailyArticle.showDailyArticle(callback, context);
    }

    /**
     * Opens AdActivityFacebook on tap. It uses notification id 1 with no tag, which stays separate
     * from the WOTD notification, which also uses id 1 but is tagged with its action.
     */
    private void showFacebookNotification(Context context, NativeAd ad, Bitmap largeIcon)
    {
        if (ad == null)
            return;

        Intent intent = new Intent(context, AdActivityFacebook.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(3))
                .setSmallIcon(AppResources.DrawableResources.ic_statusbar_info)
                .setLargeIcon(largeIcon)
                .setContentTitle(ad.getAdTitle())
                .setContentText(ad.getAdBody())
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(1, builder.build());

        AnalyticsLogger.logNotificationShow(context, "AD");
    }

    /**
     * Called by AdManager when an AdMob ad is ready. The imageResourceId value is forwarded to
     * AdActivityAdMob as the AD_NOTIFICATION_TYPE extra, and the notification is posted on the Ad
     * channel with id 3.
     */
    @Override
    public void onAdReady(Context context, String title, String text, Bitmap icon, int imageResourceId) {
        Intent intent = new Intent(context, AdActivityAdMob.class);
        intent.putExtra("AD_NOTIFICATION_TYPE", imageResourceId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(3))
                .setSmallIcon(AppResources.DrawableResources.ic_statusbar_info)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(3, builder.build());

        AnalyticsLogger.logNotificationShow(context, "AD");
    }

    /**
     * Called by AdManager when no AdMob ad can be shown; only the miss is logged.
     */
    @Override
    public void onAdFailed(Context context) {
        AnalyticsLogger.logNotificationNotShown(context, "AD", "No_Fill");
    }

    /**
     * Finishes a bulk-promo notification in the background: it downloads the optional big picture,
     * then posts the notification from the thread that created the loader.
     */
    private class BigPictureLoader extends Thread
    {
        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence text;
        private Handler handler;

        private BigPictureLoader(Context context, NotificationCompat.Builder builder,
                                 CharSequence text)
        {
            this.context = context;
            this.builder = builder;
            this.text = text;
            this.handler = new Handler();
        }

        /**
         * Only when the URL parses and the bitmap downloads does the big-picture style with
         * maximum priority replace the plain text; otherwise the builder is posted unchanged. The
         * image is loaded at 400 by 256 dp converted to pixels.
         */
        private void applyBigPicture(NotificationCompat.Builder builder, CharSequence bigText)
        {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            String pictureUrl = firebaseRemoteConfig.getString("bulk_notification_big_picture");
            if (!TextUtils.isEmpty(pictureUrl) && Build.VERSION.SDK_INT != 18)
            {
                URL url = null;
                try {
                    url = new URL(pictureUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    NotificationCompat.BigPictureStyle style =
                            new NotificationCompat.BigPictureStyle();
                    int width = (int) DisplayUtils.dpToPx(400.0F);
                    int height = (int) DisplayUtils.dpToPx(256.0F);
                    Bitmap bitmap = AdManager.loadBitmap(url, width, height);
                    if (bitmap != null) {
                        style.bigPicture(bitmap);
                        style.setSummaryText(bigText);
                        builder.setStyle(style);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }
            }
        }

        @Override
        public void run() {
            // load big picture
            applyBigPicture(builder, text);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager nm =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posted with id 2 and no tag, unlike the tagged notifications from
                    // showNotification.
                    nm.notify(2, builder.build());
                }
            });
        }
    }

    /**
     * imageResourceId selects both the channel, through getChannelId, and the notification id. The
     * action is the intent action and the notification tag, so each action keeps its own
     * notification slot.
     */
    private void showNotification(Context context, CharSequence title, CharSequence summary,
                                 String action, int imageResourceId)
    {
        Class<?> c = MainActivity.class;

        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action))
        {
            String className = FirebaseRemoteConfig.
                    getInstance().getString("bulk_notification_target_screen");

            // Any non-empty target-screen value routes bulk taps to BulkNotificationActivity, and
            // otherwise they open MainActivity.
            if (!TextUtils.isEmpty(className))
                c = BulkNotificationActivity.class;
        }

        Intent intent = new Intent(context, c);
        intent.setAction(action);

        // Request code 0 is shared, but PendingIntents with different actions or target classes
        // stay distinct. FLAG_UPDATE_CURRENT only refreshes an existing one that matches.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = null;

        String channelId = Notificator.getChannelId(imageResourceId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else
        {
            // Builds without a channel id below Android O, where channels do not exist.
            builder = new NotificationCompat.Builder(context);
        }

        builder.setSmallIcon(AppResources.DrawableResources.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Mipmaps.ic_launcher))
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        // Bulk promos are posted later by BigPictureLoader after the picture download, and other
        // types are posted immediately.
        if (("com.fenlerel.msdict.intent.action.BULK_PROMO").equals(action))
        {
            BigPictureLoader loader = new BigPictureLoader(context,builder,summary);
            loader.start();
        }
        else
        {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(action, imageResourceId, builder.build());
        }
    }

    private boolean isUnknownAction(String action)
    {
        return (!NotificationType.Ad.toString().equals(action) &&
                    !NotificationType.Bulk.toString().equals(action) &&
                    !NotificationType.Trial.toString().equals(action) &&
                    !NotificationType.Personal.toString().equals(action) &&
                    !NotificationType.WOTD.toString().equals(action) &&
                    !NotificationType.None.toString().equals(action));
    }

    /**
     * Title and text come from Remote Config and are shown in bold. The received date is saved
     * after posting, so scheduleNotification stops retrying the bulk slot today.
     */
    private void showBulkPromo(Context context)
    {
        if (MSDictApp.isRegisteredUser(context) || MSDictApp.isSubscribedUser(context)) {
            AnalyticsLogger.logNotificationNotShown(context,
                    NotificationType.Bulk.toString(), "Registered");
            return;
        }

        CharSequence title = FirebaseRemoteConfig.getInstance().getString("bulk_notification_title");
        CharSequence text = FirebaseRemoteConfig.getInstance().getString("bulk_notification_text");
        String action = "com.fenlerel.msdict.intent.action.BULK_PROMO";

        text = Html.fromHtml("<b>" + text + "</b>");

        showNotification(context, title, text, action, 2);

        Calendar calendar = Calendar.getInstance();
        String key = "last-bulk-received-on";
        saveDate(context, calendar, key);

        AnalyticsLogger.logNotificationShow(context, NotificationType.Bulk.toString());
    }

    /**
     * A personal promo is dropped on any absolute day that also carries a bulk notification,
     * matching the exclusion in shouldShowPersonalPromo.
     */
    private void showPersonalPromo(Context context)
    {
        if (MSDictApp.isRegisteredUser(context) || MSDictApp.isSubscribedUser(context)) {
                AnalyticsLogger.logNotificationNotShown(context,
                        NotificationType.Personal.toString(), "Registered");
                return;
        }

        if (Notificator.shouldShowBulkNotification(context,AppConfig.getDayNumber()))
        {
            String bulk_type = NotificationType.Personal.toString();
            AnalyticsLogger.logNotificationNotShown(context, bulk_type, "Bulk_Shown");
            return;
        }

        CharSequence title = FirebaseRemoteConfig.getInstance().getString("personal_promo_title");
        CharSequence text = FirebaseRemoteConfig.getInstance().getString("personal_promo_body");
        String action = "com.fenlerel.msdict.intent.action.PERSONAL_PROMO";

        text = Html.fromHtml("<b>" + text + "</b>");

        showNotification(context, title, text, action, 5);

        Calendar calendar = Calendar.getInstance();
        String key = "last-personal-received-on";
        saveDate(context, calendar, key);

        AnalyticsLogger.logNotificationShow(context, NotificationType.Personal.toString());
    }

    /**
     * Runs the trial check for WordNet users without premium, and for any user who is neither
     * registered nor subscribed.
     */
    private void checkTrial(Context context)
    {
        if ((MSDictApp.isWordNet(context) && !BillingManager.checkPremium(context)) ||
                (!MSDictApp.isRegisteredUser(context) && !MSDictApp.isSubscribedUser(context)))
            checkTrialNotification(context);
    }

    /**
     * Loads default Remote Config values, fetches fresh ones, and activates them only if the fetch
     * succeeds. handleAction runs in both cases, so a failed fetch falls back to the previously
     * active or default values.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(AppResources.XmlResources.default_config);
        config.fetch().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful())
                    config.activateFetched();
                handleAction(context, intent);
            }
        });
    }

}
