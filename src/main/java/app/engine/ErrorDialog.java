/*
 * A dialog whose texts, button labels, check box state and click listeners are kept in fields and
 * pushed into its views by updateViews. The setters only fill fields and return the dialog for
 * chaining. onCreate inflates the layout, looks up the views, routes clicks to the stored
 * listeners and calls updateViews once. updateViews skips any view that is still null, so after
 * later field changes it must be called again for them to appear.
 */
package app.engine;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnedex.fresher.R;

/** A dialog with a message, a title, two buttons and a check box. */
public class ErrorDialog extends Dialog {

    /**
     * Null until onCreate finds them in the layout.
     */
    public TextView messageView,
            titleView;
    public Button   positiveButton,
            negativeButton;
    public CheckBox checkBox;

    /**
     * An empty message or title hides its view entirely in updateViews.
     */
    public CharSequence message    = "",
            title      = "";
    public String positiveText = "",
            negativeText = "",
            checkBoxText = "";
    public boolean checkBoxChecked = false;

    /**
     * Each stays null unless assigned; clicking a view whose listener is null does nothing.
     */
    public OnClickListener positiveListener = null,
            negativeListener = null,
            checkBoxListener = null;

    public ErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    /** Applies the current texts and visibility to the dialog's views. */
    public ErrorDialog updateViews() {
        if (messageView != null) {
            messageView.setVisibility(message.length() == 0 ? View.GONE : View.VISIBLE);
            messageView.setText(message);
        }
        if (titleView != null) {
            titleView.setVisibility(title.length() == 0 ? View.GONE : View.VISIBLE);
            titleView.setText(title);
        }
        if (positiveButton != null) {
            // Buttons and the check box follow the same rule: an empty label hides them.
            positiveButton.setVisibility(positiveText.isEmpty() ? View.GONE : View.VISIBLE);
            positiveButton.setText(positiveText);
        }
        if (negativeButton != null) {
            negativeButton.setVisibility(negativeText.isEmpty() ? View.GONE : View.VISIBLE);
            negativeButton.setText(negativeText);
        }
        if (checkBox != null) {
            checkBox.setVisibility(checkBoxText.isEmpty() ? View.GONE : View.VISIBLE);
            checkBox.setText(checkBoxText);
            checkBox.setChecked(checkBoxChecked);
        }

        return this;
    }

    public ErrorDialog setPositiveButton(int textId, OnClickListener listener) {
        // Expects textId to name an unstyled string, since the CharSequence from getText is cast
        // to String; the text appears only after the next updateViews.
        String text = (String) getContext().getText(textId);
        positiveListener = listener;
        positiveText = text;

        return this;
    }

    public ErrorDialog setNegativeButton(int textId, OnClickListener listener) {
        String text = (String) getContext().getText(textId);
        negativeListener = listener;
        negativeText = text;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_error);
        messageView = (TextView)findViewById(R.id.errorMessageTextView);
        titleView = (TextView)findViewById(R.id.errorTitleTextView);
        positiveButton = (Button)findViewById(R.id.button1);
        negativeButton = (Button)findViewById(R.id.button2);
        checkBox = (CheckBox)findViewById(R.id.checkBox);

        // Listeners receive the which values 0, 1 and 2 for the positive button, the negative
        // button and the check box.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positiveListener != null) {
                    positiveListener.onClick(ErrorDialog.this, 0);
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeListener != null) {
                    negativeListener.onClick(ErrorDialog.this, 1);
                }
            }
        });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBoxListener != null) {
                    checkBoxListener.onClick(ErrorDialog.this, 2);
                }
            }
        });

        // Applies texts set before creation, since the setters only store fields.
        updateViews();
    }

    /**
     * Shows the dialog.
     */
    @Override
    public void show() {
        try {
            // Sets the window animation style before showing; any exception from this or from show
            // is printed instead of thrown.
            getWindow().getAttributes().windowAnimations = R.style.Animated;
            super.show();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
