package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.inapp.BuyScreenFragment;
import com.fenlerel.inapp.SubscriptionFragment;
import com.fenlerel.inapp.SubscriptionTripleFragment;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager2;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs M1-M6 from the app's own entries, unpaid and unregistered: prices, refusals, trial, ads, offers. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    @Before
    public void servers() throws Exception {
        // The money servers must be up before the app state is reset and the next app starts.
        SampleServers.startMoney();
        newProcess();
    }

    /** A device starts each run in a new process: drops the licence and offer state an earlier test's app left in the JVM. */
    static void newProcess() throws Exception {
        // Each singleton is nulled by reflection. Its next getInstance builds a fresh one instead
        // of reusing this JVM's.
        for (Class<?> c : new Class<?>[] {AppConfig.class, OfferManager.class, DictionaryManager.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // These flags are static, so a purchase made in an earlier test would otherwise still
        // count.
        com.fenlerel.billing.BillingManager.setPremium(false);
        MSDictApp.isPremium = false;
        MSDictApp.isSubscribed = false;
        com.fenlerel.ArticlePopupManager.active = true; // an expired trial turns the popups off for the process
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication(); // and the install day, purchase and answers
        // packageName + "_preferences" is the file that
        // PreferenceManager.getDefaultSharedPreferences uses. commit writes synchronously, so the
        // next app reads empty files.
        for (String prefs : new String[] {"app_config", app.getPackageName() + "_preferences", "com.fenlerel.msdict.viewer.MSDictApp#billing"})
            app.getSharedPreferences(prefs, 0).edit().clear().commit();
    }

    @After
    public void endProcess() throws Exception {
        // Run after each test as well, so other test classes start without this test's licence
        // state.
        newProcess();
    }

    static MainActivity startMain() throws Exception {
        MainActivity main = UserDataJobsTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Idles the main looper until the supplier gives a non-null, non-false value (at most ~5 s). */
    static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        // 100 polls of 50 ms plus idling take about 5 s. Null is returned on timeout, so callers
        // assert the result.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = found.get();
            // Boolean.FALSE keeps polling, so a boolean supplier yields TRUE or null, never FALSE.
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Thread.sleep(50);
        }
        return null;
    }

    static void clickDrawer(MainActivity main, long id) {
        ListView list = main.drawerList;
        // Matches on the item id, not the position. Every row with that id is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id)
                list.performItemClick(null, i, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(MainActivity main, String tag) throws InterruptedException {
        return waitFor(() -> (T) main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Only visible views count; a hidden group hides all its children. Each text ends with
        // '\n', e.g. "Card\nGoogle Play\n".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static BuyFragment openBuyScreen(MainActivity main) throws InterruptedException {
        // Drawer id 104 opens the buy screen here, but a subscription screen once the catalogue
        // names subscription ids, as in subscribeUnpaid.
        clickDrawer(main, 104L);
        return pricedBuyScreen(main);
    }

    /** The buy screen on top, once it shows the billing stand-in's price. */
    static BuyFragment pricedBuyScreen(MainActivity main) throws InterruptedException {
        BuyFragment buy = fragment(main, BuyFragment.TAG);
        TextView button = buy.getView().findViewById(AppResources.ViewIds.buy_button);
        // Until the billing answer arrives, the button shows no price, so waitFor returns null and
        // the assertion fails.
        assertNotNull(waitFor(() -> button.getText().toString().contains("$4.99")));
        return buy;
    }

    static PaymentMethodDialog clickBuy(MainActivity main, BuyFragment buy) throws InterruptedException {
        buy.getView().findViewById(AppResources.ViewIds.buy_button).performClick();
        return fragment(main, PaymentMethodDialog.CLASS_NAME);
    }

    @Test
    public void m1DrawerBuyScreenShowsStorePriceAndGooglePurchaseEndsUnpaid() throws Exception {
        MainActivity main = startMain();
        BuyFragment buy = openBuyScreen(main);
        String seen = texts(buy.getView());
        // The full text is the failure message, so a mismatch shows what was on screen.
        assertTrue(seen, seen.contains("Only $4.99") && seen.contains("Trial: 30 days left"));
        PaymentMethodDialog methods = clickBuy(main, buy);
        // Exact text and order: Card first, then Google Play, and nothing else visible.
        assertEquals("Card\nGoogle Play\n", texts(methods.getView()));
        methods.getView().findViewById(AppResources.ViewIds.linearPaymentGoogle).performClick();
        // The wait's result is ignored; the two assertions below decide the outcome.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(PaymentMethodDialog.CLASS_NAME) == null);
        assertFalse(MSDictApp.isPremiumUser(main));
        assertFalse(com.fenlerel.billing.BillingManager.checkPremium(main));
    }

    /** Adds the attributes to the catalogue's dictionaries element, read by the app's own catalogue parser. */
    static void catalogue(MainActivity main, String attributes) throws Exception {
        org.xmlpull.v1.XmlPullParser xml = android.util.Xml.newPullParser();
        // With attributes "a=\"x\"", this parses <dictionaries product-id="100" site-id="1"
        // a="x"/>.
        xml.setInput(new java.io.StringReader("<dictionaries product-id=\"100\" site-id=\"1\" " + attributes + "/>"));
        java.lang.reflect.Field store = DictionaryManager.class.getDeclaredField("store");
        java.lang.reflect.Method parse = DictionaryManager2.class.getDeclaredMethod("parseDictionaries", org.xmlpull.v1.XmlPullParser.class, java.util.Vector.class);
        store.setAccessible(true);
        parse.setAccessible(true);
        // invoke needs store to hold a DictionaryManager2, because parseDictionaries is declared
        // there. An empty vector is the second argument.
        parse.invoke(store.get(DictionaryManager.getInstance(main)), xml, new java.util.Vector<>());
    }

    /** Drawer Go premium opens the subscription screen; its first period through Google Play ends unpaid. Returns the prices shown. */
    static String subscribeUnpaid(MainActivity main, String tag) throws Exception {
        clickDrawer(main, 104L);
        SubscriptionFragment screen = fragment(main, tag);
        // Polls until a price is shown, then returns the whole text.
        String seen = waitFor(() -> texts(screen.getView()).contains("$") ? texts(screen.getView()) : null);
        clickText(screen.getView(), seen.split("\n")[1]);
        PaymentMethodDialog methods = fragment(main, PaymentMethodDialog.CLASS_NAME);
        methods.getView().findViewById(AppResources.ViewIds.linearPaymentGoogle).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(PaymentMethodDialog.CLASS_NAME) == null);
        assertFalse(MSDictApp.isSubscribedUser(main) || com.fenlerel.billing.BillingManager.checkPremium(main));
        // Closes the screen, so the next drawer click opens a new one for the next catalogue.
        screen.getDialog().cancel();
        return seen;
    }

    @Test
    public void m1SubscriptionScreensTheCatalogueListsShowStorePricesAndEndUnpaid() throws Exception {
        MainActivity main = startMain();
        // Three subscription ids give the three-option screen. The two ids on the next call give
        // SubscriptionFragment.
        catalogue(main, "in-app-id-monthly=\"sample_monthly\" in-app-id-quarterly=\"sample_quarterly\""); // with in-app-id-yearly
        assertEquals("Go Premium\nMonthly: $0.99\nQuarterly: $2.49\nYearly: $7.99\n", subscribeUnpaid(main, SubscriptionTripleFragment.TAG));
        catalogue(main, "in-app-id-month-charged-yearly=\"sample_monthly\" in-app-id-yearly-20=\"sample_yearly\"");
        assertEquals("Go Premium\nMonthly, billed yearly: $0.99\nYearly: $7.99\n", subscribeUnpaid(main, SubscriptionFragment.TAG));
        assertFalse(main.isFinishing());
    }

    /** Closes the buy screen the entry opened (the trial has days left: the app stays). */
    static void closeBuyScreen(MainActivity main, Class<?> type) throws InterruptedException {
        BuyFragment buy = pricedBuyScreen(main);
        // Exact class, because the switch opens a BuyFragment and the trial notification opens a
        // BuyScreenFragment.
        assertEquals(type, buy.getClass());
        buy.getView().findViewById(AppResources.ViewIds.imageClose).performClick();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG) == null));
    }

    @Test
    public void m1OfflineSwitchAndTrialNotificationOpenTheBuyScreen() throws Exception {
        MainActivity main = startMain();
        android.widget.Switch offline = main.findViewById(AppResources.ViewIds.switchOfflineMode);
        // For an unpaid user the click leaves the switch off and opens the buy screen instead.
        offline.performClick();
        assertFalse(offline.isChecked());
        closeBuyScreen(main, BuyFragment.class);
        MoneyRulesTest.setInstallDay(main, 3); // 27 days left
        new Notificator().onReceive(main, new Intent("Trial"));
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Polls until the receiver has posted the notification.
        android.app.Notification trial = waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
        main.onNewIntent(shadowOf(trial.contentIntent).getSavedIntent()); // tapped: the single-task activity gets it
        closeBuyScreen(main, BuyScreenFragment.class);
        assertFalse(main.isFinishing() || MSDictApp.isPremiumUser(main));
    }

    /** Buy, then Card in the payment method dialog: the checkout page the app starts for result 4101. */
    static PayWithCardWebActivity openCardPage(MainActivity main) throws InterruptedException {
        PaymentMethodDialog methods = clickBuy(main, openBuyScreen(main));
        methods.getView().findViewById(AppResources.ViewIds.linearPaymentCard).performClick();
        ShadowActivity.IntentForResult card = shadowOf(main).getNextStartedActivityForResult();
        // The card page must be started for this request code; onActivityResult is matched on it.
        assertEquals(4101, card.requestCode);
        return Robolectric.buildActivity(PayWithCardWebActivity.class, card.intent).setup().get();
    }

    @Test
    public void m2CardCheckoutPageEndsDeclined() throws Exception {
        MainActivity main = startMain();
        PayWithCardWebActivity page = openCardPage(main);
        WebView web = waitFor(() -> find(page.getWindow().getDecorView(), WebView.class));
        String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
        // The part after '#' is the app's result route, here a payment error.
        assertTrue(url, url.startsWith("http://localhost:18464/declined#x://result?error=payment"));
        // Robolectric's WebView loads nothing, so the page-finished callback is driven by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(page.isFinishing()); // the declined page stays; no result, no purchase
        assertFalse(MSDictApp.isPremiumUser(main));
    }

    @Test
    public void m3RedeemCodeFromBuyScreenIsRefused() throws Exception {
        MainActivity main = startMain();
        BuyFragment buy = openBuyScreen(main);
        clickText(buy.getView(), "Redeem a code"); // the link as the user sees it
        RedeemDialog redeem = waitFor(() -> findRedeem(main));
        android.app.AlertDialog dialog = (android.app.AlertDialog) redeem.getDialog();
        EditText code = waitFor(() -> find(dialog.getWindow().getDecorView(), EditText.class));
        // A seven-digit code, refused by the server and not on the device.
        code.setText("1234567");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("The code is not valid.", waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertFalse(redeem.isRedeemed());
        assertFalse(AppConfig.getInstance(main).isActivated());
    }

    static RedeemDialog findRedeem(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RedeemDialog)
                return (RedeemDialog) f;
        return null;
    }

    /**
     * Clicks every TextView whose text matches, not only the first. contentEquals also matches
     * styled text.
     */
    static void clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                clickText(((ViewGroup) v).getChildAt(i), text);
    }

    /**
     * Depth-first: the root itself, then the children in order. The first match wins.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    @Test
    @Config(qualifiers = "large") // a tablet: About is a dialog, with Register and Buy
    public void m3RegistrationKeyFromAboutIsRefused() throws Exception {
        MainActivity main = startMain();
        clickDrawer(main, 503L);
        AboutDictionaryFragment about = waitFor(() -> (AboutDictionaryFragment) main.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment"));
        assertEquals("Trial: 30 days left", about.getRegistrationStatus());
        clickText(waitFor(() -> about.getDialog()).getWindow().getDecorView(), "Register");
        EditText key = waitFor(() -> find(about.registrationDialog.getWindow().getDecorView(), EditText.class));
        // Thirteen digits pass isValidKey, so the refusal comes from the check and not from the
        // key's form.
        key.setText("1234567890123");
        clickText(about.registrationDialog.getWindow().getDecorView(), "OK");
        assertEquals("The code is not valid.", waitFor(() -> ShadowToast.getTextOfLatestToast()));
        assertFalse(AppConfig.getInstance(main).isRegistered());
    }

    @Test
    public void m4ExpiredTrialClosesAppWhenBuyScreenIsDismissed() throws Exception {
        MainActivity main = startMain();
        MoneyRulesTest.setInstallDay(main, 40); // the 30-day trial is over
        main.findViewById(R.id.cardPremium).performClick(); // the home screen's premium card
        BuyFragment buy = fragment(main, BuyFragment.TAG);
        assertTrue(texts(buy.getView()), texts(buy.getView()).contains("The trial period has ended."));
        buy.getView().findViewById(AppResources.ViewIds.imageClose).performClick();
        // The dismissal closes the app; the wait gives the finish time to happen.
        waitFor(() -> main.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void m5BannerEndsOnHouseBannerWhichOpensBuyScreen() throws Exception {
        MainActivity main = startMain();
        ViewGroup banner = main.findViewById(AppResources.ViewIds.smartAdBanner);
        // Waits until one ImageView child of the banner is visible.
        ImageView house = waitFor(() -> {
            for (int i = 0; i < banner.getChildCount(); i++)
                if (banner.getChildAt(i) instanceof ImageView && banner.getChildAt(i).getVisibility() == View.VISIBLE)
                    return (ImageView) banner.getChildAt(i);
            return null;
        });
        // Every other child must be hidden, leaving only that image visible.
        for (int i = 0; i < banner.getChildCount(); i++)
            if (banner.getChildAt(i) != house)
                assertEquals(View.GONE, banner.getChildAt(i).getVisibility());
        java.util.List<String> tried = java.util.Arrays.asList("no fill: sample-facebook-native", "no fill: sample-admob-native",
                "no fill: sample-facebook-banner", "no fill: sample-banner"); // banner_type_new: facebook_n-admob_n-facebook-admob-ms (each reload starts over)
        // distinct keeps first appearances, so reloads that repeat the chain still give this
        // order.
        assertEquals(tried, ShadowLog.getLogs().stream().map(l -> l.msg).filter(tried::contains).distinct().collect(java.util.stream.Collectors.toList()));
        assertFalse(main.showInterstitial(main)); // no interstitial filled either
        house.performClick();
        assertNotNull(fragment(main, BuyFragment.TAG));
    }

    @Test
    public void m6RemoveAdsOfferAndAnalytics() throws Exception {
        MainActivity main = startMain();
        main.showRemoveAdsFragment();
        RemoveAdsDialog removeAds = fragment(main, RemoveAdsDialog.CLASS_NAME);
        // Keeps the ads.
        removeAds.getView().findViewById(AppResources.ViewIds.buttonContinueWithAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RemoveAdsDialog.isAdsRemoved(main)); // the choice is kept; ads stay
        assertTrue(com.fenlerel.msdict.util.AdManager.canShowAds(main));

        main.showOfferApp("office");
        OfferAppDialog offer = fragment(main, OfferAppDialog.CLASS_NAME);
        // The offer dialog must show some text.
        assertTrue(texts(offer.getView()), texts(offer.getView()).length() > 0);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event Offer_App_office")));
        clickDrawer(main, 501L); // Settings: the analytics switch off
        ListView prefs = find(main.findViewById(AppResources.ViewIds.details_pane), ListView.class);
        // Finds the settings row by its title. Clicking it toggles the switch; the position
        // doubles as the id.
        for (int i = 0; i < prefs.getAdapter().getCount(); i++)
            if ("Send usage statistics".contentEquals(((android.preference.Preference) prefs.getAdapter().getItem(i)).getTitle()))
                prefs.performItemClick(null, i, i);
        main.showOfferApp("media"); // the event stays on the device
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event Offer_App_media")));
    }
}
