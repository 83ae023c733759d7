package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Y1-Y3: search suggestions, process text, external intents, dictionary enumeration, speech and OCR search. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * Read only after setUp has run, so every test's app is the one from the current Robolectric
     * environment.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must run before any engine is opened, because the engine opened next reads
        // its dictionary from the server.
        SampleServers.start();
        // Drops the engine before the first lookup, so this test's first getInstance cannot return
        // an engine left by an earlier test.
        freshEngine();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Each job starts in a fresh process on a device, with no engine yet; Robolectric keeps the app's statics
     * from test to test, so the engine of an earlier test (maybe opened before the server ran) is dropped.
     */
    static void freshEngine() throws Exception {
        // The field is static, so the target object passed to set below is null.
        java.lang.reflect.Field instance = DictionaryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Asks for suggestions as the search UI does, from a binder thread, while the main looper runs the engine. */
    static List<String> suggest(String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Cursor> result = new AtomicReference<>();
        Uri uri = Uri.parse("content://" + app.getPackageName() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + text);
        // The query blocks its own thread, so it runs off the main thread while the loop below
        // idles the main looper it waits on.
        Thread binder = new Thread(() -> result.set(app.getContentResolver().query(uri, null, null, null, null)));
        binder.start();
        // Gives up after 10 s. A query still running by then leaves result null, and the test
        // fails on the cursor.
        long end = System.currentTimeMillis() + 10000;
        while (binder.isAlive() && System.currentTimeMillis() < end) {
            // Runs the work the provider posted to the main looper. The sleep then lets the binder
            // thread post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Cursor c = result.get();
        List<String> rows = new ArrayList<>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) { // a client's cursor starts before its rows
            // Column 0 is skipped. Columns 1 to 3 are joined with '|', e.g.
            // "apple|<label>|<key>?idx=0".
            rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        }
        c.close();
        return rows;
    }

    @Test
    public void suggestionsQueryListsMatchingHeadwords() throws Exception {
        List<String> rows = suggest("ap");
        // Read after suggest, which has already brought the engine up.
        String key = DictionaryManager.getInstance(app).getDictionaries()[0].getKey();
        String label = DictionaryManager.getInstance(app).getSourceLabel();
        assertEquals(Arrays.asList("apple|" + label + "|" + key + "?idx=0"), rows); // Apple and apple fold into one
    }

    @Test
    public void pickedSuggestionShowsItsArticle() throws Exception {
        // The third field is the suggestion's intent data.
        String data = suggest("z").get(0).split("\\|")[2]; // <dictKey>?idx=5
        showsArticle(new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(app, MainActivity.class), "zebra", "a striped animal"); // as the search dialog sends it (xml/searchable)
    }

    /**
     * MainActivity, started with the intent an entry point sends, shows the word's article: its headword and its text
     * (through tap to translate's lookup help's Continue, which comes at its first lookup only); then the user goes back
     * to the other app. Returns whether the help came.
     */
    static boolean showsArticle(Intent lookup, String word, String text) throws Exception {
        // The entry point must already have named MainActivity; this checks the intent before it
        // is used.
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, lookup).setup();
        MainActivity main = screen.get();
        // An array, so the lambda can set it.
        boolean[] help = {false};
        UserDataJobsTest.waitFor(word + "'s article", () -> {
            // Looked up again on each poll, because the help dialog may come only after an earlier
            // poll.
            TapToTranslateHelpDialog dialog = (TapToTranslateHelpDialog) main.getSupportFragmentManager().findFragmentByTag(TapToTranslateHelpDialog.TAG);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                help[0] = true;
                dialog.getDialog().findViewById(R.id.buttonContinue).performClick();
            }
            ArticleView article = ContentJobsTest.currentArticle(main);
            return article != null && word.equals(UserDataJobsTest.text(main, R.id.title)) && article.getText().contains(text);
        });
        // Pausing then stopping is how the screen is left when the user goes back to the other
        // app.
        screen.pause().stop();
        return help[0];
    }

    @Test
    public void processTextOpensTheArticleOfAKnownWordElseTheSearch() throws Exception {
        // the check is synchronous (the activity finishes at once): before the index records are cached, the search
        Intent started = processText("zebra");
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("zebra", started.getStringExtra(SearchManager.QUERY));

        // freshEngine drops the engine this query opened, so the lookup below cannot rest on it.
        suggest("zebra"); // the app's use brings the records the lookup needs into the cache
        freshEngine();
        showsArticle(processText("zebra"), "zebra", "a striped animal");
        // An unknown word still gives the search intent, never an article.
        assertEquals(Intent.ACTION_SEARCH, processText("qwerty").getAction());
    }

    private static Intent processText(String text) {
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
        Activity a = Robolectric.buildActivity(ActionProcessTextActivity.class, intent).setup().get();
        // The activity finishes during setup, so what it started is already recorded.
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void externalDictionarySearchIsForwardedToMainActivity() {
        Uri data = Uri.parse("msdict:?apple");
        // The opaque URI carries the word after '?'. It must reach MainActivity unchanged, as the
        // assertion below checks.
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", data);
        Activity a = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data, started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void enumerateDictsAnswersWithThisAppsDictionary() throws Exception {
        AtomicReference<android.os.Bundle> extras = new AtomicReference<>();
        // An ordered broadcast. This last receiver reads the extras that earlier receivers added
        // to the result.
        app.sendOrderedBroadcast(new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"), null,
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        // With true, an empty bundle is made when no receiver added extras.
                        extras.set(getResultExtras(true));
                    }
                }, null, Activity.RESULT_OK, null, null);
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), extras.get().getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES").get(0));
        assertEquals(1, extras.get().getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS").size());
    }

    /** The launcher shortcut's intent (xml/shortcuts: its action to EulaActivity), through the accepted EULA: the activity it starts. */
    private <T extends Activity> T shortcut(String action, Class<T> target) {
        // The intent that EulaActivity starts once its EULA is accepted, not the shortcut's own
        // intent.
        Intent next = StartTest.accept(new Intent(action).setClass(app, EulaActivity.class));
        assertEquals(target.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(target, next).setup().get();
    }

    @Test
    public void speechResultGoesToMainSearch() {
        Activity a = shortcut("MIC", SpeechSearchActivity.class);
        Intent recognizer = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        // Results are not returned for the request. The recognizer fires this PendingIntent, and
        // its saved intent is what the app would receive.
        android.app.PendingIntent results = recognizer.getParcelableExtra(android.speech.RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        Intent sent = shadowOf(results).getSavedIntent();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void ocrLooksUpTheFirstRecognisedWord() {
        OcrCaptureActivity a = shortcut("CAM", OcrCaptureActivity.class);
        // The leading space and the second word check that only the first word is searched.
        a.onTextRecognized(" banana split"); // what the camera reads
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals("banana", started.getStringExtra(SearchManager.QUERY));
    }
}
