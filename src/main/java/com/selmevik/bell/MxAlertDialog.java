/*
 * Builds and shows an Android AlertDialog with one, two or three buttons whose labels and reported
 * values come from Action objects. The initialize methods nest: three-button calls two-button,
 * which calls one-button, which calls initializeAlert. A fresh builder is therefore created once
 * per show, and each level adds its button to it. Every button click reports to AlertCallbacks
 * with this instance's hashCode and the clicked Action's value, so the receiver can tell which
 * dialog answered. dismissDialog cancels the last shown dialog if it is still visible.
 */
package com.selmevik.bell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

public class MxAlertDialog {
    private final String TAG = MxAlertDialog.class.getSimpleName();

    protected AlertDialog.Builder mBuilder;
    protected Context mContext;
    protected AlertDialog mAlertDialog;
    /**
     * mSelf lets the anonymous click listeners reach this instance's hashCode. A plain hashCode()
     * call inside them would hash the listener instead.
     */
    protected MxAlertDialog mSelf;

    // ServiceName for Texts in AlertButtons
    protected String mServiceName = "SELMEVIK_LIVE";

    // Pre-defined Actions from QML
    protected Action mAbortAction;
    protected Action mAcceptAction;
    protected Action mRejectAction;

    public MxAlertDialog(Context context) {
        Log.d(TAG, "+++++++++ Initializing MxAlertDialog...");
        mContext = context;
        mSelf = this;
    }

    public void showAlert(String title, String message, Action cancelAction) { // Just one neutral Button
        initializeOneButtonAlert(title, message, cancelAction);
        mAlertDialog = mBuilder.show();
        // Only the one-button form prevents cancelling the dialog by touching outside it.
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    public void showAlert(String title, String message, Action cancelAction, Action okAction) {// OK Button and Cancel Button
        Log.d(TAG, "+++++++++ showAlert (x2)...");
        initializeTwoButtonAlert(title, message, cancelAction, okAction);
        mAlertDialog = mBuilder.show();
    }

    public void showAlert(String title, String message, Action cancelAction, Action okAction, Action rejectAction){ // OK Button and Cancel Button and 3rd Button
        initializeThreeButtonAlert(title, message, cancelAction, okAction, rejectAction);
        mAlertDialog = mBuilder.show();
    }

    /**
     * Returns true only when a dialog was shown and is still visible. cancel closes it without a
     * button click, so no AlertCallbacks call is made.
     */
    public boolean dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
            return true;
        } else {
            return false;
        }
    }

    protected void initializeAlert(String title, String message) {
        Log.d(TAG, "+++++++++ Initializing Alert...");
        // The message is parsed as HTML, so markup in it is rendered, and a literal < or & must be
        // escaped.
        mBuilder = new AlertDialog.Builder(mContext).setTitle(title)
                .setMessage(Html.fromHtml(message));
    }

    private void initializeOneButtonAlert(String title, String message, Action cancelAction) {
        Log.d(TAG, "+++++++++ Initializing AlertOneButton...");

        // Save cancel Action
        mAbortAction = cancelAction;

        initializeAlert(title, message);

        mBuilder.setNeutralButton(mAbortAction.getName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertCallbacks.buttonClicked(mSelf.hashCode(), cancelAction.getAction());
                dialog.cancel();
            }
        });
    }

    private void initializeTwoButtonAlert(String title, String message, Action cancelAction, Action okAction){
        Log.d(TAG, "+++++++++ Initializing AlertTwoButton...");
        initializeOneButtonAlert(title, message, cancelAction);

        // Save accept Action
        mAcceptAction = okAction;

        mBuilder.setPositiveButton(mAcceptAction.getName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertCallbacks.buttonClicked(mSelf.hashCode(), okAction.getAction());
            }
        });
    }

    /**
     * The negative button is added only after initializeTwoButtonAlert returns, because that chain
     * creates the builder. Added earlier, it would sit on a builder that is then replaced.
     */
    private void initializeThreeButtonAlert(String title, String message, Action cancelAction, Action okAction, Action rejectAction){
        Log.d(TAG, "+++++++++ Initializing AlertThreeButton...");
        // Save reject Action
        mRejectAction = rejectAction;

        initializeTwoButtonAlert(title, message, cancelAction, okAction);

        mBuilder.setNegativeButton(mRejectAction.getName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertCallbacks.buttonClicked(mSelf.hashCode(), rejectAction.getAction());
                dialog.dismiss();
            }
        });

    }

}
