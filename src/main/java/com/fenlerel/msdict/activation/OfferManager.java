/*
 * Decides whether to show a cross-promotion offer for one of five partner apps. It records which
 * offer the user accepted and the day up to which ads stay off as the reward. A single lazily
 * created instance holds the accepted flags, the current and previous offer keys and that day. It
 * is loaded once from an AES-encrypted file in private storage or, failing that, from a copy under
 * each storage root, and every change made with save set rewrites all copies. Static entry points
 * call init first, then combine remote config values, installed-package checks and the saved
 * state.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.util.AdManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OfferManager {
    /**
     * Set as a side effect of isCurrentOfferInstalled to whether the previously accepted offer's
     * app was found installed.
     */
    private static boolean offerAvailable;

    /**
     * True only when ads are enabled and at least one offer in the "offer_apps" remote value
     * passes its own check for the given day count. Calls init first so getInstance is non-null
     * inside those checks. Passing -1 as day skips the day threshold.
     */
    public static boolean shouldShowOffer(Context context, int day) {
        init(context);
        boolean adsEnabled = AdManager.isAdsEnabled(context);
        String offerApps = FirebaseRemoteConfig.getInstance().getString("offer_apps");
        return adsEnabled && (shouldShowOfficeOffer(context, offerApps, day) || shouldShowFileCommanderOffer(context, offerApps, day) || shouldShowQuickPdfOffer(context, offerApps, day) || shouldShowTranslatorOffer(context, offerApps, day) || shouldShowMediaOffer(context, offerApps, day));
    }

    /**
     * Checks the previously accepted offer's app, not the pending one, and caches the answer in
     * offerAvailable; false when nothing has been accepted.
     */
    private static boolean isCurrentOfferInstalled(Context context) {
        String previous = getInstance().getPreviousOffer();
        offerAvailable = previous != null && isOfferAppInstalled(context, previous);
        return offerAvailable;
    }

    /**
     * Example: an offer accepted on day 100 with a 30-day grant stores 130, so day 130 is still
     * ad-free and day 131 reports expired. Always false when no offer has been accepted.
     */
    public boolean isAdFreeExpired() {
        int freeUntil = getAdFreeUntilDay();
        int day = AppConfig.getCurrentDay();
        return getPreviousOffer() != null && day > freeUntil;
    }

    /**
     * volatile so the double-checked locking in init publishes the instance to other threads.
     */
    private static volatile OfferManager instance;
    private boolean officeAccepted;
    /**
     * Both offer keys hold the literal string "null" instead of Java null, because
     * DataOutputStream.writeUTF cannot write null; getPreviousOffer and getCurrentOffer map it
     * back to null.
     */
    private String previousOffer;
    /**
     * Day number, in AppConfig.getCurrentDay units, through which the accepted offer keeps ads
     * off.
     */
    private int adFreeUntilDay;
    private boolean fileCommanderAccepted;
    private boolean quickPdfAccepted;
    private boolean translatorAccepted;
    private boolean mediaAccepted;
    private String currentOffer;
    /**
     * Stays null if AES cannot be obtained, in which case readState and writeState use plain
     * streams.
     */
    private Cipher cipher;
    private SecretKeySpec key;
    /**
     * Hidden directory name placed under each storage root, built in initCrypto from the package
     * name.
     */
    private String dataDirSuffix;

    /**
     * Returns null until init has run, so callers that use getInstance directly (the
     * shouldShow...Offer methods, pickOfferApp) need init called beforehand.
     */
    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * SHA-1 of the ASCII bytes, Base64 encoded with the URL-safe alphabet so the result has no '/'
     * and can serve as a directory name; the 20-byte digest becomes 28 characters.
     */
    private String hashString(String pref) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        try {
            digest.update(pref.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] result = digest.digest();
        return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns false when AppConfig has no instance yet; otherwise passes the real days-in-use
     * count, so the day thresholds apply.
     */
    public static boolean shouldShowOfferNow(Context context) {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig != null) {
            return shouldShowOffer(context, appConfig.getDaysInUse());
        }
        return false;
    }

    /**
     * The outer check avoids locking on every call; the inner one keeps two racing threads from
     * both creating and loading an instance, so load runs once per process.
     */
    public static void init(Context context) {
        // init singleton
        if (instance == null) {
            synchronized (OfferManager.class) {
                if (instance == null) {
                    instance = new OfferManager();
                    instance.load(context);
                }
            }
        }
    }

    /**
     * Private so the only instance is the one built by init.
     */
    private OfferManager() {

    }

    /**
     * Writes fields in a fixed order that readState mirrors: office, File Commander, media and
     * Quick PDF flags, current offer, previous offer, ad-free day, then the translator flag last.
     * Takes ownership of fos and closes it.
     */
    private void writeState(FileOutputStream fos) {
        OutputStream out = fos;
        // If the cipher cannot be initialized the data is written unencrypted.
        if (cipher != null) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                out = new CipherOutputStream(fos, cipher);
            } catch (Throwable ae) {
                // ignore
            }
        }

        DataOutputStream os = null;
        try {
            os = new DataOutputStream(out);
            // Each field has its own try so one failed write does not stop the rest from being
            // attempted.
            try {
                os.writeBoolean(this.officeAccepted);
            } catch (Exception e) {

            }
            try {
                os.writeBoolean(this.fileCommanderAccepted);
            } catch (Exception e) {

            }
            try {
                os.writeBoolean(this.mediaAccepted);
            } catch (Exception e) {

            }
            try {
                os.writeBoolean(this.quickPdfAccepted);
            } catch (Exception e) {

            }
            try {
                os.writeUTF(this.currentOffer);
            } catch (Exception e) {

            }
            try {
                os.writeUTF(this.previousOffer);
            } catch (Exception e) {

            }
            try {
                os.writeInt(this.adFreeUntilDay);
            } catch (Exception e) {

            }
            try {
                os.writeBoolean(this.translatorAccepted);
            } catch (Exception e) {

            }
        } finally {
            // Closing the data stream also closes the cipher stream beneath it, which writes the
            // final padded block; the later closes cover a data stream that was never created.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            // The cipher stream is closed on its own only when one was created.
            if (out != fos) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true when every field was read. Fields are assigned as they are read, so a partly
     * readable file leaves a mix of new and old values.
     */
    private boolean readState(Context context, FileInputStream fis) {
        InputStream in = fis;
        // Must use the same key and algorithm as writeState; a different key or damaged file makes
        // the reads throw and ret false.
        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, key);
                in = new CipherInputStream(fis, cipher);
            } catch (Throwable ae) {
                // ignore
            }
        }

        boolean ret = true;

        DataInputStream is = null;
        try {
            is = new DataInputStream(in);
            try {
                this.officeAccepted = is.readBoolean();
            } catch (Exception e) {
                ret = false;
            }

            try {
                this.fileCommanderAccepted = is.readBoolean();
            } catch (Exception e) {
                ret = false;
            }

            try {
                this.mediaAccepted = is.readBoolean();
            } catch (Exception e) {
                ret = false;
            }

            try {
                this.quickPdfAccepted = is.readBoolean();
            } catch (Exception e) {
                ret = false;
            }

            try {
                // Offers go through the setters with save false so loading never triggers a write.
                this.setCurrentOffer(is.readUTF(), false, context);
            } catch (Exception e) {
                ret = false;
            }

            try {
                this.setPreviousOffer(is.readUTF(), false, context);
            } catch (Exception e) {
                ret = false;
            }

            try {
                this.adFreeUntilDay = is.readInt();
            } catch (Exception e) {
                ret = false;
            }

            // Hitting end of file on this last field sets ret to true, so a file holding only the
            // first seven fields still counts as loaded.
            try {
                this.translatorAccepted = is.readBoolean();
            } catch (Exception ex) {
                if (ex instanceof EOFException) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (in != fis) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    /**
     * Determines if offer application is installed.
     */
    public static boolean isOfferAppInstalled(Context context, String app) {
        // Unknown keys give false. A null app would throw from the switch, so callers check for
        // null first.
        boolean installed = false;
        switch (app) {
            case "file_commander":
                installed = isFileManagerInstalled(context);
                break;
            case "office":
                installed = isOfficeInstalled(context);
                break;
            case "quick_pdf_scanner":
                installed = isScannerInstalled(context);
                break;
            case "media":
                installed = isReaderInstalled(context);
                break;
            case "translator":
                installed = isTranslatorInstalled(context);
                break;
        }
        return installed;
    }

    /**
     * Without a context the fields keep their Java defaults and nothing is read. If no copy loads,
     * all state is reset and written back to every location so later loads succeed.
     */
    private void load(Context context) {
        if (context == null)
            return;
        // Must precede loadState, since reading and writing use the key and cipher set here.
        initCrypto(context);
        if (!loadState(context)) {
            this.officeAccepted = false;
            this.fileCommanderAccepted = false;
            this.quickPdfAccepted = false;
            this.mediaAccepted = false;
            this.translatorAccepted = false;
            setCurrentOffer(null, false, context);
            setPreviousOffer(null, false, context);
            this.adFreeUntilDay = 0;
            saveState(context);
        }
    }

    /**
     * The private file is tried first, then each storage root in order; the first copy read
     * successfully wins and the rest are not opened.
     */
    private boolean loadState(Context context) {
        boolean ret = false;
        try {
            // A missing private file leaves ret false and moves on to the storage copies.
            ret = readState(context, context.openFileInput(".msOfferAppData"));
        } catch (FileNotFoundException ex) {
        }
        if (!ret) {
            String[] dirs = StorageDirs.getStorageRoots(context, false);
            for (String dir : dirs) {
                File meta = getMetaDataFile(context, dir);
                if (meta.exists()) {
                    try {
                        ret = readState(context, new FileInputStream(meta));
                    } catch (FileNotFoundException ex) {
                    }
                }
                if (ret) {
                    // this is the first valid 'metadata' file found on storage
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Writes the private file and a copy under every storage root; any location that cannot be
     * opened is skipped without error.
     */
    private void saveState(Context context) {
        try {
            writeState(context.openFileOutput(".msOfferAppData", Context.MODE_PRIVATE));
        } catch (FileNotFoundException ex) {
        }

        String[] dirs = StorageDirs.getStorageRoots(context, false);
        for (String dir : dirs) {
            File meta = getMetaDataFile(context, dir);
            // Creates the hidden directory if needed and removes the old copy before writing a
            // fresh one.
            meta.getParentFile().mkdirs();
            meta.delete();
            try {
                writeState(new FileOutputStream(meta));
            } catch (FileNotFoundException ex) {
            }
        }
    }

    /**
     * Sets the "accepted-app-uninstall-logged" preference back to false.
     */
    private static void resetUninstallLog(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("accepted-app-uninstall-logged", false);
        editor.apply();
    }

    /**
     * The AES key is the MD5 digest of a fixed byte string, giving 16 bytes; if MD5 is unavailable
     * the raw string bytes are used as the key instead.
     */
    private void initCrypto(Context context) {
        dataDirSuffix = "." + hashString(context.getPackageName());
        byte[] keyData = "<offer-data-key>".getBytes();
        try {
            SecretKeySpec key2 = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyData), "AES");
            keyData = key2.getEncoded();
        } catch (Throwable ex) {
            // ignore
        }
        key = new SecretKeySpec(keyData, "AES");

        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        }
    }

    /**
     * Example: root "/storage/emulated/0" gives "/storage/emulated/0/.<hash>/.metaData", where
     * <hash> is hashString of the package name.
     */
    private File getMetaDataFile(Context context, String dir) {
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        return new File(dir + dataDirSuffix + "/.metaData");
    }

    /**
     * Accepts current offer based on {@link OfferManager#getCurrentOffer()}
     */
    public static boolean acceptCurrentOffer(Context context) {
        // Succeeds only when a current offer is set, its app is installed and it was not accepted
        // before. Accepting saves state, logs an analytics event and, through the setter, makes it
        // the previous offer and starts the ad-free period.
        init(context);
        String offer = getInstance().getCurrentOffer();
        boolean result = offer != null && isOfferAppInstalled(context, offer);
        if (result) {
            switch (offer) {
                case "file_commander":
                    if (!getInstance().isFileCommanderAccepted()) {
                        getInstance().setFileCommanderAccepted(true, true, context);
                        AnalyticsLogger.logSimpleEvent(context, "Offer_Accepted_File_Commander");
                    } else
                        result = false;
                    break;
                case "office":
                    if (!getInstance().isOfficeAccepted()) {
                        getInstance().setOfficeAccepted(true, true, context);
                        AnalyticsLogger.logSimpleEvent(context, "Offer_Accepted_Office");
                    } else
                        result = false;
                    break;
                case "quick_pdf_scanner":
                    if (!getInstance().isQuickPdfAccepted()) {
                        getInstance().setQuickPdfAccepted(true, true, context);
                        AnalyticsLogger.logSimpleEvent(context, "Offer_Accepted_Quick_PDF");
                    } else
                        result = false;
                    break;
                case "media":
                    if (!getInstance().isMediaAccepted()) {
                        getInstance().setMediaAccepted(true, true, context);
                        AnalyticsLogger.logSimpleEvent(context, "Offer_Accepted_Media");
                    } else
                        result = false;
                    break;
                case "translator":
                    if (!getInstance().isTranslatorAccepted()) {
                        getInstance().setTranslatorAccepted(true, true, context);
                        AnalyticsLogger.logSimpleEvent(context, "Offer_Accepted_Translator");
                    } else
                        result = false;
                    break;
                // An unrecognized offer key is never accepted.
                default:
                    result = false;
                    break;
            }
        }
        // Only a new acceptance clears the uninstall-logged flag.
        if (result)
            resetUninstallLog(context);
        return result;
    }

    /**
     * Null is stored as the string "null"; save false only changes memory.
     */
    public void setPreviousOffer(String previousOffer, boolean save, Context context) {
        if (previousOffer == null)
            previousOffer = "null";
        this.previousOffer = previousOffer;
        if (save)
            saveState(context);
    }

    /**
     * Accepting records "file_commander" as the previous offer, sets the ad-free end to today plus
     * the "ad_free_days_fc" remote value and clears the current offer. Example: day 200 and a
     * value of 14 give 214. Passing false only clears the flag and leaves the previous offer and
     * ad-free day as they were.
     */
    public void setFileCommanderAccepted(boolean fileCommanderAccepted, boolean save, Context context) {
        this.fileCommanderAccepted = fileCommanderAccepted;
        if (fileCommanderAccepted) {
            setPreviousOffer("file_commander", false, context);
            // The long remote value is narrowed to int before adding.
            int day = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc");
            this.adFreeUntilDay = AppConfig.getCurrentDay() + day;
            setCurrentOffer(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    public String getPreviousOffer() {
        return "null".equals(previousOffer) ? null : previousOffer;
    }

    public void setCurrentOffer(String currentOffer, boolean save, Context context) {
        if (currentOffer == null)
            currentOffer = "null";
        this.currentOffer = currentOffer;
        if (save)
            saveState(context);
    }

    /**
     * Same steps as setFileCommanderAccepted with key "office" and remote value
     * "ad_free_days_office".
     */
    public void setOfficeAccepted(boolean officeAccepted, boolean save, Context context) {
        this.officeAccepted = officeAccepted;
        if (officeAccepted) {
            setPreviousOffer("office", false, context);
            int day = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
            this.adFreeUntilDay = AppConfig.getCurrentDay() + day;
            setCurrentOffer(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    public int getAdFreeUntilDay() {
        return adFreeUntilDay;
    }

    /**
     * Same steps with key "quick_pdf_scanner" and remote value "ad_free_days_qpdf".
     */
    public void setQuickPdfAccepted(boolean quickPdfAccepted, boolean save, Context context) {
        this.quickPdfAccepted = quickPdfAccepted;
        if (quickPdfAccepted) {
            setPreviousOffer("quick_pdf_scanner", false, context);
            int day = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf");
            this.adFreeUntilDay = AppConfig.getCurrentDay() + day;
            setCurrentOffer(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    public String getCurrentOffer() {
        return "null".equals(currentOffer) ? null : currentOffer;
    }

    /**
     * Same steps with key "translator" and remote value "ad_free_days_translator".
     */
    public void setTranslatorAccepted(boolean translatorAccepted, boolean save, Context context) {
        this.translatorAccepted = translatorAccepted;

        if (translatorAccepted) {
            setPreviousOffer("translator", false, context);
            int day = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator");
            this.adFreeUntilDay = AppConfig.getCurrentDay() + day;
            setCurrentOffer(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }

    /**
     * Same steps with key "media" and remote value "ad_free_days_media".
     */
    public void setMediaAccepted(boolean mediaAccepted, boolean save, Context context) {
        this.mediaAccepted = mediaAccepted;

        if (mediaAccepted) {
            setPreviousOffer("media", false, context);
            int day = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_media");
            this.adFreeUntilDay = AppConfig.getCurrentDay() + day;
            setCurrentOffer(null, false, context);
        }
        if (save) {
            saveState(context);
        }
    }


    public boolean isOfficeAccepted() {
        return officeAccepted;
    }

    public boolean isFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean isQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean isTranslatorAccepted() {
        return translatorAccepted;
    }


    public boolean isMediaAccepted() {
        return mediaAccepted;
    }


    /**
     * Decides if the File Commander offer should be shown, based on {@link FirebaseRemoteConfig},
     * {@link OfferManager#isFileCommanderAccepted()} and whether the app is already installed.
     */
    public static boolean shouldShowFileCommanderOffer(Context context, String cfg, int adFree) {
        boolean result = false;
        // Substring match, so any list text containing "file_commander" enables it. Shown only if
        // the remote grant is positive, the day count exceeds it or is -1, it was never accepted
        // and no listed package variant is installed. Example: a grant of 7 shows from day 8
        // onward.
        if (cfg.contains("file_commander")) {
            long adFreeDaysFc = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_fc");
            result = adFreeDaysFc > 0 && (adFree == -1 || (adFree > adFreeDaysFc)) &&
                    !getInstance().isFileCommanderAccepted() && !isFileManagerInstalled(context);
        }
        return result;
    }

    /**
     * Decides if the media offer should be shown, based on {@link FirebaseRemoteConfig},
     * {@link OfferManager#isMediaAccepted()} and whether the app is already installed.
     */
    public static boolean shouldShowMediaOffer(Context context, String cfg, int adFree) {
        boolean result = false;
        // Same rule as the File Commander check, using "ad_free_days_media" and the reader
        // package.
        if (cfg.contains("media")) {
            long adFreeDaysMedia = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_media");
            result = adFreeDaysMedia > 0 && (adFree == -1 || (adFree > adFreeDaysMedia)) &&
                    !getInstance().isMediaAccepted() && !isReaderInstalled(context);
        }
        return result;
    }

    /**
     * Decides if the Office offer should be shown, based on {@link FirebaseRemoteConfig},
     * {@link OfferManager#isOfficeAccepted()} and whether the app is already installed.
     */
    public static boolean shouldShowOfficeOffer(Context context, String cfg, int adFree) {
        boolean result = false;
        // Same rule, using "ad_free_days_office" and the office packages.
        if (cfg.contains("office")) {
            long adFreeDaysOffice = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
            result = adFreeDaysOffice > 0 && (adFree == -1 || (adFree > adFreeDaysOffice)) &&
                    !getInstance().isOfficeAccepted() && !isOfficeInstalled(context);
        }
        return result;
    }

    /**
     * Decides if the Quick PDF Scanner offer should be shown, based on {@link FirebaseRemoteConfig},
     * {@link OfferManager#isQuickPdfAccepted()} and whether the app is already installed.
     */
    public static boolean shouldShowQuickPdfOffer(Context context, String cfg, int adFree) {
        boolean result = false;
        // Same rule, using "ad_free_days_qpdf" and the scanner packages.
        if (cfg.contains("quick_pdf_scanner")) {
            long adFreeDaysQpdf = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_qpdf");
            result = adFreeDaysQpdf > 0 && (adFree == -1 || (adFree > adFreeDaysQpdf)) &&
                    !getInstance().isQuickPdfAccepted() && !isScannerInstalled(context);
        }
        return result;
    }

    /**
     * Decides if the translator offer should be shown, based on {@link FirebaseRemoteConfig},
     * {@link OfferManager#isTranslatorAccepted()} and whether the app is already installed.
     */
    public static boolean shouldShowTranslatorOffer(Context context, String cfg, int adFree) {
        boolean result = false;
        // Same rule, using "ad_free_days_translator" and the translator package.
        if (cfg.contains("translator")) {
            long adFreeDaysTranslator = FirebaseRemoteConfig.getInstance().getLong("ad_free_days_translator");
            result = adFreeDaysTranslator > 0 && (adFree == -1 || (adFree > adFreeDaysTranslator)) &&
                    !getInstance().isTranslatorAccepted() && !isTranslatorInstalled(context);
        }
        return result;
    }

    /**
     * Picks an offer from available offers.
     *
     * @param context context.
     * @return the current offer if set, otherwise the first offer that can be shown, or null if none can be shown.
     */
    public static String pickOfferApp(Context context) {
        // An already set current offer is returned without rechecking its conditions. Otherwise
        // the "offer_apps" value is split on '-', e.g. "media-office" tries media then office, and
        // the first passing offer is returned without being stored. Null when the value is empty,
        // AppConfig is absent or nothing passes.
        String pickedOffer = getInstance().getCurrentOffer();
        if (pickedOffer == null) {
            String cfg = FirebaseRemoteConfig.getInstance().getString("offer_apps");
            String[] preferredOffers = null;
            if (!TextUtils.isEmpty(cfg)) {
                preferredOffers = cfg.split("-");
            }
            // number of days the application has been in use
            AppConfig appConfig = AppConfig.getInstance();
            if (appConfig != null && preferredOffers != null) {
                int day = appConfig.getDaysInUse();
                for (String offer : preferredOffers) {
                    if (offer.equals("office") && shouldShowOfficeOffer(context, cfg, day)) {
                        return "office";
                    }
                    if (offer.equals("file_commander") && shouldShowFileCommanderOffer(context, cfg, day)) {
                        return "file_commander";
                    }
                    if (offer.equals("quick_pdf_scanner") && shouldShowQuickPdfOffer(context, cfg, day)) {
                        return "quick_pdf_scanner";
                    }
                    if (offer.equals("translator") && shouldShowTranslatorOffer(context, cfg, day)) {
                        return "translator";
                    }
                    if (offer.equals("media") && shouldShowMediaOffer(context, cfg, day)) {
                        return "media";
                    }
                }
            }
        }
        return pickedOffer;
    }

    /**
     * True if any one of the listed package variants is installed.
     */
    public static boolean isFileManagerInstalled(Context context) {
        return AdPermissions.isPackageInstalled(context, "com.fenlerel.fileman") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.fileman.dcm") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.fileman.mobiron") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.fileman.sonychina") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    public static boolean isOfficeInstalled(Context context) {
        return AdPermissions.isPackageInstalled(context, "com.fenlerel.office") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.editor.office_registered") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg");
    }

    public static boolean isScannerInstalled(Context context) {
        return AdPermissions.isPackageInstalled(context, "com.fenlerel.mobiscanner") ||
                AdPermissions.isPackageInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTranslatorInstalled(Context context) {
        return AdPermissions.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean isReaderInstalled(Context context) {
        return AdPermissions.isPackageInstalled(context, "com.fenlerel.ubreader_west");
    }

    /**
     * Checks if the previous offer exists, is installed and its ad-free period has not expired.
     * Logs an event if the accepted app is no longer installed.
     *
     * @param context context
     * @return true if offer is available.
     */
    public static boolean isOfferAwaitingInstall(Context context) {
        // True only when an offer was accepted, its ad-free period is still running and its app is
        // installed. When the first two hold but the app is missing, the uninstall is reported to
        // analytics instead.
        init(context);
        String previousOffer = getInstance().getPreviousOffer();
        boolean isExpired = getInstance().isAdFreeExpired();
        boolean installed = isCurrentOfferInstalled(context);
        if (previousOffer != null && !isExpired && !installed) {
            AnalyticsLogger.logOfferUninstalledOnce(context, previousOffer);
        }
        return previousOffer != null && !isExpired && installed;
    }
}
