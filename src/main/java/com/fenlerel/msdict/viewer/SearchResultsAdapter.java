/*
 * Backs the search result list: each item row maps to an entry index of the current QueryState,
 * optionally narrowed by a WordFilter (modes 1 to 3) or a FullTextFilter (mode 4), with ad rows
 * interleaved when adsEnabled is set. getCount, getItemViewType, getItem and getView each
 * translate a list position by accounting for header, searching and ad rows, so they must agree on
 * one layout. QueryState reads entries from the DictionaryManager and, when its dictionary is not
 * the current one, queues a QueryTask whose callbacks refresh the list and resume the waiting
 * filter. AdManager callbacks also trigger refreshes.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdHolder;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.text.SpanFormatter;

public class SearchResultsAdapter extends TextViewerFragment.MenuAdapter implements AdManager.AdCallback {

    /**
     * Global switch read by isAdPosition and adCountBefore; when false the list has no ad rows.
     */
    public static boolean adsEnabled;
    FullTextFilter fullTextFilter;
    protected Activity hostActivity;
    WordFilter filter;
    /**
     * Null until setQuery gets a non-null text; getCount returns 0 while it is null.
     */
    QueryState query = null;
    /**
     * Set when a filter finishes with zero positions, which turns the list into a single
     * no-results row.
     */
    public boolean noResults = false;

    public SearchResultsAdapter() {
        AdManager.getInstance().setCallback(this);
    }

    /**
     * Refreshes directly when AdPermissions allows it, otherwise posts the refresh to the host
     * activity's UI thread; with no activity set nothing happens.
     */
    private void notifyDataSetChangedSafely() {
        if (AdPermissions.isAllowed()) {
            notifyDataSetChanged();
        } else if (hostActivity != null){
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public Activity getActivity() {
        return hostActivity;
    }

    public void setActivity(Activity act) {
        hostActivity = act;
    }

    @Override
    public void onAdReady(Context context, String adNetworkName, String adPlacementName, Bitmap icon, int adIndex) {
        notifyDataSetChangedSafely();
    }

    @Override
    public void onAdFailed(Context context) {
        NativeAdHolder.getInstance().setAdMobInstallAd(null);
        NativeAdHolder.getInstance().setAdMobContentAd(null);

        notifyDataSetChangedSafely();
    }

    /**
     * Result source for one dictionary name; reads return null or 0 while that dictionary is not
     * the manager's current one, and queue a load instead.
     */
    public class QueryState implements WordFilter.ResultSource {
        String text;
        /**
         * Entry count from the manager's getStoreVersion; -1 until read.
         */
        int cachedCount = -1;
        boolean reloadPending = false;
        /**
         * Pending load task, cleared when it decodes; ensureOpen checks it so the same dictionary
         * is not queued twice.
         */
        QueryTask listener;

        public QueryState(String text) {
            super();
            this.text = text;
        }

        class QueryTask extends ErrorHandlingCallback {

            boolean failed = false;

            QueryTask(String dictName) {
                super(dictName);
            }

            /**
             * Runs when the load completes: fills the count if still unknown, refreshes and
             * resumes the waiting filter unless the last attempt failed, then clears the failure
             * flag before the next load.
             */
            @Override
            public void createDecoder() {
                listener = null;
                if (cachedCount < 0)
                    cachedCount = DictionaryManager.getInstance(getContext2()).getStoreVersion();
                if (!failed)
                    onPause2();
                failed = false;
                super.createDecoder();
            }

            String getName() {
                return getDictName();
            }

            @Override
            public void onCancel() {
                notifyDataSetChanged();
            }

            @Override
            public void onPause2() {
                // Resumes the word filter when there is one, otherwise lets the full-text filter
                // resume its own word filter.
                notifyDataSetChanged();
                WordFilter filter = getFilter();
                if (filter != null)
                    filter.resumeFilter();
                else if (fullTextFilter != null)
                    fullTextFilter.notifyResults();
            }

            @Override
            public void handleError2(Throwable error) {
                // The failure flag makes the next createDecoder skip the refresh and resume, and
                // the word filter is paused meanwhile.
                failed = true;
                if (getFilter() != null) {
                    getFilter().pauseFilter();
                }
                super.handleError2(error);
            }

            @Override
            protected Context getContext2() {
                return SearchResultsAdapter.this.getActivity();
            }
        }

        @Override
        public int getSourceSize() {
            // Returns 0 while a load is pending; the count is cached only once the dictionary is
            // current.
            if (cachedCount < 0) {
                if (ensureOpen(false)) {
                    return 0;
                }
                cachedCount =
                        DictionaryManager.getInstance(getActivity()).getStoreVersion();
            }
            return cachedCount;
        }

        @Override
        public String getEntryText(int index) {
            if (ensureOpen(false)) {
                return null;
            }
            String entryText =
                    DictionaryManager.getInstance(getActivity())
                            .getDictionaryPathAt(index);
            // A null lookup from an open dictionary forces a reload request.
            if (entryText == null) {
                ensureOpen(true);
            }
            return entryText;
        }

        @Override
        public String getKeyWord(int index) {
            if (ensureOpen(false)) {
                return null;
            }
            String keyword =
                    DictionaryManager.getInstance(getActivity())
                            .getDictionaryLabel(index);
            if (keyword == null) {
                ensureOpen(true);
            }
            return keyword;
        }

        /**
         * Returns false only when reload is false and the manager's current name equals the query
         * text. Otherwise it keeps an existing task for the same name, or dequeues one for another
         * name and queues a new QueryTask, and returns true so callers treat the data as not
         * ready.
         */
        boolean ensureOpen(boolean reload) {
            DictionaryManager manager = DictionaryManager.getInstance(getActivity());
            if (!reload && getQuery().equals(manager.getCurrentName())) {
                return false;
            }
            if (listener != null) {
                if (listener.getName().equals(text))
                    return true;
                manager.dequeueTask(listener);
            }
            listener = new QueryTask(text);
            manager.enqueueTask(listener);
            return true;
        }

        @Override
        public TrieDictionary getDictionary() {
            return DictionaryManager.getInstance(getActivity()).getStoreInfo();
        }

        @Override
        public String getFilterKey() {
            return DictionaryManager.getInstance(getActivity()).getStoreUrl();
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Replaces the query state and cancels any word filter; a full-text filter is left as it is.
     */
    public void setQuery(String query) {
        this.query = null;
        noResults = false;
        if (filter != null) {
            filter.cancelFilter();
            filter = null;
        }
        if (query != null) {
            this.query = new QueryState(query);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public String getQuery() {
        if (query == null) {
            return null;
        }
        return query.getText();
    }

    public void applyQueryToFilter(String query) {
        if (getFilter() != null) {
            getFilter().setQuery(query);
        }
    }

    /**
     * Ads fall on every non-zero multiple of this position, plus position 4.
     */
    private static final int EVERY_N_ART = 30;

    // Filter mode handled by the full text filter; modes 1 to 3 belong to the word filter.
    private static final int FILTER_FULLTEXT = 4;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEARCHING = 1;
    private static final int TYPE_MATCHED_HEADER = 2;
    private static final int TYPE_SUGGESTIONS_HEADER = 3;
    private static final int TYPE_AD = 4;
    private static final int TYPE_NO_RESULTS = 5;

    public boolean isAdPosition(int position) {
        if (!adsEnabled) {
            return false;
        }

        if (position == 4) {
            return true;
        }

        // With ads on, positions 4, 30 and 60 are ads while 0 and 29 are not.
        return position != 0 && position % (EVERY_N_ART) == 0;
    }

    /**
     * Counts ad rows at positions below the given one: the multiples of 30 below it, plus one for
     * position 4 once past it. For 60 that is 2 - 1 + 1 = 2 (rows 4 and 30); for 10 it is 1; for 4
     * it is 0.
     */
    public int adCountBefore(int position) {
        if (!adsEnabled) {
            return 0;
        }

        int countBefore = 0;
        countBefore = position / (EVERY_N_ART);

        if (position != 0 && position % (EVERY_N_ART) == 0) {
            countBefore -= 1;
        }

        if (position > 4) {
            countBefore += 1;
        }
        return countBefore;
    }

    public QueryState getQueryState() {
        return query;
    }

    /**
     * Go direct to a filter mode. When appropriate, this creates a word
     * filter, creates a full text search, or clears the filter in favor of
     * just the unfiltered query source.
     */
    public void setFilterMode(int mode) {
        if (getFilterMode() == mode) {
            return;
        }
        // Modes 1 to 3 reuse an existing word filter by switching its mode; mode 4 drops the word
        // filter and creates an empty full-text filter that waits for applyFilterText; -1 removes
        // both. Any other value throws.
        switch (mode) {
            case 1:
            case 2:
            case 3:
                if (fullTextFilter != null) {
                    fullTextFilter.stopSearch();
                    fullTextFilter = null;
                }
                if (filter == null) {
                    filter = new WordFilter(query, filterListener, mode);
                } else {
                    filter.setFilterMode(mode);
                }
                break;
            case FILTER_FULLTEXT:
                releaseFilter();
                fullTextFilter = new FullTextFilter(this);
                break;
            case -1:
                if (fullTextFilter != null) {
                    fullTextFilter.stopSearch();
                    fullTextFilter = null;
                }
                releaseFilter();
                break;
            default:
                throw new RuntimeException("Unknown filtering mode");
        }
        notifyDataSetChanged();
    }

    public int getFilterMode() {
        if (fullTextFilter != null) {
            return FILTER_FULLTEXT;
        }
        if (filter != null) {
            return filter.getFilterMode();
        }
        return -1;
    }

    public String getFilterWord() {
        return getFilter() != null ? getFilter().getQuery() : null;
    }

    public boolean isNoResults() {
        return noResults;
    }

    @Override
    public int getCount() {
        if (noResults) {
            return 1;
        }
        if (query == null) {
            return 0;
        }

        int filteredCount = 0;
        int adCount = 0;

        int unFilteredCount = 0;

        // Full-text rows are the matches, one header when any match exists, a second header when
        // both pinned and unpinned matches exist, and a searching row while work is pending, plus
        // the ads before the match count. With 5 matches, 2 pinned, work pending and ads on: 5 + 1
        // + 1 + 1 + adCountBefore(5) = 1, giving 9.
        if (getFilterMode() == FILTER_FULLTEXT) {
            filteredCount = fullTextFilter.getMatchCount();

            if (filteredCount > 0) {
                filteredCount++;
            }
            if (fullTextFilter.getPinnedCount() > 0 && fullTextFilter.getMatchCount() > fullTextFilter.getPinnedCount()) {
                filteredCount++;
            }

            if (fullTextFilter.hasPendingWork()) {
                filteredCount++;
            }
            unFilteredCount = fullTextFilter.getMatchCount();
            adCount = adCountBefore(unFilteredCount);
        } else if (filter == null || filter.getMatchCount() < 0) {
            filteredCount = query.getSourceSize();
            adCount = adCountBefore(filteredCount);
        } else {
            filteredCount = filter.getMatchCount();
            if (filter.isFiltering()) {
                filteredCount++;
            }

            unFilteredCount = filter.getMatchCount();
            adCount = adCountBefore(unFilteredCount);
        }

        return filteredCount + adCount;
    }

    /**
     * Returns a link made of the query text, a '?', and a location written with method 1 for the
     * entry index behind this position.
     */
    @Override
    public Object getItem(int position) {
        int index;
        if (getFilterMode() == FILTER_FULLTEXT) {
            // Skips the header at position 0, removes ads before the position, then skips the
            // suggestions header once past the pinned block.
            if (position > 0) {
                position--;
            }
            position = position - adCountBefore(position);

            if (fullTextFilter.getPinnedCount() > 0) {
                if (position > fullTextFilter.getPinnedCount()) {
                    position--;
                }
            }
            index = fullTextFilter.getMatchAt(position);
        } else if (getFilterMode() != -1) {
            position = position - adCountBefore(position);
            index = filter.getSourceIndex(position);
        } else {
            index = position - adCountBefore(position);
        }
        DictLocationWriter loc = new DictLocationWriter();
        loc.setMethod((byte) 1);
        loc.setIndex(index);
        return getQuery() + '?' + loc.toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (noResults) {
            return TYPE_NO_RESULTS;
        }
        // With pinned matches, position 0 is the matches header and later positions shift down by
        // one. The suggestions header sits right after the pinned rows and their ads unless that
        // slot is an ad, and the row after the last match is the searching row.
        if (fullTextFilter != null) {
            if (fullTextFilter.getPinnedCount() > 0) {
                if (position == 0) {
                    return TYPE_MATCHED_HEADER;
                }
                position--;
            }
            if (fullTextFilter.getMatchCount() > fullTextFilter.getPinnedCount()) {
                int adCount = adCountBefore(position);
                if (!isAdPosition(position) && fullTextFilter.getPinnedCount() + adCount == position) {
                    return TYPE_SUGGESTIONS_HEADER;
                }
                if (position > fullTextFilter.getPinnedCount() + adCount) {
                    position--;
                }
            }
            if (fullTextFilter.getMatchCount() == position) {
                return TYPE_SEARCHING;
            }
        }
        if (isAdPosition(position)) {
            return TYPE_AD;
        }
        // The word filter's searching row comes right after its matches and the ads before them.
        if (filter != null && filter.getMatchCount() + adCountBefore(filter.getMatchCount()) == position) {
            return TYPE_SEARCHING;
        }
        return TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        if (viewType == TYPE_NO_RESULTS) {
            return convertView == null ?
                    View.inflate(parent.getContext(), AppResources.Layouts.no_matches, null) :
                    convertView;
        } else if (viewType == TYPE_SEARCHING) {
            return convertView == null ?
                    View.inflate(parent.getContext(), AppResources.Layouts.searching, null) :
                    convertView;
        } else if (viewType == TYPE_MATCHED_HEADER) {
            return convertView == null ?
                    View.inflate(parent.getContext(), AppResources.Layouts.header_matches, null) :
                    convertView;
        } else if (viewType == TYPE_SUGGESTIONS_HEADER) {
            return convertView == null ?
                    View.inflate(parent.getContext(), AppResources.Layouts.header_suggestions, null) :
                    convertView;
        } else if (viewType == TYPE_AD) {
            String adType = AdManager.getInstance().getAdType(parent.getContext());

            // A recycled ad view is reused only when its tag equals the current ad type; otherwise
            // a new one is built, sized in dp from the list width and the ad height dimension.
            if (convertView == null ||
                    convertView.getTag() == null || !convertView.getTag().equals(adType)) {

                int width = (int) DisplayUtils.pxToDp(parent.getMeasuredWidth());
                int height = (int) DisplayUtils.pxToDp(hostActivity.getResources()
                        .getDimension(AppResources.Dimens.listAdHeight));

                convertView = AdManager.getInstance().getAdView(parent.getContext(), width, height);
                convertView.setTag(adType);
            }

            return convertView;
        }

        View h = super.getView(position, convertView, parent);

        ImageView markView = (ImageView) h.findViewById(AppResources.ViewIds.icon);
        TextView textView = (TextView) h.findViewById(AppResources.ViewIds.text);

        int index;
        // Full-text mode drops the header row, then the suggestions header when past the pinned
        // rows and their ads, then the ads themselves.
        if (getFilterMode() == FILTER_FULLTEXT) {
            position--;
            int adCount = adCountBefore(position);
            if (fullTextFilter.getPinnedCount() > 0 && position > fullTextFilter.getPinnedCount() + adCount) {
                position--;
            }
            position = position - adCount;
            index = fullTextFilter.getMatchAt(position);
        } else if (getFilterMode() != -1) {
            position = position - adCountBefore(position);
            index = filter.getSourceIndex(position);
        } else {
            index = position - adCountBefore(position);
        }

        String keyword = query.getEntryText(index);

        if (keyword != null) {
            Spannable spann = SpanFormatter.toSpannable(keyword,
                    MSDictApp.getSymbolTypeface(hostActivity));

            // Dark theme adds a white colour span over the whole entry text.
            if (BaseThemedActivity.isDarkTheme(getActivity())) {
                spann.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spann.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spann);
        } else {
            textView.setText(null);
        }

        return h;
    }

    @Override
    public int getViewTypeCount() {
        // One per TYPE_ constant, 0 to 5.
        return 6;
    }

    /**
     * Return the current filter text for this filter.
     *
     * The full text filter provides a different filter text.
     */
    public String getCurrentText() {
        if (fullTextFilter != null) {
            return fullTextFilter.getFilterText();
        }
        if (getFilter() != null) {
            return getFilter().getTaskQuery();
        }
        return null;
    }

    public WordFilter getFilter() {
        return filter;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the trailing searching row is disabled, and only while its filter is still working.
        int mode = getFilterMode();
        if (mode != -1) {
            if (mode == FILTER_FULLTEXT) {
                if (fullTextFilter.hasPendingWork() && position + 1 == getCount()) {
                    return false;
                }
            } else {
                if (filter.isFiltering() && position + 1 == getCount()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Listener of the word filter; FullTextFilter also forwards its completion here.
     */
    final WordFilter.FilterListener filterListener = new WordFilter.FilterListener() {

        @Override
        public void onMatchFound() {
            if (filter != null) {
                filter.resumeFilter();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onFilterFinished() {
            // noResults makes getCount return the single no-results row.
            noResults = (getTotalPositions() == 0);
            notifyDataSetChanged();
        }

    };

    /**
     * Like getCount without header and searching rows: the entries plus the ad rows before them.
     */
    public int getTotalPositions() {
        int unFilteredCount = 0;
        int adCount = 0;
        if (query != null) {
            if (getFilterMode() == FILTER_FULLTEXT) {
                unFilteredCount = fullTextFilter.getMatchCount();
                adCount = adCountBefore(unFilteredCount);
            } else if (filter == null || filter.getMatchCount() < 0) {
                unFilteredCount = query.getSourceSize();
                adCount = adCountBefore(unFilteredCount);
            } else {
                int filteredCount = filter.getMatchCount();
                unFilteredCount = filter.getMatchCount();
                adCount = adCountBefore(unFilteredCount);
                return filteredCount + adCount;
            }
        }

        return unFilteredCount + adCount;
    }

    /**
     * Returns false when no filter is active, and the text is then not used.
     */
    public boolean applyFilterText(String filterText) {
        if (getFilter() != null) {
            noResults = false;
            getFilter().startFilter(filterText);
            return true;
        } else if (fullTextFilter != null) {
            noResults = false;
            fullTextFilter.startSearch(filterText);
            return true;
        }
        return false;
    }

    /**
     * The field is cleared before cancelFilter runs, so getFilter already returns null during
     * cancellation.
     */
    protected void releaseFilter() {
        WordFilter ad = filter;
        filter = null;
        noResults = false;
        if (ad != null)
            ad.cancelFilter();
    }

}
