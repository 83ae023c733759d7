package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenlerel.AppConstants;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.InflatingDecoder;
import com.fenlerel.msdict.index.TextMatch;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.msdict.index.storage.FileRecordSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job E5: WordFilter over the sample dictionary's headwords (Apple, apple, Banana, cherry, pear, zebra). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // engine code only: the app class is not needed
public class WordFilterTest {

    /**
     * Opens the sample dictionary afresh for every call, so no filter state is shared between
     * modes.
     */
    private List<Integer> filter(int mode, String word) throws Exception {
        DictionaryReader reader = new DictionaryReader(InflatingDecoder::new);
        reader.open(new FileRecordSource(new File(getClass().getResource("/sample.dict").toURI())));
        reader.matchBytes("a".getBytes("UTF-8"), false, new AppConstants());
        WordFilter.ResultSource source = new WordFilter.ResultSource() {
            public int getSourceSize() { return reader.getIndexSize(); }
            public String getEntryText(int index) {
                try {
                    return reader.readWord(index);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            public String getKeyWord(int index) { return null; }
            public TrieDictionary getDictionary() { return reader.getIndexBlock(); }
            public String getFilterKey() { return reader.getCharset(); }
        };
        // The one-slot array lets the listener reach the filter that is built in the same
        // statement.
        WordFilter[] filter = new WordFilter[1];
        filter[0] = new WordFilter(source, new WordFilter.FilterListener() {
            // Resuming at every match lets a single run collect all of them.
            public void onMatchFound() { filter[0].resumeFilter(); }
            public void onFilterFinished() { }
        }, mode);
        filter[0].startFilter(word);
        // Runs 2 s of queued main-looper work before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < filter[0].getMatchCount(); i++) found.add(filter[0].getSourceIndex(i));
        return found;
    }

    @Test
    public void filtersFuzzyCollatedAndWildcard() throws Exception {
        // Indexes follow the class comment: Apple 0, apple 1, Banana 2, cherry 3, pear 4, zebra 5.
        assertEquals(Arrays.asList(3), filter(1, "chery"));
        assertEquals(Arrays.asList(3), filter(2, "CHER"));
        // "?" stands for exactly one character, so both Apples match but nothing else does.
        assertEquals(Arrays.asList(0, 1), filter(3, "?pple"));
        assertEquals(Arrays.asList(5), filter(3, "Z*"));
    }

    @Test
    public void foldsCaseAndMatchesSingleSectionTrie() {
        assertTrue(TextMatch.matchTerms("Zebra", "zebra"));
        assertTrue(TextMatch.matchTerms("À la", "à la"));
        assertTrue(TextMatch.matchTerms("Été", "été"));
        assertTrue(TextMatch.matchWithFilter("a small red fruit", "red", new TrieDictionary(), "UTF-8"));
    }
}
