/*
 * Handles the broadcast side of the settings exchange among MSDict packages, using the same action
 * strings and ttt_ preference keys as TTTProvider. A package asks for settings with QUERY_ACTION
 * and names a target: only that target answers with RESPONSE_ACTION, and only the package named as
 * the querier stores the answer and starts or stops its service. NOTIFY_ACTION broadcasts tell
 * other packages that a setting changed, and each receiver then waits a random delay, reloads
 * TapToTranslateSettings from files and copies any differing values into its preferences.
 * queryTargetReceivers lists the packages that listen for QUERY_ACTION.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;
import java.util.Random;

public class TTTReceiver extends BroadcastReceiver {

    final static String QUERY_ACTION =
            "com.fenlerel.msdict.intent.action.ttt.query";
    final static String RESPONSE_ACTION =
            "com.fenlerel.msdict.intent.action.ttt.response";
    final static String NOTIFY_ACTION =
            "com.fenlerel.msdict.intent.action.ttt.notify";
    final static String APP_STATE_ACTION =
            "com.fenlerel.msdict.intent.action.ttt.app.state";

    /**
     * These extra keys are shared with TTTProvider. PACKAGE_TARGET names the package expected to
     * answer, PACKAGE_QUERY names the package that asked, and PACKAGE_NOTIFIER names the package
     * that changed a setting.
     */
    final static String PACKAGE_QUERY_EXTRA = "package-query";
    final static String PACKAGE_TARGET_EXTRA = "package-target";
    final static String PACKAGE_NOTIFIER_EXTRA = "package-notifier";
    final static String DICT_PACKAGE_EXTRA = "ttt-package-selected";
    final static String PROMPT_TYPE_EXTRA = "ttt-prompt-type";
    final static String TRANSLATE_ENABLED_EXTRA = "ttt-enabled";

    // the delay limit in millis
    final static int NOTIFY_DELAY_LIMIT = 1500;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the three handled below are ignored.
        final String action = intent.getAction();

        if (action.equals(QUERY_ACTION)) {
            handleQuery(context, intent);
        } else if (action.equals(RESPONSE_ACTION)) {
            handleResponse(context, intent);
        } else if (action.equals(NOTIFY_ACTION)) {
            handleNotify(context, intent);
        }
    }


    public static List<ResolveInfo> queryTargetReceivers(Context context) {
        Intent intent = new Intent(TTTReceiver.QUERY_ACTION);
        PackageManager packageManager = context.getPackageManager();

        // The result includes this package's own receiver when it declares QUERY_ACTION, which is
        // why callers skip their own package name.
        List<ResolveInfo> targetReceivers = packageManager
                .queryBroadcastReceivers(intent, 0);

        return targetReceivers;
    }

    private void handleQuery(Context context, Intent intent) {
        // query asked by another MSDict app, we must respond with our settings

        final String packageTarget = intent.getStringExtra(PACKAGE_TARGET_EXTRA);
        final String packageQuery = intent.getStringExtra(PACKAGE_QUERY_EXTRA);
        // Apart from reading its arguments from intent extras, this follows the same steps as
        // TTTProvider.respondToQuery.
        if (packageTarget.equals(context.getPackageName())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String dictPackageSelected = sp.getString("ttt_dict_package", null);
            boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
            String promptType = sp.getString("ttt_prompt_type",
                    context.getString(AppResources.Strings.settings_ttt_prompt_icon));

            Intent intentResponse = new Intent(RESPONSE_ACTION);
            intentResponse.putExtra(TRANSLATE_ENABLED_EXTRA, translateSwitch);
            intentResponse.putExtra(DICT_PACKAGE_EXTRA, dictPackageSelected);
            intentResponse.putExtra(PROMPT_TYPE_EXTRA, promptType);
            intentResponse.putExtra(PACKAGE_QUERY_EXTRA, packageQuery);

            context.sendBroadcast(intentResponse);
        }
    }

    private void handleResponse(Context context, Intent intent) {
        final String packageQuery = intent.getStringExtra(PACKAGE_QUERY_EXTRA);
        // Responses to queries this package did not send are dropped.
        if (!context.getPackageName().equals(packageQuery))
            return;

        String packageSelected = intent.getStringExtra(DICT_PACKAGE_EXTRA);
        final String pname = context.getPackageName();
        if (TextUtils.isEmpty(packageSelected))
            packageSelected = pname;

        // If the switch extra is missing, it defaults to true.
        boolean translateSwitch = intent.getBooleanExtra(TRANSLATE_ENABLED_EXTRA, true);
        String promptType = intent.getStringExtra(PROMPT_TYPE_EXTRA);

        // query was asked by us, save the incoming settings
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ttt_dict_package", packageSelected);
        editor.putBoolean("ttt_translate_switch", translateSwitch);
        editor.putString("ttt_prompt_type", promptType);
        editor.putBoolean("ttt_settings_initialized", true);
        // commit stores the settings synchronously before the service is updated or stopped.
        editor.commit();

        if (pname.equals(packageSelected)) {
            MSDictApp.updateTapToTranslate(context);
        } else {
            MSDictApp.stopTapToTranslateService(context);
        }
    }

    public static void notifySelectedPackage(Context context, String packageSelected) {
        // ask all other MSDict app packages to sync their settings with
        // our new settings, also notify the app name of the package which triggered the change

        Intent intent = new Intent(NOTIFY_ACTION);
        // Each notify intent carries one changed value plus the notifier, but handleNotify reads
        // only the notifier and takes every value from the settings files.
        intent.putExtra(PACKAGE_NOTIFIER_EXTRA, context.getPackageName());
        intent.putExtra(DICT_PACKAGE_EXTRA, packageSelected);

        context.sendBroadcast(intent);
    }

    public static void notifyPromptType(Context context, String promptType) {
        // ask all other MSDict app packages to sync their settings with
        // our new settings, also notify the app name of the package which triggered the change

        Intent intent = new Intent(NOTIFY_ACTION);
        intent.putExtra(PACKAGE_NOTIFIER_EXTRA, context.getPackageName());
        intent.putExtra(PROMPT_TYPE_EXTRA, promptType);

        context.sendBroadcast(intent);
    }

    public static void notifyTranslateSwitch(Context context, boolean enabled) {
        // ask all other MSDict app packages to sync their settings with
        // our new settings, also notify the app name of the package which triggered the change

        Intent intent = new Intent(NOTIFY_ACTION);
        intent.putExtra(PACKAGE_NOTIFIER_EXTRA, context.getPackageName());
        intent.putExtra(TRANSLATE_ENABLED_EXTRA, enabled);

        context.sendBroadcast(intent);
    }

    private void handleNotify(Context context, Intent intent) {
        final String packageNotifier = intent.getStringExtra(PACKAGE_NOTIFIER_EXTRA);
        // A package ignores its own notify broadcast, which it receives along with every other
        // listener.
        if (context.getPackageName().equals(packageNotifier))
            return;

        // sync the settings after a random delay of up to NOTIFY_DELAY_LIMIT millis
        final Context c = context;

        // nextInt gives a value from 0 to 1499, so a draw of 700, for example, runs the sync 0.7
        // seconds later, and each receiving package draws its own delay.
        int delay = new Random().nextInt(NOTIFY_DELAY_LIMIT);
        // Handler() binds to the looper of the calling thread, so run() executes on the thread
        // that ran onReceive, after onReceive has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
                SharedPreferences.Editor editor = sp.edit();

                boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
                String dictPackageSelected = sp.getString("ttt_dict_package", null);
                String promptType = sp.getString("ttt_prompt_type", null);

                TapToTranslateSettings.init(c);
                TapToTranslateSettings tttSettings =
                        TapToTranslateSettings.getInstance();
                tttSettings.loadFromFiles(c);

                final boolean enabled = tttSettings.isEnabled();
                final String activePackage = tttSettings.getActivePackage();
                final String activeType = tttSettings.getActiveType();

                // save incoming settings
                if (enabled != translateSwitch)
                    editor.putBoolean("ttt_translate_switch", enabled);

                // A missing preference reads as null, which never equals activePackage, so the
                // value gets written.
                if (!activePackage.equals(dictPackageSelected))
                    editor.putString("ttt_dict_package", activePackage);

                if (!activeType.equals(promptType))
                    editor.putString("ttt_prompt_type", activeType);

                // apply updates the in-memory preferences at once, so the service update below
                // reads the new values.
                editor.apply();

                MSDictApp.updateTapToTranslateService(c);
            }
        }, delay);
    }

    /**
     * Re-initialises the settings singleton and updates the service without calling loadFromFiles.
     */
    public static void refreshTapTranslate(Context context) {
        TapToTranslateSettings.init(context);

        MSDictApp.updateTapToTranslateService(context);
    }
}
