/*
 * Shows the search history as a list, or as a grid of two or three columns in multi-pane layouts,
 * with an empty-state text when there is nothing to show. The adapter reads its rows directly from
 * the shared SearchHistory instance. Swiping a row left marks its URI for removal, shows an undo
 * button and schedules the real removal three seconds later. onStop carries out any pending
 * removals at once, and confirming clear-history cancels them. Tapping a row sends a window of
 * neighbouring history URIs to the host activity through WordListListener, and a position passed
 * in arguments or saved state is reopened once from onResume.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.history.ArticleIndex;
import com.fenlerel.msdict.viewer.text.HtmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RecentHistoryFragment extends BaseAdFragment {
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private TextView emptyView;
    private ImageView headerImage;
    /**
     * Registered on the history preferences in onResume and unregistered in onStop, so any change
     * to them re-checks the empty view while the fragment is visible.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateEmptyView();
        }
    };
    /**
     * History position to reopen after the view is shown; -1 means none. onResume consumes it and
     * sets it back to -1.
     */
    private int savedPosition;

    /**
     * Returns true as soon as BookmarkUtils judges any history URI to be an opus dictionary;
     * onCreate then clears the whole history.
     */
    private boolean hasOpusDictionaryEntry() {
        boolean ret = false;

        SearchHistory search_history = SearchHistory.getInstance(getActivity());

        if (search_history != null) {
            for (int i = 0; i < search_history.size(); i++) {
                String uri = search_history.get(i).getUri();

                if (BookmarkUtils.isOpusDictionary(getActivity(), uri)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = null;

        if (DisplayUtils.isMultiPane((Context) getActivity())) {
            int orientation = getResources().getConfiguration().orientation;

            // Landscape multi-pane uses three columns and portrait uses two.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutManager = new GridLayoutManager(getActivity(), 3);
            else
                layoutManager = new GridLayoutManager(getActivity(), 2);
        } else
            layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The cast holds in both branches because GridLayoutManager extends LinearLayoutManager;
        // the divider follows its orientation, which is vertical by default.
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), ((LinearLayoutManager) layoutManager).getOrientation());

        itemDecor.setDrawable(getResources().getDrawable(AppResources.DrawableResources.recent_list_spacer));
        recyclerView.addItemDecoration(itemDecor);

        // The swipe callbacks read the adapter back from the RecyclerView, so the helper is
        // attached only after setAdapter above.
        setupSwipeToDelete();
    }


    private void setupSwipeToDelete() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        int position = viewHolder.getAdapterPosition();

                        // NO_POSITION means the holder is being removed or its data is not laid
                        // out yet; such rows, and rows already waiting for removal, cannot be
                        // swiped again.
                        if (position == RecyclerView.NO_POSITION)
                            return 0;

                        HistoryAdapter adapter = (HistoryAdapter) recyclerView.getAdapter();

                        if (adapter.isPendingRemoval(position))
                            return 0;

                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }


                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;

                        // Dims the row to half opacity while it is dragged left and restores full
                        // opacity otherwise.
                        viewHolder.itemView.setAlpha(dX < 0 ? 0.5f : 1.0f);

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Drag-to-reorder is disabled; the callback was built with no drag
                        // directions.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        int swipedPosition = viewHolder.getAdapterPosition();
                        HistoryAdapter adapter = (HistoryAdapter) recyclerView.getAdapter();

                        // The row is only marked here, not removed; marking turns it into an undo
                        // row and starts the delayed removal.
                        adapter.markForRemoval(swipedPosition);
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void updateEmptyView() {
        // Switches between the list and the empty text. It is called on resume, on any history
        // preference change and after every removal.
        if (isHistoryEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the entry as selected and passes the listener up to 35 URIs on each side of it, plus
     * the entry's index within that window. For example, with 100 entries and position 50,
     * min_addition is 15 and max_addition is 85, so 71 URIs are sent and newCenter is 50 - 15 =
     * 35. For position 10 the window starts at 0 and newCenter stays 10.
     */
    protected void openEntry(int position) {
        MSDictApp.FragmentCallback activity = (MSDictApp.FragmentCallback) getActivity();

        final SearchHistory history = SearchHistory.getInstance(this.getActivity());
        history.setSelectedIndex(position);

        ArrayList<String> nearbyWords = new ArrayList<String>();
        int maxCount = 35;
        int max_addition = Math.min(history.size() - 1, position + maxCount);
        int min_addition = position - maxCount;

        int newCenter = position;

        if (min_addition > 0)
            newCenter -= min_addition;
        else
            min_addition = 0;

        for (int i = min_addition; i <= max_addition; ++i)
            nearbyWords.add(history.get(i).getUri());

        // Nothing is opened unless the host activity implements WordListListener.
        if (this.getActivity() instanceof WordListListener)
            ((WordListListener) this.getActivity()).onWordsSelected(nearbyWords, newCenter);
    }

    public boolean isHistoryEmpty() {
        SearchHistory search_history = SearchHistory.getInstance(getActivity());

        return search_history.size() == 0;
    }

    void clearHistory() {
        SearchHistory history = SearchHistory.getInstance(getActivity());

        // Empties the in-memory history and then persists the empty history.
        history.clear();
        history.save(getActivity());
    }

    void confirmClearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(AppResources.Strings.clear_history_dialog_title);
        builder.setMessage(AppResources.Strings.clear_history_dialog_description);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Queued removals are cancelled after clearing, because the URIs they
                        // would remove are no longer in the history.
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            clearHistory();

                            if (adapter != null)
                                adapter.cancelPendingRemovals();
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void setupMainScreen() {
        ((MainActivity) getActivity()).hideOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(24));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(this.getString(AppResources.Strings.drawer_recent));
        headerImage.setVisibility(View.VISIBLE);
        headerImage.setImageResource(AppResources.DrawableResources.redesign_recent_white);
        ((MainActivity) getActivity()).getTitleImageView().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation, so only an explicit position from the arguments or the saved
        // state causes an entry to reopen.
        savedPosition = -1;

        if (savedInstanceState == null) {
            Bundle args = this.getArguments();

            // On first creation the position comes from the arguments; after recreation it comes
            // from the state written by onSaveInstanceState.
            if (args != null && args.containsKey("position")) {
                savedInstanceState = args;
                savedPosition = savedInstanceState.getInt("position");
            }
        } else {
            if (savedInstanceState.containsKey("position"))
                savedPosition = savedInstanceState.getInt("position");
        }

        // If any entry belongs to an opus dictionary, the entire history is cleared, not just that
        // entry.
        if (hasOpusDictionaryEntry())
            clearHistory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(AppResources.Menus.history, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layouts.fragment_swipe_list, container, false);

        // The header image belongs to the activity's toolbar; setupMainScreen shows it and onStop
        // hides it.
        headerImage = ((MainActivity) getActivity()).getTitleImageView();
        recyclerView = v.findViewById(AppResources.ViewIds.recycler_view);
        emptyView = v.findViewById(AppResources.ViewIds.textNoItems);

        setupRecyclerView();
        ((MainActivity) this.getActivity()).clearToolbarMenu();
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.ViewIds.clear_history) {
            confirmClearHistory();
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.flashcard_activity) {
            // the history comes right after the bookmark folders; random words when it is empty
            int source = new ArticleIndex(BookmarkUtils.getBookmarks(getActivity()), null).getCount();
            // Opens flashcards for the recent list and passes the count computed above as SOURCE.
            startActivity(new Intent(getActivity(), FlashcardActivity.class).putExtra("TITLE", getString(AppResources.Strings.drawer_recent)).putExtra("SOURCE", source));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        SearchHistory search_history = SearchHistory.getInstance(getActivity());

        // Clear history is enabled only when the history has at least one entry.
        menu.findItem(AppResources.ViewIds.clear_history).setEnabled(search_history.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // In multi-pane layouts the activity's search view stays visible and is set up again; in
        // single-pane layouts it is hidden on this screen.
        if (DisplayUtils.isMultiPane((Context) getActivity())) {
            View search_and_tabs = getActivity().findViewById(AppResources.ViewIds.search_view);
            if (search_and_tabs != null)
                search_and_tabs.setVisibility(View.VISIBLE);

            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setupSearchView();
        } else {
            View search_and_tabs = getActivity().findViewById(AppResources.ViewIds.search_view);
            if (search_and_tabs != null)
                search_and_tabs.setVisibility(View.GONE);
        }

        setupMainScreen();

        SharedPreferences prefs = MSDictApp.getHistoryPreferences((Context) getActivity());

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        updateEmptyView();

        // The saved position is copied and cleared before posting, so a later resume does not
        // reopen the same entry. Posting delays openEntry until after the current resume pass.
        if (savedPosition != -1) {
            final int position = savedPosition;

            savedPosition = -1;

            Handler handler = new Handler();
            Runnable handler_task = new Runnable() {
                @Override
                public void run() {
                    openEntry(position);
                }
            };
            handler.post(handler_task);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This is usually -1 once onResume has consumed the position, so a recreated fragment
        // reopens an entry only if it was never resumed.
        outState.putInt("position", savedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        SharedPreferences prefs = MSDictApp.getHistoryPreferences((Context) getActivity());

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        headerImage.setVisibility(View.GONE);

        // Removals still waiting out their three-second delay are carried out at once, so a swipe
        // still takes effect when the screen is left.
        if (adapter != null)
            adapter.commitPendingRemovals();

        super.onStop();
    }

    public interface WordListListener {
        public void onWordsSelected(ArrayList<String> uris, int position);
    }

    /**
     * Each row holds both the normal content and an undo button; onBindViewHolder shows exactly
     * one of them.
     */
    static class RecentViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout contentRow;
        TextView titleView;
        ImageView favoriteIcon;
        Button undoButton;

        public RecentViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(AppResources.Layouts.list_item_recent, parent, false));

            contentRow = itemView.findViewById(AppResources.ViewIds.relativeRowContent);
            titleView = itemView.findViewById(AppResources.ViewIds.textWordTitle);
            favoriteIcon = itemView.findViewById(AppResources.ViewIds.imageFavorite);
            undoButton = itemView.findViewById(AppResources.ViewIds.buttonUndo);
        }
    }

    /**
     * Keeps no list of its own: every count and row is read from SearchHistory.getInstance when
     * needed, so each history change is paired with a notify call. pendingDeletes holds the URIs
     * waiting for removal, and pendingRemovals maps each URI to its delayed runnable so that undo
     * can cancel it.
     */
    private class HistoryAdapter extends RecyclerView.Adapter {
        private TreeNode bookmarkStore;
        private Handler handler;
        private List<String> pendingDeletes;
        private HashMap<String, Runnable> pendingRemovals;

        public HistoryAdapter() {
            super();

            handler = new Handler();
            pendingRemovals = new HashMap<String, Runnable>();
            pendingDeletes = new ArrayList<String>();
            // Loaded once when the adapter is built and used to set each row's favorite state.
            bookmarkStore = BookmarkUtils.getBookmarks(getActivity());
        }

        public void cancelPendingRemovals() {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);

            if (this.pendingDeletes != null)
                this.pendingDeletes.clear();
        }

        public boolean isPendingRemoval(int position) {
            // Pending state is keyed by URI rather than position, because positions shift when
            // other rows are removed.
            String uri = SearchHistory.getInstance(getActivity()).get(position).getUri();

            return pendingDeletes.contains(uri);
        }

        protected boolean toggleBookmark(final String uri, String displayText) {
            TreeNode bookmarks = BookmarkUtils.getBookmarks(getActivity());
            // An existing bookmark with this URI is detached; otherwise a new entry is added to
            // the root node. The return value is the new bookmarked state.
            TreeNode bookmark = bookmarks.findByValue(uri);
            boolean isBookmarked = false;

            if (bookmark != null) {
                bookmark.detach();
                BookmarkUtils.saveBookmarks(getActivity());
            } else {
                bookmarks.addEntry(displayText, uri);
                isBookmarked = true;

                BookmarkUtils.saveBookmarks(getActivity());
            }

            return isBookmarked;
        }

        public void commitPendingRemovals() {
            if (pendingDeletes != null) {
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);

                SearchHistory searchHistory = SearchHistory.getInstance(getActivity());

                // removeItem drops the URI from pendingDeletes, so the list shrinks by one on each
                // pass and the loop ends when it is empty.
                while (pendingDeletes.size() > 0)
                    removeItem(searchHistory.indexOfUri(pendingDeletes.get(0)));
            }
        }

        public void markForRemoval(int position) {
            String uri = SearchHistory.getInstance(getActivity()).get(position).getUri();

            // A URI that is already pending is ignored, so a second swipe cannot schedule a second
            // removal.
            if (!pendingDeletes.contains(uri)) {
                pendingDeletes.add(uri);

                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        SearchHistory searchHistory = SearchHistory.getInstance(getActivity());
                        // The index is looked up again when the runnable fires, because earlier
                        // removals may have shifted positions during the delay.
                        int pendingPosition = searchHistory.indexOfUri(uri);

                        removeItem(pendingPosition);
                    }
                };

                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(uri, pendingRemovalRunnable);

                // Rebinding the row shows the undo button in its place.
                notifyItemChanged(position);
            }
        }

        public void removeItem(int position) {
            SearchHistory searchHistory = SearchHistory.getInstance(getActivity());
            String uri = searchHistory.get(position).getUri();

            // Clearing the pending mark here serves both the delayed runnable and
            // commitPendingRemovals.
            if (pendingDeletes.contains(uri))
                pendingDeletes.remove(uri);

            searchHistory.remove(position);
            searchHistory.save(getActivity());
            notifyItemRemoved(position);

            updateEmptyView();
        }

        @Override
        public int getItemCount() {
            return SearchHistory.getInstance(getActivity()).size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RecentViewHolder viewHolder = (RecentViewHolder) holder;
            final SearchHistory searchHistory = SearchHistory.getInstance(getActivity());
            final String uri = searchHistory.get(position).getUri();

            // Pending rows show only the undo button. Undo cancels the delayed removal, unmarks
            // the URI and rebinds the row at its current adapter position.
            if (pendingDeletes.contains(uri)) {
                viewHolder.contentRow.setVisibility(View.GONE);
                viewHolder.undoButton.setVisibility(View.VISIBLE);
                viewHolder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable pendingRemovalRunnable = pendingRemovals.get(uri);

                        if (pendingRemovalRunnable != null) {
                            pendingRemovals.remove(uri);
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }

                        pendingDeletes.remove(uri);

                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            } else {
                // Views are recycled, so this branch resets the visibility, selection and
                // listeners that another row may have left behind.
                final TreeNode bookmark = bookmarkStore.findByValue(uri);
                final String displayText = searchHistory.get(position).getDisplayText();

                viewHolder.contentRow.setVisibility(View.VISIBLE);
                viewHolder.contentRow.setBackground(DrawableStyles.getRippleBackground(getActivity(), AppResources.PreferenceColors.color_background_wotd));
                HtmlUtils.setHtmlText(viewHolder.titleView, displayText, HtmlUtils.SizeMode.Smaller);

                if (bookmark != null)
                    viewHolder.favoriteIcon.setSelected(true);
                else
                    viewHolder.favoriteIcon.setSelected(false);

                viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean state = toggleBookmark(uri, displayText);

                        viewHolder.favoriteIcon.setSelected(state);
                    }
                });

                viewHolder.undoButton.setVisibility(View.GONE);
                viewHolder.undoButton.setOnClickListener(null);
                viewHolder.contentRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up at click time instead of using the bound
                        // position, which may be out of date after removals.
                        int position = searchHistory.indexOfUri(uri);

                        openEntry(position);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecentViewHolder(parent);
        }
    }
}
