/*
 * Acts as a single shared front for a DictionaryManager2 store. It forwards questions about
 * dictionaries, product ids and ad ids to the store, builds the intents that start a lookup, and
 * runs asynchronous store queries one at a time. Queries are ErrorHandlingCallback objects linked
 * through their next field, with pendingTask at the head. The Processor, posted to the main-thread
 * Handler, moves the head into currentTask and asks the store to open it. Store events come back
 * through Callbacks, which forwards each one to currentTask; on createDecoder it clears
 * currentTask and posts the Processor again if work is waiting.
 */
package com.fenlerel.msdict.viewer.config;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DiscountPromo;
import com.fenlerel.msdict.util.TrialManager;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {
    /**
     * Set once by getInstance and returned on every later call.
     */
    static DictionaryManager instance;

    /**
     * Runs on the main thread. It throws if a task is still running, because only one query may be
     * open in the store at a time; enqueueTask and createDecoder post it only when currentTask is
     * null.
     */
    class Processor implements Runnable {

        @Override
        public void run() {
            if (currentTask != null) {
                throw new RuntimeException("OPS");
            }

            // If nothing is pending, currentTask stays null and no query is opened.
            currentTask = pendingTask;

            if (currentTask != null) {
                // The pending list works as a stack: enqueueTask pushes at the head, so the most
                // recently queued task runs first.
                pendingTask = currentTask.next;

                Log.d("DictionaryManager", "exec: " + currentTask.getDictName());
                store.openQuery(currentTask.getDictName());
            }
        }

    }

    /**
     * Uses the main looper, so the Processor and the callbacks from loadDictionaryWithCallback run
     * on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so that removeCallbacks can drop an earlier post before a new one and
     * at most one stays queued.
     */
    Runnable processor = new Processor();
    /**
     * Given to the store twice, as transfer callback and as error listener; each event goes to
     * whatever currentTask is at that moment.
     */
    final Callbacks callbacks = new Callbacks();
    DictionaryManager2 store;

    /**
     * Uses the application context, so the long-lived singleton holds no Activity.
     */
    DictionaryManager(Context context) {
        store = new DictionaryManager2(context.getApplicationContext(), callbacks, callbacks);
    }

    /**
     * Builds the singleton on the first call and then points the store at a cache directory.
     * initStore calls getInstance again, which returns the instance just assigned instead of
     * recursing.
     */
    public static DictionaryManager getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryManager(context);
            initStore(context);
        }

        return instance;
    }

    class Callbacks implements TransferCallback, DictionaryManager2.ErrorListener {

        @Override
        public void createDecoder() {
            // The store has finished the current query: the task builds its result, then the slot
            // is freed for the next task.
            if (currentTask != null) {
                currentTask.createDecoder();
                currentTask = null;
            }

            // Posting instead of running directly makes the next query open after this callback
            // returns; removeCallbacks first keeps a single Processor queued.
            if (pendingTask != null) {
                handler.removeCallbacks(processor);
                handler.post(processor);
            }
        }

        @Override
        public void onProgress(int current) {
            // Events that arrive with no current task, for example after dequeueTask cleared it,
            // are dropped.
            if (currentTask != null) {
                currentTask.onProgress(current);
            }
        }

        @Override
        public void onBytes(long length, long realLength) {
            if (currentTask != null) {
                currentTask.onBytes(length, realLength);
            }
        }

        @Override
        public void findFont(String key) {
            if (currentTask != null) {
                currentTask.findFont(key);
            }
        }

        @Override
        public void onData(String mime, int index, InputStream stream) {
            if (currentTask != null) {
                currentTask.onData(mime, index, stream);
            }
        }

        @Override
        public void onRequest(String uri, MarkupNode node, String url) {
            if (currentTask != null) {
                currentTask.onRequest(uri, node, url);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // An error with no task to take it is only printed.
            if(currentTask != null) {
                currentTask.handleError2(throwable);
            } else {
                throwable.printStackTrace();
            }
        }

        @Override
        public void onFinish(String path) {
            if (currentTask != null) {
                currentTask.onFinish(path);
            }
        }

        @Override
        public void onCancel() {
            if (currentTask != null) {
                currentTask.onCancel();
            }
        }

        @Override
        public void onPause2() {
            if (currentTask != null) {
                currentTask.onPause2();
            }
        }

        @Override
        public void onComplete() {
            if (currentTask != null) {
                currentTask.onComplete();
            }
        }

        @Override
        public void onAbort() {
            if (currentTask != null) {
                currentTask.onAbort();
            }
        }
    }

    /**
     * The task whose query the store is working on, or null when idle; isStoreBusy reports this.
     */
    protected ErrorHandlingCallback currentTask;
    /**
     * Head of the waiting tasks, linked through ErrorHandlingCallback.next.
     */
    protected ErrorHandlingCallback pendingTask;

    /**
     * The data URI is the dictionary path, a '?', and the DictLocationWriter encoding of the query
     * with method 2; getDictionaryPath and getQueryPart split such a string at its first '?'.
     * NEW_TASK lets the intent start from a context that is not an Activity.
     */
    private Intent searchActivityIntent(Context context, String dictionaryPath, String query) {
        DictLocationWriter dictLocWriter = new DictLocationWriter();
        dictLocWriter.setText(query);
        dictLocWriter.setMethod((byte) 2);
        String dictLoc = dictionaryPath + "?" + dictLocWriter.toString();
        Intent dictionaryIntent =
                new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                        Uri.parse(dictLoc), context, MainActivity.class);
        dictionaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dictionaryIntent.putExtra(
                "com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        return dictionaryIntent;
    }

    /**
     * If a different dictionary is current, it closes the open index and loads the dictionary at
     * index first. It returns true only if the store is open and loaded and also knows the query
     * as a word. An index past the catalogue throws ArrayIndexOutOfBoundsException.
     */
    private boolean searchInDictionary(int index, String queryString) {
        DictionaryInfo info = getDictionaries()[index];

        if (!info.getKey().equals(getCurrentName())) {
            resetStore();
            loadDictionaryAt(index);
        }

        return isStoreOpen() && isStoreLoaded() && isDictionaryLoaded(queryString);
    }

    /**
     * For "path?x" it returns "path"; with no '?' it returns null.
     */
    public static String getDictionaryPath(String dictLocationString) {
        int end = dictLocationString.indexOf("?");
        if (end != -1) {
            String value = dictLocationString.substring(0, end);
            return value;
        }

        return null;
    }

    private Intent searchInAppIntent(final Context context, final String query) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * For "path?x" it returns "?x", keeping the '?'; with no '?' it returns null.
     */
    public static String getQueryPart(String dictLocationString) {
        int start = dictLocationString.indexOf("?");
        if (start != -1) {
            String value = dictLocationString.substring(start);
            return value;
        }

        return null;
    }

    /**
     * A dictionary whose isEnabled is false is always available; an enabled one is available only
     * to premium or subscribed users.
     */
    public boolean isDictionaryAvailable(Context context, DictionaryInfo info) {
        if (info.isEnabled()) {
            if (MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Reads the integer from after the first "idx=" to the end of link, so "a?idx=12" gives 12 and
     * a link without "idx=" gives -1. Any text after the digits makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int parseIndex(String link) {
        String prefix = "idx=";
        int index = link.indexOf(prefix);
        if (index != -1) {
            int value = Integer.valueOf(link.substring(index + prefix.length()));
            return value;
        }

        return -1;
    }

    /**
     * The cache is dirty when the version stored by markCacheVersion is at least the current one.
     * A stored 3 with a current 3 is dirty; a stored 2 with a current 3 is clean. With nothing
     * stored, the -1 default counts as clean unless the current version is -1 or less.
     */
    public static boolean isCacheDirty(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int dirtyCacheVersion = prefs.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1);
        int cacheVersion = AdPermissions.getCacheVersion(context);
        return dirtyCacheVersion >= cacheVersion;
    }

    /**
     * Closes the index before deleting the cache files. It then resets the flag that suppresses
     * the download prompt and runs initStore again, so the store gets a cache directory once more.
     */
    public static void clearCache(Context context) {
        DictionaryManager2 manager = DictionaryManager.getInstance(context).store;
        manager.closeIndex();
        String path = manager.getCacheDir();
        if (path != null) {
            FileRecordCache.deleteCache(path);
        }

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("suppres-download-prompt", false);
            // commit writes synchronously, so the preference is saved before initStore runs.
            editor.commit();

            initStore(context);
        }
    }

    /**
     * Stores the current cache version. isCacheDirty then returns true until the cache version
     * rises above this value.
     */
    public static void markCacheVersion(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        int version = AdPermissions.getCacheVersion(context);
        editor.putInt("PREFKEY_DIRTY_CACHE_VERSION", version);
        editor.apply();
    }

    /**
     * Prefers a subfolder, named after the package, under the external media path. Without that
     * path, the store picks a cache directory by index: 0 when external storage is mounted, 1
     * otherwise.
     */
    private static void initStore(Context context) {
        DictionaryManager2 manager = DictionaryManager.getInstance(context).store;

        String dir = MSDictApp.getExternalMediaPath();

        if (dir != null) {
            manager.setCacheDir(dir + "/Mobile Systems/" + context.getPackageName());
        } else {
            String state = Environment.getExternalStorageState();
            int index = state.equals(Environment.MEDIA_MOUNTED) ? 0 : 1;
            manager.selectCacheDir(context, index);
        }
    }

    /**
     * Defaults to the first dictionary. The LastOpenDict preference decides only when there are
     * exactly two dictionaries, the second is available and the preference is non-empty; it gives
     * 0 if it equals the first key, otherwise 1. With keys A and B and a stored "B", index 1 is
     * used. An empty catalogue throws.
     */
    private DictionaryInfo chooseDictionary(Context context) {
        DictionaryInfo[] dictionaryInfos = getDictionaries();

        int size = dictionaryInfos.length;

        int index = 0;

        if (size == 2 && isDictionaryAvailable(context, dictionaryInfos[1])) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String lastDictionary = prefs.getString("LastOpenDict", null);

            if (!TextUtils.isEmpty(lastDictionary)) {
                index = dictionaryInfos[0].getKey().equals(lastDictionary) ? 0 : 1;
            }
        }

        return dictionaryInfos[index];
    }

    public String getSourceName() {
        return store.getDictionaryTitle();
    }

    public String getSourceLabel() {
        return store.getDictionaryName();
    }

    public boolean isUpdateAvailable() {
        return hasUpdates();
    }

    public void resetStore() {
        store.closeIndex();
    }

    public void startFirstTask() {
        loadDictionaryAt(0);
    }

    public int getStoreVersion() {
        return store.getEntryCount();
    }

    public TrieDictionary getStoreInfo() {
        return store.getIndexInfo();
    }

    public String getStoreUrl() {
        return store.getEncoding();
    }

    public String getStorePath() {
        return store.getCacheDir();
    }

    /**
     * Returns the trial id while isOfflineSupported holds, and the regular in-app id otherwise;
     * getInstance here returns this singleton.
     */
    public String getDefaultDictionaryName() {
        return getInstance(store.context).isOfflineSupported() ?
        store.getInAppIdTrial() :
        store.getInAppId();
    }

    public String getDictionaryNameK() {
        return store.getInAppIdYearly();
    }

    public String getDictionaryNameL() {
        return store.getInAppIdMonthChargedYearly();
    }

    public String getDictionaryNameM() {
        return store.getInAppIdYearly20();
    }

    public String getDictionaryNameN() {
        return store.getInAppIdMonthly();
    }

    public String getDictionaryNameO() {
        return store.getInAppIdQuarterly();
    }

    public String getDictionaryNameP() {
        return store.getInAppIdYearlyPromo();
    }

    public String getDictionaryNameQ() {
        return store.getInAppIdMonthChargedYearlyPromo();
    }

    public String getDictionaryNameR() {
        return store.getInAppIdYearly20Promo();
    }

    public String getDictionaryNameS() {
        return store.getInAppIdMonthlyPromo();
    }

    public String getDictionaryNameT() {
        return store.getInAppIdQuarterlyPromo();
    }

    public String getPersonalPromoSku() {
        return store.inAppPersonalPromo;
    }

    public String getDictionaryNameU() {
        return store.getAppKey();
    }

    public String getDictionaryNameY() {
        return store.getUserguideUrl();
    }

    /**
     * Paid only when the store reports premium and isOfflineSupported does not hold.
     */
    public boolean isPaidMode() {
        return store.isPremium() && !isOfflineSupported();
    }

    public boolean isFreeMode() {
        return !isPaidMode();
    }

    /**
     * True only for the WordNet build once TrialManager reports at least 17980 install days.
     */
    public boolean isOfflineSupported() {
        Context context = store.getContext();

        int days = TrialManager.getInstallDays(context);

        return MSDictApp.isWordNet(context) && days >= 17980;
    }

    public boolean isStoreReady() {
        getDictionaries(); // the catalogue, which holds the flag, loads on first use
        return store.isNotificationsEnabled();
    }

    public String getDictionaryNameAt(int index) {
        return store.getWordByIndex(index);
    }

    public DictionaryInfo getDictionary(String key, String alternativeKey) {
        return store.findDictionary(key, alternativeKey);
    }

    public DictionaryInfo[] getDictionaries() {
        return store.getDictionaries();
    }

    public boolean isStoreEntry(String identifier) {
        return store.onFinish(identifier);
    }

    /**
     * Does nothing for the running task. Otherwise it first unlinks the callback if it is already
     * pending, so queuing it again moves it to the head instead of linking it twice. It posts the
     * Processor only when idle; otherwise createDecoder starts the next task when the current one
     * ends.
     */
    public void enqueueTask(ErrorHandlingCallback callback) {
        if (callback == currentTask) {
            return;
        }
        dequeueTask(callback);
        callback.next = pendingTask;
        pendingTask = callback;

        if (currentTask == null) {
            handler.removeCallbacks(processor);
            handler.post(processor);
        }
    }

    /**
     * A null catalogue or an index at or past its length does nothing; the Runnable is passed to
     * the store unchanged.
     */
    public void loadDictionary(int index, Runnable assigner) {
        DictionaryInfo[] info = getDictionaries();

        if (info != null && info.length > index) {
            store.loadDictionaryWithCallback(info[index], assigner);
        }
    }

    public String getDictionaryPathAt(int index) {
        return store.onProgress(index);
    }

    public void search(Context context, String query) {
        context.startActivity(getSearchIntent(context, query));
    }

    /** The lookup that {@link #search} starts: the word's article in the dictionary that has it, else the main search. */
    public Intent getSearchIntent(Context context, String query) {
        DictionaryInfo dic = chooseDictionary(context);

        String dictionaryPath = dic == null ? getDictionaries()[0].getKey() : dic.getKey();

        // With one dictionary, the article view opens if it has the word; otherwise the app's
        // search screen opens.
        if (getDictionaries().length == 1) {
            boolean found = searchInDictionary(0, query);

            if (found) {
                return searchActivityIntent(context, dictionaryPath, query);
            }
        } else {
            // determinedPriority is true when the preferred dictionary is the second one.
            boolean determinedPriority = false;

            if (!getDictionaries()[0].getKey().equals(dictionaryPath)) {
                determinedPriority = true;
            }

            // Both lookups always run, and the second may switch the store to the second
            // dictionary.
            boolean firstFound = searchInDictionary(0, query);
            boolean secondFound = searchInDictionary(1, query);

            // Example: the first dictionary is preferred, lacks the word, and the second has it,
            // so the condition holds and path becomes the second key. If the preferred dictionary
            // has the word, the else branch keeps dictionaryPath.
            String path = null;

            // The preferred dictionary lacks the word: fall back to whichever one has it
            if ((determinedPriority || !firstFound) && (!determinedPriority || !secondFound)) {
                if (firstFound) {
                    dic = getDictionaries()[0];
                    path = dic.getKey();
                } else if (secondFound) {
                    dic = getDictionaries()[1];
                    path = dic.getKey();
                }
            } else {
                path = dictionaryPath;
            }

            // path stays null only when neither dictionary has the word, and the method falls
            // through to the in-app search.
            if (path != null) {
                return searchActivityIntent(context, path, query);
            }
        }

        return searchInAppIntent(context, query);
    }

    /**
     * Queues a RunnableCallback for the query whose context comes from the caller; it runs when
     * the Processor reaches it.
     */
    public void searchWithCallback(Context context, String query, Runnable runnable) {
        enqueueTask(new RunnableCallback(query, runnable) {

            @Override
            protected Context getContext2() {
                return context;
            }

        });
    }

    /**
     * Removing the running task only clears currentTask: its later store events are dropped and no
     * Processor is posted, so pending tasks wait for the next enqueueTask or createDecoder.
     * Otherwise it unlinks the first match from the pending list; a callback that is not found is
     * ignored.
     */
    public void dequeueTask(ErrorHandlingCallback callback) {
        if (callback == currentTask) {
            currentTask = null;
            return;
        }

        ErrorHandlingCallback previousTask = null;
        ErrorHandlingCallback task = pendingTask;

        while (task != null) {
            if (callback == task) {
                break;
            }

            previousTask = task;
            task = task.next;
        }

        if (task == null) {
            return;
        }

        if (previousTask != null) {
            previousTask.next = task.next;
        } else {
            pendingTask = task.next;
        }
    }

    public String getDictionaryLabel(int index) {
        return store.getWordAt(index);
    }

    public void loadDictionaryAt(int index) {
        loadDictionary(index, (Runnable) null);
    }

    /**
     * The store prefetches the word at index, then callback is re-posted to the main thread
     * through handler.
     */
    public void loadDictionaryWithCallback(final int index, final Runnable callback) {
        store.prefetchWord(index, new Runnable() { // runs on the download thread: hand on to the UI thread
            @Override
            public void run() {
                handler.post(callback);
            }
        });
    }

    public void refreshStore() {
        store.sendIndexProgress();
    }

    /**
     * Picks the product id to offer. With the bulk promo on and its notification due today, the
     * remote-config value bulk_notification_inapp wins; an empty value gives the default id, and
     * "auto" gives DiscountPromo's bulk id. With the promo on but no notification today, the
     * personal promo id is used if there is one. In every other case the default id is returned.
     */
    public String getSearchTitle(Context context) {
        String bulkId = getDefaultDictionaryName();

        if (Notificator.shouldShowBulkPromo(context)) {
            if (Notificator.shouldShowBulkNotification(context, AppConfig.getCurrentDay())) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance() ;
                String id = config.getString("bulk_notification_inapp");

                if(TextUtils.isEmpty(id)) {
                    return bulkId;
                }

                if(!id.equals("auto")) {
                    return id;
                }

                return DiscountPromo.getBulkProductId(context);
            } else {
                String primaryId = DiscountPromo.getPersonalProductId(context);
                if (primaryId != null) {
                    return primaryId;
                }
            }
        }

        return bulkId;
    }

    public String getStoreTitle() {
        return store.getHome();
    }

    /**
     * Lists product ids in order: the default one, the personal promo id if non-empty, the bulk id
     * unless already listed, and then each non-null id from K to T. Only the bulk id is checked
     * against earlier entries.
     */
    public List<String> getDictionaryList(Context context) {
        List<String> names = new ArrayList<String>();
        names.add(getDefaultDictionaryName());

        String primaryId = DiscountPromo.getPersonalProductId(context);

        if(!TextUtils.isEmpty(primaryId)) {
            names.add(primaryId);
        }

        String id = DiscountPromo.getBulkProductId(context);

        if(!names.contains(id)) {
            names.add(id);
        }

        if (getDictionaryNameK() != null) {
            names.add(getDictionaryNameK());
        }

        if (getDictionaryNameL() != null) {
            names.add(getDictionaryNameL());
        }

        if (getDictionaryNameM() != null) {
            names.add(getDictionaryNameM());
        }

        if (getDictionaryNameN() != null) {
            names.add(getDictionaryNameN());
        }

        if (getDictionaryNameO() != null) {
            names.add(getDictionaryNameO());
        }

        if (getDictionaryNameP() != null) {
            names.add(getDictionaryNameP());
        }

        if (getDictionaryNameQ() != null) {
            names.add(getDictionaryNameQ());
        }

        if (getDictionaryNameR() != null) {
            names.add(getDictionaryNameR());
        }

        if (getDictionaryNameS() != null) {
            names.add(getDictionaryNameS());
        }

        if (getDictionaryNameT() != null) {
            names.add(getDictionaryNameT());
        }

        return names;
    }

    public boolean isDictionaryLoaded(String queryString) {
        return store.isKnownWord(queryString);
    }

    public String getLanguage() {
        return store.getNativeAdUnitId();
    }

    public String getVersion() {
        return store.getAdUnitId();
    }

    public boolean isOtherDictionary(String dictionaryName) {
        return !getCurrentName().equals(dictionaryName);
    }

    public String getDownloadUrl() {
        return store.getAdUnitIdFacebook();
    }

    public String getIndexUrl() {
        return store.getInterstitialAdUnitId();
    }

    /**
     * Precedence groups this as: store open and the access check over min..max, or trial expired,
     * or free mode with fewer than 4 launches, or the AmericanHeritagePlus build, or the billing
     * premium check. A null appConfig only skips the two terms that use it.
     */
    public boolean shouldShowAds(@NonNull Context context) {
        RegistrationManager registrationManager = RegistrationManager.getInstance(context);
        AppConfig appConfig = AppConfig.getInstance();
        return isStoreOpen() && registrationManager.checkAccess(getMinIndex(), getMaxIndex()) ||
                (appConfig != null && appConfig.isTrialExpired()) || (appConfig != null &&
                isFreeMode() && appConfig.getLaunchCount() < 4) ||
                MSDictApp.isAmericanHeritagePlus(context) ||
                com.fenlerel.billing.BillingManager.checkPremium(context);
    }

    public String getStoreKey() {
        return store.getFacebookInterstitialId();
    }

    public String getStoreHash() {
        return store.getAdUnitIdList();
    }

    public String getStoreTimestamp() {
        return store.getAdIdAdmobNative();
    }

    public boolean isStoreLoaded() {
        return store.isLoaded();
    }

    public boolean isStoreDirty() {
        return store.isTocEnabled();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Paid mode gets a fixed 366; otherwise the store's trial day count is used.
     */
    public int getCacheLimit() {
        if(isPaidMode()) {
            return 366;
        }

        return store.getTrialDays();
    }

    public boolean isStoreOpen() {
        return store.isOpen();
    }

    public boolean isStoreBusy() {
        return currentTask != null;
    }

    public int getStoreCode() {
        return store.getWordCount();
    }

    public String getCurrentName() {
        return store.getSubscriptionId();
    }

    public int getCurrentIndex() {
        return store.getWordLength();
    }

    public int getMinIndex() {
        return store.getMinWordLength();
    }

    public int getMaxIndex() {
        return store.getMaxWordLength();
    }

    public MarkupNode getHeaderStream() throws DictFormatException {
        return store.getDictionaryContent();
    }

    public MarkupNode getDataStream() throws DictFormatException {
        return store.getDictionaryIndex();
    }

    public String getStoreSummary() {
        return store.getDictionaryName();
    }

    public String getStoreSize() {
        return store.getAdUnitIdArticle();
    }

    public String getStoreTag() {
        return store.getFacebookNativeAdId();
    }

    public DictionaryManager2.ProductInfo getStoreState() {
        return store.sendIndexResult();
    }

    public int getStoreCount(Context context) {
        return store.getCacheStatus(context);
    }

    /**
     * True when any of the ten ids K through T is set.
     */
    public boolean hasDictionaries() {
        return getDictionaryNameK() != null || getDictionaryNameL() != null || getDictionaryNameM() != null ||
        getDictionaryNameN() != null || getDictionaryNameO() != null || getDictionaryNameP() != null
                || getDictionaryNameQ() != null || getDictionaryNameR() != null || getDictionaryNameS() != null
                || getDictionaryNameT() != null;
    }

    /**
     * True when some dictionary has an alternate URL that differs from its main URL, ignoring
     * case; entries without an alternate URL are skipped.
     */
    public boolean hasUpdates() {
        for(DictionaryInfo info : getDictionaries()) {
            if(info.getAltUrl() != null) {
                if(!info.getUrl().equalsIgnoreCase(info.getAltUrl())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isDictionaryEnabled(int index) {
        return store.isWordCached(index);
    }


    public interface Listener {
        void onLoadEnd();
    }
}
