/*
 * Runs two dictionary tasks in turn and shows their results in a dialog that the user cannot
 * dismiss until the work ends. When the view is created, a first task is queued; its byte callback
 * gives an entry count, from which the dialog shows an estimated size and asks for confirmation.
 * Confirming queues a second task, whose progress callbacks update a "Caching n of total" message
 * until completion shows a close button. Both listeners write the shared total and done fields and
 * the views bound in onCreateView, so those views must exist before either task is queued.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;

public class CacheIndexDialog extends DialogFragment implements View.OnClickListener
{
	private TextView messageView;
	private ProgressBar progressBar;
	private Button cancelButton;
	private Button yesButton;
	private Button closeButton;
	/**
	 * Entry count from the latest onBytes call, cast from long to int; values above
	 * Integer.MAX_VALUE wrap.
	 */
	private int total;
	private int done;
	/**
	 * The most recently queued callback, kept so the cancel button can dequeue it.
	 */
	private ErrorHandlingCallback task;
	/**
	 * Static, so it is shared by every instance: true between onResume and onPause of whichever
	 * dialog ran them last.
	 */
	public static boolean resumed;

	private DialogInterface.OnDismissListener dismissListener;

	private class DatabaseChangedListener extends ErrorHandlingCallback
	{
		public DatabaseChangedListener(String url)
		{
			super(url);
		}

		@Override
		public void createDecoder()
		{
			super.createDecoder();
		}

		@Override
		protected Context getContext2()
		{
			return CacheIndexDialog.this.getContext();
		}

		@Override
		public void onBytes(long position, long length)
		{
			super.onBytes(position, length);

			total = (int)position;

			// The estimate scales the count linearly, for example 1000 entries give 64.0, passed
			// as a float to the format string.
			final float SIZE_OF_INDEX = (float)0.064;
			float size = total * SIZE_OF_INDEX;
			String message = String.format(getString(AppResources.Strings.database_changed_message), size);

			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			yesButton.setVisibility(View.VISIBLE);
			// Relabelling cancel as "no" lets the cancel path in onClick also handle declining the
			// offer.
			cancelButton.setText(getString(AppResources.Strings.no));
		}
	}

	private class CachingListener extends ErrorHandlingCallback
	{
		public CachingListener(String url)
		{
			super(url);
		}

		@Override
		public void createDecoder()
		{
			super.createDecoder();

			// Once createDecoder has run, the dialog switches to its finished state, and
			// setCancelable(true) undoes the restriction set in onCreate.
			messageView.setText("Caching completed!");
			progressBar.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			setCancelable(true);
		}

		@Override
		protected Context getContext2()
		{
			return CacheIndexDialog.this.getContext();
		}

		@Override
		public void onProgress(int mpos)
		{
			super.onProgress(mpos);

			// Progress replaces the count rather than adding to it, so mpos is taken as the number
			// of entries done so far.
			done = mpos;
			messageView.setText("Caching " + done + " of " + total);
		}

		@Override
		public void onBytes(long position, long length)
		{
			super.onBytes(position, length);

			total = (int)position;

			messageView.setText("Caching 0 of " + total);
		}
	}

	/**
	 * Builds "<dictionary>?<location>" with method 5, falling back to the first dictionary's key;
	 * with no dictionaries at all, the concatenation starts with "null".
	 */
	private String buildCacheUrl()
	{
		DictLocationWriter locationWriter = new DictLocationWriter();
		locationWriter.setType((byte)-1);
		locationWriter.setMethod((byte)5);
		String location = locationWriter.toString();

		String dictionary = DictionaryManager.getInstance(getActivity()).getCurrentName();
		if (dictionary == null)
		{
			DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getActivity()).getDictionaries();
			if (dictionaries != null && dictionaries.length > 0)
				dictionary = dictionaries[0].getKey();
		}

		return dictionary + "?" + location;
	}

	/**
	 * Same URL form as buildCacheUrl but with method 4, used for the confirmed indexing pass.
	 */
	private String buildIndexUrl()
	{
		DictLocationWriter locationWriter = new DictLocationWriter();
		locationWriter.setType((byte)-1);
		locationWriter.setMethod((byte)4);
		String location = locationWriter.toString();

		String dictionary = DictionaryManager.getInstance(getActivity()).getCurrentName();
		return (dictionary != null ? dictionary : DictionaryManager.getInstance(getActivity()).getDictionaries()[0].getKey()) + "?" + location;
	}

	private void startIndexing()
	{
		String url = buildIndexUrl();
		// The callback is stored in task before it is queued, so a cancel that comes at any point
		// after this can dequeue it.
		ErrorHandlingCallback callback = task = new CachingListener(url);
		DictionaryManager.getInstance(getActivity()).enqueueTask(callback);
	}

	private void startCaching()
	{
		String url = buildCacheUrl();
		ErrorHandlingCallback callback = task = new DatabaseChangedListener(url);
		DictionaryManager.getInstance(getActivity()).enqueueTask(callback);
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	@Override
	public void onClick(View v)
	{
		if (v == cancelButton)
		{
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setMessage(getString(AppResources.Strings.message_cache_index_later));
			dialog.show();
			DictionaryManager.getInstance(getActivity()).dequeueTask(task); // its callbacks would reach a detached dialog
			dismiss();
		}
		else if (v == yesButton)
		{
			// The yes button hides itself and the no button becomes cancel again, so pressing it
			// now aborts the running pass.
			yesButton.setVisibility(View.GONE);
			cancelButton.setText(getString(AppResources.Strings.btn_cancel));
			progressBar.setVisibility(View.VISIBLE);
			startIndexing();
		}
		else if (v == closeButton)
			dismiss();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Back press and outside touches are ignored until CachingListener's createDecoder enables
		// cancelling.
		setCancelable(false);
	}

	@Override
	public
	@Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Without a dialog window there is nothing to style, so the fragment dismisses itself and
		// returns no view.
		if (getDialog() == null || getDialog().getWindow() == null)
		{
			dismiss();
			return null;
		}

		getDialog().getWindow().getAttributes().windowAnimations =
			AppResources.Styles.AnimationScale_Window;
		getDialog().getWindow().
			setBackgroundDrawableResource(AppResources.DrawableResources.share_dialog_inset);
		// Window.requestFeature must come before any content is set, which is why it runs before
		// the layout is returned.
		getDialog().getWindow().
			requestFeature(Window.FEATURE_NO_TITLE);

		View layout = inflater.inflate(AppResources.Layouts.dialog_cache_index, null, false);

		progressBar = (ProgressBar)layout.findViewById(AppResources.ViewIds.progressCaching);
		messageView = (TextView)layout.findViewById(AppResources.ViewIds.textCacheMessage);
		cancelButton = (Button)layout.findViewById(AppResources.ViewIds.buttonCancel);
		yesButton = (Button)layout.findViewById(AppResources.ViewIds.buttonYes);
		closeButton = (Button)layout.findViewById(AppResources.ViewIds.buttonClose);

		cancelButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		// Queued only after every view is bound, because the listener's callbacks write to those
		// views.
		startCaching();
		return layout;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Dismissal is also passed on to the optional external listener set through
		// setDismissListener.
		if (dismissListener != null)
			dismissListener.onDismiss(dialog);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
	}
}
