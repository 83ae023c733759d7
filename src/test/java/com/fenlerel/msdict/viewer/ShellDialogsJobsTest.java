package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.UserDataJobsTest.drawer;
import static com.fenlerel.msdict.viewer.UserDataJobsTest.launch;
import static com.fenlerel.msdict.viewer.UserDataJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.ArticlePopupManager;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dialogs.FavoritesRelinkDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** C12 cache index / share / rate, S3 settings and themes, S4 start-up dialogs, from MainActivity; then the popup rules. */
@RunWith(RobolectricTestRunner.class)
public class ShellDialogsJobsTest {

    @Before
    public void freshProcess() throws Exception {
        forgetPopups();
        Field prefs = RatePromptHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        UserDataJobsTest.forgetLists();
    }

    /** What the start-up dialogs remember within a process: a new process starts with none, the saved answers stay. */
    static void forgetPopups() throws Exception {
        for (Field f : ArticlePopupManager.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.isEnumConstant() && !f.isSynthetic()) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) f.getName().equals("active") : null);
            }
        }
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return c.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void c12CacheIndexDialogCachesThenRelinksTheBookmarks() throws Exception {
        MainActivity main = launch();
        UserDataJobsTest.openWordOfDay(main);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFavorites);
        TreeNode bookmark = BookmarkUtils.getBookmarks(main).getChild(0);
        String url = bookmark.getValue();
        bookmark.setValue(url.substring(0, url.lastIndexOf("&idx=")) + "&idx=4"); // the index was rebuilt: the old number is stale
        BookmarkUtils.resetNodes(main); // what the engine does on a corrupt index, before it asks for this dialog

        main.startActivity(new Intent(main, MainActivity.class).setAction("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG"));
        org.robolectric.android.controller.ActivityController<MainActivity> screen = org.robolectric.Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        MainActivity again = screen.get();
        waitFor("the cache question", () -> dialogFragment(again, CacheIndexDialog.class) != null
                && dialogFragment(again, CacheIndexDialog.class).getDialog().findViewById(AppResources.ViewIds.buttonYes).getVisibility() == View.VISIBLE);
        Dialog cache = dialogFragment(again, CacheIndexDialog.class).getDialog();
        assertTrue(text(cache.getWindow().getDecorView(), AppResources.ViewIds.textCacheMessage).contains("MB"));
        cache.findViewById(AppResources.ViewIds.buttonYes).performClick();
        screen.pause().resume(); // the screen turns off and on while it caches
        waitFor("caching to end", () -> "Caching completed!".equals(text(cache.getWindow().getDecorView(), AppResources.ViewIds.textCacheMessage)));
        assertEquals(View.GONE, cache.findViewById(AppResources.ViewIds.buttonYes).getVisibility());
        cache.findViewById(AppResources.ViewIds.buttonClose).performClick();

        waitFor("the relink question", () -> dialogFragment(again, FavoritesRelinkDialog.class) != null);
        dialogFragment(again, FavoritesRelinkDialog.class).getDialog().findViewById(AppResources.ViewIds.buttonRelink).performClick();
        waitFor("the relinked bookmark", () -> url.equals(MSDictApp.getBookmarkPreferences(again).getString("0.url", null)));
        waitFor("the relink dialog to close", () -> dialogFragment(again, FavoritesRelinkDialog.class) == null);
    }

    static <T extends DialogFragment> T dialogFragment(MainActivity main, Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f) && ((DialogFragment) f).getDialog() != null) {
                return c.cast(f);
            }
        }
        return null;
    }

    @Test
    public void c12ShareTheAppAndRateIt() throws Exception {
        MainActivity main = launch();
        drawer(main, 402);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        drawer(main, 100);
        main.findViewById(R.id.cardRate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RateDialogFragment rate = (RateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Rate Dialog Fragment");
        rate.getDialog().findViewById(AppResources.ViewIds.rate_now).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("market://details?id=" + main.getPackageName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dontshowagain", false));
    }

    @Test
    public void s3ChoosingTheDarkThemeRecreatesTheScreenDark() throws Exception {
        MainActivity main = launch();
        drawer(main, 501);
        ListView prefs = find(main.findViewById(AppResources.ViewIds.details_pane), ListView.class);
        prefs.performItemClick(prefs.getChildAt(2), 2, 2); // Share the word: the article's share button goes
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("circle_share", true));
        prefs.performItemClick(prefs.getChildAt(3), 3, 3); // Tap to translate
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserDataJobsTest.details(main) instanceof TTTSettingsFragment);
        ListView ttt = find(main.findViewById(AppResources.ViewIds.details_pane), ListView.class);
        assertEquals("Dictionary", ((TextView) find(ttt.getChildAt(1), TextView.class)).getText().toString()); // DictChoiceListPreference
        assertEquals(main.getPackageName(), PreferenceManager.getDefaultSharedPreferences(main).getString("ttt_dict_package", null));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        prefs = find(main.findViewById(AppResources.ViewIds.details_pane), ListView.class);
        prefs.performItemClick(prefs.getChildAt(0), 0, 0); // Theme
        shadowOf(Looper.getMainLooper()).idle();
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        themes.getAdapter().getView(1, null, themes).performClick(); // the second row: night mode
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(main).getString("theme", null));
        assertTrue(BaseThemedActivity.isDarkTheme(main));
        assertEquals(AppResources.Styles.Theme_MSDict_Dark, main.getThemeResId());
    }

    @Test
    public void s4DownloadPromptOnTheFirstArticleKeepsDontAskAgain() throws Exception {
        MainActivity main = launch();
        UserDataJobsTest.openWordOfDay(main);
        drawer(main, 201);
        UserDataJobsTest.row(main, 0).findViewById(AppResources.ViewIds.relativeRowContent).performClick();
        waitFor("the download prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(AppResources.ViewIds.check_box) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.findViewById(AppResources.ViewIds.check_box).performClick();
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("suppres-download-prompt", false));

        forgetPopups(); // the next start of the app
        assertFalse(ArticlePopupManager.shouldShowDownload(main));
    }

    @Test
    public void s4LicenceAtTheFirstStartThenRemoveAdsAndOfferAppOnTheirArticles() throws Exception {
        MoneyRulesTest.setInstallDay(RuntimeEnvironment.getApplication(), 8); // in use for 8 days: other apps are offered from day 8
        MainActivity main = launch();
        waitFor("the licence", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(licence).getMessage().toString().startsWith("MSDict Viewer license agreement"));
        UserDataJobsTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("show_license_agreement", true));
        prefs.edit().putBoolean("suppres-download-prompt", true).commit(); // answered at the first article (test above)
        UserDataJobsTest.openWordOfDay(main);

        openArticleNumber(main, 25);
        RemoveAdsDialog removeAds = MoneyJobsTest.fragment(main, RemoveAdsDialog.CLASS_NAME);
        removeAds.getView().findViewById(AppResources.ViewIds.buttonContinueWithAds).performClick();
        assertTrue(RemoveAdsDialog.isAdsRemoved(main));

        openArticleNumber(main, 40);
        OfferAppDialog offer = MoneyJobsTest.fragment(main, OfferAppDialog.CLASS_NAME);
        offer.getView().findViewById(AppResources.ViewIds.buttonDownload).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        assertEquals("office", OfferManager.getInstance().getCurrentOffer()); // kept until the app is installed

        // the next start, on a device with the Play Store: no licence again; once all three start hooks ran, office is offered again
        forgetPopups();
        shadowOf(main.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = "com.android.vending"; }});
        assertEquals(ArticlePopupManager.PopupType.None, ArticlePopupManager.onDictOpenTrigger(main, null));
        assertEquals(ArticlePopupManager.PopupType.None, ArticlePopupManager.onArticleTrigger(main, null));
        assertEquals(ArticlePopupManager.PopupType.OfferApp, ArticlePopupManager.onSearchTrigger(main, null));
        assertEquals("office", OfferManager.pickOfferApp(main));
    }

    /** Counts the articles read before until the next is number n (the schedule's counter), then opens one from Recent. */
    static void openArticleNumber(MainActivity main, int n) throws Exception {
        while (main.getSharedPreferences("popup_on_article", 0).getInt("index-popup", 0) < n) {
            ArticlePopupManager.resolveMainPopup(main);
        }
        drawer(main, 201);
        UserDataJobsTest.row(main, 0).findViewById(AppResources.ViewIds.relativeRowContent).performClick();
    }

    @Test
    public void articlePopupsFollowTheRemoteConfigSchedule() throws Exception {
        Context ctx = launch();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("suppres-download-prompt", true).commit(); // shown in the S4 test
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            ArticlePopupManager.PopupType type = ArticlePopupManager.resolveMainPopup(ctx);
            if (type != ArticlePopupManager.PopupType.None) {
                seen.append(i).append(type).append(' ');
            }
        }
        // default_config: Interstitial (the first type) at article 5, skipped once as the licence came at start,
        // then each other type its *_first articles after the last one
        assertEquals("15GoPremium 25RemoveAds 40OfferApp ", seen.toString());
    }
}
