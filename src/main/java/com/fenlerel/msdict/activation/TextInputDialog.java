/*
 * Builds a single-line text prompt in code, with no layout resource, and reports its outcome to a
 * DialogCallback tagged with the dialog's id. The constructor stores the settings and decides the
 * title. onCreate creates the views and wires OK, Cancel, cancel and dismiss to the callback.
 * Subclasses reach the field and the OK button through the protected getters, which return null
 * until onCreate has run.
 */
package com.fenlerel.msdict.activation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * A dialog that asks for one line of text: a message, a label, an input field, Cancel and OK.
 */
public class TextInputDialog extends Dialog
{
    /**
     * OK reports onTextEntered followed by onDismiss. Cancel, Back or an outside tap report
     * onCancel followed by onDismiss, so onDismiss arrives on every exit.
     */
    public interface DialogCallback
    {
        void onTextEntered(int id, String text);

        void onCancel(int id);

        void onDismiss(int id);
    }

    /**
     * Not used by this class; ValidatingTextInputDialog takes one.
     */
    public interface InputValidator
    {
        String getErrorMessage();

        boolean isValid(int id, String text);
    }

    /**
     * The title string id also serves as the id passed to every callback, so dialogs sharing a
     * title cannot be told apart. A value of 0 means no title.
     */
    protected final int id;
    private final DialogCallback callback;
    private final int labelStrId;
    private final int msgStrId;
    private final String initialText;
    private final boolean password;
    private EditText inputView;
    private Button okButton;

    public TextInputDialog(Context context, int titleStrId, DialogCallback callback,
            int labelStrId, int msgStrId, String initialText, boolean password)
    {
        super(context);
        this.id = titleStrId;
        this.callback = callback;
        this.labelStrId = labelStrId;
        this.msgStrId = msgStrId;
        this.initialText = initialText;
        this.password = password;
        // The no-title window feature has to be requested before content is set, so the choice is
        // made in the constructor, ahead of onCreate.
        if (titleStrId != 0)
            setTitle(titleStrId);
        else
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        // 16 dp converted to pixels, truncated. For example, density 2.0 gives 32 px and density
        // 1.5 gives 24 px.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(ctx);
        message.setText(msgStrId);
        root.addView(message);

        TextView label = new TextView(ctx);
        label.setId(AppResources.ViewIds.text_input_label);
        label.setText(labelStrId);
        label.setPadding(0, pad, 0, 0);
        root.addView(label);

        inputView = new EditText(ctx);
        inputView.setSingleLine(true);
        // Without the flag the field keeps EditText's default input type.
        if (password)
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (initialText != null)
            inputView.setText(initialText);
        root.addView(inputView);

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(ctx);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });
        okButton = new Button(ctx);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is passed untrimmed. dismiss() then fires the dismiss listener, so the
                // callback also receives onDismiss.
                callback.onTextEntered(id, inputView.getText().toString());
                dismiss();
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(okButton);
        root.addView(buttons);

        setContentView(root);

        // These listeners are set in onCreate, so they replace any that a caller set before the
        // dialog was first shown.
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                callback.onCancel(id);
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                callback.onDismiss(id);
            }
        });
    }

    protected EditText getInputView()
    {
        return inputView;
    }

    protected Button getOkButton()
    {
        return okButton;
    }
}
