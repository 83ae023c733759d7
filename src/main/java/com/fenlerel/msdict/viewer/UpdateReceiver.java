/*
 * Broadcast receiver for two package events. When this app is replaced, it sets remote config
 * defaults and fetches; on success it activates the fetched values, reschedules notifications and
 * updates tap-to-translate through MSDictApp. When a package is removed, it makes this app's own
 * package the tap-to-translate dictionary if none is active.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

public class UpdateReceiver extends BroadcastReceiver {

	/**
	 * Does nothing when a dictionary is already active; otherwise sets dictPackage and follows the
	 * same notify and refresh sequence as the settings screen.
	 */
	public static void applyDictionaryIfNeeded(Context context, String dictPackage) {
		if (!hasDictionary(context)) {
			// update TapToTranslate
			TapToTranslateSettings.getInstance().setActivePackage(dictPackage, true, context);

			// report event
			AnalyticsLogger.logSimpleEvent(context, "TTT_Settings_Dict_Changed");

			if (Build.VERSION.SDK_INT < 26) {
				TTTReceiver.notifySelectedPackage(context, dictPackage);
			} else {
				TTTProvider.notifyDictPackage(context, dictPackage);
			}

			MSDictApp.updateTapToTranslateService(context);
		}
	}

	public static boolean hasDictionary(Context context) {
		// init runs before getInstance; only null counts as having no dictionary, so an empty name
		// counts as present.
		TapToTranslateSettings.init(context);
		String dictionary = TapToTranslateSettings.getInstance().getActivePackage();
		return !(dictionary == null);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			// MSDictApp replaced
			final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
			remoteConfig.setDefaults(R.xml.default_config);
			// Nothing follows a failed fetch: notifications and tap-to-translate are updated only
			// on success.
			remoteConfig.fetch().addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void unused) {
					remoteConfig.activateFetched();

					Notificator.rescheduleNotifications(context);
					MSDictApp.updateTapToTranslate(context);
				}
			});
		} else if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			// The removed package named in the intent is not consulted; any removal broadcast
			// received leads to the same check.
			applyDictionaryIfNeeded(context, context.getPackageName());
		}
	}
}
