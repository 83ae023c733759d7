/*
 * A fragment base that refreshes itself shortly after resuming, but only when the host activity
 * agrees. onResume posts UpdateTask on the fragment's view with a 200 ms delay, and onPause
 * removes it. The task asks the activity, as a RefreshListener, whether to call the abstract
 * refresh. A nested adapter inflates icon rows and forwards icon clicks.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

public abstract class TextViewerFragment extends BaseAdFragment {
	public interface RefreshListener {
		boolean shouldRefresh(TextViewerFragment fragment);
	}

	class UpdateTask implements Runnable {
		@Override
		public void run() {
			// The host activity must implement RefreshListener or this cast throws; a null
			// activity means the fragment is detached, so nothing runs.
			RefreshListener activity = (RefreshListener) getActivity();
			if (activity == null) {
				return;
			}

			if (activity.shouldRefresh(TextViewerFragment.this)) {
				refresh();
			}
		}
	}

	/**
	 * Shared by all instances: the id of whichever fragment opened a context menu most recently.
	 */
	static int lastContextMenuId;
	UpdateTask updateTask = new UpdateTask();

	protected abstract void refresh();

	// Called when the fragment becomes the active pane; subclasses refresh their menus.
	public void setActive(boolean active) {
	}

	// Restarts the delayed refresh, dropping any one still pending.
	void scheduleUpdate() {
		if (getView() == null) {
			return;
		}
		// Removing first makes calls within 200 ms collapse into one refresh, run 200 ms after the
		// last call.
		getView().removeCallbacks(updateTask);
		getView().postDelayed(updateTask, 200);
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		lastContextMenuId = getId();
	};

	@Override
	public void onPause() {
		getView().removeCallbacks(updateTask);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		scheduleUpdate();
	}

	static class MenuAdapter extends BaseAdapter implements ListAdapter {
		private boolean pendingFlag = false;
		private boolean unusedFlag = false;
		int selectedPosition = -1;

		/**
		 * Redraws only on a real change; setting 3 twice notifies once.
		 */
		void setSelectedPosition(int value) {
			if (selectedPosition == value) {
				return;
			}
			selectedPosition = value;
			notifyDataSetChanged();
		}

		public void onItemBound(int index, View view) {

		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			// With no rows unless a subclass overrides this, isEmpty returns true.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int index) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = View.inflate(parent.getContext(),
						AppResources.Layouts.icon_text_list_item, null);
			}

			ImageView imageView = (ImageView) convertView
					.findViewById(AppResources.ViewIds.menu_icon);
			if (null != imageView) {
				// The listener is set again on every bind, so a recycled row reports its current
				// position.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemBound(position, v);
					}
				});
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}
}
