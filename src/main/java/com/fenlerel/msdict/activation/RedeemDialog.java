/*
 * Collects a numeric code in an alert dialog and hands it to AppConfig.verify, keeping the dialog
 * open until the server answers. onCreateDialog builds the dialog, onStart replaces the OK handler
 * with redeem, and the verification callback sets the redeemed flag. onDismiss then reads that
 * flag together with the "closeOnExit" argument.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Asks for a voucher code and sends it to the licence server. The dialog stays open until the
 * server has answered; an accepted code closes it, a refused one shows "code not valid".
 * With "closeOnExit" the activity is closed when the dialog exits without a redeemed code.
 */
public class RedeemDialog extends DialogFragment
{
    private DialogInterface.OnDismissListener dismissListener;
    private boolean redeemed;
    /**
     * Set while a request is outstanding, so repeated OK taps send only one code to the server.
     */
    private boolean verifying;
    private EditText codeView;

    public RedeemDialog()
    {
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
    {
        this.dismissListener = dismissListener;
    }

    public boolean isRedeemed()
    {
        return redeemed;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        codeView = new EditText(getActivity());
        codeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeView.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.enter_key)
                .setMessage(AppResources.Strings.reg_enter_key)
                .setView(codeView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The dialog's buttons exist only once it is shown, which is why the OK listener is
        // attached here and not in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    redeem(codeView.getText().toString().trim());
                }
            });
    }

    private void redeem(String code)
    {
        // A fragment with no activity has no context for AppConfig or for the error text, so the
        // tap is ignored.
        if (verifying || getActivity() == null)
            return;
        // Only the form is checked here, digits only and 1 to 13 long. For example, "12a" or an
        // empty field gets the inline error and never reaches the server.
        if (!AppConfig.isValidKey(code))
        {
            codeView.setError(getString(AppResources.Strings.reg_code_not_valid));
            return;
        }
        verifying = true;
        AppConfig.getInstance(getActivity()).verify(code, false, "activated", new AppConfig.VerifyCallback()
        {
            @Override
            public void onVerified(boolean accepted)
            {
                // AppConfig delivers this on the main thread, so the flags and the views are
                // changed on the UI thread.
                verifying = false;
                redeemed = accepted;
                // The user may have closed the dialog while the request ran. The result is still
                // recorded, but no UI is touched on a detached fragment.
                if (!isAdded())
                    return;
                if (accepted)
                    dismissAllowingStateLoss();
                else
                    Toast.makeText(getActivity(), AppResources.Strings.reg_code_not_valid, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        Activity activity = getActivity();
        // Both a missing arguments bundle and a missing key count as false.
        boolean closeOnExit = getArguments() != null && getArguments().getBoolean("closeOnExit");
        if (closeOnExit && !redeemed && activity != null)
            activity.finish();
    }
}
