package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.index.TreeNode;

/**
 * Moves a bookmark folder; the folder itself and its sub-folders are not offered as targets.
 */
public class MoveFolderDialog extends MoveBookmarkDialog
{
    static MoveFolderDialog newInstance(TreeNode folder) {
        return withPath(new MoveFolderDialog(), folder);
    }

    @Override
    void collectFolders(TreeNode folder, String indent, java.util.ArrayList<String> names) {
        if (folder != bookmark)
            super.collectFolders(folder, indent, names);
    }
}
