package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.notifications.NotificatorJobService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Y5-Y7: the widget and article previews, the scheduled notifications, the offline download. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        SampleServers.start();
        UserDataJobsTest.forgetLists(); // a fresh process: no engine, licence config or billing state of an earlier test
        // The field is static, hence null for the object.
        java.lang.reflect.Field loaded = MSDictBaseActivity.class.getDeclaredField("configurationLoaded"); // and its start fetches the config
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Idles the main looper until the condition holds (the engine works on the main looper and its own threads), at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        // Gives up after 10 s without failing, so callers assert afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the engine's own threads time between idles.
            Thread.sleep(10);
        }
    }

    /** The home screen: an update of the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the update to every widget of the provider, so getViewFor(id) sees it.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowHomeScreen.class)
    public void widgetUpdateRendersTheWordOfTheDay() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(FeaturedWordsWidget.class, AppResources.Layouts.app_widget);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, FeaturedWordsWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        // in the background from O on, the service starts with the app's next screen
        FeaturedWordsWidget.startWordOfTheDayService(app);
        // The started service is only recorded, so it is built and started by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.fenlerel.msdict.WORD_OF_THE_DAY", started.getAction());
        Robolectric.buildService(ArticlePreviewService.class, started).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(awm).getViewFor(id).findViewById(AppResources.ViewIds.image).getVisibility() == View.VISIBLE);
        // Repeated so that a timeout of idleUntil fails here.
        assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(AppResources.ViewIds.image).getVisibility());
    }

    @Test
    public void otherAppGetsAnArticlePreview() throws Exception {
        List<Intent> results = new ArrayList<>();
        // The receiver is exported so that the broadcast sent through the pending intent reaches
        // it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.example.PREVIEW"), Context.RECEIVER_EXPORTED);
        // The pending intent is mutable because the result extras are filled in when it is sent.
        // The dictionary id matches the file name checked by the download test.
        Intent request = new Intent(android.content.Intent.ACTION_SEARCH).setClass(app, ArticlePreviewService.class)
                .putExtra("query", "zebra")
                .putExtra("com.fenlerel.msdict.preview.extra.DICTIONARY_ID", "localhost.18461.pdb.file=sample")
                .putExtra("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT", android.app.PendingIntent.getBroadcast(
                        app, 0, new Intent("com.example.PREVIEW"), android.app.PendingIntent.FLAG_MUTABLE));
        Robolectric.buildService(ArticlePreviewService.class, request).create().startCommand(0, 1);
        idleUntil(() -> !results.isEmpty());
        // The key must match exactly as the service spells it.
        RemoteViews views = results.get(0).getParcelableExtra("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS");
        assertPreview(views);

        // the bound form: a request Message, answered to its replyTo
        List<android.os.Bundle> replies = new ArrayList<>();
        // The reply handler runs on the main looper, which idleUntil idles.
        android.os.Messenger service = new android.os.Messenger(Robolectric.buildService(ArticlePreviewService.class).create().get()
                .onBind(new Intent().setClass(app, ArticlePreviewService.class)));
        android.os.Message msg = android.os.Message.obtain(null, 0);
        msg.setData(request.getExtras());
        msg.replyTo = new android.os.Messenger(new android.os.Handler(Looper.getMainLooper(), m -> replies.add(m.getData())));
        service.send(msg);
        idleUntil(() -> !replies.isEmpty());
        assertPreview(replies.get(0).getParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS"));
    }

    private void assertPreview(RemoteViews views) {
        assertEquals(AppResources.Layouts.article_preview, views.getLayoutId());
        assertEquals(View.VISIBLE, views.apply(app, null).findViewById(AppResources.ViewIds.image).getVisibility());
    }

    /** The pending job of this notification type (Notificator schedules one per type from O on), or null. */
    private JobInfo job(String type) {
        // Jobs are matched by the TYPE extra alone.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (type.equals(job.getExtras().getString("TYPE")))
                return job;
        return null;
    }

    /** The pending job of this notification type runs, as JobScheduler runs it when it is due. */
    private void runJob(String type) throws Exception {
        idleUntil(() -> job(type) != null);
        JobInfo job = job(type);
        assertNotNull(type + " not scheduled", job);
        Robolectric.buildService(NotificatorJobService.class).create().get().onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    /** The last one came long ago, so the start schedules today's also after its 10:00 (a retry in 30 minutes). */
    private void receivedLongAgo(String key) {
        app.getSharedPreferences("preference-notifications", 0).edit().putString(key, "2000-0-1").commit();
    }

    private Notification posted(String tag, int id) throws Exception {
        idleUntil(() -> shadowOf(nm).getNotification(tag, id) != null);
        return shadowOf(nm).getNotification(tag, id);
    }

    private static void assertOpens(Notification n, Class<?> activity, String action) {
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(activity.getName(), open.getComponent().getClassName());
        assertEquals(action, open.getAction());
    }

    /** The remote config console publishes these keys and values (a campaign); the app fetches them before it schedules and shows. */
    private static void publish(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2)
            FirebaseRemoteConfig.getInstance().publish(keysAndValues[i], keysAndValues[i + 1]);
    }

    private static String today() { // a campaign's date: its noon falls in today's day number
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, hence the + 1. No zero padding is added.
        return c.get(java.util.Calendar.YEAR) + "-" + (c.get(java.util.Calendar.MONTH) + 1) + "-" + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    @After
    public void endCampaigns() {
        // Null values end every campaign so that none carries over to the next test.
        publish("bulk_notification_date", null, "bulk_notification_target_screen", null, "ad_notification_date", null, "ad_notification_enabled", null);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Test
    public void wordOfTheDayNotificationOpensTheWordOfTheDay() throws Exception {
        // Booting schedules the word-of-the-day job.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class)); // schedules it
        runJob("WOTD");
        assertOpens(posted("com.fenlerel.msdict.intent.action.WOTD", 1), MainActivity.class, "com.fenlerel.msdict.intent.action.WOTD");
    }

    // The trial and promos are for unregistered users: the app's start, with the dictionary open, schedules them (after a
    // boot, with the dictionary closed, MSDictApp.isRegisteredUser answers its default, registered, until the app runs).

    @Test
    public void trialNotificationOpensTheBuyScreen() throws Exception {
        MoneyRulesTest.setInstallDay(app, 3); // 27 days left of the catalogue's 30-day trial
        receivedLongAgo("last-trial-received-on");
        UserDataJobsTest.launch();
        runJob("Trial");
        assertOpens(posted("com.fenlerel.msdict.intent.action.BUY", 4), MainActivity.class, "com.fenlerel.msdict.intent.action.BUY");
    }

    @Test
    public void personalPromoNotificationOpensThePremiumScreen() throws Exception {
        MoneyRulesTest.setInstallDay(app, 7); // every personal_promo_interval (7) days
        receivedLongAgo("last-personal-received-on");
        UserDataJobsTest.launch();
        runJob("Personal");
        Notification n = posted("com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);
        assertEquals("Special offer", String.valueOf(shadowOf(n).getContentTitle()));
        assertOpens(n, MainActivity.class, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO");
    }

    @Test
    public void bulkPromoNotificationOpensItsPromoPage() throws Exception {
        publish("bulk_notification_date", today(), "bulk_notification_target_screen", BulkNotificationActivity.class.getName());
        UserDataJobsTest.launch();
        runJob("Bulk");
        // The bulk notification has no tag.
        assertOpens(posted(null, 2), BulkNotificationActivity.class, "com.fenlerel.msdict.intent.action.BULK_PROMO");
    }

    @Test
    public void adNotificationEndsInNoFill() throws Exception {
        publish("ad_notification_date", today(), "ad_notification_enabled", "true");
        UserDataJobsTest.launch();
        runJob("Ad");
        BooleanSupplier noFill = () -> org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("Notification_AD_Not_Shown_No_Fill"));
        idleUntil(noFill);
        // The ad campaign ends without posting any notification.
        assertTrue(noFill.getAsBoolean()); // Facebook, then AdMob: neither fills here
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    private long wotdJobDelayHours() {
        // Whole hours, truncated. -1 when no job is pending.
        return job("WOTD") == null ? -1 : job("WOTD").getMinLatencyMillis() / 3600000L;
    }

    @Test
    public void scheduleDays() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        idleUntil(() -> wotdJobDelayHours() >= 0);
        assertTrue(wotdJobDelayHours() >= 0);
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
        // Everything was cancelled before this broadcast, so this wait sees only what the package
        // update schedules.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, UpdateReceiver.class));
        idleUntil(() -> wotdJobDelayHours() >= 0);
        assertTrue(wotdJobDelayHours() >= 0);

        // installed five days ago, 06:00 local time: the alarm is due today at 8:00
        Intent alarm = new Intent(app, Notificator.class).setAction("None")
                .putExtra("INSTALL_DAY", com.fenlerel.msdict.activation.AppConfig.getDayNumber() - 5);
        // INSTALL_DAY is five days before today.
        long now = System.currentTimeMillis();
        long sinceMidnight = now % 86400000L;
        // The offset makes the local time at now exactly 06:00. At 14:00 UTC, for example, it is 6
        // h - 14 h = -8 h.
        TimeZone.setDefault(new java.util.SimpleTimeZone((int) (6 * 3600000L - sinceMidnight), "T"));
        try {
            // No earlier schedule state is kept.
            app.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).edit().clear().commit();
            new Notificator().onReceive(app, alarm);
            shadowOf(Looper.getMainLooper()).idle();
            // The delay to 8:00 is just under two hours once any time has passed since now was
            // read, and truncation gives 1.
            assertEquals(1, wotdJobDelayHours());

            // scheduling again (the next start, another alarm) keeps today's alarm
            new Notificator().onReceive(app, alarm);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, wotdJobDelayHours());
        } finally {
            // Null returns to the system default zone.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void offlineDownloadStoresTheDictionary() throws Exception {
        List<Intent> local = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        };
        // The first local broadcast carries the size, and the second reports completion.
        IntentFilter f = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        f.addAction("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);

        DownloadService service = Robolectric.buildService(DownloadService.class,
                new Intent("com.fenlerel.msdict.START", null, app, DownloadService.class)).create().startCommand(0, 1).get();
        idleUntil(() -> !local.isEmpty());
        long size = new File(SampleServers.class.getResource("/sample.dict").toURI()).length();
        // The reported size is the whole sample file.
        assertEquals(size, local.get(0).getLongExtra("extra-db-size", 0));

        service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME", null, app, DownloadService.class), 0, 2);
        // The RESUME command posts the download notification.
        assertNotNull(shadowOf(nm).getNotification(1001));
        idleUntil(() -> local.size() > 1);
        assertEquals("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED", local.get(1).getAction());
        File stored = new File(com.fenlerel.msdict.viewer.config.DictionaryManager.getInstance(app).getStorePath(), "localhost.18461.pdb.file=sample");
        assertEquals(size, stored.length());
        assertTrue(MainActivity.isDictionaryDownloaded(app)); // the dictionary now reads from the file
    }

    private String clickDownloadButton() {
        // The button inflated from the notification starts the service. Its action is RESUME while
        // paused and PAUSE while downloading.
        View v = shadowOf(nm).getNotification(1001).contentView.apply(app, null);
        v.findViewById(AppResources.ViewIds.btn_download).performClick();
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void downloadPausesResumesAndStops() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class,
                new Intent("com.fenlerel.msdict.PAUSE", null, app, DownloadService.class)).create().startCommand(0, 1).get();
        assertEquals("com.fenlerel.msdict.RESUME", clickDownloadButton());

        service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME", null, app, DownloadService.class), 0, 2);
        assertTrue(DownloadService.isDownloading());
        assertEquals("com.fenlerel.msdict.PAUSE", clickDownloadButton());

        service.onStartCommand(new Intent("com.fenlerel.msdict.STOP", null, app, DownloadService.class), 0, 3);
        assertEquals(false, DownloadService.isDownloading());
        // STOP also removes the notification.
        assertEquals(null, shadowOf(nm).getNotification(1001));
    }
}
