package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.MoneyJobsTest.clickBuy;
import static com.fenlerel.msdict.viewer.MoneyJobsTest.find;
import static com.fenlerel.msdict.viewer.MoneyJobsTest.openBuyScreen;
import static com.fenlerel.msdict.viewer.MoneyJobsTest.startMain;
import static com.fenlerel.msdict.viewer.MoneyJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.PlayBillingService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.activation.PredefinedKeyChecker;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gates the money jobs rest on: purchase flag, refusals, trial arithmetic, checkout protocol, offer reward. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRulesTest {

    @Before
    public void servers() throws Exception {
        SampleServers.startMoney();
        MoneyJobsTest.newProcess();
    }

    @After
    public void unpaid() throws Exception {
        PlayBillingService.setOwned("sample_full", false);
        // Set only by a test that made a purchase.
        if (bought != null)
            MSDictApp.setPremium(false, bought); // the purchase was the test's own: take it back
        MoneyJobsTest.newProcess();
        FirebaseRemoteConfig.getInstance().publish("web_checkout_timeout", null); // a test's own remote value ends with it
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /**
     * Null unless the test bought something, so unpaid undoes only a test's own purchase.
     */
    private MainActivity bought;

    static void setInstallDay(Context app, int daysAgo) {
        // AppConfig is created first, so the day written below is the one it reads from then on.
        AppConfig.getInstance(app);
        // install-day = today − daysAgo. With 29 days ago, 1 trial day is left. With 30, 0 are
        // left and the trial has expired.
        app.getSharedPreferences("app_config", 0).edit().putInt("install-day", AppConfig.getDayNumber() - daysAgo).commit();
    }

    @Test
    public void premiumOnlyFromATestSetPurchase() throws Exception {
        MainActivity main = startMain();
        assertFalse(BillingManager.checkPremium(main));
        assertTrue(AdManager.canShowAds(main));
        PlayBillingService.setOwned("sample_full", true);
        bought = main;
        MoneyJobsTest.clickDrawer(main, 104L); // the buy screen loads the inventory and finds the purchase
        assertTrue(waitFor(() -> BillingManager.checkPremium(main)));
        // After the purchase is found, the buy screen must dismiss itself.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) == null)); // the buy screen closes itself
        assertFalse(AdManager.canShowAds(main));
        // Called again, so the banner is laid out for the premium state.
        main.onResume();
        assertEquals(View.GONE, main.findViewById(AppResources.ViewIds.smartAdBanner).getVisibility());
        assertFalse(AppConfig.getInstance(main).isRegistered() || AppConfig.getInstance(main).isActivated());
    }

    @Test
    public void trialDaysCountFromTheInstallDay() throws Exception {
        MainActivity main = startMain();
        RegistrationManager rm = RegistrationManager.getInstance(main);
        assertEquals(30, rm.getTrialDays());
        setInstallDay(main, 29);
        assertEquals(1, rm.getTrialDays());
        assertFalse(AppConfig.getInstance(main).isTrialExpired());
        setInstallDay(main, 30);
        assertEquals(0, rm.getTrialDays());
        assertTrue(AppConfig.getInstance(main).isTrialExpired());
    }

    private static String trialNotification(MainActivity main, int daysAgo) throws InterruptedException {
        setInstallDay(main, daysAgo);
        new Notificator().onReceive(main, new Intent("Trial"));
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Takes the newest notification, so repeated calls each read their own.
        return waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null
                : String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1)).getContentTitle()));
    }

    @Test
    public void trialNotificationsAt27And3And0DaysLeft() throws Exception {
        MainActivity main = startMain();
        // 3, 27 and 30 days since install leave 27, 3 and 0 trial days.
        assertEquals("Your trial has started", trialNotification(main, 3));
        assertEquals("3 days of the trial left", trialNotification(main, 27));
        assertEquals("Your trial has ended", trialNotification(main, 30));
    }

    @Test
    public void keysAreRefusedLocallyByFormAndByTheLicenceServer() throws Exception {
        // Only 13 digits pass the form check. Letters, or 14 digits, are refused on the device.
        assertFalse(AppConfig.isValidKey("12ab"));
        assertFalse(AppConfig.isValidKey("12345678901234"));
        assertTrue(AppConfig.isValidKey("1234567890123"));
        MainActivity main = startMain();
        new PredefinedKeyChecker(main).check("1234567"); // refused with trial days left: the app stays open
        // The flag is set once the check has finished.
        assertTrue(waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getBoolean("predefined-key-checked", false)));
        assertFalse(main.isFinishing());
        setInstallDay(main, 40); // refused after the trial: the app closes
        new PredefinedKeyChecker(main).check("1234567");
        assertTrue(waitFor(() -> main.isFinishing()));
        assertFalse(AppConfig.getInstance(main).isActivated() || BillingManager.checkPremium(main));
    }

    @Test
    public void checkoutPageProtocolAndTransactionsStayWithTheServer() throws Exception {
        MainActivity main = startMain();
        PayWithCardWebActivity page = MoneyJobsTest.openCardPage(main);
        WebView web = waitFor(() -> find(page.getWindow().getDecorView(), WebView.class));
        String base = "http://localhost:18464/declined#x://";
        // Colours come without alpha. ffffff becomes the opaque 0xFFFFFFFF filter on the
        // navigation icon.
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "colors?statusBar=336699&toolbarTextColor=ffffff");
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY),
                ((Toolbar) page.findViewById(AppResources.ViewIds.toolbar)).getNavigationIcon().getColorFilter());
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "dialog?type=cvv");
        page.onBackPressed(); // back leaves the card-code dialog, not the page
        assertFalse(page.isFinishing());
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "request?nonce=n1");
        // The nonce from the page is stored in the default preferences.
        assertEquals("n1", PreferenceManager.getDefaultSharedPreferences(page).getString("nonce", ""));
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "result?error=timeout");
        // A timeout error keeps the page open.
        assertFalse(page.isFinishing());
        // A transaction id ends the page with RESPONSE_CODE 0. The space in createTime is
        // URL-encoded as %20.
        shadowOf(web).getWebViewClient().onPageFinished(web, base + "result?transactionId=T1&createTime=2026-12-10%2010:00:00");
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
        main.onActivityResult(4101, shadowOf(page).getResultCode(), result); // the licence server refuses the transaction
        // Always runs the full ~5 s of idling, giving the licence server's answer time to arrive.
        waitFor(() -> false);
        assertFalse(BillingManager.checkPremium(main) || AppConfig.getInstance(main).isPremium());
    }

    @Test
    public void checkoutPageGivesUpAfterTheRemoteTimeoutInSeconds() throws Exception {
        MainActivity main = startMain();
        FirebaseRemoteConfig.getInstance().publish("web_checkout_timeout", "3"); // the console's value, as the app's next fetch brings it
        FirebaseRemoteConfig.getInstance().activateFetched();
        PayWithCardWebActivity page = MoneyJobsTest.openCardPage(main);
        Thread.sleep(2500); // the timeout thread looks every 2 s: 3 ms would have ended the page by now, 3 s not
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        assertTrue(waitFor(() -> page.isFinishing()));
        assertEquals(50, shadowOf(page).getResultIntent().getIntExtra("RESPONSE_CODE", -1)); // network error, no purchase
    }

    @Test
    public void offerRewardRemovesAdsUntilItsDaysRunOut() throws Exception {
        MainActivity main = startMain();
        OfferManager.init(main);
        OfferManager.getInstance().setCurrentOffer("office", true, main);
        // Accepting fails while the offered app's package is not installed.
        assertFalse(OfferManager.acceptCurrentOffer(main)); // not installed yet
        PackageInfo office = new PackageInfo();
        office.packageName = "com.fenlerel.office";
        shadowOf(main.getPackageManager()).installPackage(office);
        assertTrue(OfferManager.acceptCurrentOffer(main));
        assertFalse(AdManager.isAdsEnabled(main)); // ad_free_days_office = 7
        // Ad-free until today + 7.
        assertEquals(AppConfig.getCurrentDay() + 7, OfferManager.getInstance().getAdFreeUntilDay());
        java.lang.reflect.Field until = OfferManager.class.getDeclaredField("adFreeUntilDay");
        until.setAccessible(true);
        until.setInt(OfferManager.getInstance(), AppConfig.getCurrentDay() - 1); // eight days later
        assertTrue(AdManager.isAdsEnabled(main));
        assertFalse(BillingManager.checkPremium(main));
    }

    @Test
    public void installReferrerIsKeptAndBuyStillEndsUnpaid() throws Exception {
        MainActivity main = startMain();
        main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(main.getPackageName())
                .putExtra("referrer", "utm_source%3Dcliq"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=cliq", MSDictApp.getBillingPreferences(main).getString("referrer", null));
        PaymentMethodDialog methods = clickBuy(main, openBuyScreen(main));
        methods.getView().findViewById(AppResources.ViewIds.linearPaymentGoogle).performClick();
        // Idles the full ~5 s, so a purchase would have had time to register.
        waitFor(() -> false);
        assertFalse(BillingManager.checkPremium(main));
    }
}
