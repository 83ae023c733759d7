package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.AppResources;

public class RegistrationKeyDialog extends ValidatingTextInputDialog
{
    /**
     * Enforced by appending a LengthFilter in onStart.
     */
    private static final int MAX_SERIAL_STRING_LENGTH = 13;

    public RegistrationKeyDialog(Context context,
            int titleStrId, TextInputDialog.DialogCallback callback,
            TextInputDialog.InputValidator validator)
    {
        super(context, titleStrId, callback, validator, AppResources.Strings.enter_key,
                AppResources.Strings.reg_enter_key, "", false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        EditText te = getInputView();
        te.setInputType(InputType.TYPE_CLASS_NUMBER);
        te.setHint(AppResources.Strings.reg_enter_key_hint);
        // Limit length to MAX_SERIAL_STRING_LENGTH
        {
            // Appends to the existing filters rather than replacing them, so earlier limits stay
            // in force.
            InputFilter[] filters = te.getFilters();
            InputFilter[] newFilters = new InputFilter[1 + (filters != null ? filters.length : 0)];
            if (filters != null)
                System.arraycopy(filters, 0, newFilters, 0, newFilters.length - 1);
            newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(MAX_SERIAL_STRING_LENGTH);
            te.setFilters(newFilters);
        }
    }
}
