package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's licence configuration: install day, launch count, days in use and the
 * trial countdown kept on the device, and the registration / activation / premium state that
 * only the vendor's licence server can confirm. Keys go to the server through VoucherVerifier;
 * nothing on the device grants any of these states.
 */
public class AppConfig {

    public interface Listener {
        void onStatusChanged();
    }

    public interface ConfigCallback {
        void onConfigReady();
    }

    /** Callbacks waiting for the configuration to be loaded. */
    public static final List<ConfigCallback> pendingCallbacks = new ArrayList<ConfigCallback>();

    /** The verifier's answer for an accepted key. */
    static final int RESULT_ACCEPTED = 0;

    private static final String PREDEFINED_KEY_META = "com.fenlerel.msdict.PREDEFINED_KEY";
    private static final int MAX_KEY_LENGTH = 13;

    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private int trialLength = -1;
    private int productCode = -1;
    private int siteId = -1;

    private AppConfig(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        if (!prefs.contains("install-day"))
            prefs.edit().putInt("install-day", getDayNumber()).apply();
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static AppConfig getInstance(Context context) {
        init(context);
        return instance;
    }

    public static synchronized void init(Context context) {
        if (instance == null && context != null)
            instance = new AppConfig(context);
    }

    public static void initialize(Context context) {
        init(context);
    }

    public static void init(Context context, short licenseType, short productCode, short siteId, short version) {
        init(context);
        instance.trialLength = licenseType;
        instance.productCode = productCode;
        instance.siteId = siteId;
    }

    /** Loads the configuration at start: counts the launch and runs the waiting callbacks. */
    public static void loadConfig(Context context) {
        init(context);
        instance.prefs.edit().putInt("launch-count", instance.getLaunchCount() + 1).apply();
        List<ConfigCallback> callbacks;
        synchronized (pendingCallbacks) {
            callbacks = new ArrayList<ConfigCallback>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (ConfigCallback callback : callbacks)
            callback.onConfigReady();
    }

    /** Today as a day number (days since 1970-01-01). */
    public static int getDayNumber() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    public static int getCurrentDay() {
        return getDayNumber();
    }

    /** Registration keys are numbers of up to 13 digits; this checks the form only, the server decides. */
    public static boolean isValidKey(String key) {
        if (key == null || key.length() == 0 || key.length() > MAX_KEY_LENGTH)
            return false;
        for (int i = 0; i < key.length(); i++)
            if (!Character.isDigit(key.charAt(i)))
                return false;
        return true;
    }

    public int getInstallDay() {
        return prefs.getInt("install-day", getDayNumber());
    }

    public int getDaysInUse() {
        return getDayNumber() - getInstallDay();
    }

    /** Day index of the personal promo: the number of days since install. */
    public int getPersonalDay() {
        return getDaysInUse();
    }

    public int getLaunchCount() {
        return prefs.getInt("launch-count", 0);
    }

    private int getTrialLength() {
        return trialLength >= 0 ? trialLength : DictionaryManager.getInstance(context).getCacheLimit();
    }

    /** Trial days left. */
    public int getTrialDays() {
        return Math.max(0, getTrialLength() - getDaysInUse());
    }

    public boolean isTrialExpired() {
        return getTrialLength() > 0 && getTrialDays() <= 0;
    }

    public boolean isRegistered() {
        return prefs.getBoolean("registered", false);
    }

    public boolean isActivated() {
        return prefs.getBoolean("activated", false);
    }

    public boolean isPremium() {
        return prefs.getBoolean("premium", false);
    }

    public boolean isAccessGranted() {
        return isRegistered() || isActivated() || isPremium();
    }

    /** The id the vendor knows this device by. */
    public String getUserId() {
        return RegistrationManager.getRegistrationId(context);
    }

    /** The key a partner build ships in its manifest, or null. */
    public String getPredefinedKey() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta != null ? meta.getString(PREDEFINED_KEY_META) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void recordPurchase(String kind) {
        prefs.edit().putString("purchase-kind", kind).apply();
    }

    /** Hands a card transaction to the server; the server's answer decides the premium state. */
    public void registerTransaction(String transactionId) {
        prefs.edit().putString("transaction-id", transactionId).apply();
        refreshStatus();
    }

    /** Asks the server again for the state of the stored key or transaction. */
    public void refreshStatus() {
        checkStatus(context, null);
    }

    /** Asks the server for the state of the stored key or transaction, then calls back on the main thread. */
    public static void checkStatus(Context context, final Listener listener) {
        init(context);
        String key = instance.prefs.getString("key", instance.prefs.getString("transaction-id", null));
        if (key == null) {
            if (listener != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStatusChanged();
                    }
                });
            return;
        }
        instance.verify(key, true, "premium", new VerifyCallback() {
            @Override
            public void onVerified(boolean accepted) {
                if (listener != null)
                    listener.onStatusChanged();
            }
        });
    }

    interface VerifyCallback {
        void onVerified(boolean accepted);
    }

    /**
     * Sends a key to the licence server. Only the server's acceptance sets the given state
     * ("registered", "activated" or "premium"); a refusal or a network error leaves it as it is.
     * The callback runs on the main thread.
     */
    void verify(final String key, boolean check, final String state, final VerifyCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        DictionaryManager dm = DictionaryManager.getInstance(context);
        int pid = productCode >= 0 ? productCode : dm.getMinIndex();
        int sid = siteId >= 0 ? siteId : dm.getMaxIndex();
        new VoucherVerifier(context, new ActivationListener() {
            @Override
            public void onResult(int resultCode) {
                final boolean accepted = resultCode == RESULT_ACCEPTED;
                if (accepted)
                    prefs.edit().putBoolean(state, true).putString("key", key).apply();
                report(accepted);
            }

            @Override
            public void onError(Throwable t) {
                report(false);
            }

            private void report(final boolean accepted) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onVerified(accepted);
                    }
                });
            }
        }, key, getUserId(), null, pid, sid, check).start();
    }
}
