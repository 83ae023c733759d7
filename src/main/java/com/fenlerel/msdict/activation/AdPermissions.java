package com.fenlerel.msdict.activation;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * What the device and the user's state allow: ads, storage, network, activation, installed apps.
 */
public class AdPermissions {

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return context != null && NetworkUtils.isOnline(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** App-install ads lead to the Play Store, so they need it on the device. */
    public static boolean canShowAppInstallAds(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /** Network banners need the network; without it the house banner shows. */
    public static boolean canShowBanners(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean hasAdPermissions(Context context) {
        return isNetworkAvailable(context);
    }

    /** Storage the app needs: its own folders need no permission from Android 10 on. */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context) {
        return hasStoragePermission(context);
    }

    /** The dictionary cache is tied to the app version. */
    public static int getCacheVersion(Context context) {
        return getVersionCode(context);
    }

    /** The version the rate prompt counts its launches for. */
    public static int getLaunchCount(Context context) {
        return getVersionCode(context);
    }

    /** Days before the rate prompt: RatePromptHelper's own three (MainActivity hands it the prefs with them on resume). */
    public static int getRatePromptDelay(Context context) {
        return 3;
    }

    /** True once after the premium or registration state has changed. */
    public static boolean hasLicenseChanged(Context context) {
        String state = BillingManager.checkPremium(context) + "/" + MSDictApp.isRegisteredUser(context)
                + "/" + MSDictApp.isSubscribedUser(context);
        SharedPreferences prefs = MSDictApp.getBillingPreferences(context);
        String last = prefs.getString("license-state", null);
        prefs.edit().putString("license-state", state).apply();
        return last != null && !last.equals(state);
    }

    /** Activation needs the licence server. */
    public static boolean isActivationAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /** Status checks need the licence server. */
    public static boolean isAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /** True on the UI thread. */
    public static boolean isAllowed() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Dialogs fill the screen on phones. */
    public static boolean isFullScreen() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isFullScreenMode() {
        return isFullScreen();
    }
}
