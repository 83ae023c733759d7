/*
 * Provides a base activity that holds dictionary setup and remote configuration until external
 * storage write permission is held. On a fresh creation it checks whether each known dictionary
 * has its HEADER, REC_0 and REC_1 files in the store, and if any is missing it copies them from
 * the bundled assets. initDictionaries either queues a load task whose callback reaches
 * onStoragePermissionChecked, or calls that method directly. That method loads the app config,
 * settles premium status and, on a first run, fetches Firebase Remote Config, whose completion
 * calls onReady. Without permission, pending flags record which step to rerun; the permission
 * result or onResume replays those steps, and the flags are kept across recreation in the saved
 * state bundle.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RunnableCallback;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;

public abstract class MSDictBaseActivity extends BaseBillingActivity implements MSDictApp.ConfigurationListener {

    /**
     * Static, so every instance of this activity class in the process shares it; it is set when
     * onReady ran without storage permission, so a granted result can call onReady again.
     */
    private static boolean configLoadPending = false;
    /**
     * Also static: once either fetch outcome sets it, a later first run in any instance skips the
     * fetch unless the daily throttle passes.
     */
    private static boolean configurationLoaded = false;
    protected boolean initialized = false;
    /**
     * Captured in onCreate; onResume compares against it to detect a grant made while the activity
     * was away, for example in system settings.
     */
    private boolean permissionGrantedAtStart = false;
    /**
     * Set only by a granted result in onRequestPermissionsResult, so onResume does not repeat the
     * setup already replayed there.
     */
    private boolean storagePermissionGranted = false;
    /**
     * Written only by isRecentPermissionRequest; requestPermissionIfNeeded reads the value left by
     * the last denied result.
     */
    private boolean recentlyRequested;
    /**
     * Requests issued by this instance; a slow denial with the count at two or more finishes the
     * activity.
     */
    private int permissionRequestCount;
    /**
     * Wall-clock time of the last request; it is reset to 0 on a grant, and 0 makes the timing
     * check false.
     */
    private long lastPermissionRequestTime;
    /**
     * Set when the user leaves for the app details screen, so onResume can show the dialog again
     * if permission is still missing.
     */
    private boolean returnedFromSettings;
    /**
     * True while dictionary setup waits for the permission.
     */
    private boolean dictionaryInitPending;
    /**
     * Created once and reused by showSettingsDialog.
     */
    private AlertDialog permissionDialog;
    private Snackbar permissionSnackbar;

    /**
     * Callback for the load task queued by initDictionaries; it continues the permission-gated
     * setup once the decoder is created, unless an error was reported first.
     */
    private class DictionaryLoadListener extends RunnableCallback {
        private boolean retryable = true;
        private boolean finished = false;

        DictionaryLoadListener(String lastOpenDict) {
            super(lastOpenDict);
        }

        @Override
        public void createDecoder() {
            // handleError2 sets finished, so a decoder callback after an error does not run setup.
            if (!finished) {
                onStoragePermissionChecked(true);
            }
        }

        @Override
        public void handleError2(Throwable excep) {
            super.handleError2(excep);

            // Any throwable other than a DictionaryException leaves the load marked retryable;
            // either way the listener counts as finished.
            retryable = !(excep instanceof DictionaryException);
            finished = true;
        }

        @Override
        protected Context getContext2() {
            return MSDictBaseActivity.this;
        }
    }

    /**
     * Copies one asset byte for byte into cacheFolder, adding a trailing slash when it is missing;
     * an IOException is printed and the copy is abandoned. For example ("dicts/en", "HEADER",
     * "/store/en") writes /store/en/HEADER.
     */
    private void copyAsset(String assetsFolder, String f, String cacheFolder) {
        try {
            InputStream in;
            in = this.getAssets().open(
                assetsFolder + "/" + f);

            if (!cacheFolder.endsWith("/")) {
                cacheFolder += "/";
            }

            OutputStream out;

            out = new FileOutputStream(cacheFolder + f);

            // Reads in chunks of up to 0xffff bytes; the loop stops once read returns zero or
            // less.
            byte[] array = new byte[0xffff];
            int read;
            while ((read = in.read(array)) > 0) {
                out.write(array, 0, read);
            }

            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The entries right under an assets folder (an AssetManager may also list sub-folder files as "sub/file").
    private String[] listAssetFolder(String folder) throws IOException {
        // The LinkedHashSet drops duplicates and keeps first-seen order, so "en/HEADER" and
        // "en/REC_0" give a single "en" entry.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : getAssets().list(folder)) {
            int slash = name.indexOf('/');
            names.add(slash < 0 ? name : name.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Checks the dictionaries known to the manager and stops at the first one whose cached files
     * are incomplete; in that case copyDictionaryFiles recopies the three files for every asset
     * folder, not only the incomplete one.
     */
    private void applyStoredTheme() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        boolean allCached = true;
        for (DictionaryInfo inf : manager.getDictionaries()) {
            if (!applyNavigationBar(inf.title)) {
                allCached = false;
                break;
            }
        }
        if (!allCached) {
            copyDictionaryFiles();
        }
    }

    /**
     * Reached from onStoragePermissionChecked on a first run; onReady follows later from the fetch
     * listeners.
     */
    private void restoreMainLayout() {
        // fetch the remote config unless it is already loaded and no refresh is needed
        if (!configurationLoaded || MSDictApp.passesDailyThrottle()) {
            fetchRemoteConfig();
        }
    }

    /**
     * Returns true only when the cache directory, whose name from FileRecordCache.toCacheDirName
     * is appended directly to the store path, holds all of HEADER, REC_0 and REC_1; a missing
     * directory or any missing file gives false.
     */
    private boolean applyNavigationBar(String dictName) {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        File dir = new File(manager.getStorePath()
            + FileRecordCache.toCacheDirName(dictName));
        if (dir.exists()) {

            boolean headerExists = new File(dir, "HEADER").exists();
            boolean rec0Exists = new File(dir, "REC_0").exists();
            boolean rec1Exists = new File(dir, "REC_1").exists();
            if (headerExists && rec0Exists && rec1Exists) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled, so the user must either open the app details settings or
     * close the app; the settings button also sets returnedFromSettings for onResume.
     */
    private AlertDialog createSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message = getString(AppResources.Strings.permission_external_storage_rationale_dialog);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.Strings.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                // Opens the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                returnedFromSettings = true;
            }
        });
        builder.setNegativeButton(AppResources.Strings.button_close_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Mirrors every file of each top-level asset folder into a directory of the same name under
     * the store path; if the folder listing fails, nothing is copied.
     */
    private void copyAllAssets() {
        String[] dirList = null;
        final String assetsFolder = getString(AppResources.Strings.assets_cache_folder);

        try {
            dirList = listAssetFolder(assetsFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (dirList != null) {
            String cacheFolderBase = DictionaryManager.getInstance(this).getStorePath();
            for (String d : dirList) {
                String cacheFolder = cacheFolderBase
                    + "/"
                    + d
                    + "/";
                // The directory is created first because FileOutputStream does not create missing
                // parent directories.
                File cfdir = new File(cacheFolder);
                if (!cfdir.exists()) {
                    cfdir.mkdirs();
                }

                String[] flist = null;
                String listFolder = assetsFolder
                    + "/"
                    + d;
                try {
                    flist = this.getAssets().list(listFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (String f : flist) {
                    copyAsset(listFolder, f, cacheFolder);
                }
            }
        }
    }

    /**
     * Copies the HEADER, REC_0 and REC_1 files of each dictionary bundled in
     * the assets into the dictionary store.
     */
    private void copyDictionaryFiles() {
        String[] dirList = null;
        final String assetsFolder = getString(AppResources.Strings.assets_cache_folder);
        try {
            dirList = listAssetFolder(assetsFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dirList != null) {
            String cacheFolderBase = DictionaryManager.getInstance(this).getStorePath();
            for (String d : dirList) {
                String cacheFolder = cacheFolderBase
                    + "/"
                    + d
                    + "/";

                File cfdir = new File(cacheFolder);
                if (!cfdir.exists()) {
                    cfdir.mkdirs();
                }

                String[] flist = null;
                String listFolder = assetsFolder
                    + "/"
                    + d;
                try {
                    flist = this.getAssets().list(listFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (String f : flist) {
                    // Only these three files are copied, the same set that applyNavigationBar
                    // requires.
                    if ("HEADER".equals(f) || "REC_0".equals(f) || "REC_1".equals(f)) {
                        copyAsset(listFolder, f, cacheFolder);
                    }
                }
            }
        }
    }

    private void dismissSnackbar() {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
    }

    /**
     * Sets bundled XML defaults and then fetches; success activates the fetched values, failure
     * keeps the defaults, and both outcomes set configurationLoaded and call onReady, so setup
     * goes on however the fetch ends.
     */
    private void fetchRemoteConfig() {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        config.setDefaults(AppResources.Xml.default_config);
        Task<Void> fetchTask = config.fetch();
        fetchTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Activation comes before onReady so the code started there reads the fetched
                // values.
                config.activateFetched();
                configurationLoaded = true;
                onReady();
            }
        });
        fetchTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                configurationLoaded = true;
                onReady();
            }
        });
    }


    /**
     * Resets the store and clears the cache, then recopies the dictionary files and all bundled
     * assets only if the cache is not reported dirty afterwards.
     */
    @Override
    protected void onPurchasesCleared() {
        DictionaryManager.getInstance(this).resetStore();

        DictionaryManager.clearCache(this);
        if (!DictionaryManager.isCacheDirty(this)) {
            copyDictionaryFiles();
            copyAllAssets();
        }
    }

    @Override
    protected boolean shouldAutoRegister() {
        // Auto-registration follows subscription status.
        return MSDictApp.isSubscribedUser(this);
    }

    /**
     * If the store is not open, loading is queued and onStoragePermissionChecked(true) runs from
     * the listener's createDecoder; otherwise it runs at once. Both paths pass true, so the remote
     * config check follows.
     */
    protected void initDictionaries() {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        if (!dictionaryManager.isStoreOpen()) {
            dictionaryManager.enqueueTask(new DictionaryLoadListener(MSDictApp.getLastOpenDictName(this)));
        } else {
            onStoragePermissionChecked(true);
        }
    }

    /**
     * firstRun is true when called from initDictionaries and false when replayed after a grant, so
     * a replay does not fetch the config again.
     */
    protected void onStoragePermissionChecked(final boolean firstRun) {
        if (AdPermissions.hasStoragePermission(this)) {
            dictionaryInitPending = false;

            AppConfig.loadConfig(this);
            // Purchases are queried only for users who are neither premium, meaning
            // applyPremiumStatus returned false, nor subscribed.
            if (!applyPremiumStatus() && !MSDictApp.isSubscribedUser(this)) {
                super.queryPurchases();
            }

        } else {
            // Remembered so that onRequestPermissionsResult can rerun this method with firstRun
            // false.
            dictionaryInitPending = true;
        }

        if (firstRun) {
            restoreMainLayout();
        }
    }


    /**
     * Called from the fetch listeners, from onResume after a late grant, and from a granted
     * request if it had been deferred; without permission it only sets configLoadPending.
     */
    @Override
    public void onReady() {
        if (AdPermissions.hasStoragePermission(this)) {
            configLoadPending = false;
            // Bundled assets are copied only when no dictionary has been downloaded, the store is
            // open but not yet loaded, and the cache is not dirty.
            if (!MainActivity.isDictionaryDownloaded(this)
                && DictionaryManager.getInstance(this).isStoreOpen()
                && !DictionaryManager.getInstance(this).isStoreLoaded()
                && !DictionaryManager.isCacheDirty(this)) {
                copyAllAssets();
            }

            Notificator.rescheduleNotifications(this);
            TTTReceiver.refreshTapTranslate(this);
            FeaturedWordsWidget.startWordOfTheDayService(this);

        } else {
            configLoadPending = true;
        }
    }

    /**
     * For premium users it marks the billing inventory as loaded and premium, passes the normal
     * in-app id to onLoaded, and returns true so that onStoragePermissionChecked skips the
     * purchase query.
     */
    private boolean applyPremiumStatus() {
        if (MSDictApp.isPremiumUser(this)) {
            com.fenlerel.billing.BillingManager.setInventoryLoaded(true);
            com.fenlerel.billing.BillingManager.setPremium(true);
            super.onLoaded("INAPP_ID_NORMAL");
            return true;
        }
        return false;
    }

    /**
     * A request counts as recent when it was issued less than 600 ms ago; for example, sent at
     * 1000 and denied at 1400 gives 400 and true, while a stored 0 always gives false.
     */
    private boolean isRecentPermissionRequest() {
        long now = System.currentTimeMillis();
        long diff = now - lastPermissionRequestTime;
        recentlyRequested = (lastPermissionRequestTime != 0 && diff < 600);
        return recentlyRequested;
    }

    /**
     * Request code 1 is the code onRequestPermissionsResult matches; requestPermissions returns
     * without waiting, so the time recorded here is when the request was sent.
     */
    private void requestStoragePermission() {
        showPermissionSnackbar();
        permissionRequestCount++;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        lastPermissionRequestTime = System.currentTimeMillis();
    }

    private void showSettingsDialog() {
        // Creates the dialog once and skips show while it is already showing, so repeated denials
        // do not stack dialogs.
        if (permissionDialog == null) {
            permissionDialog = createSettingsDialog();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * The OK button of this dialog, which cannot be cancelled, sends a new request and so raises
     * permissionRequestCount.
     */
    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MSDictBaseActivity.this);
        String message = getString(AppResources.Strings.permission_external_storage_rationale);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.Strings.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * An indefinite snackbar on global_view; tapping it dismisses it and, if permission is still
     * missing, shows the same rationale dialog. A permission result also dismisses it.
     */
    private void showPermissionSnackbar() {
        View view = findViewById(AppResources.ViewIds.global_view);
        int length = Snackbar.LENGTH_INDEFINITE;
        permissionSnackbar = Snackbar.make(view, getString(AppResources.Strings.permission_external_storage_rationale), length);
        permissionSnackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionSnackbar.dismiss();
                if (!AdPermissions.hasStoragePermission(MSDictBaseActivity.this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MSDictBaseActivity.this);
                    String message = getString(AppResources.Strings.permission_external_storage_rationale);
                    builder.setMessage(message);
                    builder.setPositiveButton(AppResources.Strings.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestStoragePermission();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });

        permissionSnackbar.show();
    }

    /**
     * The first call requests directly; later calls open the settings dialog only if the last
     * denial came within 600 ms of its request, and otherwise do nothing.
     */
    protected void requestPermissionIfNeeded() {
        if (!AdPermissions.hasStoragePermission(this)) {
            if (permissionRequestCount == 0) {
                requestStoragePermission();
            } else if (recentlyRequested) {
                showSettingsDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the permission state at creation so onResume can spot a later grant.
        permissionGrantedAtStart = AdPermissions.hasStoragePermission(this);

        // Values are reset and the cache is checked only on a fresh start; after recreation the
        // pending flags come from onRestoreInstanceState.
        if (savedInstanceState == null) {
            initialized = false;
            dictionaryInitPending = false;
            returnedFromSettings = false;
            storagePermissionGranted = false;
            permissionRequestCount = 0;

            // Bundled dictionary files are checked and recopied only while the cache is not dirty.
            if (!DictionaryManager.isCacheDirty(this)) {
                applyStoredTheme();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 1 is the storage request; any other code goes to the superclass.
        if (requestCode == 1) {
            dismissSnackbar();
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
                // Clearing the time keeps isRecentPermissionRequest false until the next request.
                lastPermissionRequestTime = 0;

                // Replays the steps that ran without permission: onReady first, then dictionary
                // setup without fetching the config again.
                if (configLoadPending) {
                    onReady();
                }

                if (dictionaryInitPending) {
                    onStoragePermissionChecked(false);
                }
            } else {
                // A quick denial opens the settings dialog. Otherwise the rationale is shown while
                // fewer than two requests have been made, and a later denial closes the activity.
                // For example, a first denial at count 1 shows the rationale, OK raises the count
                // to 2, and a second slow denial finishes.
                if (isRecentPermissionRequest()) {
                    showSettingsDialog();
                } else {
                    if (permissionRequestCount < 2) {
                        showRationaleDialog();
                    } else {
                        finish();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The keys match onSaveInstanceState, and each value is restored only when present;
        // configurationLoaded is static, so restoring it affects all instances.
        if (state.containsKey("_callConfigurationLoadedAfterPermissions")) {
            configLoadPending = state.getBoolean("_callConfigurationLoadedAfterPermissions");
        }
        if (state.containsKey("_callDictionaryInitializerAfterPermissions")) {
            dictionaryInitPending = state.getBoolean("_callDictionaryInitializerAfterPermissions");
        }
        if (state.containsKey("configurationLoaded")) {
            configurationLoaded = state.getBoolean("configurationLoaded");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True when permission is held now but was held neither at creation nor after a grant
        // through this activity's own request, for example when it was enabled in system settings.
        boolean permissionJustGranted = AdPermissions.hasStoragePermission(this)
            && !permissionGrantedAtStart
            && !storagePermissionGranted;
        if (permissionJustGranted) {
            initDictionaries();

            onReady();

            // Stops later resumes from repeating the setup.
            permissionGrantedAtStart = true;
        }
        // Runs on every resume once the config has loaded.
        if (configurationLoaded) {
            FeaturedWordsWidget.startWordOfTheDayService(this);
        }

        // Back from settings with no permission, the flag is cleared and the dialog is shown
        // again, so the user can only retry or close the app.
        if (returnedFromSettings && !AdPermissions.hasStoragePermission(this)) {
            returnedFromSettings = false;
            showSettingsDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static values are saved too, so they come back through onRestoreInstanceState after
        // the process is recreated.
        outState.putBoolean("_callConfigurationLoadedAfterPermissions", configLoadPending);
        outState.putBoolean("_callDictionaryInitializerAfterPermissions", dictionaryInitPending);
        outState.putBoolean("configurationLoaded", configurationLoaded);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }
}
