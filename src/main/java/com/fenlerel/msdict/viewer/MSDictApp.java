/*
 * Serves as the Android Application for an embedded dictionary package and as a static hub the
 * rest of the app queries. onCreate runs once per process: it checks the build flag against the
 * package, sets up ads for the process, installs PlayServicesExceptionFilter as the default
 * uncaught handler, caches screen size and premium state, seeds the clear-data preference, then
 * starts Firebase, passes the display name to Monetization and sets remote-config defaults. Most
 * other members classify the edition only from prefixes or substrings of the package name and
 * combine those checks into feature gates. Purchase, subscription, suppression and throttle state
 * live in static fields, with the purchase flags mirrored in a private billing preferences file.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.IllegalBranchException;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.monetization.Monetization;
import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.util.Assert;

import java.io.File;

public class MSDictApp extends MultiDexApplication {

    /**
     * Set in onCreate; true when the app_name string resource still resolves to the literal
     * placeholder token rather than a real name.
     */
    public static boolean isAppNamePlaceholder;

    /**
     * Compile-time constant; while it is false, isAnalyticsEnabled depends on the analytics
     * preference alone.
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * Filled lazily by getSymbolTypeface and then shared for the life of the process.
     */
    protected static Typeface symbolTypeface;

    /**
     * Build flag that onCreate compares with the package-name check; a mismatch in either
     * direction aborts startup with IllegalBranchException.
     */
    private static boolean admostBranch;

    /**
     * Set once in onCreate when the screen size class is neither small nor normal; nothing here
     * resets it to false.
     */
    private static boolean largeScreen;

    /**
     * In-memory copies of the billing flags: the setters write both the field and the billing
     * preferences, and isPremiumUser and isSubscribedUser reload from preferences while the field
     * is still false.
     */
    public static boolean isPremium;
    public static boolean isSubscribed;

    /**
     * Writes clear-data as false only when the key is absent, so an existing value is never
     * overwritten; once onCreate has run, shouldClearData reads false rather than its default of
     * true unless something later stores true.
     */
    public void ensureDefaultClearData() {
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(this);
        if (!def.contains("clear-data")) {
            SharedPreferences.Editor ed = def.edit();
            ed.putBoolean("clear-data", false);
            ed.apply();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both checks compare the flag with whether the package name contains the
        // dictionary-of-English segment; at most one can fire, and either one stops the process
        // during startup.
        if (!admostBranch && hasAdmostBranch(this)) {
            throw new IllegalBranchException("Incorrect branch. Please switch to one that has Admost in it.");
        }

        if (admostBranch && !hasAdmostBranch(this)) {
            throw new IllegalBranchException("Incorrect branch. Please switch to one that hasn't Admost in it.");
        }

        // Runs ahead of Firebase and monetization setup, so the per-process ads and WebView
        // decision is made first.
        initAdsForProcess(this);

        Thread.setDefaultUncaughtExceptionHandler(new PlayServicesExceptionFilter());

        isAppNamePlaceholder = getString(R.string.app_name).equals("__APP_NAME__");
        Assert.setEnabled(false);

        // Only small and normal count as not large, so LARGE, XLARGE and UNDEFINED all set the
        // flag; for example, a masked value of SCREENLAYOUT_SIZE_LARGE matches neither comparison
        // and sets largeScreen to true.
        if (
            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) !=
                    Configuration.SCREENLAYOUT_SIZE_NORMAL &&
            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) !=
                    Configuration.SCREENLAYOUT_SIZE_SMALL
        ) {
            largeScreen = true;
        }
        // Restores the persisted premium flag under the same key that setPremium writes, so
        // isPremium holds the saved value before other code reads it.
        isPremium = getBillingPreferences(getApplicationContext()).getBoolean("isPremium", false);
        ensureDefaultClearData();

        // The default FirebaseApp has to exist before FirebaseRemoteConfig.getInstance is called
        // further down.
        FirebaseApp.initializeApp(this);

        // set up monetization for this dictionary
        Monetization.initialize(this, getDictionaryDisplayName(this));

        // The bundled XML defaults apply until fetched remote values are activated.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);

        logAdMobAppId();

    }

    /**
     * Reads the ads application id from the manifest metadata and logs it at error level; a
     * missing metadata bundle raises NullPointerException, which is only printed, like a missing
     * package, so startup continues.
     */
    private void logAdMobAppId () {
        try {
            ApplicationInfo apps = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = apps.metaData;
            String meta_id = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
            // Used for getting the correct APPLICATION_ID from AndroidManifest.xml
            Log.e("APPLICATION_ID_ADMOB", meta_id);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a fragment together with its tag.
     */
    public interface FragmentCallback {

        void openLink(Fragment result, String tag);

    }

    public interface Task2 {

        void execute();

    }

    /** Told when the remote configuration has been loaded. */
    public interface ConfigurationListener {

        void onReady();

    }

    /** Told when the dictionary is ready while the screen is resumed. */
    public interface ResumeListener {

        void onResumeTask();

    }

    /**
     * True exactly when the package name contains the dictionary-of-English segment; onCreate
     * checks this against the build flag.
     */
    private static boolean hasAdmostBranch(Context context) {
        return isOxfordDictionaryOfEnglish(context);
    }

    /**
     * On Android 9 and above, each process that uses WebView needs its own data directory, and the
     * suffix has to be set before that process creates its first WebView.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static void initAdsForProcess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        // May be null when no running process matches this pid; equals then returns false, and the
        // process is treated as the main one.
        String currentProcessName = getCurrentProcessName(context);
        String secondaryProcess = context.getApplicationContext().getPackageName() + ":ttt";

        // The ":ttt" process only gets its own WebView data directory suffix, while every other
        // process initializes Mobile Ads.
        if (secondaryProcess.equals(currentProcessName)) {
            WebView.setDataDirectorySuffix("ad_cache_ttt");
        } else {
            MobileAds.initialize(context);
        }
    }

    /**
     * Scans the running app processes for this process's pid and returns that process's name, or
     * null if none matches.
     */
    private static String getCurrentProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * Below API 11 the activity is wrapped in the platform dialog theme; on newer levels the
     * activity itself is returned unchanged.
     */
    public static Context wrapForDialog(Activity activity) {
        if (Build.VERSION.SDK_INT < 11) {
            return new ContextThemeWrapper(activity, android.R.style.Theme_Dialog);
        } else {
            return activity;
        }
    }

    /**
     * History, bookmarks and billing each use their own private preferences file, kept apart from
     * the default preferences that hold clear-data, analytics, registered and LastOpenDict.
     */
    public static SharedPreferences getHistoryPreferences(Context context) {
        return context.getSharedPreferences("com.fenlerel.msdict.viewer.MSDictApp#history",
                Context.MODE_PRIVATE);
    }

    /**
     * Path to media storage device
     * @return path
     */
    public static String getExternalMediaPath() {
        // Returns the fixed mount path only if it exists and is a directory; otherwise it returns
        // null, so callers must handle null.
        File dir = new File( "/mnt/media" );
        if (dir.exists() && dir.isDirectory()) {
            return "/mnt/media";
        }
        return null;
    }

    /**
     * Maps known lowercase publisher ids to their display spelling. Any other id is returned
     * unchanged, for example "abc" stays "abc", and null stays null because every comparison calls
     * equals on the literal.
     */
    public static String toDisplayPublisher(String publisher) {
        if ("catalana".equals(publisher)) {
            publisher = "Catalana";
        } else if ("collins".equals(publisher)) {
            publisher = "Collins";
        } else if ("elsevier".equals(publisher)) {
            publisher = "Elsevier";
        } else if ("houghtonmifflinharcourt".equals(publisher)) {
            publisher = "HoughtonMifflinHarcourt";
        } else if ("ileksyka".equals(publisher)) {
            publisher = "iLeksyka";
        } else if ("kernerman".equals(publisher)) {
            publisher = "Kernerman";
        } else if ("lippincott".equals(publisher)) {
            publisher = "Lippincott";
        } else if ("mcgrawhill".equals(publisher)) {
            publisher = "McGrawHill";
        } else if ("oxford".equals(publisher)) {
            publisher = "Oxford";
        } else if ("pons".equals(publisher)) {
            publisher = "Pons";
        } else if ("vox".equals(publisher)) {
            publisher = "VOX";
        } else if ("webster".equals(publisher)) {
            publisher = "Webster";
        }
        else if ("wordnet".equals(publisher)) {
            publisher = "WordNet";
        }
        return publisher;
    }

    public static boolean isOxfordDictOfEngAndConcThes(Context context) {
        return context.getPackageName().contains("oxford.dictofengandconcthes");
    }

    public static boolean isOxfordWireless(Context context) {
        return isEmbeddedFor(context, "oxford");
    }

    public static boolean isOxfordConciseEnglish(Context context) {
        return context.getPackageName().contains("oxford.conciseenglish");
    }

    public static boolean isOxfordFrench(Context context) {
        return context.getPackageName().contains("oxford.french");
    }

    public static boolean isOxfordSpanish(Context context) {
        return context.getPackageName().contains("oxford.spanish");
    }

    public static boolean isOxfordUrdu(Context context) {
        return context.getPackageName().contains("oxford.oxfordurdu");
    }

    public static boolean isOxfordHindi(Context context) {
        return context.getPackageName().contains("oxford.hindi");
    }

    public static boolean isPons(Context context) {
        return isEmbeddedFor(context, "pons");
    }

    /**
     * A null context yields false before any package check runs.
     */
    public static boolean isOxfordFamily(Context context) {
        return context != null && ( isOxfordDictionaryOfEnglish(context) || isWordNet(context) || isOxfordFrench(context) || isOxfordSpanish(context) || isOxfordDictOfEngAndConcThes(context) );
    }

    public static boolean isWebster(Context context) {
        return isEmbeddedFor(context, "webster");
    }

    public static boolean isWordNet(Context context) {
        return isEmbeddedFor(context, "wordnet");
    }

    public static void updateTapToTranslate(Context context) {
        updateTapToTranslateService(context);
    }

    /*
     * this method checks the dict content and if needed will start
     *  or will stop the TTTService
    */
    public static void updateTapToTranslateService(Context context) {
        // Settings must be initialized before getInstance is used on the next lines.
        TapToTranslateSettings.init(context);
        boolean isEnabled = TapToTranslateSettings.getInstance().isEnabled();
        String activePackage = TapToTranslateSettings.getInstance().getActivePackage();
        boolean isActiveDict = context.getPackageName().equals(activePackage);
        // Same limited-content test as isTranslateDisabled; it is computed again inside
        // updateActionProcessTextComponent.
        boolean isLimitedContent = isCollinsAudioContext(context) || isOxfordSpecialtySubject(context);

        //work if content is correct and if limited content is false
        if (isEnabled && isActiveDict && !isLimitedContent) {
            startTapToTranslateService(context);
        } else {
            stopTapToTranslateService(context);
        }

        // Runs in both branches so the text-processing activity stays in step with the service
        // decision.
        updateActionProcessTextComponent(context, activePackage, isEnabled);
    }

    public static void startTapToTranslateService(Context context) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.TTT_START", null, context, TTTService.class);

        // From Android 8, a background start needs startForegroundService, and the platform then
        // expects the service to move itself into the foreground soon after.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            context.startForegroundService(intent);
        }
    }

    public static void stopTapToTranslateService(Context context) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.TTT_STOP", null, context, TTTService.class);
        context.stopService(intent);
    }

    /**
     * Enables or disables the text-processing activity under the same three conditions as the
     * service, and changes the component only when its current state differs.
     */
    private static void updateActionProcessTextComponent(Context context, String activePackage, boolean isEnabled) {
        String appPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ComponentName sName = new ComponentName(appPackageName, "com.fenlerel.msdict.viewer.ActionProcessTextActivity");
        boolean isActiveDict = appPackageName.equals(activePackage);
        boolean limitedContent = isCollinsAudioContext(context) || isOxfordSpecialtySubject(context);

        if (!isEnabled || !isActiveDict || limitedContent) {
            // The default, never-set state counts as not disabled, so it gets disabled explicitly
            // here.
            if (pm.getComponentEnabledSetting(sName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                disableComponent(pm, sName);
            }
            return;
        }

        // Only an explicitly disabled component is re-enabled; a component in the default state is
        // left as declared in the manifest.
        if (pm.getComponentEnabledSetting(sName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            enableComponent(pm, sName);
        }
    }

    private static void disableComponent(PackageManager pm, ComponentName componentName) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static void enableComponent(PackageManager pm, ComponentName componentName) {
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * commit writes synchronously before the static field is updated, so the stored value and the
     * field agree once the call returns.
     */
    public static void setPremium(boolean value, Context context) {
        getBillingPreferences(context.getApplicationContext()).edit().putBoolean("isPremium",value).commit();
        isPremium = value;
    }

    public static boolean isEmbeddedFor(Context context, String value) {
        // Builds the embedded prefix from the given value; an empty value therefore matches any
        // embedded package, which is how isStoreEdition uses it.
        return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless." + value);
    }

    public static Typeface getSymbolTypeface(Context context) {
        // No locking is used here; the font is created on the first call and reused for every
        // later call in the process.
        if (MSDictApp.symbolTypeface == null)
            MSDictApp.symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
        return MSDictApp.symbolTypeface;
    }

    /**
     * In-memory throttle state for passesDailyThrottle; it starts fresh in each process, so the
     * first call after a restart always passes.
     */
    private static boolean throttleInitialized;
    private static long lastThrottleTime;

    public static void setSubscribed(boolean value, Context context) {
        getBillingPreferences(context.getApplicationContext()).edit().putBoolean("isSubscribed",value).commit();
        isSubscribed = value;
    }

    private static boolean suppressed;

    /**
     * The first call returns true and records the time. Later calls return false until 86,400,000
     * ms (24 × 3600 × 1000) have passed; for example, a call one hour later fails, and a call 25
     * hours later passes and restarts the window.
     */
    public static boolean passesDailyThrottle() {
        if (!throttleInitialized) {
            throttleInitialized = true;
        } else if (System.currentTimeMillis() - lastThrottleTime < 24 * 3600 * 1000) {
            return false;
        }
        lastThrottleTime = System.currentTimeMillis();
        return true;
    }

    public static SharedPreferences getBookmarkPreferences(Context context) {
        return context.getSharedPreferences("com.fenlerel.msdict.viewer.MSDictApp#bookmarks",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getBillingPreferences(Context context) {
        return context.getSharedPreferences("com.fenlerel.msdict.viewer.MSDictApp#billing",
                Context.MODE_PRIVATE);
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Returns null when there are no dictionaries, the stored key when it matches one of them, and
     * otherwise the first dictionary's key. Example: stored "x" with dictionaries {"a","b"}
     * removes "x", clears the record cache and returns "a"; with nothing stored, it returns "a"
     * and removes nothing.
     */
    public static String getLastOpenDictName(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);

        final DictionaryInfo[] dictionaries = dm.getDictionaries();
        if ((dictionaries == null) || (dictionaries.length == 0))
            return null;

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String name = sharedPreferences.getString("LastOpenDict", null);
        boolean found = false;
        for (int i = 0; i < dictionaries.length; i++) {
            // getKey is compared against name, so a null stored name simply never matches.
            if (dictionaries[i].getKey().equals(name)) {
                found = true;
                break;
            }
        }

        if (!found) {
            if (name != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("LastOpenDict");
                // Only a stale stored key triggers cleanup; commit writes it before the record
                // cache for the store path is deleted.
                editor.commit();
                final String storePath = dm.getStorePath();
                if (storePath != null)
                    FileRecordCache.deleteCache(storePath);
            }
            name = dictionaries[0].getKey();
        }

        return name;
    }

    public static void suppress() {
        suppressed = true;
    }

    public static void unsuppress() {
        suppressed = false;
    }

    public static boolean shouldClearData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clear-data", true);
    }

    /**
     * getMyMemoryState fills in the importance of the calling process; both FOREGROUND and VISIBLE
     * count as being in the foreground.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Reloads from preferences only while the field is false; once it is true, it stays true in
     * memory until setPremium(false) is called.
     */
    public static boolean isPremiumUser(Context context) {
        if (!isPremium && context != null) {
            isPremium = getBillingPreferences(context).getBoolean("isPremium", false);
        }
        return isPremium;
    }


    /**
     * Later steps override earlier ones: the default is true, then the registered preference when
     * a context is given, then the registration manager's access check over the open store's index
     * range, and finally premium forces true. Example: a store is open and the check fails, so the
     * result is false unless the user is premium.
     */
    public static boolean isRegisteredUser(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);

        boolean registered = true;
        if (context != null) {
            SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
            registered = defaultSP.getBoolean("registered", true);
        }
        if (dm != null && dm.isStoreOpen()) {
            RegistrationManager rm = RegistrationManager.getInstance(context);
            registered = rm.checkAccess(dm.getMinIndex(), dm.getMaxIndex());
        }
        if (MSDictApp.isPremiumUser(context)) {
            registered = true;
        }
        return registered;
    }

    /**
     * Same lazy reload as isPremiumUser, using the isSubscribed key.
     */
    public static boolean isSubscribedUser(Context context) {
        if (!isSubscribed && context != null) {
            isSubscribed = getBillingPreferences(context).getBoolean("isSubscribed",false);
        }
        return isSubscribed;
    }

    public static String getDictionaryDisplayName(Context context) {
        return toDisplayPublisher(getEmbeddedDictId(context));
    }

    /**
     * Drops as many leading characters as the embedded prefix has, then keeps the text before the
     * first dot, or the whole remainder if there is none. Example: prefix followed by "abc.def"
     * gives "abc".
     */
    public static String getEmbeddedDictId(Context context) {
        String dicName = null;
        if (context != null) {
            String suffix = context.getPackageName().substring("com.fenlerel.msdict.embedded.wireless.".length());
            int pos = suffix.indexOf('.');
            dicName = pos > 0 ? suffix.substring(0, pos) : suffix;
        }
        return dicName;
    }

    /**
     * The first matching edition check wins; the fallback wraps the display publisher in bold and
     * adds " Dictionary", and the result is parsed as HTML.
     */
    public static Spanned getAppTitleHtml(Context context) {
        String str;
        if (isElsevier(context)) {
            str = "<b>Elsevier Reference</b>";
        } else if (isHoughtonMifflin(context)) {
            str = "<b>American Heritage</b>";
        } else if (isMcGrawHill(context)) {
            str = "<b>McGrawHill Education</b>";
        } else if (isPons(context)) {
            str = "MSDict Dictionary";
        } else if (isWebster(context)) {
            str = "<b>WNW</b> Dictionary";
        } else {
            str = "<b>" + toDisplayPublisher(getEmbeddedDictId(context)) + "</b> Dictionary";
        }
        return Html.fromHtml(str);
    }

    public static boolean isSpecialEdition(Context context) {
        return isCollinsAudioContext(context) || isOxfordConciseEnglish(context) || isOxfordDictOfEngAndConcThes(context);
    }

    /**
     * The offline-support check counts only for the wordnet package, and an open DictionaryManager
     * instance is needed for it.
     */
    public static boolean isBrandedEdition(Context context) {
        return  isOxfordDictionaryOfEnglish(context) ||
                isCollinsFreemium(context) ||
                isOxfordMiniBulgarian(context) ||
                isAmericanHeritageFree(context) ||
                (!DictionaryManager.getInstance(context).isOfflineSupported() && isWordNet(context)) ||
                isOxfordUrdu(context) ||
                isOxfordHindi(context);
    }

    /**
     * Branded editions count as limited except the three excluded ones; the audio and concise
     * editions are limited on their own.
     */
    public static boolean hasLimitedFeatures(Context context) {
        return  isCollinsAudioContext(context) ||
                (isBrandedEdition(context) && !isOxfordUrdu(context) && !isWordNet(context) && !isOxfordHindi(context)) ||
                isOxfordConciseEnglish(context);
    }

    public static boolean isAmericanHeritageFree(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryfree");
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.houghtonmifflinharcourt.americanheritagedictionaryplus");
    }

    public static boolean isWordnetTrial(Context context) {
        return isWordNet(context) && context.getPackageName().contains("trial");
    }

    public static boolean isLicensedEdition(Context context) {
        return isElsevier(context) || isMcGrawHill(context);
    }

    public static boolean isBundledEdition(Context context) {
        return isSpecialEdition(context) || isOxfordSpecialtySubject(context);
    }

    public static boolean isPartnerEdition(Context context) {
        return isBrandedEdition(context);
    }

    /**
     * True for any package outside the embedded prefix, because an empty value matches every
     * embedded package.
     */
    public static boolean isStoreEdition(Context context) {
        return !isEmbeddedFor(context, "");
    }

    public static boolean isLegacyEdition(Context context) {
        return isOxfordWireless(context) && !isOxfordFamily(context);
    }

    /**
     * Counts only non-empty descriptions, while hasAudio also accepts an empty one; for example, a
     * single dictionary with description "" gives false here but true in hasAudio.
     */
    public static boolean supportsAudio(Context context) {
        for (DictionaryInfo info : DictionaryManager.getInstance(context).getDictionaries()) {
            if (!TextUtils.isEmpty(info.getDescription())) { // the audio-server-uri
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioDisabled(Context context) {
        return isCollinsAudioContext(context);
    }

    /**
     * The analytics preference defaults to true when it has never been set.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        return !DEBUG_MODE && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("analytics", true);
    }

    public static boolean isCollins(Context context) {
        return isEmbeddedFor(context, "collins");
    }

    public static boolean isCollinsFreemium(Context context){
        return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.collins.englishfreemium");
    }

    public static boolean isElsevier(Context context) {
        return isEmbeddedFor(context, "elsevier");
    }

    public static boolean isHoughtonMifflin(Context context) {
        return isEmbeddedFor(context, "houghtonmifflinharcourt");
    }

    public static boolean isMcGrawHill(Context context) {
        return isEmbeddedFor(context, "mcgrawhill");
    }

    public static boolean isOxfordMiniBulgarian(Context context) {
        return context != null && context.getPackageName().startsWith("com.fenlerel.msdict.embedded.wireless.oxford.minibulgarian");
    }

    public static boolean isCollinsAudioMlt(String packageName) {
        return packageName.startsWith("com.fenlerel.msdict.embedded.wireless.collins.audiomlt");
    }

    public static boolean isCollinsAudioContext(Context context) {
        return isCollinsAudioMlt(context.getPackageName());
    }

    public static boolean isOxfordSpecialtySubject(Context context) {
        return context.getPackageName().contains("oxford.concisemathematics") ||
                context.getPackageName().contains("oxford.concisemedical") ||
                context.getPackageName().contains("oxford.oxfordartandartists") ||
                context.getPackageName().contains("oxford.oxfordastronomy") ||
                context.getPackageName().contains("oxford.oxfordbible") ||
                context.getPackageName().contains("oxford.oxfordchemistry") ||
                context.getPackageName().contains("oxford.oxfordcriticaltheory") ||
                context.getPackageName().contains("oxford.oxforddentistry") ||
                context.getPackageName().contains("oxford.oxfordeconomics") ||
                context.getPackageName().contains("oxford.oxfordenglishetymology") ||
                context.getPackageName().contains("oxford.oxfordfinance") ||
                context.getPackageName().contains("oxford.oxfordgeology") ||
                context.getPackageName().contains("oxford.oxfordliteraryterms") ||
                context.getPackageName().contains("oxford.oxfordmusic") ||
                context.getPackageName().contains("oxford.oxfordnursing") ||
                context.getPackageName().contains("oxford.oxfordphilosophy") ||
                context.getPackageName().contains("oxford.oxfordphysics") ||
                context.getPackageName().contains("oxford.oxfordworldhistory") ||
                context.getPackageName().contains("oxford.oxfordworldmythology");
    }

    public static boolean isOxfordDictionaryOfEnglish(Context context) {
        return context.getPackageName().contains("oxford.dictionaryofenglish");
    }

    public static String getReferrer(Context context) {
        return getBillingPreferences(context).getString("referrer", null);
    }

    /**
     * Either a registration or a subscription unlocks the full version.
     */
    public static boolean isFullVersion(Context context) {
        return isRegisteredUser(context) || isSubscribedUser(context);
    }

    /**
     * A premium purchase reported by BillingManager or any registration path counts as ad-free.
     */
    public static boolean isAdFree(Context context) {
        return BillingManager.checkPremium(context) || isRegisteredUser(context);
    }

    public static boolean isInAppPurchased(Context context) {
        return BillingManager.checkPremium(context);
    }

    public static boolean isAudioPurchased(Context context) {
        // Audio is unlocked by the in-app premium purchase or by a subscription.
        return isInAppPurchased(context) || isSubscribedUser(context);
    }

    /** The American Heritage thesaurus is the premium second dictionary. */
    public static boolean isThesaurusPurchased(Context context) {
        return isAmericanHeritageFree(context) && BillingManager.checkPremium(context);
    }

    /** This app sells no comics. */
    public static boolean isComicsPurchased(Context context) {
        return false;
    }

    /** A dictionary of the catalogue has an audio server. */
    public static boolean hasAudio(Context context) {
        DictionaryInfo[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
        for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
            if (dictionaries[i].getDescription() != null)
                return true;
        }
        return false;
    }

    public static boolean isTranslatorAllowed(Context context) {
        return !hasLimitedFeatures(context);
    }

    /** Tap-to-translate and lookup are off for the limited-content editions. */
    public static boolean isTranslateDisabled(Context context) {
        return isCollinsAudioContext(context) || isOxfordSpecialtySubject(context);
    }

    /** The editions with limited features have no tap-to-translate. */
    public static boolean isTranslateUnavailable(Context context) {
        return hasLimitedFeatures(context);
    }

    /**
     * Alias of isTranslateDisabled, so both gates always agree.
     */
    public static boolean isLookupDisabled(Context context) {
        return isTranslateDisabled(context);
    }

    /**
     * Alias of isTranslateUnavailable, which is hasLimitedFeatures.
     */
    public static boolean isLookupHidden(Context context) {
        return isTranslateUnavailable(context);
    }

    public static boolean isRedeemAvailable(Context context) {
        return AdPermissions.isActivationAllowed(context);
    }

    /** Premium users download the premium database. */
    public static boolean isAltSourcePreferred(Context context) {
        return BillingManager.checkPremium(context);
    }

    /**
     * Uses the cached or reloaded subscription flag, not BillingManager.
     */
    public static boolean isAltSourceRequired(Context context) {
        return isSubscribedUser(context);
    }

}
