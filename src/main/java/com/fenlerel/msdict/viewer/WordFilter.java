/*
 * Filters the entries of a ResultSource on the Handler of the thread that created it, which must
 * have a Looper. A FilterTask scans entries in batches of up to 100, reposting itself after 10 ms.
 * It stops after each match until resumeFilter or scheduleFilter restarts it. Matching source
 * indices collect in matches, which getSourceIndex and getMatchCount expose while a task exists.
 * Changing the query or mode, cancelling or starting again discards the task and its results.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.index.TextMatch;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.msdict.viewer.text.SpanFormatter;

import java.util.Vector;

public class WordFilter {
    public interface ResultSource {
        public int getSourceSize();
        public String getEntryText(int index);
        public String getKeyWord(int index);
        public TrieDictionary getDictionary();
        public String getFilterKey();
    }

    public interface FilterListener {
        public void onMatchFound();
        public void onFilterFinished();
    }

    /**
     * Source indices of matching entries in ascending scan order; position i in the filtered list
     * maps to matches.get(i).
     */
    Vector<Integer> matches = new Vector<Integer>();
    Handler handler = new Handler();

    /**
     * position is the next source index to examine; it only moves forward.
     */
    class FilterTask implements Runnable {
        String word;
        int position = 0;

        public FilterTask(String word) {
            this.word = word;
        }

        boolean isDone() {
            return position >= source.getSourceSize();
        }

        /**
         * Jumping to the end makes isDone true without scanning further, so the partial results
         * stay while resume calls become no-ops.
         */
        void syncPosition() {
            position = source.getSourceSize();
        }

        public void run() {
            if (isDone()) {
                return;
            }
            // process at most 100 entries per pass
            int counter = position + 100;
            while (position < counter) {
                String text = source.getEntryText(position);
                text = SpanFormatter.stripUnsupported(text);
                // A null text stops the scan without reposting and without calling
                // onFilterFinished.
                if (text == null) {
                    return;
                }
                boolean isMatched = false;
                // With a query set, only entries whose keyword equals it are tested; the rest
                // count as non-matches.
                if (query == null || query.equals(source.getKeyWord(position))) {
                    switch (filterMode) {
                        case 1:
                            isMatched = TextMatch.containsMatch(text, word);
                            break;
                        case 2:
                            isMatched = TextMatch.matchWithFilter(text, word
                                    , source.getDictionary(), source.getFilterKey());
                            break;
                        case 3:
                            isMatched = TextMatch.matchesPattern(text, word);
                            break;
                        default:
                            throw new RuntimeException("Invalid fiter Mode");
                    }
                }

                // After a match the task returns without reposting. Scanning continues only when
                // scheduleFilter or resumeFilter posts it again, starting at the following entry.
                if (isMatched) {
                    matches.add(position);
                    position++;
                    listener.onMatchFound();
                    return;
                } else {
                    position++;
                    if (isDone()) {
                        listener.onFilterFinished();
                        return;
                    }
                }
            }
            handler.postDelayed(this, 10);
        }
    }

    public WordFilter(ResultSource source, FilterListener listener, int filterMode) {
        this.source = source;
        this.listener = listener;
        this.filterMode = filterMode;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Setting the same mode keeps the current results. A different mode drops the task, so
     * getMatchCount returns -1 until startFilter runs.
     */
    public void setFilterMode(int filterMode) {
        if(this.filterMode == filterMode) {return;}
        this.filterMode = filterMode;
        matches.clear();
        if (filterTask != null) {
            handler.removeCallbacks(filterTask);
        }
        filterTask = null;
    }

    public void setQuery(String query) {
        this.query = query;
        matches.clear();
        if (filterTask != null) {
            handler.removeCallbacks(filterTask);
        }
        filterTask = null;
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Without a task the list is unfiltered and the index maps to itself.
     */
    public int getSourceIndex(int index) {
        if (filterTask != null) {
            return matches.get(index);
        }

        return index;
    }

    /**
     * A later call cancels a pending or running task before anything else, so only the last word
     * is scanned.
     */
    public void startFilter(String word) {
        word = word.trim();
        if (filterTask != null) {
            handler.removeCallbacks(filterTask);
            filterTask = null;
        }
        // Nothing to filter: an empty word with no query, or mode 3 with a plain "*" after
        // trimming. No task is created, so counts return -1 and indices map to themselves.
        if ((query == null && word.length() == 0)
        || (filterMode == 3 && word.equals("*"))
           ) {
            listener.onMatchFound();
            listener.onFilterFinished();
            return;
        }
        this.matches.removeAllElements();
        listener.onMatchFound();
        filterTask = new FilterTask(word);
        // The 500 ms delay lets rapid successive calls replace the pending task before any
        // scanning starts.
        handler.postDelayed(filterTask, 500);
    }

    /**
     * Returns -1 to mean "no filter active", as distinct from an active filter with zero matches.
     */
    public int getMatchCount() {
        if (filterTask != null) {
            return matches.size();
        }
        return -1;
    }

    /**
     * Returns false when there is no task or it has finished, so callers can tell whether scanning
     * resumed.
     */
    public boolean scheduleFilter(int delay) {
        if (filterTask != null && !filterTask.isDone()) {
            handler.removeCallbacks(filterTask);
            handler.postDelayed(filterTask, delay);
            return true;
        }
        return false;
    }

    public String getTaskQuery() {

        return filterTask != null ? filterTask.word : null;
    }

    public boolean resumeFilter() {
        return scheduleFilter(0);
    }

    public void cancelFilter() {
        if (this.filterTask != null) {
            handler.removeCallbacks(filterTask);
            this.matches.removeAllElements();
            filterTask = null;
            listener.onMatchFound();
            listener.onFilterFinished();
        }
    }

    /**
     * Unlike cancelFilter, this keeps the task and its matches. Results stay readable, but
     * isFiltering turns false and resuming does nothing.
     */
    public void pauseFilter() {
        if (this.filterTask != null) {
            handler.removeCallbacks(filterTask);
            filterTask.syncPosition();
            listener.onFilterFinished();
        }
    }

    public boolean isFiltering() {
        return (filterTask != null && !filterTask.isDone());
    }

    ResultSource source;
    FilterListener listener;
    FilterTask filterTask;
    int filterMode;
    /**
     * A null query means every entry is tested.
     */
    String query = null;
}
