/*
 * Lets the user rename, move or remove a bookmark node, or create a new entry or folder. The
 * target node travels in the arguments as a path of child indexes and is looked up again from the
 * root in onCreateDialog. The folder spinner lists folders depth-first with the root at position
 * 0. getFolderAt and folderPosition convert between a position and a node using countBookmarks,
 * and isInputValid decides whether OK is enabled.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.AppResources.Layouts;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.msdict.viewer.AppResources.ViewIds;

public class BookmarkDialogFragment extends DialogFragment {

	TreeNode bookmark = null;
	boolean createMode = false;
	String bookmarkUrl = null;
	EditText nameField;
	Spinner folderSpinner;
	/**
	 * Baselines for isInputValid, so OK stays disabled until the name or folder changes; the
	 * position stays -1 when no folder spinner is set up.
	 */
	String originalName = null;
	int originalFolderPosition = -1;
	/**
	 * Built with the fragment, so its root and folder count are read once and later tree edits are
	 * not reflected in the spinner.
	 */
	FolderSpinnerAdapter folderAdapter = new FolderSpinnerAdapter();
	
	/**
	 * Always marks create mode: with a url a new entry goes into the chosen folder; without one a
	 * folder is created inside the given node.
	 */
	static BookmarkDialogFragment newInstance(TreeNode bookmark, String url) {
		BookmarkDialogFragment f = new BookmarkDialogFragment();
		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", pathOf(bookmark));
		args.putBoolean("create-bookmark", true);
		if (url != null) {
			args.putString("bookmark-url", url);
		}
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Counts ancestors to size the array, then fills it from the end with each node's index in its
	 * parent, found by identity. Example: child 2 of a folder that is child 0 of the root gives
	 * [0, 2], and the root gives an empty array. The inner loop has no bound, so the node must be
	 * among its parent's children.
	 */
	static int[] pathOf(TreeNode bookmark) {
		int count = 0;
		TreeNode p = bookmark.getParent();
		while (p != null) {
			count += 1;
			p = p.getParent();
		}
		int[] path = new int[count];
		int i = path.length - 1;
		while (i >= 0) {
			TreeNode np = bookmark.getParent();
			for (int j = 0;; j++) {
				if (np.getChild(j) == bookmark) {
					path[i] = j;
					break;
				}
			}
			bookmark = np;
			i -= 1;
		}
		return path;
	}
	
	/**
	 * Counts folders, not entries: a node with a value counts 0, and one without counts 1 plus its
	 * children's totals. Example: a root with two entries and a folder holding one entry gives 1 +
	 * 0 + 0 + 1 = 2, the number of spinner rows that subtree occupies.
	 */
	static int countBookmarks(TreeNode bookmark) {
		if (bookmark.getValue() != null) {
			return 0;
		} else {
			int count = 1;
			for (int i = 0; i < bookmark.getChildCount(); i++) {
				count += countBookmarks(bookmark.getChild(i));
			}
			return count;
		}
	}	
	
	class FolderSpinnerAdapter implements SpinnerAdapter {
		TreeNode root;
		int count;
		
		/**
		 * Walks down from the root, subtracting the folder counts of whole sibling subtrees until
		 * the index falls inside one, then enters it; it stops when the remaining index is 0.
		 * Example with root children A (holding folder A1), an entry and folder B: position 3
		 * leaves index 2, A's count 2 brings it to 0, the entry adds nothing, and B's count 1
		 * contains it, so B is returned. Positions past the last folder return null.
		 */
		TreeNode getFolderAt(int index) {
			TreeNode p = root;
			if (index == 0) {
				return p;
			} else {
				index -= 1;
				while (true) {
					int i;
					boolean foundIt = false;
					for (i = 0; i < p.getChildCount(); i++) {
						int c = countBookmarks(p.getChild(i));
						if (index < c) {
							foundIt = true;
							break;
						} else {
							index -= c;
						}
					}
					if (!foundIt) {
						return null;
					} else { 
						p = p.getChild(i);
						if (index == 0) {
							return p;
						} else {
							index -= 1;
						}
					}
				}
			}
		}
		
		FolderSpinnerAdapter() {
			root = BookmarkUtils.getBookmarks(getActivity());
			count = countBookmarks(root);
		}
		
		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows are indented two spaces per ancestor to show nesting, while the
			// closed spinner shows the bare name.
			TextView view = (TextView) convertView;
			if (view == null) {
				int id;
				// The activated list item layout exists only from API 11, so older levels use the
				// plain drop-down layout.
				if (Build.VERSION.SDK_INT < 11) {
					id = android.R.layout.simple_spinner_dropdown_item;
				} else {
					id = android.R.layout.simple_list_item_activated_1;
				}
				view = (TextView) View.inflate(parent.getContext(), id, null);
			}
			TreeNode p = getFolderAt(position);
			String s = p.getName();
			while (p.getParent() != null) {
				p = p.getParent();
				s = "  " + s;
			}
			view.setText(s);
			return view;
		}

		@Override
		public Object getItem(int position) {
			return getFolderAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
				view.setEllipsize(null);
			}
			TreeNode p = getFolderAt(position);
			view.setText(p.getName());
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
	}	

	/**
	 * Inverse of getFolderAt: 1 for the node itself, plus the folder counts of earlier siblings,
	 * plus the parent's position, with the root at 0. Example: A is 1 + 0, so A1 is 1 + 1 = 2.
	 */
	static int folderPosition(TreeNode bookmark) {
		if (bookmark.getParent() == null) {
			return 0;
		} else {
			int i = 0;
			int pos = 1;
			while (bookmark.getParent().getChild(i) != bookmark) {
				pos += countBookmarks(bookmark.getParent().getChild(i));
				i++;
			}
			pos += folderPosition(bookmark.getParent());
			return pos;
		}
	}
	
	public interface BookmarkChangeListener {
		void onBookmarkChanged();
	}
	
	private BookmarkChangeListener changeListener;
	
	public void setChangeListener(BookmarkChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	class BookmarkClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dlg, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				// Delete from the bookmark list
				bookmark.detach();
				BookmarkUtils.saveBookmarks(getActivity());
				
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				String name = nameField.getText().toString();
				boolean bookmarksChanged = false;
				// In create mode with a url, the new entry goes to the folder picked in the
				// spinner; without one, the node from the arguments becomes the parent of a new
				// folder.
				if (createMode) {
					if (bookmarkUrl != null) {
						int position = folderSpinner.getSelectedItemPosition();
						TreeNode folder = folderAdapter.getFolderAt(position);
						folder.addEntry(name, bookmarkUrl);
					} else {
						bookmark.addGroup(name);
					}
					bookmarksChanged = true;
				} else {
					if (!name.equals(bookmark.getName())) {
						bookmark.setName(name);
						bookmarksChanged = true;
					}
					// The node is moved only when the selection differs from its current parent's
					// position, computed fresh from the tree.
					if (folderPosition(bookmark.getParent()) != folderSpinner.getSelectedItemPosition()) {
						int position = folderSpinner.getSelectedItemPosition();
						TreeNode folder = folderAdapter.getFolderAt(position);
						bookmark.moveTo(folder);
						bookmarksChanged = true;
					}
				}
				if (bookmarksChanged) {
					BookmarkUtils.saveBookmarks(getActivity());
					if (changeListener != null) {
						changeListener.onBookmarkChanged();
					}
				}
			} else {
				return;
			}
			hideKeyboard();
		}
		
	}
	
	/**
	 * OK requires a non-empty name plus a change of name or folder; in create mode originalName is
	 * null, so any non-empty name passes.
	 */
	boolean isInputValid() {
		String name = nameField.getText().toString();
		if (name == null || name.length() == 0) {
			return false;
		} else if (folderSpinner != null && folderSpinner.getSelectedItemPosition() != originalFolderPosition) {
			return true;
		} else if (!name.equals(originalName)) {
			return true;
		} else {
			return false;
		}
	}
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
        // createMode is false when the flag is absent from the arguments.
        createMode = getArguments().getBoolean("create-bookmark", false);
        bookmarkUrl = getArguments().getString("bookmark-url");
		bookmark = BookmarkUtils.getBookmarks(getActivity());
		for (int i = 0; i < path.length; i++) {
			bookmark = bookmark.getChild(path[i]);
		}
		
		Context context = MSDictApp.wrapForDialog(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(android.R.string.cancel, null);
		if (!createMode) {
            builder.setNeutralButton(Strings.btn_remove_bookmark, new BookmarkClickListener());
		}
        builder.setPositiveButton(android.R.string.ok, new BookmarkClickListener());
		
		View view = View.inflate(context, Layouts.edit_bookmark, null);
		
		nameField = (EditText) view.findViewById(ViewIds.name);
		// Runs on every edit, including the setText below, when getDialog is still null, so the
		// button update is skipped there and onStart does it instead.
		nameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				AlertDialog dlg = (AlertDialog) getDialog();
				if (dlg != null) {
					Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					okButton.setEnabled(isInputValid());
				}
			}
		});
		if (createMode) {
			if (bookmarkUrl != null) {
				builder.setTitle(Strings.title_edit_bookmark);
				folderSpinner = (Spinner) view.findViewById(ViewIds.folder);
				folderSpinner.setAdapter(folderAdapter);
				originalFolderPosition = 0;
				folderSpinner.setSelection(originalFolderPosition);
			} else {
				builder.setTitle(Strings.title_new_folder);
				// A new folder has no location to pick, so the location section is hidden and
				// folderSpinner stays null.
				view.findViewById(ViewIds.location).setVisibility(View.GONE);
			}
		} else {
			builder.setTitle(Strings.title_edit_bookmark);
			originalName = bookmark.getName();
			nameField.setText(originalName);
			folderSpinner = (Spinner) view.findViewById(ViewIds.folder);
			folderSpinner.setAdapter(folderAdapter);
			originalFolderPosition = folderPosition(bookmark.getParent());
			folderSpinner.setSelection(originalFolderPosition);
			folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View itemView,
						int position, long id) {
					AlertDialog dlg = (AlertDialog) getDialog();
					if (dlg != null) {
						Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
						okButton.setEnabled(isInputValid());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}});
			
			// The location section is hidden for folders, which are nodes without a value.
			if (bookmark.getValue() == null) {
				view.findViewById(ViewIds.location).setVisibility(View.GONE);
			}
		}

        builder.setView(view);
        
        return builder.create();
	}
	
	/**
	 * isAdded guards the getActivity calls, which return null once the fragment is detached.
	 */
	private void hideKeyboard() {
		if (isAdded()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null && imm != null) {
        		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        	}
		}
	}
	
	@Override
	public void onDestroyView() {
		nameField = null;
		folderSpinner = null;
		hideKeyboard();
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sets the first OK state, because the text watcher could not reach the button before the
		// dialog existed.
		AlertDialog dlg = (AlertDialog) getDialog();
		Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setEnabled(isInputValid());
	}
}
