package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** S1 launch (EULA once, then MainActivity or the shortcut's activity) and S2 main screen (home cards, drawer entries). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The sample dictionary's headwords, with both "Apple" and "apple". The word of the day must
     * be one of them.
     */
    static final List<String> SAMPLE_WORDS = Arrays.asList("Apple", "apple", "Banana", "cherry", "pear", "zebra");

    static Intent launcher(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Returns the intent EulaActivity forwards to, or null if it stays open. Forwarding must also
     * finish it.
     */
    static Intent start(Intent intent) {
        Activity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        Intent next = shadowOf(eula).getNextStartedActivity();
        if (next != null)
            assertTrue(eula.isFinishing());
        return next;
    }

    /**
     * Ticks the checkbox first, because an unticked accept button starts nothing.
     */
    static Intent accept(Intent intent) {
        Activity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        eula.findViewById(R.id.checkAccept).performClick();
        eula.findViewById(R.id.buttonAccept).performClick();
        return shadowOf(eula).getNextStartedActivity();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time so posted
     * work runs. Fails if the condition is still false.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void firstStartShowsEulaOnceThenMain() {
        Activity eula = Robolectric.buildActivity(EulaActivity.class, launcher(Intent.ACTION_MAIN)).setup().get();
        assertTrue(((TextView) eula.findViewById(R.id.textEula)).getText().toString().contains("license agreement"));
        // Nothing starts until the agreement is accepted.
        assertNull(shadowOf(eula).getNextStartedActivity());
        eula.findViewById(R.id.buttonAccept).performClick(); // not ticked yet: nothing happens
        assertNull(shadowOf(eula).getNextStartedActivity());
        eula.findViewById(R.id.checkAccept).performClick();
        assertTrue(eula.findViewById(R.id.buttonAccept).isEnabled());
        eula.findViewById(R.id.buttonAccept).performClick();
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.fenlerel.msdict.intent.action.REMOVE_ADS", next.getAction()); // ads not removed
        assertTrue(eula.isFinishing());

        // Acceptance is remembered, so the second launch forwards at once.
        Intent again = start(launcher(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void shortcutsMicAndCamStartSpeechAndOcr() { // once accepted; the first start's route: EntryPointsTest
        // Accepted first so start() forwards rather than returning null.
        accept(launcher(Intent.ACTION_MAIN));
        assertEquals(SpeechSearchActivity.class.getName(), start(launcher("MIC")).getComponent().getClassName());
        assertEquals(OcrCaptureActivity.class.getName(), start(launcher("CAM")).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), start(launcher("WIDGET")).getComponent().getClassName());
    }

    /**
     * The word of the day loads asynchronously, so this waits for a sample headword and a
     * non-empty subtitle.
     */
    static MainActivity main() throws Exception {
        final MainActivity main = UserDataJobsTest.launch();
        await(() -> SAMPLE_WORDS.contains(text(main, R.id.textWotdTitle)) && !text(main, R.id.textWotdSubtitle).isEmpty());
        return main;
    }

    /**
     * Returns null when the activity has no such view.
     */
    static String text(Activity a, int id) {
        TextView v = (TextView) a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /**
     * Runs pending transactions first so a just-added fragment is found.
     */
    static Fragment pane(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * Matches by item id, not position, so reordering entries doesn't affect it. Throws if no
     * entry has the id.
     */
    static Fragment click(MainActivity main, ListView drawer, int entryId) throws Exception {
        for (int i = 0; i < drawer.getCount(); ++i)
            if (drawer.getItemIdAtPosition(i) == entryId) {
                drawer.performItemClick(null, i, entryId);
                shadowOf(Looper.getMainLooper()).idle();
                Fragment shown = pane(main);
                shadowOf(Looper.getMainLooper()).idle(); // the screen loads what it shows
                return shown;
            }
        throw new AssertionError("no drawer entry " + entryId);
    }

    @Test
    public void homeShowsSampleWordOfTheDayDrawerOpensEachScreenBackReturns() throws Exception {
        MainActivity main = main();
        assertTrue(pane(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardRecent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cardPremium).getVisibility());
        assertFalse(text(main, R.id.textWotdSubtitle).isEmpty());

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // one-dictionary catalogue with a TOC, unpaid user: go-premium first, contents present, no language entries
        List<Long> ids = new ArrayList<Long>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < drawer.getCount(); ++i) {
            ids.add(drawer.getItemIdAtPosition(i));
            labels.add(((ListEntry) drawer.getItemAtPosition(i)).getLabel());
        }
        // Checks the exact order, ids included; an added or moved entry fails this.
        assertEquals(Arrays.asList(104L, 100L, 101L, 102L, 202L, 201L, 0L, 301L, 402L, 501L, 0L, 502L, 503L), ids);
        assertEquals(main.getString(R.string.drawer_favorites), labels.get(4));

        click(main, drawer, 502); // help: the user guide in a browser when online, else the network error
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("http"));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored afterwards, letting later entries act
        // online.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(main, drawer, 502);
        // Offline, no browser is started and a dialog shows instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offline.isShowing());
        offline.dismiss();
        shadowOf(cm).setActiveNetworkInfo(online);

        assertTrue(click(main, drawer, 101) instanceof SearchResultsFragment);
        assertTrue(click(main, drawer, 102) instanceof TocFragment);
        assertTrue(click(main, drawer, 202) instanceof BookmarksFragment);
        assertTrue(click(main, drawer, 201) instanceof RecentHistoryFragment);
        assertTrue(click(main, drawer, 301) instanceof WordOfDayFragment);
        assertTrue(click(main, drawer, 501) instanceof SettingsFragment);
        assertTrue(click(main, drawer, 503) instanceof AboutDictionaryFragment);
        // Seven screens were opened from home, each pushed: 101, 102, 202, 201, 301, 501 and 503.
        // Help and share start activities and push nothing.
        assertEquals(7, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(click(main, drawer, 100) instanceof HomeFragment); // home pops everything
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        click(main, drawer, 402);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Back closes the open drawer first, then pops to the screen before; the highlight follows the screen
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        click(main, drawer, 501);
        assertEquals(501, highlighted(drawer));

        layout.openDrawer(Gravity.START, false);
        main.onBackPressed(); // starts the drawer's slide: the screen stays
        assertTrue(pane(main) instanceof SettingsFragment);
        // Only Settings is on the back stack, since Home had popped it to zero.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        layout.closeDrawer(Gravity.START, false); // the slide ends (no frames drawn here)
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(main) instanceof HomeFragment);
        assertEquals(100, highlighted(drawer));
    }

    static long highlighted(ListView drawer) {
        // The id of the checked row, for comparison with the drawer entry ids.
        return drawer.getItemIdAtPosition(drawer.getCheckedItemPosition());
    }
}
