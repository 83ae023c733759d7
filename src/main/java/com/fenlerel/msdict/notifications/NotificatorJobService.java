/*
 * Schedules a one-off job that, when due, broadcasts a notification request to the Notificator
 * receiver. schedule() packs the type name and install day into the job's extras, and onStartJob()
 * copies them into an Intent whose action is that name. Each type has its own job id, so
 * scheduling a type again replaces its pending job.
 */
package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

/**
 * Delivers a scheduled notification on API 26+, where Notificator's alarms are replaced by jobs:
 * when the job is due it hands the notification type and install day on to the Notificator receiver.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService {

    private static final int JOB_ID_BASE = 4300;

    public static void schedule(Context context, int installDay, long alarmTimeMillis, Notificator.NotificationType type) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("TYPE", type.toString());
        extras.putInt("INSTALL_DAY", installDay);

        // The id is 4300 plus the enum ordinal, so ordinal 2 gives 4302; an alarm time already
        // past clamps the delay to 0.
        JobInfo job = new JobInfo.Builder(JOB_ID_BASE + type.ordinal(),
                new ComponentName(context, NotificatorJobService.class))
                .setMinimumLatency(Math.max(0, alarmTimeMillis - System.currentTimeMillis()))
                .setExtras(extras)
                .build();

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null)
            scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        Intent intent = new Intent(this, Notificator.class);
        intent.setAction(extras.getString("TYPE"));
        intent.putExtra("INSTALL_DAY", extras.getInt("INSTALL_DAY"));
        sendBroadcast(intent);
        // Returning false marks the job done at once, since the broadcast is its only work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
