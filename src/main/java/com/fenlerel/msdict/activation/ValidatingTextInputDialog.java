/*
 * Extends TextInputDialog so that each edit of the field is checked by an InputValidator.
 * validate() enables or disables the OK button and sets or clears the field's error. The check
 * runs from onStart, when the field already exists, and after every text change.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text input dialog whose OK button is enabled only while the validator accepts the text;
 * otherwise the field shows the validator's error message.
 */
public class ValidatingTextInputDialog extends TextInputDialog
{
    private final TextInputDialog.InputValidator validator;

    public ValidatingTextInputDialog(Context context, int titleStrId,
            TextInputDialog.DialogCallback callback, TextInputDialog.InputValidator validator,
            int labelStrId, int msgStrId, String initialText, boolean password)
    {
        super(context, titleStrId, callback, labelStrId, msgStrId, initialText, password);
        this.validator = validator;
    }

    private void validate()
    {
        String text = getInputView().getText().toString();
        boolean valid = validator.isValid(id, text);
        getOkButton().setEnabled(valid);
        // Empty text shows no error, but OK still follows the validator. For example, if "" is
        // rejected, OK stays disabled with no message.
        getInputView().setError(valid || text.length() == 0 ? null : validator.getErrorMessage());
    }

    @Override
    protected void onStart()
    {
        // onStart runs after onCreate, so the input view and OK button returned by the getters are
        // not null here.
        super.onStart();
        getInputView().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validate();
            }
        });
        // Applies the rule to the initial text before the first keystroke, so OK starts disabled
        // when that text fails.
        validate();
    }
}
