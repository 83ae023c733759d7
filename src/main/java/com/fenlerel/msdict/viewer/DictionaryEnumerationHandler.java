/*
 * Answers the ENUMERATE_DICTS broadcast by appending this app's dictionaries to three parallel
 * lists in the result extras, which hold ids, display names and package names. Lists already
 * placed there by an earlier receiver are extended, not replaced, so receivers of an ordered
 * broadcast build one shared list. It also publishes its ArticlePreviewService component under a
 * key built from the package name.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;

public class DictionaryEnumerationHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS".equals(intent.getAction()))
        {
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
            DictionaryInfo[] dictionaries = dictionaryManager.getDictionaries();
            // Without a dictionary list nothing is added.
            if (dictionaries == null)
                return;
            String appName, packageName;
            packageName = context.getPackageName();
            try {
                PackageManager pm = context.getPackageManager();
                appName = pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the app's own label cannot be read, nothing is added.
                return;
            }
            // true creates an empty extras bundle when none exists yet.
            Bundle bundle = getResultExtras(true);
            ArrayList<String> ids = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
            ArrayList<String> names = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
            ArrayList<String> packages = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES");
            // Missing lists are created and stored in the bundle, so the adds below land in the
            // result.
            if (ids == null)
                bundle.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS", ids = new ArrayList<String>(dictionaries.length));
            if (names == null)
                bundle.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES", names = new ArrayList<String>(dictionaries.length));
            if (packages == null)
                bundle.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES", packages = new ArrayList<String>(dictionaries.length));
            bundle.putParcelable(packageName + ".preview-service", new ComponentName(context, ArticlePreviewService.class));
            // A single dictionary is listed under the bare app name; with several, each is named
            // "App (Title)", and every entry uses this package.
            if (dictionaries.length == 1)
            {
                ids.add(dictionaries[0].getKey());
                names.add(appName);
                packages.add(packageName);
            }
            else
                for (DictionaryInfo dictionary: dictionaries)
                {
                    ids.add(dictionary.getKey());
                    names.add(appName + " (" + dictionary.getTitle() + ")");
                    packages.add(packageName);
                }
        }
    }
}
