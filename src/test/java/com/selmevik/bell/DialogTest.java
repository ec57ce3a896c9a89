/*
 * Checks that the alert and text-field dialogs report button clicks and field texts as log lines
 * tagged with an id. For MxAlertDialog the id is its hashCode; for the text-field dialog it is the
 * value that showAlert returns. Each test launches a fresh activity and drains the launch's own
 * line before creating mNative, so mNative holds only dialog lines. action builds an Action, and
 * click presses a button and idles the main looper so the click has been handled before any
 * assertion.
 */
package com.selmevik.bell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private MxActivity mActivity;
    private NativeLog mNative;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(MxActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Past the launch's own forward
        new NativeLog().after(Duration.ofSeconds(3));
        mNative = new NativeLog();
    }

    /**
     * Sets only the code and the label. The code is the number that a click reports.
     */
    private static Action action(int code, String name) {
        Action action = new Action();
        action.setAction(code);
        action.setName(name);
        return action;
    }

    /**
     * Idling the looper lets the click's handlers and the dismissal run before the caller checks
     * the log or isShowing.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alertButtonsReportTheirActions() throws Exception {
        MxAlertDialog alert = new MxAlertDialog(mActivity);
        // With three actions, the clicks below show the positive button reporting the second code
        // (2) and the negative button the third (3). The first action is never clicked.
        alert.showAlert("Title", "<b>Message</b>", action(1, "Cancel"), action(2, "OK"), action(3, "Reject"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The HTML bold tags are rendered, leaving the plain text "Message".
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());

        alert.showAlert("Title", "Message", action(4, "Close"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a single action the button is the neutral one, and it reports code 4.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        int id = alert.hashCode();
        assertEquals(List.of("buttonClicked " + id + " 2", "buttonClicked " + id + " 3", "buttonClicked " + id + " 4"), mNative.after(Duration.ZERO));

        // A click in an earlier dialog reports that dialog's action
        alert.showAlert("Title", "Message", action(1, "Cancel"), action(2, "OK"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Created here so that only the click below is seen.
        NativeLog log = new NativeLog();
        alert.showAlert("Title", "Message", action(5, "Cancel"), action(6, "OK"));
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("buttonClicked " + id + " 2"), log.after(Duration.ZERO));
        // True while a dialog is showing. Once it is dismissed, a second call returns false.
        assertTrue(alert.dismissDialog());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(alert.dismissDialog());
    }

    @Test
    public void textfieldAlertReportsTheTextsAndHoldsAcceptWhileAFieldIsEmpty() throws Exception {
        MxTextfieldAlertDialog alert = new MxTextfieldAlertDialog(mActivity);
        // The second field starts empty, which keeps accept disabled until it gets text.
        int id = alert.showAlert("Login", "Camera", new TextfieldDetails[] {
                new TextfieldDetails("admin", "User", false), new TextfieldDetails("", "Password", true)},
                action(1, "Cancel"), action(2, "Login"), false);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        assertEquals(2, fields.getChildCount());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ((EditText) fields.getChildAt(1)).setText(" secret ");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The texts line, joined by spaces, comes before the button line.
        assertEquals(List.of("textfieldTexts " + id + " admin secret", "buttonClicked " + id + " 2"), mNative.after(Duration.ZERO));

        // With a null details entry and the final flag true, accept is enabled at once even though
        // a field is empty.
        new MxTextfieldAlertDialog(mActivity).showAlert("Login", "Camera", new TextfieldDetails[] {null, new TextfieldDetails("", "User", false)},
                action(1, "Cancel"), action(2, "Login"), true);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
