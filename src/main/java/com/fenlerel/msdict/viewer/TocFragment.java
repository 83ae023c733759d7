/*
 * Table-of-contents screen that builds, in the background, one contents tree per installed
 * dictionary and lists them either all together or as one subtree. An IndexLoader chain visits the
 * dictionaries in order, one enqueued task at a time, appending a TocEntry to the static entries
 * list and refreshing the list after each step. When the last dictionary is done it marks
 * indexBuilt, reloads the dictionary remembered in dictIndex and selects the first item. The
 * static list and flag are shared by all instances, so the tree is built once per process unless a
 * load fails. Selecting a row turns it into a link string that the activity opens.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.index.RecordNavigator;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.locate.DictUri;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.text.SpanFormatter;

import java.util.ArrayList;

public class TocFragment extends TextViewerFragment {

    private MenuAdapter adapter;
    private ListView listView;
    /**
     * Position of the dictionary to load again after the build; kept across recreation through the
     * saved state.
     */
    private int dictIndex;
    /**
     * Whether that dictionary has already been reloaded, so loadIndex acts at most once per
     * fragment state.
     */
    private boolean indexRestored;
    /**
     * Selection request that arrived before the adapter existed; refreshList applies and clears
     * it.
     */
    private String pendingQuery = null;

    /**
     * Built contents, one entry per dictionary in load order. They are shared by every instance
     * and reset only when onCreate starts a new build.
     */
    static ArrayList<TocEntry> entries;
    static boolean indexBuilt;

    public TocFragment() {
    }

    /**
     * Contents of one dictionary: the title that DictTocAdapter matches against, the name shown on
     * the section header, and a navigator over the parsed markup tree.
     */
    private static class TocEntry {

        String title;
        String dictName;
        RecordNavigator tree;

        TocEntry(String title, String dictName, MarkupNode tree) {
            this.title = title;
            this.dictName = dictName;
            this.tree = new RecordNavigator(tree);
        }
    }
    ;

    /**
     * Lists the direct children of one subtree, found by the dictionary title in the URL path and
     * the node label in the URL query.
     */
    private class DictTocAdapter extends MenuAdapter {

        RecordNavigator rootNode;
        String titleKey;
        String collationKey;

        DictTocAdapter(String url) {
            DictUri uri = DictUri.parse(url);
            titleKey = uri.getPath();
            DictLocation loc = DictLocation.parse(uri.getQuery());
            collationKey = loc.getText();
        }

        /**
         * Finds the subtree lazily because the entries may still be loading. If no entry title
         * matches, ignoring case, or no node carries the label, rootNode stays null and the list
         * stays empty until a later reload. Once found, the node is kept and not searched again.
         */
        public void reload() {
            if (rootNode == null) {
                for (int i = 0; i < entries.size(); i++) {
                    TocEntry entry = entries.get(i);
                    if (entry.title.equalsIgnoreCase(titleKey)) {
                        rootNode = findNodeByTitle(entry.tree, collationKey);
                        break;
                    }
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero rows while the subtree has not been found.
            if (rootNode == null)
                return 0;
            return rootNode.countChildren();
        }

        @Override
        public Object getItem(int position) {
            return buildItemUrl(titleKey, rootNode, position);
        }

        @Override
        @TargetApi(11)
        public View getView(int position, View convertView, ViewGroup parent) {
            // Shows the arrow icon only on rows that have children, picking the arrow drawable by
            // pane mode, and blanks the row's icon.
            View v = super.getView(position, convertView, parent);
            ImageView iconView = (ImageView) v.findViewById(AppResources.ViewIds.icon);
            TextView textView = (TextView) v.findViewById(AppResources.ViewIds.text);
            textView.setText(SpanFormatter.toSpannable(rootNode.keyAt(position),
                    MSDictApp.getSymbolTypeface(getActivity())));

            ImageView menuImg = (ImageView) v.findViewById(AppResources.ViewIds.menu_icon);
            menuImg.setVisibility(View.GONE);
            if (rootNode.hasChildren(position)) {
                menuImg.setImageResource(isMultiPane() ? AppResources.DrawableResources.arrow_full_right : AppResources.DrawableResources.arrow_full_right_black);
                menuImg.setVisibility(View.VISIBLE);
            }
            iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.color.transparent));
            return v;
        }

        @Override
        public boolean isEmpty() {
            return rootNode == null || rootNode.countChildren() == 0;
        }
    }

    /**
     * Flattens all entries into one list. When there are two or more entries, each entry's
     * children are preceded by one header row with the dictionary name. With a single entry no
     * header rows are added.
     */
    private class CombinedTocAdapter extends MenuAdapter {

        boolean hasMultipleSections() {
            return entries.size() > 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Example: two entries with 3 and 2 children give 1 + 3 + 1 + 2 = 7 rows.
         */
        @Override
        public int getCount() {
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (hasMultipleSections())
                    count++;
                count += TocFragment.entries.get(i).tree.countChildren();
            }
            return count;
        }

        /**
         * Walks the entries subtracting each section's size until the position falls inside one.
         * Example with 3 and 2 children: position 5 gives 5, then 4 after the first header, then 1
         * after the first 3 children, then 0 after the second header, so it is child 0 of the
         * second entry. Header rows return null.
         */
        @Override
        public Object getItem(int position) {
            int offset = position;
            for (int i = 0; i < TocFragment.entries.size(); i++) {
                if (hasMultipleSections()) {
                    if (offset == 0)
                        return null; // separator
                    offset--;
                }
                int count = entries.get(i).tree.countChildren();
                if (offset < count) {
                    return buildItemUrl(entries.get(i).title, entries.get(i).tree, offset);
                }
                offset -= count;
            }
            return null;
        }

        /**
         * Uses the same walk as getItem: 2 for a header row, 1 for a child with its own children,
         * 0 for a plain child.
         */
        @Override
        public int getItemViewType(int position) {
            int offset = position;
            for (int i = 0; i < TocFragment.entries.size(); i++) {
                if (hasMultipleSections()) {
                    if (offset == 0)
                        return 2; // separator
                    offset--;
                }
                int count = TocFragment.entries.get(i).tree.countChildren();
                if (offset < count) {
                    if (entries.get(i).tree.hasChildren(offset))
                        return 1; // submenu
                    return 0;
                }
                offset -= count;
            }
            return IGNORE_ITEM_VIEW_TYPE;
        }

        /**
         * Header rows get the dictionary name in bold on a translucent black background; child
         * rows get their key and, if they have children, the arrow icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView iconView = (ImageView) v.findViewById(AppResources.ViewIds.icon);
            TextView textView = (TextView) v.findViewById(AppResources.ViewIds.text);

            int offset = position;
            String key = null;

            for (int i = 0; i < entries.size(); i++) {
                if (hasMultipleSections()) {
                    if (offset == 0) {
                        key = entries.get(i).dictName;
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        v.setBackgroundColor(Color.argb(48, 0, 0, 0));
                        break;
                    }
                    offset--;
                }
                int count = entries.get(i).tree.countChildren();
                if (offset < count) {
                    key = entries.get(i).tree.keyAt(offset);
                    if (entries.get(i).tree.hasChildren(offset)) {
                        ImageView menuImg = (ImageView) v.findViewById(AppResources.ViewIds.menu_icon);
                        menuImg.setImageResource(isMultiPane() ? AppResources.DrawableResources.arrow_full_right : AppResources.DrawableResources.arrow_full_right_black);
                        menuImg.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                offset -= count;
            }

            textView.setText(SpanFormatter.toSpannable(key,
                    MSDictApp.getSymbolTypeface(getActivity())));
            iconView.setImageResource(android.R.color.transparent);
            return v;
        }

        /**
         * Must cover every value returned by getItemViewType, which uses 0, 1 and 2.
         */
        @Override
        public int getViewTypeCount() {
            return 3; // normal, submenu and separator
        }

        @Override
        public boolean isEmpty() {
            return TocFragment.entries == null || TocFragment.entries.size() == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 2;
        }
    }

    ;

    @Override
    protected void refresh() {
        selectDefaultItem();
    }

    /**
     * Without a URL the fragment shows the combined contents; with one it shows the subtree the
     * URL names.
     */
    public static TocFragment newInstance(String url) {
        TocFragment f = new TocFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        if (url != null)
            args.putString("url", url);
        return f;
    }

    /**
     * Reloads the dictionary at dictIndex once the contents build has finished; indexRestored
     * keeps it to a single reload.
     */
    private void loadIndex() {
        if (!indexRestored) {
            indexRestored = true;
            DictionaryManager mgr = DictionaryManager.getInstance(getActivity());
            mgr.loadDictionaryAt(dictIndex);
        }
    }

    /**
     * Depth-first search that checks only children which have children, comparing each label at
     * index i with title before descending into that child. It returns the first match in that
     * order, or null when none matches.
     */
    static RecordNavigator findNodeByTitle(RecordNavigator curNode, String title) {
        for (int i = 0; i < curNode.countChildren(); i++) {
            if (!curNode.hasChildren(i))
                continue;
            RecordNavigator node = curNode.childAt(i);
            if (title.equals(curNode.labelAt(i)))
                return node;
            node = findNodeByTitle(node, title);
            if (node != null)
                return node;
        }
        return null;
    }

    /**
     * Produces the path, a question mark, then a location of type 1 holding the label. The method
     * is 0 for a node with children and 1 for a leaf.
     */
    String buildItemUrl(String path, RecordNavigator node, int index) {
        DictLocationWriter loc = new DictLocationWriter();
        loc.setType((byte) 1);
        loc.setText(node.labelAt(index));
        if (node.hasChildren(index))
            loc.setMethod((byte) 0);
        else
            loc.setMethod((byte) 1);
        return path + "?" + loc.toString();
    }

    /**
     * Highlights the row and opens it only if it maps to a link string; header rows map to null
     * and open nothing.
     */
    void selectItem(int position) {
        adapter.setSelectedPosition(position);
        Object item = adapter.getItem(position);
        if (String.class.isInstance(item))
            ((MSDictApp.FragmentCallback) getActivity()).openLink(this, (String) item);
    }

    /**
     * Highlights the row whose link string equals the argument, or clears the highlight for null
     * or no match. Before the adapter exists the request is stored for refreshList.
     */
    public void selectByTitle(String collationKey) {
        if (adapter == null) {
            pendingQuery = collationKey;
            return;
        }
        if (collationKey == null) {
            adapter.setSelectedPosition(-1);
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (collationKey.equals(item)) {
                adapter.setSelectedPosition(i);
                return;
            }
        }
        adapter.setSelectedPosition(-1);
    }

    /**
     * Skips the work when there is no view, when the activity declines a refresh, or when the list
     * is empty. Otherwise it opens the first real row, moving past the leading header when there
     * are several sections. The cast requires the combined adapter.
     */
    void selectDefaultItem() {
        if (getView() == null) {
            return;
        }
        if (!((RefreshListener) getActivity()).shouldRefresh(this)) {
            return;
        }
        if (adapter.getCount() == 0) {
            return;
        }
        int position = 0;
        if (((CombinedTocAdapter) adapter).hasMultipleSections())
            position++;
        selectItem(position);
    }

    /**
     * Reloads a single-subtree adapter so it can find its node once entries arrive, redraws the
     * list, then applies any selection queued before the adapter existed.
     */
    void refreshList() {
        if (getView() == null) {
            return;
        }
        if (listView == null)
            return;
        if (listView.getAdapter() instanceof DictTocAdapter)
            ((DictTocAdapter) listView.getAdapter()).reload();
        ((MenuAdapter) listView.getAdapter()).notifyDataSetChanged();
        if (pendingQuery != null) {
            selectByTitle(pendingQuery);
            pendingQuery = null;
        }
    }

    @Override
    protected void setupMainScreen() {
        ((MainActivity) getActivity()).hideOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(72));
        ((MainActivity) getActivity()).setTitle(AppResources.Strings.drawer_contents);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start takes the current language position from the activity. A restore reads
        // back both fields saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            // Dictionary to load once the table of contents has been built.
            dictIndex = ((MainActivity) getActivity()).getLanguageIndex();
            indexRestored = false;
        } else {
            if (savedInstanceState.containsKey("dictIndex"))
                dictIndex = savedInstanceState.getInt("dictIndex");
            if (savedInstanceState.containsKey("indexRestored"))
                indexRestored = savedInstanceState.getBoolean("indexRestored");
        }
        // Starts a new build only if none has finished. It clears the shared list and begins with
        // dictionary 0, or marks the build done at once when no dictionaries exist, because
        // IndexLoader would index past the end of an empty array.
        if (!indexBuilt) {
            entries = new ArrayList<>();
            DictionaryManager mgr = DictionaryManager.getInstance(getActivity());
            if (mgr.getDictionaries() == null || mgr.getDictionaries().length == 0) {
                // no index
                indexBuilt = true;
            } else {
                mgr.enqueueTask(new IndexLoader(getActivity(), 0));
            }
        }
        String url = null;
        if (getArguments() != null)
            url = getArguments().getString("url");
        if (url == null)
            adapter = new CombinedTocAdapter();
        else
            adapter = new DictTocAdapter(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = (View) inflater.inflate(AppResources.Layouts.toc,
                container, false);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        listView = lv;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                selectItem(position);
            }
        });
        lv.setAdapter(adapter);
        // The empty view stays invisible while the contents may still be loading.
        view.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).clearToolbarMenu();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
        setupMainScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onCreate.
        outState.putInt("dictIndex", dictIndex);
        outState.putBoolean("indexRestored", indexRestored);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshList();
    }

    /**
     * One step of the build chain. It loads the contents of the dictionary at dictPosition, and
     * its createDecoder enqueues the step for the next position.
     */
    private class IndexLoader extends ErrorHandlingCallback {

        int dictPosition;
        boolean cancelled = false;

        /**
         * Builds the request from the dictionary key at dictPosition plus a fixed suffix, so
         * dictPosition must be below the number of dictionaries.
         */
        IndexLoader(Context context, int dictPosition) {
            super(DictionaryManager.getInstance(context)
                    .getDictionaries()[dictPosition].getKey()
                    + "?special&locate&idx=0");
            this.dictPosition = dictPosition;
        }

        @Override
        protected Context getContext2() {
            return TocFragment.this.getActivity();
        }

        /**
         * Appends the received tree under the manager's current name and source label. The order
         * of entries follows the order in which the steps run.
         */
        @Override
        public void onRequest(final String seqName,
                final MarkupNode tree,
                String fileName) {
            DictionaryManager mgr = DictionaryManager.getInstance(TocFragment.this.getActivity());
            TocEntry entry = new TocEntry(mgr.getCurrentName(),
                    mgr.getSourceLabel(), tree);
            entries.add(entry);
        }

        /**
         * Marks the chain as stopped so createDecoder will not continue. indexBuilt then stays
         * false, so the next onCreate starts the build again.
         */
        @Override
        public void handleError2(Throwable error) {
            cancelled = true;
            super.handleError2(error);
        }

        /**
         * Refreshes the list after each step so contents appear while loading continues. Past the
         * last dictionary it marks the build done, reloads the remembered dictionary and selects
         * the default item; otherwise it enqueues the next position.
         */
        @Override
        public void createDecoder() {
            refreshList();
            if (cancelled) {
                return;
            }
            dictPosition++;
            DictionaryManager mgr = DictionaryManager.getInstance(TocFragment.this.getActivity());
            if (dictPosition >= mgr.getDictionaries().length) {
                TocFragment.indexBuilt = true;
                loadIndex();
                selectDefaultItem();
                return;
            }

            mgr.enqueueTask(new IndexLoader(getContext2(), dictPosition));
        }
    }
}
