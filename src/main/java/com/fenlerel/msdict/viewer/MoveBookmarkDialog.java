/*
 * Shows the nodes of the bookmark tree that a bookmark can be moved into, and moves it when one is
 * tapped. The bookmark travels in the arguments as a path of child indexes, so onCreateDialog
 * reloads the tree and walks that path. collectFolders then fills folders and the row names in
 * step, so a tapped row's index picks its node.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

import java.util.ArrayList;

/**
 * Lets the user pick the folder a bookmark moves to. The bookmark list refreshes itself
 * through its preference listener once the tree is saved.
 */
public class MoveBookmarkDialog extends DialogFragment
{
    /**
     * Null until onCreateDialog resolves the path; isTarget and collectFolders need it set.
     */
    TreeNode bookmark = null;
    /**
     * Parallel to the names built in onCreateDialog: entry i is the node shown in row i.
     */
    final ArrayList<TreeNode> folders = new ArrayList<TreeNode>();

    static MoveBookmarkDialog newInstance(TreeNode bookmark) {
        return withPath(new MoveBookmarkDialog(), bookmark);
    }

    /**
     * Generic so a subclass's newInstance gets its own type back, with the same arguments.
     */
    static <T extends MoveBookmarkDialog> T withPath(T dialog, TreeNode bookmark) {
        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", RenameBookmarkDialog.bookmarkPath(bookmark));
        dialog.setArguments(args);
        return dialog;
    }

    /** Whether the bookmark may be moved into the folder. */
    boolean isTarget(TreeNode folder) {
        // Only the bookmark's current parent is refused, where it already sits; the root counts as
        // a target unless it is that parent.
        return folder != bookmark.getParent();
    }

    void collectFolders(TreeNode folder, String indent, ArrayList<String> names) {
        if (isTarget(folder)) {
            folders.add(folder);
            names.add(indent + folder.getName());
        }
        // Depth-first, skipping the bookmark and so its whole subtree, which keeps it from moving
        // into itself; each level adds two spaces, so a grandchild of the root shows four spaces
        // before its name.
        for (int i = 0; i < folder.getChildCount(); i++) {
            TreeNode child = folder.getLeaf(i);
            if (child != null && child != bookmark)
                collectFolders(child, indent + "  ", names);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] path = getArguments().getIntArray("bookmark-path");
        TreeNode root = BookmarkUtils.getBookmarks(getActivity());
        bookmark = root;
        for (int i = 0; i < path.length; ++i)
            bookmark = bookmark.getChild(path[i]);

        ArrayList<String> names = new ArrayList<String>();
        // The dialog can be built again by the same fragment; stale entries would shift every
        // index off its row.
        folders.clear();
        collectFolders(root, "", names);

        AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.wrapForDialog(getActivity()));
        builder.setTitle(bookmark.getName());
        builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes folders because rows and folders were filled together.
                bookmark.moveTo(folders.get(which));
                BookmarkUtils.saveBookmarks(getActivity());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
