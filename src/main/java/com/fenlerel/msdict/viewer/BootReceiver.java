/*
 * On a broadcast, fetches remote config and then reschedules notifications and refreshes the
 * tap-to-translate setting. Default values are set before the fetch, so activating gives usable
 * values even if nothing was fetched. The success and failure listeners run the same steps, so the
 * pending broadcast is finished on either outcome.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.notifications.Notificator;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        config.setDefaults(AppResources.Xml.default_config);


        final PendingResult pending = goAsync(); // the callbacks run after onReceive returns
        Task<Void> t = config.fetch();

        t.addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                config.activateFetched();
                Notificator.rescheduleNotifications(context);
                MSDictApp.updateTapToTranslate(context);
                // Without this call the system keeps the broadcast pending after goAsync until it
                // times out.
                pending.finish();
            }
        });

        // A failed fetch still activates config and updates notifications and tap-to-translate,
        // using any values fetched earlier or the defaults.
        t.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                config.activateFetched();
                Notificator.rescheduleNotifications(context);
                MSDictApp.updateTapToTranslate(context);
                pending.finish();
            }
        });
    }
}
