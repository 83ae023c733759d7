/*
 * Exposes a content provider that other MSDict packages query to exchange tap-to-translate
 * settings, with the selection string acting as the action name and the projection array acting as
 * a six-slot argument list. An incoming query either returns a one-row cursor holding the app's
 * suppression state or triggers a side effect: it answers a settings query by broadcast, saves
 * settings sent back in a response, or resyncs from the TapToTranslateSettings files after a
 * notification. The static notify methods send these notification queries to every other package
 * that TTTReceiver.queryTargetReceivers finds. queryAppState reads this package's own state row.
 * The settings live in the default SharedPreferences under the same ttt_ keys that TTTReceiver
 * reads and writes.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;

public class TTTProvider extends ContentProvider {

    public TTTProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        // The cursor stays null for every action except APP_STATE_ACTION, so callers of the other
        // actions get null back.
        MatrixCursor cursor = null;

        // Here selection carries one of TTTReceiver's action names rather than an SQL clause, and
        // uri, selectionArgs and sortOrder are not read.
        if (selection.equals(TTTReceiver.APP_STATE_ACTION)) {
            // query the state of the app (visible/suppressed by user)
            cursor = createStateCursor();
        } else {
            // settings download/upload, switch notification

            if (projection != null) {
                // The slots are target, query, selected, switch, prompt type and notifier, in that
                // order. The array must hold at least six entries, because all six are read before
                // the action is checked.
                String packageTarget = projection[0];
                String packageQuery = projection[1];
                String packageSelected = projection[2];
                // Boolean.valueOf gives true only for "true" in any letter case, so "false", an
                // empty string or null all give false.
                boolean translateSwitch = Boolean.valueOf(projection[3]);
                String promptType = projection[4];
                String packageNotifier = projection[5];

                if (selection.equals(TTTReceiver.QUERY_ACTION)) {
                    respondToQuery(getContext(), packageTarget, packageQuery);
                } else if (selection.equals(TTTReceiver.RESPONSE_ACTION)) {
                    saveSettings(getContext(), packageQuery, packageSelected, translateSwitch, promptType);
                } else if (selection.equals(TTTReceiver.NOTIFY_ACTION)) {
                    // Only the notifier slot is passed on, and syncSettings then takes its values
                    // from the settings files rather than from the other slots.
                    syncSettings(getContext(), packageNotifier);
                }
            }
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }


    private MatrixCursor createStateCursor() {
        String[] columns = new String[] {"visible"};
        MatrixCursor cursor = new MatrixCursor(columns);

        // The result is a single row with a single column: the column is named "visible" but holds
        // the Boolean from MSDictApp.isSuppressed(), and queryAppState reads it back as text.
        cursor.addRow(new Object[] {MSDictApp.isSuppressed()});

        return cursor;
    }


    // notify-action

    public static void notifyDictPackage(Context context, String dictPackage) {
        // ask all other MSDict app packages to sync their settings with
        // our new settings, also notify the app name of the package which triggered the change

        final List<ResolveInfo> targetReceivers = TTTReceiver.queryTargetReceivers(context);
        for (ResolveInfo resolveInfo : targetReceivers) {
            // Skipping this package's own entry keeps a change from being sent back into the
            // process that made it.
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName))
                continue;

            String authorityName = resolveInfo.activityInfo.packageName +
                    ".TTTProvider";
            String uriName = "content://" + authorityName;
            // The slot order must match the indexes read in query().
            String[] dataParams = new String[] {
                    "",  // target package
                    "",  // query package
                    dictPackage,
                    "false",
                    "",  // prompt type
                    context.getPackageName()  // notifier package
            };

            ContentResolver contentResolver = context.getContentResolver();
            // For NOTIFY_ACTION the provider returns a null cursor, which is discarded here.
            contentResolver.query(Uri.parse(uriName), dataParams,
                    TTTReceiver.NOTIFY_ACTION, null, null);
        }
    }

    public static void notifyTranslateSwitch(Context context, boolean enabled) {
        // ask all other MSDict app packages to sync their settings with
        // our new settings, also notify the app name of the package which triggered the change

        final List<ResolveInfo> targetReceivers = TTTReceiver.queryTargetReceivers(context);
        for (ResolveInfo resolveInfo : targetReceivers) {
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName))
                continue;

            String authorityName = resolveInfo.activityInfo.packageName +
                    ".TTTProvider";
            String uriName = "content://" + authorityName;
            // This uses the same six-slot layout as notifyDictPackage, filling only the switch
            // slot and the notifier slot.
            String[] dataParams = new String[] {
                    "",  // target package
                    "",  // query package
                    "",  // selected package
                    enabled ? "true" : "false",
                    "",  // prompt type
                    context.getPackageName()  // notifier package
            };

            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.query(Uri.parse(uriName), dataParams,
                    TTTReceiver.NOTIFY_ACTION, null, null);
        }
    }

    private void syncSettings(Context context, String packageNotifier) {
        // Notifications sent by this package itself are ignored.
        if (context.getPackageName().equals(packageNotifier))
            return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // The current preference values are read first so that only keys whose value changed get
        // written below.
        boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
        String dictPackageSelected = sp.getString("ttt_dict_package", null);
        String promptType = sp.getString("ttt_prompt_type", null);

        TapToTranslateSettings.init(context);
        TapToTranslateSettings tttSettings = TapToTranslateSettings.getInstance();
        // loadFromFiles refreshes the singleton from the settings files, and its values win over
        // the stored preferences.
        tttSettings.loadFromFiles(context);

        final boolean enabled = tttSettings.isEnabled();
        final String activePackage = tttSettings.getActivePackage();
        final String activeType = tttSettings.getActiveType();

        // save incoming settings
        if (enabled != translateSwitch)
            editor.putBoolean("ttt_translate_switch", enabled);

        // A missing preference reads as null, which never equals activePackage, so the value gets
        // written.
        if (!activePackage.equals(dictPackageSelected))
            editor.putString("ttt_dict_package", activePackage);

        if (!activeType.equals(promptType))
            editor.putString("ttt_prompt_type", activeType);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the service update below already sees the new values.
        editor.apply();

        MSDictApp.updateTapToTranslateService(context);
    }


    // query-action

    private void respondToQuery(Context context, String packageTarget, String packageQuery) {
        // Only the package named as the target answers, and every other package ignores the query.
        if (packageTarget.equals(context.getPackageName())) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String dictPackageSelected = sp.getString("ttt_dict_package", null);
            boolean translateSwitch = sp.getBoolean("ttt_translate_switch", true);
            // If the values were never stored, the prompt type falls back to the icon prompt
            // string resource and the switch falls back to true.
            String promptType = sp.getString("ttt_prompt_type",
                    context.getString(AppResources.Strings.settings_ttt_prompt_icon));

            Intent intent = new Intent(TTTReceiver.RESPONSE_ACTION);
            intent.putExtra(TTTReceiver.TRANSLATE_ENABLED_EXTRA, translateSwitch);
            intent.putExtra(TTTReceiver.DICT_PACKAGE_EXTRA, dictPackageSelected);
            intent.putExtra(TTTReceiver.PROMPT_TYPE_EXTRA, promptType);
            // The querying package is echoed back so that only it accepts the response in
            // saveSettings or handleResponse.
            intent.putExtra(TTTReceiver.PACKAGE_QUERY_EXTRA, packageQuery);

            context.sendBroadcast(intent);
        }
    }

    // response-action

    private void saveSettings(Context context,
                              String packageQuery,
                              String packageSelected,
                              boolean translateSwitch,
                              String promptType) {
        // Responses addressed to any other package are ignored.
        if (!context.getPackageName().equals(packageQuery))
            return;

        final String pname = context.getPackageName();
        // A null or empty selection falls back to this package, so for example an empty string
        // keeps tap-to-translate running here.
        if (TextUtils.isEmpty(packageSelected))
            packageSelected = pname;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ttt_dict_package", packageSelected);
        editor.putBoolean("ttt_translate_switch", translateSwitch);
        editor.putString("ttt_prompt_type", promptType);
        editor.putBoolean("ttt_settings_initialized", true);
        // commit writes synchronously, so the settings are stored before the service is started or
        // stopped.
        editor.commit();

        // Only the selected package runs the service, and every other package that receives a
        // response stops its own.
        if (pname.equals(packageSelected)) {
            MSDictApp.updateTapToTranslate(context);
        } else {
            MSDictApp.stopTapToTranslateService(context);
        }
    }

    // state action

    public static boolean queryAppState(Context context) {
        String authorityName = context.getPackageName() +
                ".TTTProvider";
        String uriName = "content://" + authorityName;

        ContentResolver contentResolver = context.getContentResolver();
        // A null projection is acceptable here because the APP_STATE_ACTION branch never reads it.
        Cursor cursor = contentResolver.query(Uri.parse(uriName), null,
                TTTReceiver.APP_STATE_ACTION, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            // MatrixCursor returns the stored Boolean as the text "true" or "false", which is
            // parsed back here.
            return Boolean.valueOf(result);
        }

        // If there is no cursor or no row, the app state defaults to true.
        return true;
    }
}
