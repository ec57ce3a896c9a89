/*
 * Shows an alert with one text field for each non-null TextfieldDetails and reports the entered
 * text through AlertCallbacks. showAlert records whether the accept button is forced on, builds
 * the fields and buttons in initializeEditTextAlert, then shows the dialog. mStatuses and mTexts
 * hold, per field index, whether the trimmed text is non-empty and what the text is.
 * createEditText seeds both lists, and the watchers attached on show keep them current. When the
 * accept button is not forced on, it is enabled only while every field holds text.
 */
package com.selmevik.bell;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MxTextfieldAlertDialog extends MxAlertDialog {

    private static final String TAG = MxTextfieldAlertDialog.class.getSimpleName();
    
    /**
     * The last field to gain focus. It is used to close the keyboard when a button is pressed and
     * is then cleared.
     */
    private EditText                mFocusedEditText;
    /**
     * Parallel to the layout's children: entry i belongs to the field at child index i.
     */
    private List<Boolean>           mStatuses;
    private List<String>            mTexts;
    private boolean                 mEnablePositiveButton;

    public MxTextfieldAlertDialog(Context context) {

        super(context);

        Log.d(TAG, "+++++++++ Initializing MxTextfieldAlertDialog...");

        mFocusedEditText = null;

        mEnablePositiveButton = true;

        mStatuses = new ArrayList<>();
        mTexts = new ArrayList<>();
    }

    //region AlertDialog
    
    public int showAlert(String title,
                         String message,
                         TextfieldDetails[] textfieldDetails,
                         Action abortAction,
                         Action acceptAction,
                         boolean enablePositiveButton) {

        mEnablePositiveButton = enablePositiveButton;

        initializeEditTextAlert(
                title,
                message,
                textfieldDetails,
                abortAction,
                acceptAction);

        mAlertDialog.show();

        return hashCode();
    }

    //endregion

    //region Private Methods

    private void initializeEditTextAlert(String title,
                                         String message,
                                         TextfieldDetails[] textfieldDetails,
                                         Action abortAction,
                                         Action acceptAction) {

        Log.d(TAG, "+++++++++ Initializing EditTextAlert...");

        super.initializeAlert(title, message);

        // Cleared so that fields from an earlier showAlert do not shift the indices of the new
        // ones.
        mStatuses.clear();
        mTexts.clear();

        mAbortAction = abortAction;
        mAcceptAction = acceptAction;

        final LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int i=0; i<textfieldDetails.length; ++i) {

            TextfieldDetails details = textfieldDetails[i];

            if (details == null)
                continue;

            // The child count, not i, is the index, so skipped null details leave no gaps. For
            // details [a, null, b], b gets index 1 in the layout, mStatuses and mTexts.
            EditText text = createEditText(
                    layout.getChildCount(),
                    details.getCurrentValue(),
                    details.getHint(),
                    details.getHidden());

            layout.addView(text, layout.getChildCount());
        }

        mBuilder.setView(layout);

        // Cancels the dialog without reporting any texts.
        mBuilder.setNeutralButton(mAbortAction.getName(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard(mContext, mFocusedEditText);
                mFocusedEditText = null;
                AlertCallbacks.buttonClicked(mSelf.hashCode(), abortAction.getAction());
                dialog.cancel();
            }
        });

        // Texts are reported before the accept action. AlertDialog dismisses itself after a
        // positive click.
        mBuilder.setPositiveButton(mAcceptAction.getName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard(mContext, mFocusedEditText);
                mFocusedEditText = null;
                AlertCallbacks.textfieldTexts(mSelf.hashCode(), mTexts);
                AlertCallbacks.buttonClicked(mSelf.hashCode(), acceptAction.getAction());
            }
        });

        mAlertDialog = mBuilder.create();

        // Watchers and the first button update are set up here because the dialog's buttons exist
        // only once it is shown. Attaching watchers after createEditText's setText also keeps the
        // initial values from passing through them.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                for (int i=0; i<layout.getChildCount(); ++i) {
                    EditText editText = (EditText) layout.getChildAt(i);
                    editText.addTextChangedListener(new TextWatcher() {

                        private int index;

                        // Captures the loop index, since i cannot be used inside the anonymous
                        // class.
                        private TextWatcher initIndex(int index) {
                            this.index = index;
                            return this;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Stored text is trimmed, and a field counts as filled only if
                            // something other than whitespace remains. Initial texts from
                            // createEditText are stored untrimmed.
                            String text = s.toString().trim();
                            Boolean status = (text.equals("") ? Boolean.valueOf(false) : Boolean.valueOf(true));
                            mStatuses.set(index, status);
                            mTexts.set(index, text);
                            updatePositiveButtonStatus();

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    }.initIndex(i));
                }
                updatePositiveButtonStatus();
            }
        });
    }

    /**
     * currentValue must not be null, because equals and length are called on it. The index passed
     * equals the current child count, so the list entries are appended.
     */
    private EditText createEditText(int index,
                                    String currentValue,
                                    String hint,
                                    boolean secureText) {

        Log.d(TAG, "+++++++++ Creating EditText with " + (secureText ? "***" : currentValue) + " & " + hint + " & " + secureText + "...");
        
        mStatuses.add(index, (currentValue.equals("") ? Boolean.valueOf(false) : Boolean.valueOf(true)));
        mTexts.add(index, currentValue);

        EditText text = new EditText(mContext);

        // Hidden fields use password input so their characters are masked, and the log masks their
        // value too.
        if (secureText)
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        text.setText(currentValue);
        text.setHint(hint);
        text.setSelection(currentValue.length());
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v instanceof EditText)
                    mFocusedEditText = ((EditText) v);
            }
        });

        return text;
    }

    /**
     * Returns without change when the accept button is forced on. Otherwise the button is enabled
     * only if every status is true: [true, false] disables it, and an empty list leaves it
     * enabled.
     */
    private void updatePositiveButtonStatus() {

        if (mEnablePositiveButton)
            return;

        boolean enabled = true;

        for (int i=0; i<mStatuses.size(); ++i) {

            enabled = mStatuses.get(i);

            if (!enabled)
                break;
        }

        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * Needs the focused field's window token, so nothing is hidden when no field has had focus.
     */
    private static void hideKeyboard(Context context, EditText edit) {

        if (context == null) {
            Log.d(TAG, "hideKeyboard: context is null");
            return;
        }

        if (edit == null) {
            Log.d(TAG, "hideKeyboard: edit is null");
            return;
        }

        // Only done below Android 9.0 (API 28)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return;

        InputMethodManager inputManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            Log.d(TAG, "hideKeyboard: manager is null");
            return;
        }

        inputManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }
    
    //endregion
}
