package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.layout.Point2;
import com.fenlerel.layout.TextEditor;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs C1-C7 (and E2's form links) from the main screen on the sample dictionary (Apple, apple, Banana, cherry, pear, zebra). */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        // The flag is static and outlives each test's activity, so every test resets it.
        ErrorDialogs.dialogShowing = false; // a dialog left open by an earlier test's activity
        main = UserDataJobsTest.launch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each wait, so a condition already met costs nothing. Each
        // round sleeps 20 ms of real time for background threads and moves the paused main looper
        // 100 ms ahead. The 10 s limit is wall-clock time and fails only while the condition is
        // still false.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void type(String text) {
        ((EditText) ((ViewGroup) main.findViewById(AppResources.ViewIds.search_view)).getChildAt(1)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment details() {
        return main.getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
    }

    private ListView resultList() {
        SearchResultsView results = details().getView().findViewById(AppResources.ViewIds.search_results);
        // Child 2 of the results view is the list. Child 1 is the mode RadioGroup used in
        // searchIn.
        return (ListView) results.getChildAt(2);
    }

    private static List<String> texts(View v, List<String> out) {
        // Only visible TextViews with text are collected. A row whose views are hidden or empty
        // therefore yields "", as the ad slot does.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private List<String> rows() {
        ListView list = resultList();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        return out;
    }

    private ArticleView currentArticle() {
        return currentArticle(main);
    }

    /** The article page the pager shows, once it has its view. */
    static ArticleView currentArticle(MainActivity main) {
        Fragment d = UserDataJobsTest.details(main);
        if (!(d instanceof ArticlePagerFragment) || d.getView() == null)
            return null;
        for (Fragment f : d.getChildFragmentManager().getFragments())
            if (f.getView() != null && f.isMenuVisible() && f.getView().findViewById(AppResources.ViewIds.article) != null)
                return f.getView().findViewById(AppResources.ViewIds.article);
        return null;
    }

    private String articleText() {
        ArticleView v = currentArticle();
        return v == null ? "" : v.getText();
    }

    private ArticleView openFromResults(String query, int row, String text) throws Exception {
        type(query);
        // "earching" matches the placeholder row however it is capitalised. A count above the row
        // index keeps the click in range.
        waitFor("rows for " + query, () -> details() instanceof SearchResultsFragment && resultList().getAdapter().getCount() > row
                && !rows().toString().contains("earching"));
        resultList().performItemClick(null, row, row);
        waitFor("article '" + text + "', got '" + articleText() + "'", () -> articleText().contains(text));
        return currentArticle();
    }

    @Test
    public void c1_typingTheStartOfAWordListsItsHeadwordsAndFuzzyFindsTypos() throws Exception {
        type("ap"); // the default mode, Word list
        waitFor("rows, got " + rows(), () -> details() instanceof SearchResultsFragment && rows().equals(Arrays.asList("Apple", "apple")));
        type("ze");
        waitFor("rows, got " + rows(), () -> rows().equals(Arrays.asList("zebra")));
        assertEquals(Arrays.asList("No matches"), searchIn("Word list", "cherri"));
        assertEquals(Arrays.asList("cherry"), searchIn("Fuzzy", "cherri"));
    }

    @Test
    public void c2_tapResultShowsArticleAndSwipeShowsNeighbour() throws Exception {
        type("p");
        openFromResults("", 4, "a sweet fruit; compare apple");
        ViewPager pager = details().getView().findViewById(AppResources.ViewIds.pagerArticle);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        waitFor("zebra, got '" + articleText() + "'", () -> articleText().contains("a striped animal"));
    }

    private void tapText(ArticleView view, String word) throws Exception {
        // 50 ms is far below the long-press timeout, so the press counts as a tap.
        press(view, word, 50);
    }

    private void press(ArticleView view, String word, long ms) throws Exception {
        TextEditor doc = view.getDocView();
        // Aims at the second character of the last occurrence, so the tap lands inside the word.
        // For "apple" in pear's article, this picks the link in "compare apple" and not an earlier
        // match.
        Point2 at = doc.getPointAt(view.getText().lastIndexOf(word) + 1);
        // Turns document coordinates into view coordinates by removing the document scroll and
        // adding the padding. The +2/+4 nudge moves the point off the glyph's top-left corner.
        float x = at.x - doc.scrollX() + view.getPaddingLeft() + 2, y = at.y - doc.scrollY() + view.getPaddingTop() + 4;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
        // The 400 ms of looper time after the up lets delayed tap handling run before the caller
        // checks the result. This is longer than the platform's 300 ms double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void c3_tapLinkOpensTarget() throws Exception {
        ArticleView pear = openFromResults("pear", 0, "compare apple");
        tapText(pear, "apple");
        waitFor("apple article, got '" + articleText() + "'", () -> articleText().contains("a round fruit"));
    }

    @Test
    public void c3_anchorLinkScrollsToItsTarget() throws Exception {
        ArticleView banana = openFromResults("banana", 0, "a long yellow fruit");
        // The article view sits two levels inside the ScrollView.
        ScrollView scroll = (ScrollView) banana.getParent().getParent();
        int y = banana.getDocView().getPointAt(banana.getText().indexOf("Uses:")).y;
        // The target must start off screen, or the check below would pass without any scrolling.
        assertTrue(y > scroll.getHeight()); // below the screen
        tapText(banana, "uses");
        waitFor("'Uses:' on screen", () -> scroll.getScrollY() <= y && y < scroll.getScrollY() + scroll.getHeight());
    }

    private static float zoom(ArticleView view) {
        try {
            // Read by name through reflection. Renaming the field fails every zoom check with an
            // AssertionError.
            Field zoom = ArticleView.class.getDeclaredField("zoom");
            zoom.setAccessible(true);
            return zoom.getFloat(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static MotionEvent touch(long t, int action, float... xy) {
        // The coordinates come as x,y pairs, and pointer ids run 0..n-1. An odd trailing value is
        // ignored.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // No meta state, no buttons, precision 1 on both axes, device 0, no edge flags, source 0,
        // no flags.
        return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void c4_pinchAndDoubleTapZoom() throws Exception {
        ArticleView pear = openFromResults("pear", 0, "compare apple");
        long t = SystemClock.uptimeMillis();
        pear.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 150));
        // Pointer index 1 goes into the action bits, so the second finger is the one that goes
        // down.
        pear.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 200, 150));
        // The fingers move from 100 px apart to 200 px apart, a 2× spread. That is the 2.0
        // asserted below.
        pear.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 50, 150, 250, 150)); // the fingers twice as far apart
        pear.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 150, 250, 150));
        pear.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_UP, 50, 150));
        assertEquals(2.0f, zoom(pear), 0.001f);
        t = SystemClock.uptimeMillis(); // a long press still starts the Open / Copy / Copy all bar
        pear.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 150));
        // The looper clock goes 100 ms past the long-press timeout, so the long press fires before
        // the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        pear.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 150));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar).getVisibility());
        t = SystemClock.uptimeMillis();
        // The taps are 100 ms apart and each is held 50 ms, well inside the double-tap timeout.
        for (int i = 0; i < 2; i++) { // a double tap goes back to 1x
            pear.dispatchTouchEvent(touch(t + 100 * i, MotionEvent.ACTION_DOWN, 100, 150));
            pear.dispatchTouchEvent(touch(t + 100 * i + 50, MotionEvent.ACTION_UP, 100, 150));
        }
        waitFor("1x, got " + zoom(pear), () -> zoom(pear) == 1.0f);
    }

    @Test
    public void c4_textSizeAndLongPressCopy() throws Exception {
        openFromResults("pear", 0, "compare apple");
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFontSize);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(AppResources.ViewIds.fontSizeBar);
        bar.setProgress(5);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek bar's progress is stored as a string, so 5 is saved as "5".
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(main).getString("TextSize", null));
        ArticleView pear = currentArticle();
        press(pear, "sweet", ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals("sweet", pear.getSelectedText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup modeBar = main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_mode_bar);
        // The action-mode bar's last child holds the items, and its last item is the overflow
        // button. Both depend on layout order.
        ViewGroup items = (ViewGroup) modeBar.getChildAt(modeBar.getChildCount() - 1);
        items.getChildAt(items.getChildCount() - 1).performClick(); // the overflow: Open, Copy, Copy all
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // Every item with the copy id is clicked, so the loop needs no break.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == AppResources.ViewIds.copy)
                menu.performItemClick(null, i, i);
        assertEquals("sweet", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void c6_shareSendsArticle() throws Exception {
        openFromResults("pear", 0, "compare apple");
        main.findViewById(AppResources.ViewIds.fabShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("pear", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("pear\ndefinition from\nMSDict Viewer: Sample Dictionary - https://play.google.com/store/apps/details?id="));
        assertTrue(text, text.endsWith("pear\na sweet fruit; compare apple\n"));
    }

    @Test
    public void c7_contentsAndAbout() throws Exception {
        UserDataJobsTest.drawer(main, 102);
        waitFor("toc rows", () -> details() instanceof TocFragment && ((ListView) details().getView().findViewById(android.R.id.list)).getCount() > 0);
        ListView toc = details().getView().findViewById(android.R.id.list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < toc.getCount(); i++)
            r.add(String.join("|", texts(toc.getAdapter().getView(i, null, toc), new ArrayList<>())));
        assertEquals(Arrays.asList("Apple", "apple", "Banana", "cherry", "pear", "zebra"), r);
        toc.performItemClick(null, 3, 3);
        waitFor("cherry from the TOC, got '" + articleText() + "'", () -> articleText().contains("a small red fruit"));
        UserDataJobsTest.drawer(main, 503);
        waitFor("about", () -> details() instanceof AboutDictionaryFragment && details().getView() != null
                && ((ArticleView) details().getView().findViewById(AppResources.ViewIds.about_dict)).getText().contains("sample"));
        String about = ((ArticleView) details().getView().findViewById(AppResources.ViewIds.about_dict)).getText();
        assertTrue(about, about.contains("Trial: 30 days left") && about.contains("A six-word sample dictionary."));
        assertEquals("Version 1.0", ((TextView) details().getView().findViewById(AppResources.ViewIds.version)).getText().toString());
    }
    private ArticleFragment currentArticleFragment() {
        for (Fragment f : details().getChildFragmentManager().getFragments())
            if (f.isMenuVisible() && f instanceof ArticleFragment)
                return (ArticleFragment) f;
        return null;
    }

    @Test
    public void c5_pronunciation() throws Exception {
        List<byte[]> fed = new CopyOnWriteArrayList<>();
        // The listener is registered before anything plays, so no data is lost. The list is
        // copy-on-write because the listener may add data while the test thread is streaming over
        // the list.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> fed.add(data));
        ArticleView apple = openFromResults("apple", 1, "a round fruit");
        View audioIcon = details().getView().findViewById(AppResources.ViewIds.icon_audio);
        assertEquals(View.VISIBLE, audioIcon.getVisibility()); // armed by the article's ?data link to its Speex resource
        audioIcon.performClick();
        // A frame is 320 bytes here, so a full decode is 80 × 320 = 25600 bytes. Samples are
        // 16-bit little-endian: the low byte is masked with 0xff and the high byte keeps its sign.
        // A peak above 2000 tells a tone from near-silence.
        BooleanSupplier tone = () -> fed.stream().anyMatch(d -> d.length == 80 * 320 // all 80 frames decoded, a tone, not silence
                && IntStream.range(0, d.length / 2).map(i -> (short) (d[2 * i] & 0xff | d[2 * i + 1] << 8)).max().getAsInt() > 2000);
        waitFor("the Speex tone fed to the AudioTrack", tone);
        // Emptied so the next wait is met only by audio from the next playback.
        fed.clear();
        tapText(apple, "listen"); // the links in the article
        waitFor("the Speex tone again", tone);
        tapText(apple, "hear"); // its Opus resource, handed to the player
        waitFor("opus player", () -> !ShadowLog.getLogsForTag("OpusPlayer").isEmpty());
        tapText(apple, "online"); // from the audio server
        waitFor("wav fed to the AudioTrack", () -> fed.stream().anyMatch(d -> d.length == 320));
        // Points the audio icon at a word with no audio, so the error dialog is shown.
        currentArticleFragment().setSoundUrl("?audio&txt=pear"); // a word without audio
        audioIcon.performClick();
        waitFor("no-audio message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(AppResources.Strings.msg_audio_error)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void c6_inlinePictureIsLoadedCachedAndDrawn() throws Exception {
        openFromResults("cherry", 0, "a small red fruit");
        CacheItem picture = (CacheItem) currentArticleFragment().controller.findFont("?data&idx=2");
        waitFor("the picture", () -> picture.isLoaded());
        Bitmap bitmap = (Bitmap) picture.getObject();
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        List<Bitmap> drawn = new ArrayList<>();
        // The Canvas override records only bitmaps drawn through this drawBitmap overload. The
        // 320×480 target is never read back.
        currentArticle().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap b, float x, float y, Paint paint) {
                drawn.add(b);
            }
        });
        assertTrue(drawn.contains(bitmap));
    }

    @Test
    public void pagesLeftBehindLoadWithoutAnError() throws Exception {
        UserDataJobsTest.openWordOfDay(main);
        UserDataJobsTest.drawer(main, 201);
        UserDataJobsTest.drawer(main, 100); // home: the day pages of the pager left behind finish loading
        // One second of looper time lets the pages left behind finish loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // False only if nothing set it since the reset in startMain.
        assertFalse(ErrorDialogs.dialogShowing);
    }

    /** Types the text, taps the mode button with that label and returns the rows. */
    private List<String> searchIn(String mode, String text) throws Exception {
        type(text);
        RadioGroup modes = (RadioGroup) ((ViewGroup) details().getView().findViewById(AppResources.ViewIds.search_results)).getChildAt(1);
        for (int i = 0; i < modes.getChildCount(); i++)
            if (mode.contentEquals(((TextView) modes.getChildAt(i)).getText()))
                modes.getChildAt(i).performClick();
        // Waits until rows exist and the searching placeholder is gone.
        waitFor("mode " + mode + " '" + text + "', got " + rows(), () -> rows().size() > 0 && !rows().toString().contains("earching"));
        return rows();
    }

    @Test
    public void searchRules_emptyNoMatchWildcardFullText() throws Exception {
        type("x");
        // The empty query lists every headword, with the ad slot at index 4 and no extra row after
        // the last headword.
        assertEquals(Arrays.asList("Apple", "apple", "Banana", "cherry", "", "pear", "zebra"), searchIn("Word list", "")); // ad slot at 4, no row past the end
        assertEquals(Arrays.asList("No matches"), searchIn("Word list", "kiwi"));
        assertEquals(Arrays.asList("Apple", "apple"), searchIn("Wildcard", "?pple"));
        searchIn("Full text", "zebr"); // the engine's variant list for the text, then the word filter over the headwords
        waitFor("full text 'zebr', got " + rows(), () -> rows().equals(Arrays.asList("Suggestions", "zebra")));
    }

    @Test
    public void linkRules_externalLinkAndPlainWordNotFound() throws Exception {
        ArticleView apple = openFromResults("apple", 0, "a computer maker");
        tapText(apple, "its site");
        waitFor("browser intent", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.apple.example/", view.getDataString());
        // From here, a started intent that no activity resolves is rejected. The second tap must
        // then leave the article in place.
        shadowOf(main.getApplication()).checkActivities(true); // no browser: the link does nothing, the article stays
        tapText(apple, "its site");
        assertTrue(articleText().contains("a computer maker"));
        tapText(apple, "maker");
        waitFor("not-found page, got '" + articleText() + "'", () -> articleText().contains("The word maker was not found."));
    }

    @Test
    public void c3_linkToAWordWithoutEntryShowsNotFoundPage() throws Exception {
        tapText(openFromResults("zebra", 0, "not an okapi"), "okapi"); // ?article&open&txt=okapi, no such headword
        waitFor("not-found page, got '" + articleText() + "'", () -> articleText().contains("The article was not found."));
    }

    @Test
    public void e2_formLinkShowsBaseWordAndMissingFormNotFound() throws Exception {
        tapText(openFromResults("apple", 0, "the fruit: apples"), "apples"); // ?hidden&open&txt=apples, a form of apple
        waitFor("apple's entry, got '" + articleText() + "'", () -> articleText().startsWith("apple\na round fruit; see pear"));
        main.onBackPressed();
        waitFor("Apple again, got '" + articleText() + "'", () -> articleText().contains("the fruit: apples"));
        tapText(currentArticle(), "pears"); // not in the forms table
        waitFor("not-found page, got '" + articleText() + "'", () -> articleText().contains("The word pears was not found."));
    }
}
