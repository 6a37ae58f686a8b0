/*
 * Extends the Unity player so that text entry uses a MeviusSoftInputDialog. Show, hide and
 * text-update requests are posted to the UI thread of the wrapped context, but only when that
 * context is an Activity. The open dialog is kept in a field: hide dismisses and clears it, and
 * regaining window focus while it is set reports the text to Unity with the hide command.
 */
package com.valvirio.mevius;

import android.app.Activity;
import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class MeviusUnityPlayer extends UnityPlayer {
    /**
     * Non-null while a dialog is open; only touched inside posted runnables, except for the read
     * in windowFocusChanged.
     */
    private MeviusSoftInputDialog mSoftInputDialog;
    private ContextWrapper mContext;

    public MeviusUnityPlayer(ContextWrapper context) {
        super(context);
        mContext = context;
    }

    /**
     * When the context is not an Activity, the action is dropped and never runs.
     */
    void runOnUiThread(Runnable action) {
        if (mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread(action);
        }
    }

    @Override public void windowFocusChanged(boolean hasFocus) {
        // hide the soft keyboard when focus returns while the dialog is open
        if (hasFocus && mSoftInputDialog != null) {
            // It tells Unity the keyboard closed without a cancel, with a null string.
            reportSoftInputStr(null, kbCommand.hide, false);
        }
        // The base focus handling runs after any report to Unity.
        super.windowFocusChanged(hasFocus);
    }

    @Override protected void showSoftInput (final String initialText, final int type, final boolean correction, final boolean multiline,
                                             final boolean secure, final boolean alert, final String placeholder) {

        // The player is captured so the dialog can send its text back to this instance.
        final MeviusUnityPlayer player = this;
        runOnUiThread (new Runnable()
                       {
                           public void run()
                           {
                               // Each call builds a new dialog and stores it, replacing whatever
                               // reference the field held.
                               mSoftInputDialog = new MeviusSoftInputDialog(mContext, player, initialText,
                                                                            type, correction,
                                                                            multiline, secure, placeholder);
                               mSoftInputDialog.show();
                           }
                       });
    }

    @Override protected void hideSoftInput ()
    {
        runOnUiThread (new Runnable()
                       {
                           public void run()
                           {
                               // The null check lets hide be called repeatedly or with no dialog
                               // open.
                               if (mSoftInputDialog != null) {
                                   mSoftInputDialog.dismiss();
                                   mSoftInputDialog = null;
                               }
                           }
                       });
    }

    @Override protected void setSoftInputStr (final String text)
    {
        runOnUiThread (new Runnable()
                       {
                           public void run()
                           {
                               // A null text or a closed dialog leaves everything unchanged.
                               if (mSoftInputDialog != null && text != null)
                                   mSoftInputDialog.setSoftInputStr(text);
                           }
                       });

    }

    @Override protected void reportSoftInputStr (String str, final int cmd, final boolean canceled)
    {
        // Overridden only to pass the call through to the base player.
        super.reportSoftInputStr(str, cmd, canceled);
    }

    /**
     * Command values passed to reportSoftInputStr: 0 keeps the keyboard shown, 1 hides it.
     */
    public final static class kbCommand {
        public static final int dontHide = 0;
        public static final int hide     = 1;
    }
}
