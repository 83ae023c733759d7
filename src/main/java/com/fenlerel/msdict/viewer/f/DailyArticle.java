/*
 * Chooses an article URL in the current dictionary and hands it to an ArticleCallback. By default
 * the pick is pseudo-random with a date-based seed, so repeated requests on one day give the same
 * article. showDailyArticleWith runs tryShowDailyArticle at once when the dictionary store is
 * open, or queues a DailyArticleRequest that runs it later. tryShowDailyArticle builds a URL,
 * loads the dictionary at its index if needed and tries again, then filters the entry through word
 * lists in isArticleAllowed. The static retryCount and seedOffset are shared by all calls: each
 * rejection bumps seedOffset to change the next seeded pick, and retryCount caps how often that
 * happens.
 */
package com.fenlerel.msdict.viewer.f;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.RandomWordList;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class DailyArticle {
    /**
     * Called with the chosen URL, either on the thread that made the attempt or on the main thread
     * when a dictionary load came first. It is not called if every retry is rejected.
     */
    public interface ArticleCallback {
        void onArticleReady(String url);
    }

    /**
     * Attempt counter for the current request, reset to 1 by showDailyArticleWith. It is static,
     * so overlapping requests share it.
     */
    private static int retryCount;
    /**
     * Added to the day seed. This class only ever increments it and never resets it, so each
     * rejected pick shifts every later seeded pick in the process.
     */
    public static int seedOffset;

    /**
     * Example: day-of-year 10 with offset 0 gives 10240 plus 366 times the year. The same day and
     * offset always give the same seed, and each seedOffset step moves the seed by 1.
     */
    public static int getDaySeed(Calendar now){
        return 0
                + 1024 * now.get(Calendar.DAY_OF_YEAR)
                + 366 * now.get(Calendar.YEAR)
                + seedOffset;
    }

    /**
     * With onlyForToday the generator is seeded, so the same day, offset and dictionary count give
     * the same index. Otherwise a fresh unseeded Random gives a new pick on each call.
     */
    private static String pickRandomArticleUrl(Context activity, Calendar now, boolean onlyForToday) {
        Random rnd;
        if (onlyForToday) {
            int todaysSeed = getDaySeed(now);
            rnd = new Random(todaysSeed);
        } else {
            rnd = new Random();
        }
        DictionaryInfo[] infos = DictionaryManager.getInstance(activity).getDictionaries();
        if (infos.length > 1) {
            // advances the generator; the drawn value itself is not used
            rnd.nextInt(2);
        }
        String url = buildRandomArticleUrl(activity, infos, rnd);
        return url;
    }

    /**
     * Appends "?article&open&idx=" and a random index in [0, getStoreVersion()) only when
     * resolveArticleUrl chose the current dictionary; otherwise it returns an empty string.
     * Random.nextInt throws IllegalArgumentException if getStoreVersion() is 0 or less.
     */
    private static String buildRandomArticleUrl(Context activity, DictionaryInfo[] infos, Random rnd) {
        String url = resolveArticleUrl(activity, infos);
        if (url.equals(DictionaryManager.getInstance(activity).getCurrentName())) {
            url += "?article&open&idx=" + rnd.nextInt(DictionaryManager.getInstance(activity).getStoreVersion());
        } else {
            url = "";
        }
        return url;
    }

    /**
     * With more than one dictionary, a user who is neither premium nor subscribed and whose second
     * dictionary is enabled always gets the first dictionary's key. Every other case uses the
     * current name, falling back to the first key when that name is null, which requires at least
     * one dictionary or infos[0] throws.
     */
    private static String resolveArticleUrl(Context activity, DictionaryInfo[] infos) {
        String url;
        if (infos.length > 1) {
            if (infos[1].isEnabled() && !MSDictApp.isPremiumUser(activity) && !MSDictApp.isSubscribedUser(activity)) {
                url = infos[0].getKey();
            } else {
                url = DictionaryManager.getInstance(activity).getCurrentName();
                if (url == null) {
                    url = infos[0].getKey();
                }
            }
        } else {
            url = DictionaryManager.getInstance(activity).getCurrentName();
            if (url == null) {
                url = infos[0].getKey();
            }
        }
        return url;
    }

    private static void advanceSeed() {
        seedOffset++;
    }

    /**
     * Reads the dictionary index from the URL's query via DictLocation and asks DictionaryManager
     * to load that dictionary. Once the load reports back, runnable is posted to the main looper,
     * so the follow-up attempt runs on the main thread.
     */
    private static void loadArticleThen(final Context context, String url, final Runnable runnable) {
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        DictLocation loc = DictLocation.parse(query);
        int dictionaryIndex = loc.getIndex();
        final Handler handler = new Handler(Looper.getMainLooper()); // the record arrives on the download thread
        DictionaryManager.getInstance(context).loadDictionaryWithCallback(dictionaryIndex, new Runnable() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        });
    }

    public static void showDailyArticle(ArticleCallback callback, Context context) {
        showDailyArticleAt(callback, context, Calendar.getInstance());
    }

    public static void showDailyArticleAt(ArticleCallback callback, Context context, Calendar now) {
        showDailyArticleWith(callback, context, now, true);
    }

    public static void showDailyArticleWithFlag(ArticleCallback callback, Context context, boolean onlyForToday) {
        Calendar now = Calendar.getInstance();
        showDailyArticleWith(callback, context, now, onlyForToday);
    }

    /**
     * Resetting retryCount here starts a fresh cap of attempts for this request. When the store is
     * closed, the request is queued under the resolved dictionary name and makes its attempt later
     * from createDecoder.
     */
    public static void showDailyArticleWith(ArticleCallback callback, Context context, Calendar now, boolean onlyForToday) {
        DailyArticle.retryCount = 1;
        if (DictionaryManager.getInstance(context).isStoreOpen()) {
            tryShowDailyArticle(callback, context, now, onlyForToday);
            return;
        }
        DictionaryManager dm = DictionaryManager.getInstance(context);
        DictionaryInfo[] infos = dm.getDictionaries();
        String url = resolveArticleUrl(context, infos);
        dm.enqueueTask(new DailyArticleRequest(context, callback, url, now, onlyForToday));
    }

    /**
     * "Loaded" here means DictionaryManager reports the dictionary at the URL's query index as
     * enabled.
     */
    private static boolean isArticleLoaded(Context context, String url) {
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        DictLocation loc = DictLocation.parse(query);
        int dictionaryIndex = loc.getIndex();
        return DictionaryManager.getInstance(context).isDictionaryEnabled(dictionaryIndex);
    }

    /**
     * Takes the dictionary path at the URL's index, lowercases it, and cuts it at the first "("
     * unless that is the first character. For example, "run (verb)" becomes "run " with the
     * trailing space kept. If the included word list is loaded, the word must be in it; otherwise
     * it must not be in the excluded list. Each rejection advances the seed, while a null path
     * returns false without advancing it.
     */
    public static boolean isArticleAllowed(String url, Context context) {
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        DictLocation loc = DictLocation.parse(query);
        int dictionaryIndex = loc.getIndex();
        String dictionaryPathAt = DictionaryManager.getInstance(context).getDictionaryPathAt(dictionaryIndex);
        if (dictionaryPathAt != null) {
            String lowerCase = dictionaryPathAt.toLowerCase(Locale.UK);
            int indexOf = lowerCase.indexOf("(");
            if (indexOf > 0) {
                lowerCase = lowerCase.substring(0, indexOf);
            }
            RandomWordList rwl = RandomWordList.getIncluded(context);
            if (rwl.isLoaded()) {
                if (!rwl.containsWord(lowerCase)) {
                    advanceSeed();
                    return false;
                }
            } else {
                RandomWordList rwl2 = RandomWordList.getExcluded(context);
                if (rwl2.containsWord(lowerCase)) {
                    advanceSeed();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Queued form of a request that keeps the arguments until DictionaryManager runs it.
     * createDecoder then makes the same attempt as the direct path.
     */
    private static class DailyArticleRequest extends ErrorHandlingCallback {
        private Context context;
        private ArticleCallback callback;
        private Calendar now;
        private boolean onlyForToday;

        DailyArticleRequest(Context activity, ArticleCallback callback, String url, Calendar now, boolean onlyForToday) {
            super(url);

            this.context = activity;
            this.callback = callback;
            this.now = now;
            this.onlyForToday = onlyForToday;
        }

        @Override
        protected Context getContext2() {
            return context;
        }

        @Override
        public void createDecoder() {
            tryShowDailyArticle(callback, context, now, onlyForToday);
        }
    }

    /**
     * Loading a missing dictionary recurses without counting toward retryCount; only rejections by
     * isArticleAllowed count. Because retryCount starts at 1 and must stay below 10, at most nine
     * more picks follow the first rejection. After that nothing is passed to the callback.
     */
    private static void tryShowDailyArticle(final ArticleCallback callback, final Context context, final Calendar now, boolean onlyForToday) {
        final String url = pickRandomArticleUrl(context, now, onlyForToday);
        if (!isArticleLoaded(context, url)) {
            loadArticleThen(context, url, new Runnable() {
                @Override
                public void run() {
                    tryShowDailyArticle(callback, context, now, onlyForToday);
                }
            });
        } else if (isArticleAllowed(url, context)) {
            callback.onArticleReady(url);
        } else if (retryCount < 10) {
            DailyArticle.retryCount++;
            tryShowDailyArticle(callback, context, now, onlyForToday);
        }
    }
}
