package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.history.ArticleIndex;
import com.fenlerel.msdict.viewer.history.ListHistory;
import com.fenlerel.msdict.viewer.history.RandomHistory;
import com.fenlerel.msdict.viewer.history.TreeHistory;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** C8 bookmarks, C9 recent history, C10 word of the day, C11 flashcards, run from MainActivity on the sample; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class UserDataJobsTest {

    @Before
    public void forgetLoadedLists() throws Exception {
        forgetLists();
    }

    /** A fresh process: the lists, the dictionary manager and the download state that other tests in this JVM left. */
    static void forgetLists() throws Exception {
        DownloadService.downloading = false;
        MoneyJobsTest.newProcess(); // the licence config counts launches: a new install
        for (Field f : new Field[] {SearchHistory.class.getDeclaredField("instance"), BookmarkUtils.class.getDeclaredField("bookmarks")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static MainActivity launch() throws Exception {
        SampleServers.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity eula = Robolectric.buildActivity(EulaActivity.class, launcher).setup().get();
        Intent next = shadowOf(eula).getNextStartedActivity();
        if (next == null) {
            eula.findViewById(AppResources.ViewIds.checkAccept).performClick();
            eula.findViewById(AppResources.ViewIds.buttonAccept).performClick();
            next = shadowOf(eula).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void drawer(MainActivity main, long id) {
        ListView list = main.findViewById(AppResources.ViewIds.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(null, i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the word of the day (drawer) and waits for its article; returns its headword. */
    static String openWordOfDay(MainActivity main) throws Exception {
        drawer(main, 301);
        waitFor("the day's article", () -> main.findViewById(AppResources.ViewIds.title) != null
                && text(main, AppResources.ViewIds.title).length() > 0 && SearchHistory.getInstance(main).size() > 0);
        return text(main, AppResources.ViewIds.title);
    }

    static View row(MainActivity main, int position) throws Exception {
        RecyclerView list = main.findViewById(AppResources.ViewIds.recycler_view);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Fragment details(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void c8StarBookmarksTheWordAndFavoritesListMovesAndClearsIt() throws Exception {
        MainActivity main = launch();
        String word = openWordOfDay(main);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFavorites);
        assertEquals(word, MSDictApp.getBookmarkPreferences(main).getString("0.title", null));

        drawer(main, 202);
        assertTrue(details(main) instanceof BookmarksFragment);
        assertEquals(word, ((TextView) row(main, 0).findViewById(AppResources.ViewIds.textWordTitle)).getText().toString());

        // new folder from the menu, then move the word into it
        shadowOf(main).clickMenuItem(AppResources.ViewIds.new_folder);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(AppResources.ViewIds.name)).setText("Fruit");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TreeNode root = BookmarkUtils.getBookmarks(main);
        assertEquals("Fruit", root.getChild(0).getName());
        assertTrue(root.getChild(0).isGroup());

        MoveBookmarkDialog move = MoveBookmarkDialog.newInstance(root.getChild(1));
        move.show(main.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView folders = ((AlertDialog) move.getDialog()).getListView();
        assertEquals(1, folders.getCount()); // the word is in the root already: only Fruit is offered
        folders.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, root.getChildCount());
        assertEquals(word, MSDictApp.getBookmarkPreferences(main).getString("0.0.title", null));
        root.addGroup("Veg");
        MoveFolderDialog moveFolder = MoveFolderDialog.newInstance(root.getChild(1));
        moveFolder.show(main.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView targets = ((AlertDialog) moveFolder.getDialog()).getListView();
        assertEquals(1, targets.getCount()); // not into itself, nor where it is
        assertEquals("  Veg", targets.getItemAtPosition(0));
        moveFolder.dismiss();

        // clear all from the menu, confirmed
        shadowOf(main).clickMenuItem(AppResources.ViewIds.clear_bookmarks);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MSDictApp.getBookmarkPreferences(main).getInt("numChilds", -1));
        assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.textNoItems).getVisibility());
    }

    @Test
    public void c8RowMenuRenamesThenDeletesAndTheSortIsKept() throws Exception {
        MainActivity main = launch();
        String word = openWordOfDay(main);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFavorites);
        drawer(main, 202);
        row(main, 0).findViewById(AppResources.ViewIds.imageMenu).performClick();
        rowMenu(main).performIdentifierAction(AppResources.ViewIds.renameBookmarksItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(AppResources.ViewIds.name)).setText("my " + word);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("my " + word, MSDictApp.getBookmarkPreferences(main).getString("0.title", null));
        assertEquals("my " + word, ((TextView) row(main, 0).findViewById(AppResources.ViewIds.textWordTitle)).getText().toString());

        shadowOf(main).clickMenuItem(AppResources.ViewIds.menu_za);
        assertEquals("ZA", android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("favorites-sort", null));
        row(main, 0).findViewById(AppResources.ViewIds.imageMenu).performClick();
        rowMenu(main).performIdentifierAction(AppResources.ViewIds.deleteBookmarksItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MSDictApp.getBookmarkPreferences(main).getInt("numChilds", -1));
        assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.textNoItems).getVisibility());
    }

    @Test
    public void c8FavoritesWithMoreThanTenRowsAndAFolderReloadAsSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TreeNode root = BookmarkUtils.getBookmarks(app);
        for (int i = 0; i < 12; i++) {
            root.insertChild(new TreeNode("w" + i, "dict?idx=" + i, 0), -1);
        }
        root.getChild(1).insertChild(new TreeNode("apple", "dict?idx=20", 0), -1);
        root.getChild(1).insertChild(new TreeNode("banana", "dict?idx=21", 0), -1); // keyed "11" like the root's 12th row, without a separator
        BookmarkUtils.saveBookmarks(app);
        TreeNode loaded = BookmarkUtils.loadTree(MSDictApp.getBookmarkPreferences(app));
        assertEquals("banana", loaded.getChild(1).getChild(1).getName());
        assertEquals("w11", loaded.getChild(11).getName());
        assertEquals(0, loaded.getChild(11).getChildCount());

        SharedPreferences before = app.getSharedPreferences("favorites-saved-before", Context.MODE_PRIVATE); // keys of an earlier version
        before.edit().putInt("numChilds", 1).putString("0title", "Fruit").putInt("0numChilds", 1).putString("00title", "apple").commit();
        assertEquals("apple", BookmarkUtils.loadTree(before).getChild(0).getChild(0).getName());
    }

    static android.view.Menu rowMenu(MainActivity main) throws Exception {
        Field f = BookmarksFragment.class.getDeclaredField("popupMenu");
        f.setAccessible(true);
        return ((androidx.appcompat.widget.PopupMenu) f.get(details(main))).getMenu();
    }

    @Test
    public void c8c9SwipeLeavesUndoForThreeSecondsThenDeletes() throws Exception {
        MainActivity main = launch();
        openWordOfDay(main);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFavorites);
        drawer(main, 202);
        swipeUndoThenDelete(main, MSDictApp.getBookmarkPreferences(main), "numChilds");
        drawer(main, 201);
        swipeUndoThenDelete(main, MSDictApp.getHistoryPreferences(main), "size");
    }

    /** Swipes the first row away, takes it back with Undo, then swipes it away for good. */
    static void swipeUndoThenDelete(MainActivity main, SharedPreferences saved, String count) throws Exception {
        swipeLeft(row(main, 0));
        View undo = row(main, 0).findViewById(AppResources.ViewIds.buttonUndo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        assertEquals(View.GONE, row(main, 0).findViewById(AppResources.ViewIds.relativeRowContent).getVisibility());
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, row(main, 0).findViewById(AppResources.ViewIds.relativeRowContent).getVisibility());
        assertEquals(1, saved.getInt(count, -1));

        swipeLeft(row(main, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, saved.getInt(count, -1));
        assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.textNoItems).getVisibility());
    }

    /** A finger drags the row to the left edge of its list and lifts. */
    static void swipeLeft(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void c9RecentListsTheLookedUpWordOpensItAndClears() throws Exception {
        MainActivity main = launch();
        String word = openWordOfDay(main);
        assertEquals(word, MSDictApp.getHistoryPreferences(main).getString("0displayText", null));

        drawer(main, 201);
        assertTrue(details(main) instanceof RecentHistoryFragment);
        View first = row(main, 0);
        assertEquals(word, ((TextView) first.findViewById(AppResources.ViewIds.textWordTitle)).getText().toString());
        first.findViewById(AppResources.ViewIds.relativeRowContent).performClick();
        waitFor("the article pager", () -> details(main) instanceof ArticlePagerFragment);
        waitFor("its title", () -> word.equals(text(main, AppResources.ViewIds.title)));

        drawer(main, 100); // the home card's last searches open the word too
        ViewGroup lastSearches = main.findViewById(R.id.linearRecentWords);
        waitFor("the home card's word", () -> lastSearches.getChildAt(0) instanceof TextView
                && ((TextView) lastSearches.getChildAt(0)).getText().toString().contains(word));
        lastSearches.getChildAt(0).performClick();
        waitFor("the article from the home card", () -> details(main) instanceof ArticlePagerFragment && word.equals(text(main, AppResources.ViewIds.title)));

        drawer(main, 201);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.clear_history);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MSDictApp.getHistoryPreferences(main).getInt("size", -1));
        assertEquals(View.VISIBLE, main.findViewById(AppResources.ViewIds.textNoItems).getVisibility());
    }

    @Test
    public void c10HomeCardStepsBackAndForwardButNotPastToday() throws Exception {
        MainActivity main = launch();
        TextView date = main.findViewById(AppResources.ViewIds.textWotdDate);
        View right = main.findViewById(R.id.imageWotdRight);
        waitFor("the day's word", () -> text(main, R.id.textWotdTitle).length() > 0);
        String today = date.getText().toString();
        assertFalse(right.isEnabled());

        main.findViewById(R.id.imageWotdLeft).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        waitFor("yesterday", () -> !today.equals(date.getText().toString()));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(yesterday.getTime()), date.getText().toString());
        assertTrue(right.isEnabled());
        right.performClick();
        waitFor("today again", () -> today.equals(date.getText().toString()));
        assertFalse(right.isEnabled());

        main.findViewById(R.id.imageWotdInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the pager by date, opened from the drawer, shows the card's word and steps the same way
        String word = text(main, R.id.textWotdTitle);
        assertEquals(word, openWordOfDay(main));
        TextView pagerDate = main.findViewById(AppResources.ViewIds.textWotdDate);
        View next = main.findViewById(AppResources.ViewIds.imageArrowRight);
        assertFalse(next.isEnabled());
        main.findViewById(AppResources.ViewIds.imageArrowLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale.US).format(yesterday.getTime()), pagerDate.getText().toString());
        assertTrue(next.isEnabled());
        waitFor("yesterday's article", () -> text(main, AppResources.ViewIds.title).length() > 0);
    }

    @Test
    public void c11FlashcardsFromTheHistoryMenuFlipAndShowResults() throws Exception {
        MainActivity main = launch();
        String word = openWordOfDay(main);
        drawer(main, 201);
        shadowOf(main).clickMenuItem(AppResources.ViewIds.flashcard_activity);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FlashcardActivity.class.getName(), started.getComponent().getClassName());

        FlashcardActivity cards = Robolectric.buildActivity(FlashcardActivity.class, started).setup().get();
        TextView question = cards.findViewById(AppResources.ViewIds.question_view);
        assertEquals(word, question.getText().toString());
        shadowOf(cards).clickMenuItem(AppResources.ViewIds.menu_flip_card);
        waitFor("the answer side", () -> cards.findViewById(AppResources.ViewIds.article).getVisibility() == View.VISIBLE);
        cards.findViewById(AppResources.ViewIds.yes_radio_btn).performClick();
        shadowOf(cards).clickMenuItem(AppResources.ViewIds.menu_end_test);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment results = (DialogFragment) cards.getSupportFragmentManager().getFragments().get(0);
        TextView correct = results.getDialog().findViewById(AppResources.ViewIds.answers_correct_lbl);
        assertEquals("Correct: 1 of 1", correct.getText().toString());
    }

    @Test
    public void treeEditsKeepFoldersFirstMoveWordsAndCountInsideFolders() {
        TreeNode root = new TreeNode("Favorites", null, 0);
        root.addEntry("pear", "d?idx=4");
        root.addEntry("apple", "d?idx=1");
        root.addGroup("Fruit");
        assertEquals("Fruit", root.getNameAt(0)); // folders first, then the newest word
        assertEquals("apple", root.getNameAt(1));
        root.sortByPositionAsc();
        assertEquals("Fruit", root.getNameAt(0));
        assertEquals("pear", root.getNameAt(1)); // first added
        root.sortDescending();
        assertEquals("pear", root.getNameAt(1));
        root.sortAscending();
        assertEquals("apple", root.getNameAt(1));
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("tree", 0);
        BookmarkUtils.saveTree(saved, root);
        TreeNode reloaded = BookmarkUtils.loadTree(saved); // after a restart "first added" is still pear
        reloaded.sortByPositionAsc();
        assertEquals("pear", reloaded.getNameAt(1));

        assertEquals(0, root.getChild(1).moveTo(root.getChild(0)));
        assertEquals(2, root.getChildCount());
        assertEquals("apple", root.getChild(0).getChild(0).getName());
        assertEquals(1, root.countEntries());
        assertEquals("pear", root.getNthValued(1).getName()); // the folder before it is skipped
        assertEquals(0, root.indexOfMatch("d?idx=1"));

        BookmarkUtils.processNodes(root, 0, RuntimeEnvironment.getApplication()); // flags every bookmark for relinking
        assertEquals(2, BookmarkUtils.countEnabled(root, RuntimeEnvironment.getApplication())); // the one in the folder too
        root.getChild(0).getChild(0).detach();
        assertEquals(0, root.getChild(0).getChildCount());
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsKeepsFiftyAndSurvivesARestart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SearchHistory history = SearchHistory.getInstance(ctx);
        for (int i = 0; i < 55; i++) {
            history.add("d?idx=" + i, "w" + i);
        }
        history.add("d?idx=53", "w53");
        assertEquals(50, history.size());
        assertEquals("w53", history.get(0).getDisplayText());
        assertEquals("w54", history.get(1).getDisplayText());
        assertEquals("w5", history.get(49).getDisplayText());
        history.add("x?idx=1", "w54");
        assertEquals("w54(1)", history.get(0).getDisplayText()); // another word with the same text

        history.save(ctx);
        forgetLists();
        assertEquals(50, SearchHistory.getInstance(ctx).size());
        assertEquals("x?idx=1", SearchHistory.getInstance(ctx).get(0).getUri());
    }

    @Test
    public void flashcardSessionsTakeAFolderTheHistoryOrRandomWords() {
        TreeNode root = new TreeNode("Favorites", null, 0);
        root.addEntry("pear", "d?idx=4");
        root.addGroup("Fruit");
        root.getChild(0).addEntry("apple", "d?idx=1");
        root.getChild(0).addEntry("cherry", "d?idx=3");
        SearchHistory history = SearchHistory.getInstance(RuntimeEnvironment.getApplication());
        history.add("d?idx=5", "zebra");

        ArticleIndex index = new ArticleIndex(root, history);
        assertEquals(2, index.getCount()); // sources 0 and 1 are folders with words, 2 the history
        assertTrue(index.isAvailable());
        assertSame(root.getChild(0), index.findNode(1, root));

        TreeHistory top = new TreeHistory(root.countEntries(), false, root);
        assertEquals("pear", top.getDefinition());
        assertFalse(top.hasNext());
        TreeHistory folder = new TreeHistory(2, false, index.findNode(1, root));
        assertEquals("cherry", folder.getDefinition());
        folder.getCursor().setMarked(true);
        folder.getCursor().setStatus(false);
        folder.moveNext();
        assertEquals("d?idx=1", folder.getHeadword());
        folder.getCursor().setStatus(true);
        folder.getCursor().setStatus(false); // changed the answer
        assertEquals(0, folder.getCursor().countPositive());
        assertEquals(2, folder.getCursor().countNegative());

        ListHistory recent = new ListHistory(history.size(), false, history);
        assertEquals("d?idx=5", recent.getHeadword());
        RandomHistory random = new RandomHistory(20, 6, "d");
        for (int i = 0; i < 20; i++, random.moveNext()) {
            assertTrue(random.getHeadword(), random.getHeadword().startsWith("d?"));
        }
    }
}
