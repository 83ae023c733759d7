/*
 * Lays out, in one horizontal row, a language label, a one-line text field that takes the spare
 * width, a close button and a camera button. Every edit of the text, including setQuery and
 * clearText, reaches the OnQueryTextListener through afterTextChanged. The close button clears
 * text first and closes only when the field is already empty. The label and the camera button stay
 * hidden until given a language or a click listener.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toolbar search field: the dictionary's language label, the query text, a clear/close button
 * and a camera (OCR) button. Every change of the text goes to the OnQueryTextListener.
 */
public class SearchView extends LinearLayout
{
    public interface OnCloseListener {
        /**
         * The close button ignores the returned value.
         */
        boolean onClose();
    }

    public interface OnQueryTextListener {
        /**
         * Called with the whole text after every change; the returned value is not used here.
         */
        boolean onQueryTextChange(String newText);
    }

    private final TextView languageLabel;
    private final EditText queryText;
    private final ImageButton closeButton;
    private final ImageButton cameraButton;
    /**
     * Optional; when set, hideKeyboard gets the input method service from it instead of from this
     * view's context.
     */
    private Activity searchActivity;
    private OnCloseListener closeListener;
    private OnQueryTextListener queryListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        languageLabel = new TextView(context);
        languageLabel.setVisibility(GONE);
        addView(languageLabel);

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        // Width 0 with weight 1 lets the field fill whatever the label and buttons leave.
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Colour 0 is fully transparent, so only the icon shows.
        closeButton.setBackgroundColor(0);
        addView(closeButton);

        cameraButton = new ImageButton(context);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setBackgroundColor(0);
        cameraButton.setVisibility(GONE);
        addView(cameraButton);

        queryText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // TextWatcher also fires for setText, so setQuery and clearText notify the listener as
            // well.
            public void afterTextChanged(Editable s) {
                if (queryListener != null)
                    queryListener.onQueryTextChange(s.toString());
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step close. With "cat" typed, the first tap empties the field and the
                // listener gets an empty string; only a tap on an empty field calls onClose.
                if (queryText.length() > 0)
                    clearText();
                else if (closeListener != null)
                    closeListener.onClose();
            }
        });
    }

    public void setQuery(CharSequence query, boolean submit) {
        queryText.setText(query);
        // Puts the cursor after the last character of the new text.
        queryText.setSelection(queryText.length());
        // The query listener was already told of the text by setText; submit only adds hiding the
        // keyboard.
        if (submit)
            hideKeyboard();
    }

    public CharSequence getQuery() {
        // This is the field's live Editable, so later edits show through it.
        return queryText.getText();
    }

    public void clearText() {
        queryText.setText("");
    }

    public void setSearchActivity(Activity activity) {
        searchActivity = activity;
    }

    void hideKeyboard() {
        Context context = searchActivity != null ? searchActivity : getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service, the keyboard is left as it is.
        if (imm != null)
            imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
    }

    public void setImeOptions(int imeOptions) {
        queryText.setImeOptions(imeOptions);
    }

    public void setQueryHint(CharSequence hint) {
        queryText.setHint(hint);
    }

    public void setLanguage(String language) {
        // Upper-cased in the default locale, so "en" shows as "EN"; null hides the label.
        languageLabel.setText(language != null ? language.toUpperCase() : null);
        languageLabel.setVisibility(language != null ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnCameraClickListener(View.OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        // Passing null hides the button.
        cameraButton.setVisibility(listener != null ? VISIBLE : GONE);
    }
}
