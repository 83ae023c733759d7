/*
 * Confirms clearing all bookmarks in an OK/Cancel alert and reports only OK back to the fragment
 * set as target.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Asks before all bookmarks are removed; on OK the target fragment gets
 * onActivityResult(requestCode, 1, null).
 */
public class ClearBookmarksDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.wrapForDialog(getActivity()));
        builder.setTitle(AppResources.Strings.bookmarks_title);
        builder.setMessage("Remove all favorites?");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment target = getTargetFragment();
                // With no target fragment, OK just closes the dialog. Cancel has a null listener
                // and also only dismisses, so the target hears nothing on cancel.
                if (target != null)
                    target.onActivityResult(getTargetRequestCode(), 1, null);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
