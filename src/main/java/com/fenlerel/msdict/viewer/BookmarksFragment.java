/*
 * Shows the children of one node of the bookmark tree as a list, and lets the user open an entry,
 * swipe it away with a short undo window, rename or move it from a popup, sort the list, add a
 * folder, clear the node, or start flashcards. restoreState loads the tree from BookmarkUtils and
 * walks down an index path taken from arguments or saved state. The adapter then reads rows
 * straight from that node. A swipe only marks an entry in pendingItems: a Handler deletes it three
 * seconds later unless it is undone, and onStop deletes at once whatever is still marked. The sort
 * order is stored as a SortOrder name under "favorites-sort" and is applied again on resume and
 * after each bookmark change.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dialogs.ClearBookmarksDialog;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.history.ArticleIndex;
import com.fenlerel.msdict.viewer.text.HtmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers as the BookmarkChangeListener of the dialog it opens for a new folder, so that a
 * change made there re-sorts the node through onBookmarkChanged.
 */
public class BookmarksFragment extends BaseAdFragment implements BookmarkDialogFragment.BookmarkChangeListener {
    /**
     * Kept as fields so that the delayed removal, onStop and onDestroy can dismiss a row menu that
     * is still open.
     */
    private PopupMenu popupMenu;
    private MenuPopupHelper popupHelper;

    /**
     * A host activity that implements this receives the word window built by openItem, together
     * with the index of the tapped word within that window.
     */
    public interface OnWordSelectedListener {
        public void onWordSelected(ArrayList<String> words, int selected);
    }

    /**
     * The node on screen, which is not always the root. Each row is one of its children, and every
     * adapter position is a child index in this node.
     */
    private TreeNode bookmarks;
    /**
     * Child indexes leading from the top node down to the shown one. It is null when no path was
     * given, is saved across recreation and is used by pathFor to build links to subnodes.
     */
    private ArrayList<Integer> currentPath;

    private TextView emptyView;
    private RecyclerView recyclerView;
    private BookmarkAdapter adapter;
    private ImageView toolbarIcon;

    /**
     * The same holder and layout serve both folder rows and word rows. onBindViewHolder decides
     * which of its views are visible.
     */
    private static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rowContent;
        TextView titleView;
        ImageView folderIcon;
        ImageView menuButton;
        Button undoButton;

        public FavoriteViewHolder(ViewGroup parent) {
            super(LayoutInflater
                .from(parent.getContext())
                .inflate(AppResources.Layouts.list_item_favorites, parent, false));

            rowContent = itemView.findViewById(AppResources.ViewIds.relativeRowContent);
            titleView = itemView.findViewById(AppResources.ViewIds.textWordTitle);
            folderIcon = itemView.findViewById(AppResources.ViewIds.imageFolder);
            menuButton = itemView.findViewById(AppResources.ViewIds.imageMenu);
            undoButton = itemView.findViewById(AppResources.ViewIds.buttonUndo);
        }

    }

    /**
     * Pending state is keyed by the entry's value string, not by position. So a pending deletion
     * still finds its entry after the list is re-sorted or shifted, and entries that share a value
     * share one pending state.
     */
    private class BookmarkAdapter extends RecyclerView.Adapter {
        /**
         * Maps each marked value to its delayed deletion, so that undo can cancel exactly that
         * callback.
         */
        private HashMap<String, Runnable> pendingRemovals = new HashMap<>();
        /**
         * A Handler built with no Looper attaches to the Looper of the thread that builds it. Here
         * that is the thread that creates the adapter in setupRecyclerView.
         */
        private Handler handler = new Handler();

        /**
         * Values that are marked for deletion but not yet removed. A row whose value is in this
         * list shows the undo button in place of its content.
         */
        private List<String> pendingItems = new ArrayList<>();

        public BookmarkAdapter() {
        }

        /**
         * Dark themes tint the move, rename and delete titles white. Light themes tint only
         * delete, in pink. MenuPopupHelper displays the inflated menu so that setForceShowIcon can
         * show icons, which is a restricted support API.
         */
        @SuppressLint("RestrictedApi") // popup menu
        private void showItemMenu(final int position, View anchorView) {
            popupMenu = new PopupMenu(getActivity(), anchorView);
            popupMenu.inflate(AppResources.Menus.bookmarks_context);

            if (BaseThemedActivity.isDarkTheme(getActivity())) {
                tintMenuItem(popupMenu.getMenu().findItem(AppResources.ViewIds.moveBookmarksItem), Color.WHITE);
                tintMenuItem(popupMenu.getMenu().findItem(AppResources.ViewIds.renameBookmarksItem), Color.WHITE);
                tintMenuItem(popupMenu.getMenu().findItem(AppResources.ViewIds.deleteBookmarksItem), Color.WHITE);
            } else {
                tintMenuItem(popupMenu.getMenu().findItem(AppResources.ViewIds.deleteBookmarksItem), getResources().getColor(AppResources.ThemeColors.color_pink_1));
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The position the menu acts on is the one captured when the menu opened.
                    if (item.getItemId() == AppResources.ViewIds.deleteBookmarksItem) {
                        deleteItem(position);
                        return true;
                    } else if (item.getItemId() == AppResources.ViewIds.renameBookmarksItem) {
                        showRenameDialog(position);
                        return true;
                    } else if (item.getItemId() == AppResources.ViewIds.moveBookmarksItem) {
                        // An entry whose getLeaf returns a node goes to the folder move dialog.
                        // Every other entry goes to the bookmark move dialog.
                        if (isFolderAt(position)) {
                            showMoveFolderDialog(position);
                        } else {
                            showMoveDialog(position);
                        }
                        return true;
                    }

                    return false;
                }
            });

            // The PopupMenu only builds and tints the items. The helper, which is given the same
            // MenuBuilder, is what actually shows them.
            popupHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popupMenu.getMenu(), anchorView);
            popupHelper.setForceShowIcon(true);

            popupHelper.show();
        }

        /**
         * Each listener reads getAdapterPosition when the click happens rather than the position
         * at bind time, so it follows rows that moved after binding. These listeners are set again
         * on every bind.
         */
        private void bindClickListeners(final FavoriteViewHolder holder) {
            holder.folderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(holder.getAdapterPosition());
                }
            });

            holder.rowContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(holder.getAdapterPosition());
                }
            });

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(holder.getAdapterPosition(), v);
                }
            });

            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo looks up the value at the row's current position, cancels that value's
                    // timer if one exists, unmarks the value and rebinds the row so its content
                    // shows again.
                    String value = bookmarks.getChild(holder.getAdapterPosition()).getValue();

                    Runnable pendingRemovalRunnable = pendingRemovals.get(value);
                    if (pendingRemovalRunnable != null) {
                        pendingRemovals.remove(value);
                        handler.removeCallbacks(pendingRemovalRunnable);
                    }

                    pendingItems.remove(value);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        /**
         * A row counts as a folder when the shown node returns a child node for that index.
         */
        private boolean isFolderAt(int position) {
            return bookmarks.getLeaf(position) != null;
        }

        /**
         * Drops every scheduled deletion and every mark without deleting anything.
         * onActivityResult calls this before it clears the node, so no timer fires later against
         * an emptied node.
         */
        public void clearPending() {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (pendingItems != null) {
                pendingItems.clear();
            }
        }

        public boolean isPending(int position) {
            String value = bookmarks.getValueAt(position);
            return pendingItems.contains(value);
        }

        /**
         * Cancels all timers, then deletes each marked value at once, each time finding its
         * current index through indexOfMatch. The loop ends because deleteItem removes the value
         * it deletes from pendingItems.
         */
        public void commitPending() {
            if (pendingItems != null) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                while (pendingItems.size() > 0) {
                    String itemId = pendingItems.get(0);
                    deleteItem(bookmarks.indexOfMatch(itemId));
                }
            }
        }

        // Marks the item for deletion; it is removed after a delay unless undone
        public void schedulePendingDelete(final int position) {
            // A second swipe on a value that is already marked does nothing. Otherwise the value
            // is marked, a deletion is posted 3000 ms later and the runnable is recorded for undo.
            // notifyItemChanged rebinds the row so that it shows the undo button.
            final String value = bookmarks.getValueAt(position);

            if (!pendingItems.contains(value)) {
                pendingItems.add(value);

                Runnable pendingRemovalRunnable = new Runnable() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void run() {
                        // The position is found again by value when the timer runs, because
                        // sorting or other deletions during the delay can shift indexes. Open
                        // popups are then dismissed, since the row they were opened for may be
                        // gone.
                        int itemPosition = bookmarks.indexOfMatch(value);
                        deleteItem(itemPosition);

                        if (popupMenu != null) {
                            popupMenu.dismiss();
                        }
                        if (popupHelper != null) {
                            popupHelper.dismiss();
                        }
                    }
                };

                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(value, pendingRemovalRunnable);

                notifyItemChanged(position);
            }
        }

        /**
         * Unmarks the value, removes the child from the in-memory tree and saves the whole tree.
         * refreshList then rebinds everything and switches to the empty view once the last row is
         * gone.
         */
        public void deleteItem(int position) {
            String value = bookmarks.getValueAt(position);
            if (pendingItems.contains(value)) {
                pendingItems.remove(value);
            }

            bookmarks.removeChild(position);
            BookmarkUtils.saveBookmarks(getActivity());

            notifyItemRemoved(position);
            refreshList();
        }

        @Override
        public int getItemCount() {
            // bookmarks is still null before restoreState has run, so the list reports no rows
            // until then.
            if (bookmarks == null) {
                return 0;
            }

            return bookmarks.getChildCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FavoriteViewHolder favoriteViewHolder = (FavoriteViewHolder) holder;

            // The title is first set through Html.fromHtml. For an unmarked word row, HtmlUtils
            // then replaces it in the smaller size. Folder rows keep the first version.
            String name = bookmarks.getNameAt(position);

            favoriteViewHolder.titleView.setVisibility(View.VISIBLE);
            favoriteViewHolder.titleView.setText(Html.fromHtml(name));
            // Backgrounds and visibilities are set again on every bind because holders are
            // recycled between folder rows, word rows and pending rows.
            favoriteViewHolder.rowContent.setBackground(
                    DrawableStyles.getRippleBackground(getActivity(), AppResources.PreferenceColors.color_background_recent));
            favoriteViewHolder.menuButton.setBackground(
                    DrawableStyles.getRippleBackground(getActivity(), AppResources.PreferenceColors.color_background_recent));

            // A folder row never shows undo, since swipes on folders are disabled in getSwipeDirs,
            // and it takes the recent-list text color.
            if (isFolderAt(position)) {
                favoriteViewHolder.rowContent.setVisibility(View.VISIBLE);
                favoriteViewHolder.undoButton.setVisibility(View.GONE);
                favoriteViewHolder.folderIcon.setVisibility(View.VISIBLE);
                favoriteViewHolder.menuButton.setVisibility(View.VISIBLE);

                favoriteViewHolder.titleView.setTextColor(DrawableStyles.getRecentTextColor(getActivity()));
            } else {
                favoriteViewHolder.folderIcon.setVisibility(View.GONE);

                String value = bookmarks.getValueAt(holder.getAdapterPosition());
                if (pendingItems.contains(value)) {
                    favoriteViewHolder.rowContent.setVisibility(View.GONE);
                    favoriteViewHolder.undoButton.setVisibility(View.VISIBLE);
                } else {
                    favoriteViewHolder.undoButton.setVisibility(View.GONE);
                    favoriteViewHolder.undoButton.setOnClickListener(null);
                    favoriteViewHolder.rowContent.setVisibility(View.VISIBLE);

                    HtmlUtils.setHtmlText(favoriteViewHolder.titleView, name, HtmlUtils.SizeMode.Smaller);

                    int textColor = BaseThemedActivity.resolveAttrData(getActivity(), AppResources.PreferenceColors.color_text_favorites);
                    favoriteViewHolder.titleView.setTextColor(textColor);
                }
            }

            // The listeners are attached on every bind, after visibilities are set, so they always
            // refer to this holder's current row.
            bindClickListeners(favoriteViewHolder);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FavoriteViewHolder(parent);
        }
    }

    /**
     * Any change in the bookmark preferences redraws the list. The listener is registered in
     * onResume and unregistered in onStop.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            refreshList();
        }
    };

    /**
     * The constant names are what gets persisted under "favorites-sort". Renaming one would make
     * stored values stop matching, and the list would then keep its current order.
     */
    public enum SortOrder {
        AZ,
        ZA,
        First,
        Last
    }

    /**
     * The path is kept in the arguments so that restoreState can read it again whenever the
     * fragment is recreated.
     */
    public static BookmarksFragment newInstance(ArrayList<Integer> path) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("path", path);

        BookmarksFragment newFragment = new BookmarksFragment();
        newFragment.setArguments(args);

        return newFragment;
    }

    /**
     * Reverses pathFor. "//bookmarks/2/0/5" gives [2, 0, 5]. A missing prefix throws
     * IllegalArgumentException. An empty or non-numeric segment, such as in "//bookmarks/" or
     * "//bookmarks/2/", throws NumberFormatException from parseInt.
     */
    public static ArrayList<Integer> parsePath(String url) {
        if (!url.startsWith("//bookmarks/")) {
            throw new IllegalArgumentException();
        }

        url = url.substring("//bookmarks/".length());

        ArrayList<Integer> path = new ArrayList<Integer>();
        while (true) {
            int index = url.indexOf('/');
            if (index < 0) {
                break;
            }

            path.add(Integer.parseInt(url.substring(0, index)));
            url = url.substring(index + 1);
        }

        path.add(Integer.parseInt(url));

        return path;
    }

    /**
     * Saved state takes precedence over the arguments. Each path index descends one level only if
     * it is below the current node's child count; otherwise it is skipped. For example, [1, 7]
     * descends to child 1 and then stays there if that node has seven children or fewer.
     */
    private void restoreState(Bundle savedInstanceState) {
        bookmarks = BookmarkUtils.getBookmarks(getActivity());

        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("path")) {
                currentPath = getArguments().getIntegerArrayList("path");
            }
        } else {
            if (savedInstanceState.containsKey("path")) {
                currentPath = savedInstanceState.getIntegerArrayList("path");
            }
        }

        if (currentPath != null) {
            for (Integer pathIndex : currentPath) {
                if (pathIndex < bookmarks.getChildCount()) {
                    bookmarks = bookmarks.getLeaf(pathIndex);
                }
            }
        }

        // When BookmarkUtils.processNodes reports true for the shown node, the nodes are reset and
        // the host's relink dialog opens. This requires the host activity to be a MainActivity.
        if (BookmarkUtils.processNodes(bookmarks, 2, getActivity())) {
            BookmarkUtils.resetNodes(getActivity());

            MainActivity activity = (MainActivity) getActivity();
            activity.showFavoritesRelinkDialog();
        }
    }

    /**
     * A ForegroundColorSpan covering the whole title colors the menu text without changing the
     * theme.
     */
    private void tintMenuItem(MenuItem item, int color) {
        SpannableString spanString = new SpannableString(item.getTitle());
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        item.setTitle(spanString);
    }

    /**
     * currentPath [2, 0] with index 5 gives "//bookmarks/2/0/5". A null path gives
     * "//bookmarks/5". parsePath turns either string back into the index list.
     */
    private String pathFor(int index) {
        String path = "//bookmarks/";

        for (int i = 0; (currentPath != null && i < currentPath.size()); i++) {
            path = path + String.valueOf(currentPath.get(i)) + "/";
        }

        return path + index;
    }


    private void showMoveDialog(int position) {
        MoveBookmarkDialog fragment = MoveBookmarkDialog.newInstance(bookmarks.getChild(position));
        fragment.show(getFragmentManager(), null);
    }


    /**
     * True when this fragment sits in details_pane, or when details_pane does not hold a
     * BookmarksFragment. When two of these fragments are on screen, only the one in the details
     * pane adds and handles the options menu.
     */
    private boolean isInMainPane() {
        return getId() == AppResources.ViewIds.details_pane ||
                !(getActivity().getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane)
                        instanceof BookmarksFragment);
    }

    /**
     * Only left swipes are allowed, and dragging is off: the drag flags are 0 and onMove returns
     * false.
     */
    private void attachSwipeToDelete() {
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Rows with no adapter position, rows that are already pending and folder rows
                // cannot be swiped. Folders can be deleted only through the popup menu.
                if (position == RecyclerView.NO_POSITION || adapter.isPending(position) || adapter.isFolderAt(position)) {
                    return 0;
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();

                // A swipe does not delete at once. It starts the three-second undo window.
                adapter.schedulePendingDelete(position);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // -1 is RecyclerView.NO_POSITION, which a holder being removed reports. Such
                // holders are not drawn.
                if (viewHolder.getAdapterPosition() == -1) {
                    return;
                }

                // The row is half transparent while it is pulled left, and fully opaque at rest or
                // when pulled right.
                viewHolder.itemView.setAlpha(dX < 0? 0.5f: 1f);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void showMoveFolderDialog(int position) {
        MoveFolderDialog fragment = MoveFolderDialog.newInstance(bookmarks.getChild(position));
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Multi-pane screens use a grid with 3 columns in landscape and 2 in portrait.
     * GridLayoutManager extends LinearLayoutManager, so the divider can take its orientation from
     * either. The swipe helper is attached last because getSwipeDirs queries the adapter.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager;
        if (DisplayUtils.isMultiPane(getActivity())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(getActivity(), 3);
            } else {
                layoutManager = new GridLayoutManager(getActivity(), 2);
            }
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }

        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
        decoration.setDrawable(getResources().getDrawable(AppResources.DrawableResources.recent_list_spacer));
        recyclerView.addItemDecoration(decoration);

        attachSwipeToDelete();
    }

    private void showRenameDialog(int position) {
        RenameBookmarkDialog fragment = RenameBookmarkDialog.newInstance(bookmarks.getChild(position));
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Request code 101 is the code that onActivityResult matches. commitAllowingStateLoss lets the
     * dialog be added even after the instance state has been saved.
     */
    private void showClearDialog() {
        FragmentManager mgr = getActivity().getSupportFragmentManager();
        FragmentTransaction tr = mgr.beginTransaction();
        ClearBookmarksDialog d = new ClearBookmarksDialog();
        d.setTargetFragment(this, 101);
        tr.add(d, ClearBookmarksDialog.class.getCanonicalName());
        tr.commitAllowingStateLoss();
    }

    /**
     * Reorders the shown node's children in place, according to the stored name. If nothing is
     * stored, or the stored value matches no SortOrder constant, the order is left as it is. This
     * method does not notify the adapter itself.
     */
    private void applySortPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sortOrder = prefs.getString("favorites-sort", null);

        if (sortOrder != null && bookmarks != null) {
            if (sortOrder.equals(SortOrder.AZ.name())) {
                bookmarks.sortAscending();
            } else if (sortOrder.equals(SortOrder.ZA.name())) {
                bookmarks.sortDescending();
            } else if (sortOrder.equals(SortOrder.First.name())) {
                bookmarks.sortByPositionAsc();
            } else if (sortOrder.equals(SortOrder.Last.name())) {
                bookmarks.sortByPositionDesc();
            }
        }
    }

    /**
     * notifyDataSetChanged runs after the visibility switch, so it still rebinds every row when
     * the list has just become empty.
     */
    private void refreshList() {
        if (isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBookmarkChanged() {
        applySortPreference();
    }

    /**
     * An entry with a null value is treated as a subnode and opened as a "//bookmarks/..." link.
     * For a word, the method collects the non-null values up to 35 positions on each side of the
     * tapped one. With 100 children and position 10, it scans positions 0 to 45; if none are null,
     * selected is 10.
     */
    protected void openItem(int position) {
        MSDictApp.FragmentCallback activity = (MSDictApp.FragmentCallback) getActivity();
        String url = bookmarks.getValueAt(position);

        if (url == null) {
            activity.openLink(this, pathFor(position));
        } else {
            ArrayList<String> words = new ArrayList<String>();
            int selected = 0;
            int minPos = Math.max(0, position - 35);
            int maxPos = Math.min(bookmarks.getChildCount() - 1, position + 35);

            for (int pos = minPos; pos <= maxPos; pos++) {
                String s = bookmarks.getValueAt(pos);
                if (s != null) {
                    words.add(s);
                    // When the tapped value appears more than once in the window, selected points
                    // at its last occurrence.
                    if (s.equals(url)) {
                        selected = words.size() - 1;
                    }
                }
            }

            if (getActivity() instanceof OnWordSelectedListener) {
                ((OnWordSelectedListener) getActivity()).onWordSelected(words, selected);
            }
        }
    }

    public boolean isEmpty() {
        return bookmarks == null || bookmarks.getChildCount() == 0;
    }

    @Override
    protected void setupMainScreen() {
        ((MainActivity)getActivity()).hideOfflineMode();
        ((MainActivity)getActivity()).setDrawerIndicator(true);
        ((MainActivity)getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity)getActivity()).setToolbarRightMargin(0);
        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        if (bookmarks != null) {
            ((MainActivity) getActivity()).setTitle(bookmarks.getName());
        }
        toolbarIcon.setVisibility(View.GONE);
        ((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity)getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    /**
     * Request code 101 comes from showClearDialog. Marks are dropped before clearing, so no
     * delayed deletion runs against the emptied node. The clear applies to the shown node, which
     * is not necessarily the top of the tree, and the tree is then saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && resultCode == 1) {
            if (adapter != null) {
                adapter.clearPending();
            }

            bookmarks.clear();
            BookmarkUtils.saveBookmarks(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onCreateOptionsMenu and the item callbacks run for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Menu items are added only by the main-pane fragment, and only once: if new_folder is already
     * present, another fragment has already inflated the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isInMainPane()) {
            return;
        }

        if (menu.findItem(AppResources.ViewIds.new_folder) != null) {
            return;
        }

        inflater.inflate(AppResources.Menus.bookmarks, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sortOrder = prefs.getString("favorites-sort", null);

        MenuItem az = menu.findItem(AppResources.ViewIds.menu_az);
        MenuItem za = menu.findItem(AppResources.ViewIds.menu_za);
        MenuItem first = menu.findItem(AppResources.ViewIds.menu_first_added);
        MenuItem last = menu.findItem(AppResources.ViewIds.menu_last_added);
        MenuItem downloadItem = menu.findItem(AppResources.ViewIds.relink);

        // The relink item is shown only when BookmarkUtils.hasEnabledBookmarks is true. Its
        // listener returns false, so the click still goes on to onOptionsItemSelected, where its
        // id falls through to super.
        downloadItem.setVisible(BookmarkUtils.hasEnabledBookmarks(getActivity()));
        downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showFavoritesRelinkDialog();

                return false;
            }
        });

        if (BaseThemedActivity.isDarkTheme(getActivity())) {
            tintMenuItem(az, Color.WHITE);
            tintMenuItem(za, Color.WHITE);
            tintMenuItem(first, Color.WHITE);
            tintMenuItem(last, Color.WHITE);
            tintMenuItem(downloadItem, Color.WHITE);
        }

        // The checked sort item follows the stored name. With nothing stored, "last added" is
        // checked.
        if (sortOrder != null) {
            if (sortOrder.equals(SortOrder.AZ.name())) {
                az.setChecked(true);
            } else if (sortOrder.equals(SortOrder.ZA.name())) {
                za.setChecked(true);
            } else if (sortOrder.equals(SortOrder.First.name())) {
                first.setChecked(true);
            } else if (sortOrder.equals(SortOrder.Last.name())) {
                last.setChecked(true);
            }
        } else {
            last.setChecked(true);
        }
    }

    /**
     * Views are looked up first. restoreState must then run before setupRecyclerView so that the
     * node and path exist when the adapter is attached. The activity's search view is hidden, and
     * the toolbar menu is cleared, while the list is shown.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.Layouts.fragment_swipe_list, container, false);
        toolbarIcon = ((MainActivity) getActivity()).getTitleImageView();

        recyclerView = (RecyclerView) root.findViewById(AppResources.ViewIds.recycler_view);
        emptyView = (TextView) root.findViewById(AppResources.ViewIds.textNoItems);
        emptyView.setText(getString(AppResources.Strings.no_items_in_bookmarks));

        restoreState(savedInstanceState);
        setupRecyclerView();

        View v = getActivity().findViewById(AppResources.ViewIds.search_view);
        v.clearFocus();
        v.setVisibility(View.GONE);

        ((MainActivity)getActivity()).setToolbarTitleVisible(true);
        ((MainActivity)getActivity()).clearToolbarMenu();

        setHasOptionsMenu(true);
        return root;
    }

    @SuppressLint("RestrictedApi") // popupHelper
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (popupHelper != null && popupHelper.isShowing()) {
            popupHelper.dismiss();
        }
    }


    /**
     * Only the main-pane fragment handles these items; the other returns false. Each sort choice
     * reorders the node, saves its name with apply, which writes in the background, and rebinds
     * every row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isInMainPane()) {
            return false;
        }

        if (item.getItemId() == AppResources.ViewIds.new_folder) {
            // The new-folder dialog receives the shown node. This fragment is its change listener,
            // so the list re-sorts after the dialog reports a change.
            BookmarkDialogFragment fragment = BookmarkDialogFragment.newInstance(bookmarks, null);
            fragment.show(getFragmentManager(), null);
            fragment.setChangeListener(this);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.clear_bookmarks) {
            showClearDialog();
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.flashcard_activity) {
            // flashcards over this folder's words: its place among the folders that hold words
            TreeNode root = BookmarkUtils.getBookmarks(getActivity());
            ArticleIndex index = new ArticleIndex(root, null);
            // The search compares node identity against the shown node. If no index position holds
            // it, source ends equal to index.getCount().
            int source = 0;
            while (source < index.getCount() && index.findNode(source, root) != bookmarks)
                source++;
            startActivity(new Intent(getActivity(), FlashcardActivity.class).putExtra("TITLE", bookmarks.getName()).putExtra("SOURCE", source));
            return true;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (item.getItemId() == AppResources.ViewIds.menu_az) {
                item.setChecked(true);
                if (bookmarks != null) {
                    bookmarks.sortAscending();
                }
                prefs.edit().putString("favorites-sort", SortOrder.AZ.name()).apply();
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            } else if (item.getItemId() == AppResources.ViewIds.menu_za) {
                item.setChecked(true);
                if (bookmarks != null) {
                    bookmarks.sortDescending();
                }
                prefs.edit().putString("favorites-sort", SortOrder.ZA.name()).apply();
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            } else if (item.getItemId() == AppResources.ViewIds.menu_first_added) {
                item.setChecked(true);
                if (bookmarks != null) {
                    bookmarks.sortByPositionAsc();
                }
                prefs.edit().putString("favorites-sort", SortOrder.First.name()).apply();
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            } else if (item.getItemId() == AppResources.ViewIds.menu_last_added) {
                item.setChecked(true);
                if (bookmarks != null) {
                    bookmarks.sortByPositionDesc();
                }
                prefs.edit().putString("favorites-sort", SortOrder.Last.name()).apply();
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In the main pane, new_folder is shown only when this fragment is in details_pane or its
     * container view is visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isInMainPane()) {
            boolean visible = getId() == AppResources.ViewIds.details_pane ||
                    getActivity().findViewById(getId()).getVisibility() == View.VISIBLE;

            MenuItem item = menu.findItem(AppResources.ViewIds.new_folder);
            item.setVisible(visible);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The search view is shown on multi-pane screens and hidden otherwise. The preference listener
     * is registered here and removed in onStop, and the stored sort is applied each time the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshList();

        if (DisplayUtils.isMultiPane(getActivity())) {
            View v = getActivity().findViewById(AppResources.ViewIds.search_view);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }

            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).setupSearchView();
            }
        } else {
            View v = getActivity().findViewById(AppResources.ViewIds.search_view);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        setupMainScreen();

        SharedPreferences prefs = MSDictApp.getBookmarkPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        applySortPreference();
    }

    /**
     * A null path is stored as a key with a null value. restoreState finds the key, reads back
     * null and stays on the top node.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList("path", currentPath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pending deletions are committed here, not left to their timers. This cancels every timer and
     * deletes and saves each marked entry before the fragment stops, so a mark is never lost or
     * left to fire later. The toolbar icon is hidden again.
     */
    @Override
    public void onStop() {
        SharedPreferences prefs = MSDictApp.getBookmarkPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);

        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        if (adapter != null) {
            adapter.commitPending();
        }

        toolbarIcon.setVisibility(View.GONE);

        super.onStop();
    }
}
