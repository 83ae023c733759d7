/*
 * Runs as a started service that downloads every dictionary the DictionaryManager still marks as a
 * store entry, one file at a time, and reports progress through a single custom notification with
 * id 1001. Clients drive it with START, PAUSE, RESUME and STOP intent actions: START only measures
 * the remote sizes in the background and broadcasts the total, RESUME begins or continues
 * downloading, PAUSE stops the transfers and STOP clears them and removes the notification.
 * Downloader callbacks are posted back to the main looper, where the progress, finish and failure
 * handlers update the shared notification and the dictionary counters. Each finished file triggers
 * the next download until none remain, when a completion notification and broadcast are sent and
 * the service stops itself.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.viewer.AppResources.Layouts;
import com.fenlerel.msdict.viewer.AppResources.Mipmaps;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.msdict.viewer.AppResources.ViewIds;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service
{
    /**
     * Static so other components can poll the state through isDownloading without binding; it is
     * set true when a download starts and false on pause, stop, failure or completion.
     */
    static boolean downloading = false;

    /**
     * Set by startNextDownload to the number of dictionaries and to how many of them need no
     * download; updateProgress uses both to scale the bar.
     */
    int totalCount;
    int completedCount;

    Notification notification;

    Downloader downloader;

    /**
     * Last value drawn on the progress bar; starting at -1 guarantees the first update is shown,
     * while later updates with the same value are skipped rather than re-posting an identical
     * notification.
     */
    long lastProgress = -1;

    /**
     * Sends the summed remote size to local receivers within the app only, as a long extra.
     */
    private void broadcastDbSize(final long dbSize) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE");
        intent.putExtra("extra-db-size", dbSize);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static boolean isDownloading() {
        return downloading;
    }

    private void broadcastDownloadCompleted() {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The tap action of every notification this service posts: it opens MainActivity.
     */
    PendingIntent createContentIntent()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        return contentIntent;
    }

    /**
     * Carries one progress callback's values onto the main thread, where updateProgress reads and
     * writes the service's counters.
     */
    class ProgressRunnable implements Runnable
    {
        long downloaded;
        long total;

        ProgressRunnable(long downloaded, long total)
        {
            this.downloaded = downloaded;
            this.total = total;
        }

        @Override
        public void run()
        {
            updateProgress(downloaded, total);
        }
    }

    /**
     * Maps overall progress onto a bar of 100 units per dictionary: each dictionary counted as
     * completed adds 100 and the current file adds its own percentage. For example, with 3
     * dictionaries of which 1 needs no download and a file at 250 of 1000 bytes, donePct is 25 and
     * the bar shows 125 of 300.
     */
    void updateProgress(long downloaded, long total)
    {
        int totalProgress = 100 * totalCount;
        long donePct = 100 * downloaded / total;
        long progress = 100 * completedCount + donePct;
        if (lastProgress == progress)
            return;
        lastProgress = progress;
        notification.contentView.setProgressBar(ViewIds.progress, totalProgress,
            (int) progress, false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
        // Re-posting under the same id updates the existing notification in place instead of
        // adding a new one.
        notificationManager.notify(1001, notification);
    }

    /**
     * Moves a finished file's handling onto the main thread.
     */
    class FinishFileRunnable implements Runnable
    {
        File file;

        FinishFileRunnable(File file)
        {
            this.file = file;
        }

        @Override
        public void run()
        {
            onFileDownloaded(file);
        }
    }

    /**
     * Runs on the main thread once a file is complete: it resets the dictionary store, drops the
     * file from the downloader, deletes the index cache for the final name, renames the file to
     * that name and then starts the next pending dictionary. Any IOException is reported as a
     * failed download.
     */
    void onFileDownloaded(File file)
    {
        try {
            DictionaryManager.getInstance(this).resetStore();
            downloader.removeTask(file);
            String name = file.getCanonicalPath();
            // Strips the five-character ".part" suffix that startNextDownload puts on the file, so
            // a path ending in key.part becomes the same path ending in key.
            name = name.substring(0, name.length() - 5);
            // Removes any cached records for the final path before the downloaded file takes its
            // place.
            FileRecordCache.deleteCache(name);
            file.renameTo(new File(name));
            // Chains to the next dictionary; when none remain this ends the service with the
            // completion notification.
            startNextDownload();
        } catch (IOException e) {
            onDownloadFailed(e);
        }
    }

    /**
     * Hands a downloader error to onDownloadFailed on the main thread.
     */
    class FailureRunnable implements Runnable
    {
        Throwable error;

        FailureRunnable(Throwable error)
        {
            this.error = error;
        }

        @Override
        public void run()
        {
            onDownloadFailed(error);
        }
    }

    /**
     * Replaces the progress notification with a plain, auto-cancelling failure message under the
     * same id, clears the downloading flag and stops the service.
     */
    void onDownloadFailed(Throwable error)
    {
        String appName = getResources().getString(Strings.app_name);
        String str = getResources().getString(Strings.notification_download_failed);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_download");
        builder.setContentTitle(appName);
        builder.setContentText(str);
        builder.setContentIntent(createContentIntent());
        notification = builder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.icon = android.R.drawable.stat_sys_download_done;
        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1001, notification);
        downloading = false;
        stopSelf();
    }

    /**
     * Posted when the downloader reports that its tasks were cleared.
     */
    class ShowResumeRunnable implements Runnable
    {
        public void run()
        {
            showResumeButton();
        }
    }

    /**
     * First counts dictionaries that are no longer store entries as completed; if that is all of
     * them, it posts the completion notification, broadcasts DOWNLOAD_COMPLETED and stops the
     * service. Otherwise it starts or resumes exactly one file, for the first dictionary still
     * marked as a store entry, and relies on onFileDownloaded to call it again for the rest. With
     * an empty dictionary list both counts are 0, so it ends at once as complete.
     */
    void startNextDownload() throws IOException
    {
        DictionaryManager dictMan = DictionaryManager.getInstance(this);
        DictionaryInfo infos[] = dictMan.getDictionaries();
        totalCount = infos.length;
        completedCount = 0;
        for (int i = 0; i < infos.length; i++) {
            String key = infos[i].getKey();
            if (!dictMan.isStoreEntry(key))
                completedCount++;
        }
        if (completedCount == totalCount) {
            String appName = getResources().getString(Strings.app_name);
            String str = getResources().getString(Strings.notification_download_complete);

            Notification.Builder builder;

            // Notification channels exist from Android O on, so only there does the builder take
            // the channel id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this);
            } else {
                builder = new Notification.Builder(this, "channel_download");
            }

            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setLargeIcon(
                    BitmapFactory.decodeResource(getResources(), Mipmaps.ic_launcher));

            builder.setContentTitle(appName);
            builder.setContentText(str);
            builder.setContentIntent(createContentIntent());
            notification = builder.build();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
            // Cancelling first removes the ongoing custom progress notification before the plain
            // completion notice is posted under the same id.
            notificationManager.cancel(1001);
            notificationManager.notify(1001, notification);
            downloading = false;
            broadcastDownloadCompleted();
            stopSelf();
            return;
        }
        downloading = true;
        for (int i = 0; i < infos.length; i++) {
            String key = infos[i].getKey();
            if (!dictMan.isStoreEntry(key))
                continue;
            // The downloader is created once and reused for every later file, so its listener
            // stays in place across calls.
            if (downloader == null) {
                downloader = new Downloader(new Downloader.DownloadListener()
                {
                    // Each callback is posted to the main looper, so the runnables touch the
                    // notification and counters on the main thread whatever thread the downloader
                    // calls them from.
                    Handler handler = new Handler(DownloadService.this.getMainLooper());

                    @Override
                    public void onProgress(File file, long total, long progress)
                    {
                        handler.post(new ProgressRunnable(progress, total));
                    }

                    @Override
                    public void onFinished(File file)
                    {
                        handler.post(new FinishFileRunnable(file));
                    }

                    @Override
                    public void onError(File file, final Throwable error)
                    {
                        handler.post(new FailureRunnable(error));
                    }

                    @Override
                    public void onCleared()
                    {
                        handler.post(new ShowResumeRunnable());
                    }
                });
            }
            String downloadUrl;
            downloadUrl = infos[i].getDownloadUrl();
            // The alternative URL is used when the user prefers it or the app requires it, falling
            // back to the main URL when the dictionary has none; FetchSizeTask applies the same
            // rule, so the sizes it measures come from the same URLs.
            if (MSDictApp.isAltSourcePreferred(this) || MSDictApp.isAltSourceRequired(this)) {
                downloadUrl = infos[i].getAltDownloadUrl();
            }
            if (downloadUrl == null) {
                downloadUrl = infos[i].getDownloadUrl();
            }
            // The download goes to key.part in the store directory; onFileDownloaded renames it
            // once complete.
            File file = new File(dictMan.getStorePath() + "/" + key + ".part");
            // Continues an existing partial download for this file when the downloader can, and
            // only otherwise starts a fresh one from the URL.
            if (!downloader.resumeDownload(file))
                downloader.startDownload(new URL(downloadUrl), file);
            // Only one file is downloaded at a time.
            break;
        }
    }

    /**
     * Turns the notification button into a play button whose tap sends RESUME back to this
     * service.
     */
    void showResumeButton()
    {
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
            new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
        notification.contentView.setOnClickPendingIntent(ViewIds.btn_download, pendingIntent);
        notification.contentView.setImageViewResource(ViewIds.btn_download,
            android.R.drawable.ic_media_play);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1001, notification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The custom notification is built once per service instance and then reused by every
        // action, so later commands only change its views.
        if (notification == null) {
            long when = System.currentTimeMillis();
            String tickerText = getResources().getString(Strings.notification_download_started);

            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, "channel_download");
            } else {
                // ignore the deprecation, for backward compatibility
                builder = new NotificationCompat.Builder(this);
            }

            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCustomContentView(new RemoteViews(getPackageName(), Layouts.download))
                    .setContentIntent(createContentIntent());

            notification = builder.build();

            String appName = getResources().getString(Strings.app_name);
            String description = getResources().getString(Strings.notification_downloading,
                appName);
            notification.contentView.setTextViewText(ViewIds.description, description);
            // A bar with maximum 1 and value 0 shows empty until updateProgress sets the real
            // scale.
            notification.contentView.setProgressBar(ViewIds.progress, 1, 0, false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                notification.contentView.setViewVisibility(ViewIds.btn_download, View.GONE);
        }
        // Pausing swaps the button to play with a RESUME intent and stops all transfers; the
        // notification is re-posted at the end of the method. Any action other than PAUSE, START,
        // RESUME and STOP throws a RuntimeException.
        if (intent.getAction().equals("com.fenlerel.msdict.PAUSE")) {
            PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
            notification.contentView.setOnClickPendingIntent(ViewIds.btn_download, pendingIntent);
            notification.contentView.setImageViewResource(ViewIds.btn_download,
                android.R.drawable.ic_media_play);
            if (downloader != null)
                downloader.stopAll();
            downloading = false;
        } else if (intent.getAction().equals("com.fenlerel.msdict.START")) {
            // START only measures sizes in the background and returns without re-posting the
            // notification; if checkDatabases throws, control falls through to the notify below.
            try {
                checkDatabases();
                return START_NOT_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.fenlerel.msdict.RESUME")) {
            // Resuming starts the next download and then switches the button to pause with a PAUSE
            // intent.
            try {
                startNextDownload();
                PendingIntent pendingIntent = PendingIntent.getService(this,
                    0, new Intent("com.fenlerel.msdict.PAUSE", null,
                        this, DownloadService.class), PendingIntent.FLAG_IMMUTABLE);
                notification.contentView.setOnClickPendingIntent(ViewIds.btn_download,
                    pendingIntent);
                notification.contentView.setImageViewResource(ViewIds.btn_download,
                    android.R.drawable.ic_media_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (intent.getAction().equals("com.fenlerel.msdict.STOP")) {
            // Stopping clears the downloader's tasks and removes the notification entirely, so it
            // returns before the notify at the end.
            if (downloader != null)
                downloader.clearAll();
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1001);
            downloading = false;
            return START_NOT_STICKY;
        } else
            throw new RuntimeException("Unexpected intent:" + intent.toString());

        NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1001, notification);
        return START_NOT_STICKY;
    }

    /**
     * Shows a short toast and starts FetchSizeTask; the result arrives later as a DB_SIZE
     * broadcast.
     */
    public void checkDatabases()
    {
        Toast toast = Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT);
        toast.show();
        FetchSizeTask task = new FetchSizeTask();
        task.execute((Void) null, (Void) null);
    }

    /**
     * Sums the Content-Length of every dictionary still to download on a background thread and
     * broadcasts the total from the main thread.
     */
    class FetchSizeTask extends AsyncTask<Void, Void, Long>
    {
        @Override
        protected Long doInBackground(Void... params)
        {
            return computeTotalSize(params);
        }

        protected void onPostExecute(Long totalDbSize)
        {
            reportTotalSize(totalDbSize);
        }

        /**
         * Opens each chosen URL just to read the Content-Length header; responses without that
         * header add nothing. An IOException ends the loop and the sum gathered so far is
         * returned, so the total can fall short of the real size.
         */
        protected Long computeTotalSize(Void... params) {
            DictionaryManager dictMan = DictionaryManager.getInstance(DownloadService.this);
            DictionaryInfo infos[] = dictMan.getDictionaries();
            long totalDbSize = 0;
            try {
                for (int i = 0; i < infos.length; i++) {
                    String key = infos[i].getKey();
                    if (!dictMan.isStoreEntry(key))
                        continue;
                    String downloadUrl;
                    downloadUrl = infos[i].getDownloadUrl();
                    if (MSDictApp.isAltSourcePreferred(DownloadService.this)
                            || MSDictApp.isAltSourceRequired(DownloadService.this)) {
                        downloadUrl = infos[i].getAltDownloadUrl();
                    }
                    if (downloadUrl == null) {
                        downloadUrl = infos[i].getDownloadUrl();
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    conn.connect();
                    String contentLength = conn.getHeaderField("Content-Length");
                    if (contentLength != null) {
                        totalDbSize += Long.decode(contentLength);
                    }
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return totalDbSize;
        }

        /**
         * Runs on the main thread, called from onPostExecute.
         */
        protected void reportTotalSize(Long totalDbSize) {
            super.onPostExecute(totalDbSize);
            broadcastDbSize(totalDbSize);
        }
    }
}
