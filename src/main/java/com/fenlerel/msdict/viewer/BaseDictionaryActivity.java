package com.fenlerel.msdict.viewer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.fenlerel.events.listeners.ContextHelper;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.ArrayList;

/**
 * The dictionary host between MSDictBaseActivity and MainActivity: it starts the
 * dictionary on the first create and turns the load, configuration, purchase and
 * article events of the base classes into the hooks MainActivity overrides.
 */
public abstract class BaseDictionaryActivity extends MSDictBaseActivity implements MSDictApp.ResumeListener {

    private boolean startupChecked;
    private boolean activityResumed;

    /** First create only: asks for the storage permission and opens the dictionary. */
    protected void onFirstCreate() {
        requestPermissionIfNeeded();
        initDictionaries();
        initialized = true;
    }

    /** Every create: re-reads the registration state. */
    protected void onCreateFinished() {
        refreshState();
    }

    /** Re-reads the activation, premium and subscription state. */
    protected void refreshState() {
        AppConfig.init(this);
        MSDictApp.isPremiumUser(this);
        MSDictApp.isSubscribedUser(this);
    }

    @Override
    protected void onStoragePermissionChecked(boolean firstRun) {
        super.onStoragePermissionChecked(firstRun);
        if (DictionaryManager.getInstance(this).isStoreOpen()) {
            onLoadStartCallback();
            if (activityResumed) {
                onResumeTask();
            }
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        if (isFinishing()) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseAdFragment)
                ((BaseAdFragment) fragment).onRemoteConfigUpdated();
        }
        if (!startupChecked) {
            startupChecked = true;
            onStartupCheck(isAppInstall());
        }
        onActionReady(DictionaryManager.getInstance(this).getStoreUrl());
    }

    private boolean isAppInstall() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The dictionary is open: its store data can be shown. */
    public void onLoadStartCallback() {
    }

    /** The remote configuration is ready for the dictionary at url. */
    public void onActionReady(String url) {
    }

    /** First check once the dictionary and its configuration are ready. */
    protected void onStartupCheck(boolean isAppInstall) {
    }

    /** The dictionary is ready while the activity is in front. */
    @Override
    public void onResumeTask() {
    }

    @Override
    public void showDictionaryList(ArrayList<String> paymentMethods) {
        onWordListReady(paymentMethods);
    }

    /** Shows the payment method choice. */
    public void onWordListReady(ArrayList<String> paymentMethods) {
        super.showDictionaryList(paymentMethods);
    }

    /** ArticlePagerFragment.OnTitleChangeListener: another article is on screen. */
    public void onTitleChanged(String newUrl) {
        onArticleChanged(newUrl);
    }

    public void onArticleChanged(String article) {
        openArticlePopup(article);
    }

    /** Counts the article for the article popups (premium, ads, rate ...). */
    public void openArticlePopup(String selection) {
    }

    /** HomeFragment.NoAdsListener */
    public void onNoAdsClick() {
        onPremiumBannerShown();
    }

    public void onPremiumBannerShown() {
    }

    /** AboutDictionaryFragment.MainHost: the registration changed. */
    public void restoreMainLayout() {
        refreshState();
        onDataRefresh();
    }

    protected void onDataRefresh() {
    }

    protected void onDrawerRefresh() {
    }

    /** Closes the purchase dialog on screen. */
    protected void onDismissRequested() {
    }

    protected void dismissRemoveAdsFragment() {
    }

    @Override
    protected void onSubscriptionChanged() {
        dismissRemoveAdsFragment();
        onDrawerRefresh();
    }

    @Override
    protected void onSubscribed() {
        onDismissRequested();
    }

    /** The purchase state changed (possibly on a billing thread). */
    @Override
    protected void updateUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof BaseAdFragment)
                        ((BaseAdFragment) fragment).onPurchasesUpdated();
                }
            }
        });
        ContextHelper.notifyChanged();
    }

    @Override
    protected void onSubscriptionActive() {
        onDismissRequested();
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }
}
