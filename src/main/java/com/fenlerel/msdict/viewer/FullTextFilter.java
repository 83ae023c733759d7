/*
 * Runs a full-text search for one SearchResultsAdapter and keeps the matching entry indexes in
 * matchedPositions, whose first pinnedCount entries sit ahead of the rest. startSearch stops any
 * earlier search, clears the list and enqueues a FullTextTask on the DictionaryManager. The task's
 * onRequest pins indexes read from the returned markup, and its onProgress scans blocks of entries
 * with TextMatch and appends unpinned matches. Once the task's createDecoder runs, a WordFilter
 * over the same query state is started for texts of two or more characters, and adapterListener
 * copies its results in as unpinned matches. Changes are pushed to the owner through
 * notifyDataSetChanged, and the owner reads the list through getMatchCount, getMatchAt and
 * getPinnedCount.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.index.TextMatch;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;

import java.util.Vector;

public class FullTextFilter {

    /**
     * Word filter started after the query decodes; null before that, after it finishes and after
     * stopSearch, and read by hasPendingWork.
     */
    protected WordFilter resultsAdapter;
    protected SearchResultsAdapter owner;
    /**
     * Queued full-text task, cleared by its own createDecoder or by stopSearch, so a non-null
     * value means the query is still pending.
     */
    protected ErrorHandlingCallback dictionaryQuery;
    protected String filterText;
    /**
     * Next result of resultsAdapter to copy into matchedPositions; reset to 0 whenever a new word
     * filter starts.
     */
    protected int scanIndex;
    protected int pinnedCount;

    FullTextFilter(SearchResultsAdapter owner) {
        this.owner = owner;
    }

    /**
     * Source indexes in display order with no duplicates: pinned indexes first, then unpinned ones
     * in the order they were found.
     */
    Vector<Integer> matchedPositions = new Vector<Integer>();

    /**
     * The task name is the dictionary text, a '?', and a location written with method 3 that
     * carries the filter text.
     */
    static String buildQueryString(String dict, String filterText) {
        DictLocationWriter writer = new DictLocationWriter();
        writer.setMethod((byte) 3);
        writer.setText(filterText);
        return dict + '?' + writer.toString();
    }

    void stopSearch() {
        DictionaryManager.getInstance(owner.getActivity()).dequeueTask(dictionaryQuery);
        dictionaryQuery = null;
        if (resultsAdapter != null) {
            resultsAdapter.cancelFilter();
            resultsAdapter = null;
        }
    }

    /**
     * Checks at most 1000 entries from indexFrom, clipped to the source size: from 2500 with 3000
     * entries it scans 2500 to 2999. A null entry text, which the query state returns while its
     * dictionary is not the current one, ends the block early.
     */
    void scanRange(int indexFrom) {
        int indexTo = indexFrom + 1000;
        if (indexTo > owner.getQueryState().getSourceSize()) {
            indexTo = owner.getQueryState().getSourceSize();
        }
        int i = indexFrom;

        while (i < indexTo) {
            String key = owner.getQueryState().getEntryText(i);
            if (key == null) {
                break;
            }
            if (TextMatch.matchWithFilter(key, filterText, owner.getQueryState().getDictionary(), owner.getQueryState().getFilterKey())) {
                addMatch(i, false);
            }
            i++;
        }
        owner.notifyDataSetChanged();
    }

    /**
     * acceptable marks a pinned match. A repeated index that is unpinned is moved to the end of
     * the pinned block, e.g. [7,3,9] with one pinned and addMatch(9, true) gives [7,9,3] with two
     * pinned; any other repeat changes nothing. A new pinned index goes to the end of the pinned
     * block, a new unpinned one to the end of the list.
     */
    void addMatch(int index, boolean acceptable) {
        for (int ix = 0; ix < getMatchCount(); ix++) {
            if (matchedPositions.get(ix).intValue() == index) {
                if (acceptable && ix >= pinnedCount) {
                    matchedPositions.remove(ix);
                    matchedPositions.insertElementAt(index, pinnedCount++);
                    owner.notifyDataSetChanged();
                }
                return;
            }
        }

        if (acceptable) {
            matchedPositions.insertElementAt(index, pinnedCount++);
        } else {
            matchedPositions.add(Integer.valueOf(index));
        }
        owner.notifyDataSetChanged();
    }

    /**
     * Descends up to two levels depending on the node types, then for each sibling takes a
     * reference from attribute 1 of its first child, drops its first character, parses the rest as
     * a location and pins that index.
     */
    void scanNodes(MarkupNode m) {
        if (m.getNodeType() == 0)
            m = m.getFirstChild();
        if (m.getNodeType() == 8)
            m = m.getFirstChild();
        while (m != null) {
            String markupRef = m.getFirstChild().getAttribute(1);
            String url = markupRef.substring(1);
            DictLocation loc = DictLocation.parse(url);
            int index = loc.getIndex();
            addMatch(index, true);
            m = m.getNextSibling();
        }
    }

    /**
     * Drains every new word-filter result as an unpinned match and asks the filter to continue
     * after 100; on completion the filter is dropped and the owner's own filter listener is told.
     */
    protected final WordFilter.FilterListener adapterListener = new WordFilter.FilterListener() {

        @Override
        public void onMatchFound() {
            while (scanIndex < resultsAdapter.getMatchCount()) {
                int index = resultsAdapter.getSourceIndex(scanIndex++);
                addMatch(index, false);
            }
            owner.notifyDataSetChanged();
            if (resultsAdapter != null)
                resultsAdapter.scheduleFilter(100);
        }

        @Override
        public void onFilterFinished() {
            resultsAdapter = null;
            owner.notifyDataSetChanged();
            owner.filterListener.onFilterFinished();
        }

    };

    protected class FullTextTask extends ErrorHandlingCallback {

        public FullTextTask(String dict, String filterText) {
            super(buildQueryString(dict, filterText));
        }

        /**
         * Clears the pending query only if this task is still the current one, so a task from an
         * earlier search cannot clear a newer one. The word filter runs in mode 1 when nothing was
         * matched yet, otherwise in mode 2.
         */
        @Override
        public void createDecoder() {
            super.createDecoder();
            if (dictionaryQuery == this)
                dictionaryQuery = null;
            owner.notifyDataSetChanged();
            if (filterText.length() < 2) {
                return;
            }
            scanIndex = 0;
            resultsAdapter = new WordFilter(owner.getQueryState(), adapterListener, getMatchCount() == 0 ? 1 : 2);
            resultsAdapter.startFilter(filterText);
        }

        @Override
        public void onProgress(int progress) {
            // progress is the start index of the next block to scan.
            scanRange(progress);
        }

        @Override
        public void findFont(String postscriptName) {
        }

        @Override
        public void onRequest(String url, MarkupNode document, String requestUrl) {
            scanNodes(document);
        }

        @Override
        protected Context getContext2() {
            if (owner != null)
                return owner.getActivity();
            return null;
        }
    }

    /**
     * Matches and the pinned count are reset before enqueuing, so the list starts empty for the
     * new query; a null searchFor only stops and clears.
     */
    public void startSearch(String searchFor) {
        stopSearch();
        this.filterText = searchFor;
        matchedPositions.clear();
        owner.notifyDataSetChanged();
        pinnedCount = 0;
        if (filterText != null) {
            dictionaryQuery = new FullTextTask(owner.getQueryState().getText(), filterText);
            DictionaryManager dictManager = DictionaryManager.getInstance(owner.getActivity());
            dictManager.enqueueTask(dictionaryQuery);
        }
    }

    int getMatchCount() {
        return matchedPositions.size();
    }

    int getMatchAt(int pos) {
        return matchedPositions.get(pos);
    }

    public String getFilterText() {
        return filterText;
    }

    void notifyResults() {
        if (resultsAdapter != null) {
            resultsAdapter.resumeFilter();
        }
    }

    /**
     * The owner shows a trailing searching row and disables it while this is true.
     */
    boolean hasPendingWork() {
        if (dictionaryQuery != null) {
            return true;
        }
        if (resultsAdapter != null && resultsAdapter.isFiltering()) {
            return true;
        }
        return false;
    }

    int getPinnedCount() {
        return pinnedCount;
    }

}
