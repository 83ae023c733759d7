/*
 * Shows error and message dialogs, at most one at a time per context. A static flag and a weak
 * context reference track the open dialog, and the shared dismiss listener clears them.
 * showExceptionWithAction picks a message by exception type, and checkNetworkAndStorage reports a
 * missing network or storage. When a listener is given, dialogs offer Retry and Cancel instead of
 * a single OK.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.util.Assert;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The functions in this module present a standardized way of showing the user
 * error messages, mainly for network-related things, but not only.
 */
public class ErrorDialogs {
	
	/**
	 * With dialogContext, blocks a second dialog for the same context until the first is
	 * dismissed; a dialog for another context is still shown.
	 */
	static boolean dialogShowing = false;
	
	/**
	 * Weak so the static field does not keep a closed context alive.
	 */
	static WeakReference<Context> dialogContext = null;
	
	static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogShowing = false;
		}
	}; 	
	
	/**
	 * Codes 1 to 8 all map to the audio error text; any other code reaches the assertion, and 0 is
	 * returned only if that call returns.
	 */
	static int getErrorMessageId(int ecode) {
		switch (ecode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return Strings.msg_audio_error;
		default:
			Assert.assertTrue(false);
		}
		return 0;
	}
	
	public static String getErrorMessage(Context context, StorageException exc) {
		return context.getString(getErrorMessageId(exc.getCode()));
	}
	
	/** Shows why the network or storage is unavailable. */
	public static void showErrorDialog(Context context, DialogInterface.OnClickListener listener) {
		checkNetworkAndStorage(context, listener);
	}

	public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		String title = context.getString(Strings.error_title);
		showMessageDialog(context, title, message, listener);
	}
	
	public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		// Skips when context is null or a dialog from this same context is still showing.
		if (context != null && !(dialogShowing && dialogContext != null && dialogContext.get() == context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			builder.setTitle(title);
			if (listener != null) {
				builder.setPositiveButton(Strings.btn_retry, listener);
				builder.setNegativeButton(android.R.string.cancel, null);
			} else {
				builder.setPositiveButton(android.R.string.ok, null);
			}
			AlertDialog errDlg = builder.create();
			errDlg.setOnDismissListener(dismissListener);
			// If show throws, the error is printed and the flags stay unchanged, so later dialogs
			// are not blocked.
			try {
				errDlg.show();
				dialogShowing = true;
				dialogContext = new WeakReference<Context>(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}			
		}
	}
	
	
	public static void showException(Context context, Throwable exc) {
		showExceptionWithAction(context, exc, null);
	}

	public static void showExceptionWithAction(Context context, Throwable ex, DialogInterface.OnClickListener listener) {
		if (context == null) {
			return;
		}
		if (StorageException.class.isInstance(ex)) {
			StorageException exc = (StorageException) ex;
			showErrorDialog(context, getErrorMessage(context, exc), listener);
		} else if (DictionaryException.class.isInstance(ex)) {
			if (context != null) {
				// The dictionary cache is cleared before the user is told the dictionary changed.
				DictionaryManager.clearCache(context);
				showErrorDialog(context, context.getString(Strings.message_dictionary_changed), listener);
			}
		} else if (IOException.class.isInstance(ex) && checkNetworkAndStorage(context, listener)) {
			return;
		} else {
			// A null message is replaced by the exception's toString.
			String msg = ex.getMessage();
			if (msg == null)
				msg = ex.toString();
			// messages that contain 'index' are not displayed
			if (TextUtils.isEmpty(msg) || !msg.contains("index"))
			    showErrorDialog(context, msg, listener);
		}		
	}
	
	public static boolean checkNetworkAndStorage(Context context, DialogInterface.OnClickListener listener) {
		
		ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        String title;
        String msg;
		// With no connected network the network message is shown. With a network but no stores,
		// shared or unmounted external storage gives a storage message. Otherwise the method
		// returns false and shows no dialog.
		if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
			DictionaryManager dicMgr = DictionaryManager
                    .getInstance(context);

			if (dicMgr.getStoreCount(context) == 0) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_SHARED)) {
		        	title = context.getString(Strings.title_sdcard_not_available);
					msg = context.getString(Strings.msg_sdcard_shared);
				} else if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
		        	title = context.getString(Strings.title_sdcard_not_available);
					msg = context.getString(Strings.msg_sdcard_not_mounted);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
        	title = context.getString(Strings.msg_network_unavailable_title);
			msg = context.getString(Strings.msg_network_unavailable);
		}
			
		showMessageDialog(context, title, msg, listener);

		// True means a dialog was requested, even if showMessageDialog skipped it because one was
		// already showing for this context.
		return true;		
	}		
}
