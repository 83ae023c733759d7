/*
 * Reads the app's dictionary catalogue from the package's "dictionary" XML resource and keeps the
 * settings found there. These include the dictionary list, product ids, feature switches, ad and
 * in-app ids, and trial days. It also decides where each dictionary's data comes from: a file in
 * the cache directory, or a network-backed source that fills that cache. Parsing fills many fields
 * as a side effect, so most getters call getDictionaries() before reading one. Callbacks from the
 * network source are posted to the main thread before the base class handles them, and a failing
 * dictionary can close the open index.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlerel.AppConstants;
import com.fenlerel.f.dictionary.ConnectionFactory;
import com.fenlerel.f.dictionary.FileStore;
import com.fenlerel.f.dictionary.Recorder;
import com.fenlerel.f.storage.AudioRecorder;
import com.fenlerel.f.storage.FileRepository;
import com.fenlerel.f.storage.UrlConnectionFactory;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.index.BlockStore;
import com.fenlerel.msdict.index.Decoder;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.index.IndexException;
import com.fenlerel.msdict.index.InflatingDecoder;
import com.fenlerel.msdict.index.storage.FileRecordCache;
import com.fenlerel.msdict.index.storage.FileRecordSource;
import com.fenlerel.msdict.index.storage.WirelessRecordSource;
import com.fenlerel.msdict.parser.FileParser;
import com.fenlerel.msdict.parser.ByteDecoder;
import com.fenlerel.msdict.parser.ParserFactory;
import com.fenlerel.msdict.parser.ParserFactoryImpl;
import com.fenlerel.msdict.util.TrialManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryManager2 extends DictEngineBase {
    /**
     * Product and site ids from the root tag's attributes. siteId stays -1 when the root tag has
     * no site-id.
     */
    public static class ProductInfo {
        int productId;
        int siteId;

        public ProductInfo(int productId, int siteId) {
            this.productId = productId;
            this.siteId = siteId;
        }

        public int getProductId() {
            return productId;
        }

        public int getSiteId() {
            return siteId;
        }
    }

    /**
     * Receives errors raised while loading the catalogue, through onError.
     */
    public interface ErrorListener {
        void onError(Throwable e);
    }

    /**
     * Stays null until setCacheDir or selectCacheDir runs. openReader and sendIndexProgress build
     * file paths from it as cacheDir + "/" + key.
     */
    String cacheDir = null;
    Context context;
    /**
     * Bound to the main looper, so that reportError, reportFailure and onComplete hand their work
     * to the main thread.
     */
    Handler handler;
    ErrorListener errorListener;
    AudioRecorder adHelper;
    /**
     * Both start true and are only ever cleared, by a "yes" attribute on the root tag. Parsing
     * again never sets them back to true.
     */
    boolean indexEnabled = true;
    boolean tocEnabled = true;
    private String nativeAdUnitId;
    String adUnitId = null, adUnitIdFacebook = null;
    String interstitialAdUnitId = null;
    long smaatoPublisherId = -1, smaatoBannerId = -1, smaatoInterstitialId = -1;
    String facebookInterstitialId = null;
    String adUnitIdList = null;
    String adUnitIdArticle = null;
    private String admobNativeAdId;
    private String facebookAppId;
    private String facebookNativeAdId;
    /**
     * Kept at 1 unless the root tag has a trial-days attribute.
     */
    int trialDays = 1;
    boolean inMobi = false;
    String inAppId = null;
    String inAppPersonalPromo = null;
    String inAppIdYearly = null;
    String inAppIdMonthChargedYearly = null;
    String inAppIdYearly20 = null;
    String inAppIdMonthly = null;
    String inAppIdQuarterly = null;
    String inAppIdYearlyPromo = null;
    String inAppIdMonthlyPromo = null;
    String inAppIdQuarterlyPromo = null;
    String inAppIdMonthChargedYearlyPromo = null;
    String inAppIdYearly20Promo = null;
    String inAppIdTrial = null;

    String appKey = null;
    /**
     * Set to true as soon as any dictionary entry has a premium-url, and never reset.
     */
    boolean premium = false;
    String userguideUrl = "http://www.dictionary-vendor.example/help/dictionaries/common/android/v5/index.html";
    boolean notificationsEnabled = false;
    String home = null;
    /**
     * Rebuilt each time a root tag is parsed. It stays null when the root has no product-id of 0
     * or more.
     */
    ProductInfo productInfo = null;

    ParserFactoryImpl statistics;
    String wordOfTheDay = null;

    /**
     * Keeps the application context rather than the one passed in, so the manager does not hold a
     * shorter-lived context alive.
     */
    public DictionaryManager2(Context context, TransferCallback transferCallback, ErrorListener errorListener) {
        super(transferCallback);
        statistics = new ParserFactoryImpl();
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        this.errorListener = errorListener;
        adHelper = new AudioRecorder();
    }

    /**
     * Hands the base class the parser factory created in the constructor, so the same instance is
     * returned on every call.
     */
    @Override
    protected ParserFactory onPause2() {
        return statistics;
    }

    /**
     * Walks the pull-parser events and tracks tag depth in level. Depth 1 must be the root, where
     * settings are read into fields. Depth 2 "dictionary" tags become DictionaryInfo entries.
     * Deeper tags and other depth-2 tags are ignored. Example: <dictionaries><dictionary name="A"
     * url="u"/><x/></dictionaries> adds one entry and skips x.
     */
    private void parseDictionaries(XmlPullParser xpp, Vector<DictionaryInfo> result)
            throws IOException, XmlPullParserException {

        int eventType = xpp.getEventType();
        int level = 0;
        while(eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:

                    ++level;
                    String name = xpp.getName();
                    // A different root name aborts the parse with an exception. That exception
                    // reaches loadDictionaries, which reports it and returns null.
                    if (level == 1) {
                        if (!name.equals("dictionaries"))
                            throw new XmlPullParserException("Expected 'dictionaries' tag", xpp, null);

                        // -1 marks the value as absent. A non-numeric product-id or site-id makes
                        // Integer.valueOf throw NumberFormatException, which ends the whole load.
                        int productId = -1;
                        int siteId = -1;
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            String atName = xpp.getAttributeName(i);
                            String atValue = xpp.getAttributeValue(i);

                            // Attributes are matched by exact name. Unknown names are skipped
                            // silently, and when a name repeats, the later value wins.
                            if (atName.equals("product-id"))
                                productId = Integer.valueOf(atValue);
                            else if (atName.equals("site-id"))
                                siteId = Integer.valueOf(atValue);
                            else if (atName.equals("disable-toc") && atValue.equalsIgnoreCase("yes"))
                                tocEnabled = false;
                            else if (atName.equals("disable-index") && atValue.equalsIgnoreCase("yes"))
                                indexEnabled = false;
                            else if (atName.equals("native-ad-unit-id"))
                                nativeAdUnitId = resolveAdUnitId(atValue);
                            else if (atName.equals("ad-unit-id"))
                                adUnitId = resolveAdUnitId(atValue);
                            else if (atName.equals("ad-unit-id-facebook"))
                                adUnitIdFacebook = atValue;
                            else if (atName.equals("interstitial-ad-unit-id"))
                                interstitialAdUnitId = atValue;
                            else if (atName.equals("smaato-adspase-banner-id"))
                                smaatoBannerId = Long.parseLong(atValue);
                            else if (atName.equals("smaato-adspase-interstitial-id"))
                                smaatoInterstitialId = Long.parseLong(atValue);
                            else if (atName.equals("smaato-publisher-id"))
                                smaatoPublisherId = Long.parseLong(atValue);
                            else if (atName.equals("facebook-interstitial-id"))
                                facebookInterstitialId = atValue;
                            else if (atName.equals("ad-unit-id-list"))
                                adUnitIdList = atValue;
                            else if (atName.equals("ad-unit-id-article"))
                                adUnitIdArticle = atValue;
                            else if (atName.equals("ad-id-admob-native")) {
                                admobNativeAdId = atValue;
                            }
                            else if (atName.equals("advertising-url")) {
                                throw new RuntimeException("OPS! Use show-ads='yes'");
                            }
                            else if (atName.equals("word-of-the-day")) {
                                wordOfTheDay = new String(atValue);
                            }
                            else if (atName.equals("home")) {
                                home = new String(atValue);
                            }
                            else if (atName.equals("trial-days")) {
                                // A NumberFormatException from resolving the trial days is
                                // rethrown with a readable message. Like any exception here, it
                                // aborts the load.
                                try {
                                    trialDays = TrialManager.resolveTrialDays(context, atValue);
                                }
                                catch (NumberFormatException e) {
                                    throw new RuntimeException("OPS! trial-days must be a number");
                                }
                            }
                            else if (atName.equals("in-mobi") && atValue.equalsIgnoreCase("yes")) {
                                inMobi = true;
                            }
                            else if (atName.equals("in-app-id")) {
                                inAppId = atValue;
                            }
                            else if (atName.equals("in-app-personal-promo")) {
                                inAppPersonalPromo = atValue;
                            }
                            else if (atName.equals("app-key")) {
                                appKey = atValue;
                            }
                            else if (atName.equals("facebook-app-id")) {
                                facebookAppId = atValue;
                            } else if (atName.equals("ad-id-facebook-native")) {
                                facebookNativeAdId = atValue;
                            }
                            else if (atName.equals("userguide")) {
                                userguideUrl = atValue;
                            }
                            else if (atName.equals("notifications") && atValue.equalsIgnoreCase("yes")) {
                                notificationsEnabled = true;
                            }
                            else if (atName.equals("in-app-id-yearly"))
                            	inAppIdYearly = atValue;
                            else if (atName.equals("in-app-id-month-charged-yearly"))
                               	inAppIdMonthChargedYearly = atValue;
                            else if (atName.equals("in-app-id-yearly-20"))
                               	inAppIdYearly20 = atValue;
                            else if (atName.equals("in-app-id-monthly"))
                               	inAppIdMonthly = atValue;
                            else if (atName.equals("in-app-id-quarterly"))
                               	inAppIdQuarterly = atValue;
                            else if (atName.equals("in-app-id-yearly-promo"))
                            	inAppIdYearlyPromo = atValue;
                            else if (atName.equals("in-app-id-month-charged-yearly-promo"))
                               	inAppIdMonthChargedYearlyPromo = atValue;
                            else if (atName.equals("in-app-id-yearly-20-promo"))
                               	inAppIdYearly20Promo = atValue;
                            else if (atName.equals("in-app-id-trial"))
                               	inAppIdTrial = atValue;
                            else if (atName.equals("in-app-id-monthly-promo"))
                               	inAppIdMonthlyPromo = atValue;
                            else if (atName.equals("in-app-id-quarterly-promo"))
                               	inAppIdQuarterlyPromo = atValue;

                        }

                        // Cleared before it is rebuilt, so a root without a valid product-id
                        // leaves no product info from an earlier parse.
                        productInfo = null;
                        if (productId >= 0)
                            productInfo = new ProductInfo(productId, siteId);

                    }
                    else if (level == 2) {
                        // Each entry starts from fresh locals, so no attribute carries over from
                        // one dictionary to the next.
                        if (name.equals("dictionary")) {
                            int productId = -1;
                            int siteId = -1;
                            String title = null;
                            String lang = null;
                            String url = null;
                            String uri = null;
                            String downloadUrl = null;
                            String premiumUrl = null;
                            String premiumDownloadUrl = null;
                            boolean premiumDb = false;

                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                String atName = xpp.getAttributeName(i);
                                String atValue = xpp.getAttributeValue(i);

                                if (atName.equals("product-id"))
                                    productId = Integer.valueOf(atValue);
                                else if (atName.equals("site-id"))
                                    siteId = Integer.valueOf(atValue);
                                else if (atName.equals("name"))
                                    title = atValue;
                                else if (atName.equals("lang"))
                                    lang = atValue;
                                else if (atName.equals("url"))
                                    url = atValue;
                                else if (atName.equals("audio-server-uri"))
                                    uri = atValue;
                                else if (atName.equals("download-url"))
                                    downloadUrl = atValue;
                                else if (atName.equals("premium-url")) {
                                    // A premium-url on any single dictionary marks the whole
                                    // manager as premium.
                                    premium = true;
                                    premiumUrl = atValue;
                                }
                                else if (atName.equals("premium-download-url"))
                                    premiumDownloadUrl = atValue;
                                else if (atName.equals("premium-db") && atValue.equalsIgnoreCase("yes"))
                                    premiumDb = true;
                            }

                            // name and url are the only required attributes. The others may stay
                            // null, or -1 and false.
                            if (title == null)
                                throw new XmlPullParserException("Expected 'name' attribute", xpp, null);
                            if (url == null)
                                throw new XmlPullParserException("Expected 'url' attribute", xpp, null);

                            // Entries keep their document order, which is the order of the
                            // returned array.
                            result.add(new DictionaryInfo(title, lang, productId, siteId, url, uri, downloadUrl, premiumUrl, premiumDownloadUrl, premiumDb));
                        }
                    }
                    break;

                // Closing a tag lowers the depth, so siblings of the first dictionary are again
                // seen at level 2.
                case XmlPullParser. END_TAG: {
                    --level;
                    break;
                }
                case XmlPullParser.TEXT:
                    break;
            }

            // next() moves on to the following event. The loop ends at END_DOCUMENT.
            eventType = xpp.next();
        }
    }

    /**
     * Adds a check to a successful base load. When the TOC is disabled but the index still reports
     * a range, loading fails with a RuntimeException instead of returning true.
     */
    @Override
    boolean loadWordList() throws IndexException, DictFormatException, IOException {
        if (super.loadWordList()) {
            if (!isTocEnabled() && index.hasRange(new AppConstants(), new AppConstants()))
                throw new RuntimeException("WARNING: Disabled content found");
            return true;
        }
        else
            return false;
    }

    /**
     * Passes catalogue errors straight to the listener given to the constructor.
     */
    @Override
    protected void onError(Throwable e) {
        errorListener.onError(e);
    }

    @Override
    public Recorder getRecorder() {
        return adHelper;
    }

    /**
     * Whatever path is passed in becomes a new FileParser. getDictionaryContent and
     * getDictionaryIndex pass the index's charset here.
     */
    @Override
    protected ByteDecoder findFont(String sourcePath) {
        return new FileParser(sourcePath);
    }

    public Context getContext() {
        return context;
    }

    public String getHome() {
        return home;
    }

    public String getAdIdAdmobNative() {
        getDictionaries();
        return admobNativeAdId;
    }

    /**
     * This getter and the others that call getDictionaries() first rely on it so the field
     * reflects the parsed XML and not its initial value.
     */
    public int getTrialDays() {
        getDictionaries();
        return trialDays;
    }

    public String getInAppId() {
        getDictionaries();
        return inAppId;
    }

    /**
     * These plan-id getters do not call getDictionaries(). They return null until some other call
     * has caused the XML to be parsed.
     */
    public String getInAppIdYearly() {
        return inAppIdYearly;
    }

    public String getInAppIdMonthChargedYearly() {
        return inAppIdMonthChargedYearly;
    }

    public String getInAppIdYearly20() {
        return inAppIdYearly20;
    }

    public String getInAppIdMonthly() {
        return inAppIdMonthly;
    }

    public String getInAppIdQuarterly() {
        return inAppIdQuarterly;
    }

    public String getInAppIdYearlyPromo() {
        return inAppIdYearlyPromo;
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return inAppIdMonthChargedYearlyPromo;
    }

    public String getInAppIdYearly20Promo() {
        return inAppIdYearly20Promo;
    }

    public String getInAppIdTrial() {
        return inAppIdTrial;
    }

    public String getInAppIdMonthlyPromo() {
        return inAppIdMonthlyPromo;
    }

    public String getInAppIdQuarterlyPromo() {
        return inAppIdQuarterlyPromo;
    }

    public String getAppKey() {
        getDictionaries();
        return appKey;
    }

    public String getFacebookNativeAdId() {
        getDictionaries();
        return facebookNativeAdId;
    }

    /**
     * Reads the flag without parsing first, so it stays false until the catalogue has been loaded.
     */
    public boolean isPremium() {
        return premium;
    }

    public boolean isTocEnabled() {
        getDictionaries();
        return tocEnabled;
    }

    public String getUserguideUrl() {
        getDictionaries();
        return userguideUrl;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * Returns the root tag's product info, which is null when the root had no usable product-id.
     */
    public ProductInfo sendIndexResult() {
        getDictionaries();
        return productInfo;
    }

    /**
     * Reports whether a source can be opened for keyOrUrl. If it matches the path of the open
     * query, the current reader's state answers. Otherwise the named dictionary is looked up and a
     * fresh reader is opened to check. An unknown name, or any exception while opening, gives
     * false.
     */
    public boolean onFinish(String keyOrUrl) {
        String subscribeId = getSubscriptionId();
        if (subscribeId != null && subscribeId.equals(keyOrUrl)) {
            return !reader.isClosed();
        }

        DictionaryInfo dict = findDictionaryByName(keyOrUrl);
        if (dict == null)
            return false;

        try {
            BlockStore source = openReader(dict);
            return !source.isClosed();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 when the cache directory is the app's internal cache directory, which is what
     * selectCacheDir(context, 1) sets, and 0 otherwise, including before any directory is set.
     */
    public int getCacheStatus(Context context) {
        if (context.getCacheDir().getAbsolutePath().equals(cacheDir))
            return 1;
        else
            return 0;
    }

    /**
     * which selects the location: 0 for external storage, 1 for the internal cache. Any other
     * value throws IllegalArgumentException before anything changes.
     */
    public void selectCacheDir(Context context, int which) {
        String dir;
        switch (which) {
            case 0:
                // Prefers a vendor-named folder on external storage, then its dot-prefixed hidden
                // variant. Each is used only if it already exists.
                File dataDir = new File(Environment.getExternalStorageDirectory() + "/Sample Vendor/" + context.getPackageName());
                if (dataDir.exists() == false)
                    dataDir = new File(Environment.getExternalStorageDirectory() + "/.Sample Vendor/" + context.getPackageName());
                // Next come a "cache" folder in the app's external files directory and then the
                // current cache directory. If both are unavailable, the hidden-folder path is kept
                // even though it does not exist, and setCacheDir creates it.
                if (dataDir.exists() == false) {
                    File extDataDir = context.getExternalFilesDir(null);
                    if (extDataDir != null)
                        dataDir = new File(extDataDir, "cache");
                    else if (getCacheDir() != null)
                        dataDir = new File(getCacheDir());
                }
                dir = dataDir.getPath();
                break;
            case 1:
                dir = context.getCacheDir().getAbsolutePath();
                break;
            default:
                throw new IllegalArgumentException();
        }

        setCacheDir(dir);
    }

    // Deletes the cached file of every dictionary.
    public void sendIndexProgress() {
        // Paths are built exactly as in openReader, so once a file is deleted the next open falls
        // back to the network source. A failed delete is ignored.
        for (DictionaryInfo di : getDictionaries()) {
            new File(cacheDir + "/" + di.getKey()).delete();
        }
    }

    /**
     * Closes the base index and also resets the shared file repository and connection factory.
     * getFileStore and getConnectionFactory ask for their instances again after this.
     */
    @Override
    public void closeIndex() {
        super.closeIndex();
        FileRepository.reset();
        UrlConnectionFactory.reset();
    }

    @Override
    public FileStore getFileStore() {
        return FileRepository.getInstance(this);
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        return UrlConnectionFactory.getInstance();
    }

    /**
     * Creates the directory and any missing parents. A null argument makes the File constructor
     * throw NullPointerException after the field has been updated.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        new File(getCacheDir()).mkdirs();
    }

    // Sony devices use a separate ad unit id.
    String resolveAdUnitId(String origAdId) {
        // Only the exact placeholder value, compared case-insensitively, is swapped, and only on a
        // matching manufacturer. Any other id is returned unchanged.
        return origAdId.equalsIgnoreCase("YOUR_AD_UNIT_ID") && Build.MANUFACTURER.equalsIgnoreCase("sony")
                ? "YOUR_SONY_AD_UNIT_ID" : origAdId;
    }

    /**
     * Finds an XML resource named "dictionary" in the given package and parses it into result.
     * Failures while looking up the resource are printed and swallowed, so a package without the
     * resource leaves result empty.
     */
    private void loadFromPackage(String packageName, Vector<DictionaryInfo> result) throws IOException, XmlPullParserException {
        XmlResourceParser xmlResourceParser = null;
        try {
            Resources ai = context.getPackageManager().getResourcesForApplication(packageName);
            int resId = ai.getIdentifier("dictionary", "xml", packageName);

            // getIdentifier returns 0 when no such resource exists, and in that case no parser is
            // opened.
            if (resId != 0)
                xmlResourceParser = ai.getXml(resId);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }

        if (xmlResourceParser != null) {
            Log.d(DictionaryManager2.class.getName(), "Found resource xml in package " + packageName);
            try {
                parseDictionaries(xmlResourceParser, result);
            }
            finally {
                xmlResourceParser.close();
            }
        }
    }

    /**
     * Parses the app's own package, so the returned array is empty when it has no dictionary
     * resource. Any parse or attribute error goes to onError and gives null instead of an array.
     */
    @Override
    public DictionaryInfo[] loadDictionaries() {
        Vector<DictionaryInfo> result = new Vector<>();
        try {
            loadFromPackage(context.getPackageName(), result);
            DictionaryInfo[] dictionaries = new DictionaryInfo[result.size()];
            result.copyInto(dictionaries);
            return dictionaries;
        }
        catch (Exception e) {
            onError(e);
            return null;
        }
    }

    /**
     * Returns null when nothing is open. Otherwise it returns the open query's path, which
     * onFinish compares with its argument.
     */
    public String getSubscriptionId() {
        if (!isOpen())
            return null;
        return query.getPath();
    }

    /**
     * Closes first, so the old index and the shared instances are reset before the new query
     * opens.
     */
    public void reloadDictionary(String query) {
        closeIndex();
        openQuery(query);
    }

    public String getDictionaryTitle() {
        return index.getName();
    }

    public short getMinWordLength() {
        return index.getTypeId();
    }

    public short getMaxWordLength() {
        return index.getVariantCount();
    }

    /**
     * A code page of 0 falls back to the type id. For example, with codePage 0 and typeId 3 the
     * result is 3, and with codePage 5 it is 5.
     */
    public short getWordLength() {
        short wordLength = index.getCodePage();
        return (wordLength == 0) ? index.getTypeId() : wordLength;
    }

    @Override
    public Decoder createDecoder() {
        return new InflatingDecoder();
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getCacheRoot() {
        return getCacheDir();
    }

    /**
     * Chooses the data source for one dictionary. If cacheDir/key is already a regular file, it is
     * read directly. Otherwise a record cache under cacheDir is paired with a network source.
     */
    @Override
    protected BlockStore openReader(DictionaryInfo dict) throws IOException {
        BlockStore blockStore;

        File file = new File(cacheDir + "/" + dict.getKey());
        if (file.isFile()) {
            blockStore = new FileRecordSource(file);
        }
        else {
            FileRecordCache cache = new FileRecordCache(dict.getKey(), cacheDir);

            String url = dict.getUrl();
            // Premium or subscribed users get the alternate URL. If that URL is null, the main URL
            // is used instead, so a dictionary without an alternate still opens.
            if (MSDictApp.isPremiumUser(context) || MSDictApp.isSubscribedUser(context))
                url = dict.getAltUrl();

            if (url == null)
                url = dict.getUrl();

            // This manager is passed to the network source, and its reportError, reportFailure and
            // onComplete overrides move those calls to the main thread.
            blockStore = new WirelessRecordSource(url, cache, this);
        }
        return blockStore;
    }

    /**
     * Runs the base class error handling on the main thread through the handler. The local class
     * keeps the throwable until the task runs.
     */
    @Override
    public void reportError(Throwable e) {
        class ErrorTask implements Runnable {
            Throwable error;
            ErrorTask(Throwable error) {
                this.error = error;
            }

            @Override
            public void run() {
                DictionaryManager2.super.reportError(error);
            }
        }

        handler.post(new ErrorTask(e));
    }

    /**
     * Posts the base failure handling to the main thread in the same way as reportError.
     */
    @Override
    public void reportFailure(Throwable e) {
        class FailureTask implements Runnable {
            Throwable error;
            FailureTask(Throwable error) {
                this.error = error;
            }

            @Override
            public void run() {
                DictionaryManager2.super.reportFailure(error);
            }
        }

        handler.post(new FailureTask(e));
    }

    /**
     * Expects source to be a WirelessRecordSource. Any other BlockStore throws ClassCastException
     * on the calling thread before anything is posted.
     */
    @Override
    public void onComplete(BlockStore source, Throwable error) {
        class CompleteTask implements Runnable {
            WirelessRecordSource source;
            Throwable error;
            public CompleteTask(WirelessRecordSource source, Throwable error) {
                this.source = source;
                this.error = error;
            }

            @Override
            public void run() {
                DictionaryManager2.super.onComplete(source, error);
                // The base handling always runs. The follow-up below runs only when the completing
                // source is still the current reader, so results from a replaced source cannot
                // close the index that is now open.
                if (source != reader)
                    return;

                // Only a DictionaryException closes the index. Other errors leave it open.
                if (error != null) {
                    IndexException.class.isInstance(error);
                    if (DictionaryException.class.isInstance(error))
                        closeIndex();
                }
            }
        }

        handler.post(new CompleteTask((WirelessRecordSource)source, error));
    }

    /**
     * Decodes the whole index, using a parser built from the index's charset through findFont.
     * getDictionaryIndex does the same with decodeDefault.
     */
    public MarkupNode getDictionaryContent() throws DictFormatException {
        return index.decodeAll(findFont(index.getCharset()));
    }

    public MarkupNode getDictionaryIndex() throws DictFormatException {
        return index.decodeDefault(findFont(index.getCharset()));
    }

    /**
     * The ad getters from here down parse first, so each returns the value from the XML, or null
     * when the attribute was absent.
     */
    public String getAdUnitId () {
        getDictionaries();
        return adUnitId;
    }

    public String getAdUnitIdFacebook () {
        getDictionaries();
        return adUnitIdFacebook;
    }

    public String getInterstitialAdUnitId () {
        getDictionaries();
        return interstitialAdUnitId;
    }

    public String getFacebookInterstitialId () {
        getDictionaries();
        return facebookInterstitialId;
    }

    public String getAdUnitIdList() {
        getDictionaries();
        return adUnitIdList;
    }

    public String getAdUnitIdArticle() {
        getDictionaries();
        return adUnitIdArticle;
    }

    public String getNativeAdUnitId() {
        getDictionaries();
        return nativeAdUnitId;
    }
}
