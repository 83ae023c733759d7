/*
 * Builds its children in code: a hidden scope bar holding a dictionary spinner, a row of mode
 * radio buttons, and the result list. Nothing is searched until initialize creates the
 * SearchResultsAdapter and loads the dictionaries. After that, a search call, a spinner change or
 * a mode change each pass the remembered text, the dictionary key and the filter mode to the
 * adapter. setActivity may come before or after initialize, since both hand the activity to the
 * adapter.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.SearchResultsAdapter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

/**
 * The list of matching headwords with its scope bar (which dictionary to search, shown when
 * there is more than one) and the filter modes of SearchResultsAdapter: word list, fuzzy, wildcard, full text.
 */
public class SearchResultsView extends LinearLayout
{
    /**
     * Entry i pairs with MODES[i]; both arrays must keep the same length and order.
     */
    static final String[] MODE_NAMES = { "Word list", "Fuzzy", "Wildcard", "Full text" };
    /** SearchResultsAdapter's mode for each name: 2 = the words that start with the text, 1 = approximate match. */
    static final int[] MODES = { 2, 1, 3, 4 };

    private final LinearLayout scopeBar;
    private final Spinner dictionarySpinner;
    private final RadioGroup modeGroup;
    private final ListView listView;
    /**
     * Null until initialize; search returns early while it is.
     */
    private SearchResultsAdapter adapter;
    private Activity activity;
    private DictionaryInfo[] dictionaries;
    /**
     * The last text given to search, never null, replayed when the dictionary or mode changes.
     */
    private String searchText = "";
    /**
     * Starts at 2, word-list mode; it doubles as the checked radio button id because the ids are
     * the mode numbers.
     */
    private int filterMode = 2;
    /**
     * True only while the list is flinging; read by isItemClickBlocked.
     */
    private boolean scrolling = false;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        scopeBar = new LinearLayout(context);
        scopeBar.setVisibility(GONE);
        dictionarySpinner = new Spinner(context);
        scopeBar.addView(dictionarySpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scopeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(HORIZONTAL);
        for (int i = 0; i < MODE_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            // The id is the mode number itself, so the checked id from the listener goes straight
            // to the adapter as the filter mode.
            button.setId(MODES[i]);
            button.setText(MODE_NAMES[i]);
            modeGroup.addView(button);
        }
        // Checked before initialize adds the change listener, so this first check starts no
        // search.
        modeGroup.check(filterMode);
        addView(modeGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any other state, idle or touch scrolling, clears the flag.
                scrolling = scrollState == SCROLL_STATE_FLING;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Height 0 with weight 1 gives the list all the space left below the bar and the buttons.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // Before initialize there is no adapter yet; initialize passes the stored activity on
        // instead.
        if (adapter != null)
            adapter.setActivity(activity);
    }

    public void initialize(Context context) {
        adapter = new SearchResultsAdapter();
        adapter.setActivity(activity);
        listView.setAdapter(adapter);

        dictionaries = DictionaryManager.getInstance(context).getDictionaries();
        String[] titles = new String[dictionaries.length];
        for (int i = 0; i < dictionaries.length; i++)
            titles[i] = dictionaries[i].getTitle();
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, titles);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dictionarySpinner.setAdapter(titleAdapter);
        String current = DictionaryManager.getInstance(context).getCurrentName();
        // Selects the row whose key equals the current dictionary name; with no match the spinner
        // keeps its first row.
        for (int i = 0; i < dictionaries.length; i++)
            if (dictionaries[i].getKey().equals(current))
                dictionarySpinner.setSelection(i);

        dictionarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String key = dictionaries[position].getKey();
                // Reselecting the dictionary already queried does not search again.
                if (!key.equals(adapter.getQuery())) {
                    adapter.setQuery(key);
                    search(searchText);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the mode number set as the button id.
                filterMode = checkedId;
                search(searchText);
            }
        });
    }

    /** Shows the entries of the current dictionary that match the text in the selected filter mode. */
    public void search(String text) {
        // Null is stored as empty, so replays never pass null.
        searchText = text != null ? text : "";
        // Before initialize the text is only remembered, and later searches replay it.
        if (adapter == null)
            return;
        // The dictionary is chosen lazily: first the manager's current name, otherwise the key of
        // the selected spinner row, using row 0 when the spinner reports -1. With no current name
        // and no dictionaries, the query stays null.
        if (adapter.getQuery() == null) {
            String key = DictionaryManager.getInstance(getContext()).getCurrentName();
            if (key == null && dictionaries != null && dictionaries.length > 0)
                key = dictionaries[dictionarySpinner.getSelectedItemPosition() < 0 ? 0 : dictionarySpinner.getSelectedItemPosition()].getKey();
            adapter.setQuery(key);
        }
        // The mode goes to the adapter first, then the text is applied under it.
        adapter.setFilterMode(filterMode);
        adapter.applyFilterText(searchText);
    }

    public SearchResultsAdapter getAdapter() {
        return adapter;
    }

    public void setScopeBarVisible(boolean visible) {
        scopeBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /** A tap that only stops a fling does not open an entry. */
    public boolean isItemClickBlocked() {
        // The view does not filter clicks itself; the item click listener must check this.
        return scrolling;
    }
}
