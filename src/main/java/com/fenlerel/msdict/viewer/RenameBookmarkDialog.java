/*
 * Lets the user rename one bookmark node in a dialog. newInstance stores the node as a path of
 * child indices from the root, and onCreateDialog walks that path through the bookmark tree to
 * find the node again, so the dialog can be rebuilt from its arguments alone. The OK button is
 * enabled only while the entered name is non-empty and differs from the original name. Pressing OK
 * writes the new name and saves the bookmarks.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

public class RenameBookmarkDialog extends DialogFragment
{
    EditText nameInput;
    TreeNode bookmark = null;
    String originalName = null;


    static RenameBookmarkDialog newInstance(TreeNode bookmark) {
        RenameBookmarkDialog dialog = new RenameBookmarkDialog();

        Bundle args = new Bundle();
        args.putIntArray("bookmark-path", bookmarkPath(bookmark));
        dialog.setArguments(args);

        return dialog;
    }

    private void hideKeyboard() {
        if (isAdded()) {
            InputMethodManager keyboard = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));

            if (getActivity().getCurrentFocus() != null && keyboard != null)
                keyboard.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Counts the node's ancestors, then fills the array from the end, finding each node's index
     * among its parent's children. For a node that is child 2 of a folder that is child 1 of the
     * root, level is 2 and the path is [1, 2]. For the root itself the path is empty.
     */
    static int[] bookmarkPath(TreeNode bookmark) {
        int level = 0;
        TreeNode tmp = bookmark.getParent();
        int[] path;

        while (tmp != null) {
            tmp = tmp.getParent();
            ++level;
        }

        path = new int[level];

        while (level > 0) {
            TreeNode parent = bookmark.getParent();
            int i = 0;

            // Children are matched by reference, so the node must be the very object held by its
            // parent.
            while (parent.getChild(i) != bookmark)
                ++i;

            path[--level] = i;
            bookmark = parent;
        }

        return path;
    }


    boolean isNameValid() {
        String text = nameInput.getText().toString();

        // An unchanged name disables OK, just as empty text does.
        return !(text == null || text.length() == 0 || text.equals(originalName));
    }

    class SaveClickListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String name = nameInput.getText().toString();
                boolean changed = false;

                // Saving is skipped when the name has not changed.
                if (!name.equals(bookmark.getName())) {
                    bookmark.setName(name);
                    changed = true;
                }

                if (changed)
                    BookmarkUtils.saveBookmarks(getActivity());

                hideKeyboard();
            }
        }
    };


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] path = (getArguments()).getIntArray("bookmark-path");

        bookmark = BookmarkUtils.getBookmarks(getActivity());
        for (int i = 0; i < path.length; ++i)
            bookmark = bookmark.getChild(path[i]);

        Context context = MSDictApp.wrapForDialog(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new SaveClickListener());

        View content = View.inflate(context, AppResources.Layouts.rename_bookmark, null);
        AlertDialog dialog;

        nameInput = (EditText) content.findViewById(AppResources.ViewIds.name);
        nameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int edit, int delta) {}

            public void beforeTextChanged(CharSequence s, int amout, int edit, int delta) {}

            public void afterTextChanged(Editable s) {
                // getDialog() is still null when setText below fires this watcher during dialog
                // creation, hence the check.
                AlertDialog dialog = (AlertDialog) getDialog();

                if (dialog != null)
                {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setEnabled(isNameValid());
                }
            }
        });
        // Recorded before setText so that isNameValid compares against it; as a result the initial
        // text leaves OK disabled.
        originalName = bookmark.getName();
        nameInput.setText(originalName);

        builder.setTitle(AppResources.Strings.menu_rename_bookmark);
        builder.setView(content);
        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the dialog does not keep the field after its view is gone.
        nameInput = null;
        hideKeyboard();

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // An AlertDialog's buttons exist only after it is shown, which super.onStart does, so the
        // initial enabled state is set here.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        button.setEnabled(isNameValid());
    }
}
