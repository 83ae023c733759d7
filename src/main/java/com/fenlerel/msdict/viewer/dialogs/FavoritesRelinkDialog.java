/*
 * Dialog that relinks saved bookmarks. When the view is created it counts the bookmarks and resets
 * the progress counter. Relink hides its button, shows progress and calls BookmarkUtils.reload
 * with a callback that advances a counter, updates "Remaping done of total" and dismisses once
 * done equals total. Cancel shows a "later" alert and dismisses, and the dialog cannot be closed
 * by back or outside taps.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BookmarkUtils;

public class FavoritesRelinkDialog extends DialogFragment implements View.OnClickListener
{
	private TextView messageView;
	private ProgressBar progressBar;
	private Button cancelButton;
	private Button relinkButton;
	private int total;
	private int done;

	@Override
	public void onClick(View v)
	{
		if (v == cancelButton)
		{
			// The alert is shown separately from this fragment, so it stays visible after the
			// dismiss.
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setMessage(getString(AppResources.Strings.message_favorites_relink_later));
			dialog.show();
			dismiss();
		}
		else if (v == relinkButton)
		{
			relinkButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			BookmarkUtils.reload(getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					// For example, with 10 bookmarks the third call shows "Remaping 3 of 10" and
					// the tenth call dismisses.
					done++;
					if (done == total)
						dismiss();
					else
						messageView.setText("Remaping " + done + " of " + total);
				}
			});
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Back and outside taps cannot close the dialog; only the buttons or completion end it.
		setCancelable(false);
	}

	@Override
	public
	@Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		if (getDialog() == null || getDialog().getWindow() == null)
		{
			dismiss();
			return null;
		}

		// The count is taken each time the view is created, and done is reset so progress starts
		// at zero.
		total = BookmarkUtils.countBookmarks(getActivity());
		done = 0;

		getDialog().getWindow().getAttributes().windowAnimations =
			AppResources.Styles.AnimationScale_Window;
		getDialog().getWindow().
			setBackgroundDrawableResource(AppResources.DrawableResources.share_dialog_inset);
		getDialog().getWindow().
			requestFeature(Window.FEATURE_NO_TITLE);

		View layout = inflater.inflate(AppResources.Layouts.dialog_favorites_relink, null, false);

		progressBar = (ProgressBar)layout.findViewById(AppResources.ViewIds.progressCaching);
		messageView = (TextView)layout.findViewById(AppResources.ViewIds.textCacheMessage);
		cancelButton = (Button)layout.findViewById(AppResources.ViewIds.buttonCancel);
		relinkButton = (Button)layout.findViewById(AppResources.ViewIds.buttonRelink);

		cancelButton.setOnClickListener(this);
		relinkButton.setOnClickListener(this);

		return layout;
	}
}
