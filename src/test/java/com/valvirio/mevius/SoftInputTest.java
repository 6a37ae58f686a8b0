/*
 * Opens the keyboard dialog through the player of a set-up MeviusActivity, with type 7, text Hero
 * and hint Your name. Each report the player logs under the Unity tag reads as
 * reportSoftInputStr(text, command, canceled). In these logs each edit shows command 0 and each
 * close shows 1.
 */
package com.valvirio.mevius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The engine asks the launched activity's player for the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SoftInputTest {
    private MeviusUnityPlayer player;
    private Dialog dialog;
    private EditText field;

    @Before
    public void openKeyboard() {
        MeviusActivity activity = Robolectric.buildActivity(MeviusActivity.class).setup().get();
        player = (MeviusUnityPlayer) activity.mUnityPlayer;
        player.showSoftInput("Hero", 7, false, false, false, false, "Your name");
        dialog = ShadowDialog.getLatestDialog();
        // The dialog's content holds one row, with the field at index 0 and the OK button at 1.
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        field = (EditText) row.getChildAt(0);
    }

    private static String lastReport() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Assumes at least one report is logged; an empty list throws here.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void dialogShowsTheInitialTextAndHint() {
        assertTrue(dialog.isShowing());
        assertEquals("Hero", field.getText().toString());
        assertEquals("Your name", field.getHint().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void typingReportsAndOkHidesTheDialog() {
        // setText fires the watcher, which reports the new text at once without closing the
        // dialog.
        field.setText("Heroine");
        assertEquals("reportSoftInputStr(Heroine, 0, false)", lastReport());

        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reportSoftInputStr(Heroine, 1, false)", lastReport());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backReportsCanceled() {
        // Back cancels the dialog, so the untouched text is reported with canceled true.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reportSoftInputStr(Hero, 1, true)", lastReport());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void engineSetsTheText() {
        player.setSoftInputStr("Villain");
        assertEquals("Villain", field.getText().toString());
    }

    @Test
    public void focusComingBackReportsAHide() {
        // Focus returning to the player while the dialog is open closes the dialog and reports a
        // hide with null text.
        player.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reportSoftInputStr(null, 1, false)", lastReport());
        assertFalse(dialog.isShowing());
    }
}
