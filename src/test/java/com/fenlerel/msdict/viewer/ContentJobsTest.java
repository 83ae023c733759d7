package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenlerel.layout.Point2;
import com.fenlerel.layout.TextEditor;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SearchResultsView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs C1-C7 from the main screen on the sample dictionary (Apple, apple, Banana, cherry, pear, zebra). */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    private MainActivity main;

    @Before
    public void startMain() throws Exception {
        SampleServers.start();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        eula.findViewById(AppResources.ViewIds.checkAccept).performClick();
        eula.findViewById(AppResources.ViewIds.buttonAccept).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(eula).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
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
        return (ListView) results.getChildAt(2);
    }

    private static List<String> texts(View v, List<String> out) {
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
        Fragment d = details();
        if (!(d instanceof ArticlePagerFragment) || d.getView() == null)
            return null;
        ViewPager pager = d.getView().findViewById(AppResources.ViewIds.pagerArticle);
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
        waitFor("rows for " + query, () -> details() instanceof SearchResultsFragment && resultList().getAdapter().getCount() > row
                && !rows().toString().contains("earching"));
        resultList().performItemClick(null, row, row);
        waitFor("article '" + text + "', got '" + articleText() + "'", () -> articleText().contains(text));
        return currentArticle();
    }

    @Test
    public void c1_typingShowsMatchingHeadwords() throws Exception {
        type("apple");
        waitFor("rows, got " + rows(), () -> details() instanceof SearchResultsFragment && rows().equals(Arrays.asList("Apple", "apple")));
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
        TextEditor doc = view.getDocView();
        Point2 at = doc.getPointAt(view.getText().lastIndexOf(word) + 1);
        float x = at.x - doc.scrollX() + view.getPaddingLeft() + 2, y = at.y - doc.scrollY() + view.getPaddingTop() + 4;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void openDrawerEntry(long id) {
        ListView drawer = main.findViewById(AppResources.ViewIds.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (drawer.getAdapter().getItemId(i) == id)
                drawer.performItemClick(null, i, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void c3_tapLinkOpensTarget() throws Exception {
        ArticleView pear = openFromResults("pear", 0, "compare apple");
        tapText(pear, "apple");
        waitFor("apple article, got '" + articleText() + "'", () -> articleText().contains("a round fruit"));
    }

    @Test
    public void c4_textSizeAndLongPressCopy() throws Exception {
        ArticleView pear = openFromResults("pear", 0, "compare apple");
        shadowOf(main).clickMenuItem(AppResources.ViewIds.menuFontSize);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = (SeekBar) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(AppResources.ViewIds.fontSizeBar);
        bar.setProgress(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(main).getString("TextSize", null));
        tapText(pear, "sweet");
        assertTrue(pear.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sweet", pear.getSelectedText());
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
        openDrawerEntry(102);
        waitFor("toc rows", () -> details() instanceof TocFragment && ((ListView) details().getView().findViewById(android.R.id.list)).getCount() > 0);
        ListView toc = details().getView().findViewById(android.R.id.list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < toc.getCount(); i++)
            r.add(String.join("|", texts(toc.getAdapter().getView(i, null, toc), new ArrayList<>())));
        assertEquals(Arrays.asList("Apple", "apple", "Banana", "cherry", "pear", "zebra"), r);
        toc.performItemClick(null, 3, 3);
        waitFor("cherry from the TOC, got '" + articleText() + "'", () -> articleText().contains("a small red fruit"));
        openDrawerEntry(503);
        waitFor("about", () -> details() instanceof AboutDictionaryFragment && details().getView() != null
                && ((ArticleView) details().getView().findViewById(AppResources.ViewIds.about_dict)).getText().contains("sample"));
        String about = ((ArticleView) details().getView().findViewById(AppResources.ViewIds.about_dict)).getText();
        assertTrue(about, about.contains("Trial: 30 days left") && about.contains("A six-word sample dictionary."));
        assertEquals("Version 1.0", ((TextView) details().getView().findViewById(AppResources.ViewIds.version)).getText().toString());
    }
}
