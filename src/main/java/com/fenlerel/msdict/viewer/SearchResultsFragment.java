/*
 * Hosts the search result list in a SearchResultsView and keeps the search text across recreation
 * through its arguments and saved state. onResume sets up the main activity's toolbar and reruns
 * the search when the adapter's current text differs from the stored one, through the activity in
 * multi-pane layouts or through the view otherwise. refresh opens the link of the list's second
 * row, registering a data set observer that retries on each change until it succeeds, and onStop
 * removes that observer. Menu items open more dictionaries or the no-ads offer and log analytics
 * events.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends TextViewerFragment {

    /**
     * Created in onCreateView; callers check the field or getView before using it.
     */
    private SearchResultsView resultsView;
    private String searchText;
    private int paddingLeft;
    private DataSetObserver adapterObserver;
    private boolean scopeBarVisible = false;
    private HomeFragment.NoAdsListener searchListener;

    /**
     * The values go into the arguments, which onCreate reads only when there is no saved state.
     */
    public static SearchResultsFragment newInstance(String pageText, int paddingLeft) {
        SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
        Bundle extras = new Bundle();
        extras.putString("searchText", pageText);
        extras.putInt("paddingLeft", paddingLeft);
        searchResultsFragment.setArguments(extras);
        return searchResultsFragment;
    }

    /**
     * Opens the link of row 1 once the list has at least two rows and returns whether it did;
     * returns false while there is no view.
     */
    private boolean openSingleResult() {
        MenuAdapter adapter = getAdapterIfViewReady();
        if (adapter != null) {
            int count = adapter.getCount();
            if (count > 1) {
                String history =
                        (String) adapter.getItem(1);
                ((MSDictApp.FragmentCallback) getActivity()).openLink(this, history);
                return true;
            }
        }
        return false;
    }

    /**
     * Refresh the list adapter to have a new FTS query
     *
     * @param searchText the word to search for
     */
    public void setSearchText(String searchText) {
        // Stored even without a view, so onResume or a later call can apply it.
        this.searchText = searchText;
        if (getView() == null)
            return;
        if (resultsView != null)
            resultsView.search(searchText);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (isAdded())
            getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void refresh() {
        if (openSingleResult())
            return;
        if (adapterObserver != null)
            return;
        // Only one observer is registered at a time; it unregisters itself after the first
        // successful open.
        adapterObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                if (openSingleResult()) {
                    if (getAdapterIfViewReady() != null) {
                        getAdapterIfViewReady().unregisterDataSetObserver(this);
                        adapterObserver = null;
                    }
                }
            }

            @Override
            public void onInvalidated() {
                // Drops the reference without unregistering, so a later refresh can register a new
                // observer.
                adapterObserver = null;
            }
        };
        getAdapterIfViewReady().registerDataSetObserver(adapterObserver);
    }

    /**
     * Changes the adapter's dictionary query, then reruns the stored search text against it; does
     * nothing before the view has an adapter.
     */
    public void setSearchQuery(String query) {
        if (resultsView != null && resultsView.getAdapter() != null) {
            resultsView.getAdapter().setQuery(query);
            setSearchText(searchText);
        }
    }

    /**
     * The flag is applied in onCreateView; once the view exists the bar is shown only when the
     * manager returns more than one dictionary, whatever the argument.
     */
    public void setScopeBarVisible(boolean visible) {
        scopeBarVisible = visible;

        if (getView() == null) {
            return;
        }

        DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getActivity()).getDictionaries();

        resultsView.setScopeBarVisible(dictionaries.length > 1);
    }

    public MenuAdapter getAdapterIfViewReady() {
        if (getView() == null)
            return null;
        return resultsView.getAdapter();
    }

    public MenuAdapter getAdapter() {
        if (resultsView != null)
            return resultsView.getAdapter();
        return null;
    }

    /**
     * Needs the view to exist, since getAdapterIfViewReady returns null otherwise.
     */
    public void refreshAdapter() {
        getAdapterIfViewReady().notifyDataSetChanged();
    }

    @Override
    protected void setupMainScreen() {
        ((MainActivity) getActivity()).showOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);

        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).setupLanguageBar();

        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(16));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);

        getActivity().setTitle(MSDictApp.getAppTitleHtml(getActivity()));

        SearchView view = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).configureSearchView(view);
        // Puts the stored text into the toolbar search view with submit set to true.
        view.setQuery(searchText, true);

        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 64 stays in effect when neither the arguments nor the saved state hold a padding.
        paddingLeft = 64;

        if (savedInstanceState == null) {
            searchText = "";
            Bundle bundle = null;
            bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("searchText")) {
                    searchText = bundle.getString("searchText");
                }
                if (bundle.containsKey("paddingLeft")) {
                    paddingLeft = bundle.getInt("paddingLeft", 64);
                }
            }
        } else {
            if (savedInstanceState.containsKey("searchText")) {
                searchText = savedInstanceState.getString("searchText");
            }
            if (savedInstanceState.containsKey("paddingLeft")) {
                paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
            }
        }

        // Without this listener the no-ads menu item falls through to the superclass.
        if (getActivity() instanceof HomeFragment.NoAdsListener) {
            searchListener = (HomeFragment.NoAdsListener) getActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.Menus.toolbar_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(AppResources.Layouts.search_results_fragment, container, false);

        resultsView = (SearchResultsView) v.findViewById(AppResources.ViewIds.search_results);

        resultsView.setActivity(getActivity());
        resultsView.initialize((Context) getActivity());

        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Clicks are ignored while the view blocks them; otherwise the row's link opens
                // and the open is logged.
                if (!resultsView.isItemClickBlocked()) {
                    String historyPoint = (String) l.getAdapter().getItem(position);
                    ((MSDictApp.FragmentCallback) getActivity()).openLink(SearchResultsFragment.this, historyPoint);
                    AnalyticsLogger.logEvent2(getActivity(), "Article_Open", "From_List");
                }
            }
        });

        resultsView.setScopeBarVisible(scopeBarVisible);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).clearToolbarMenu();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.ViewIds.menuMoreDictionaries) {
            // The item is consumed but does nothing outside MainActivity.
            if (!(getActivity() instanceof MainActivity)) {
                return true;
            }

            ((MainActivity) getActivity()).openFirstAvailableUrl();

            AnalyticsLogger.logSimpleEvent(getActivity(), "Search_List_More_Dicts");
            return true;
        }

        if (item.getItemId() == AppResources.ViewIds.menuNoAds) {
            if (searchListener != null) {
                searchListener.onNoAdsClick();
                AnalyticsLogger.logSimpleEvent(getActivity(), "Search_List_No_Ads");

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard for whichever view holds focus.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The no-ads item is removed unless the offer should be shown now.
        if (!OfferManager.shouldShowOfferNow(getActivity())) {
            menu.removeItem(AppResources.ViewIds.menuNoAds);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setupMainScreen();
        String queryText = resultsView.getAdapter().getCurrentText();
        // Null-aware inequality: reruns the search when exactly one side is null or the two texts
        // differ.
        if ((queryText != null && !queryText.equals(searchText)) ||
                (searchText != null && !searchText.equals(queryText))) {
            if (DisplayUtils.isMultiPane(getActivity())) {
                ((MainActivity) getActivity()).searchText(searchText);
            } else {
                setScopeBarVisible(true);
                setSearchText(searchText);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("searchText", searchText);
        savedInstanceState.putInt("paddingLeft", paddingLeft);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Removes a still-registered observer so it cannot open a result after the fragment stops.
        if (adapterObserver != null) {
            getAdapterIfViewReady().unregisterDataSetObserver(adapterObserver);
            adapterObserver = null;
        }
        super.onStop();
    }

}
