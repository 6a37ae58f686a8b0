// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which ships with the
// Unity engine and is not served by any registry. It renders nothing and runs no game: it holds
// only the members that this project calls, so that the activity can host it and the game's calls
// can be followed. UnitySendMessage and reportSoftInputStr log what the game would be told.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** No engine runs here to take the event. */
    public boolean injectEvent(InputEvent event) {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    protected void showSoftInput(String initialText, int type, boolean correction, boolean multiline,
                                 boolean secure, boolean alert, String placeholder) {
    }

    protected void hideSoftInput() {
    }

    protected void setSoftInputStr(String text) {
    }

    /** As the engine does, a report with cmd 1 (hide) closes the keyboard. */
    protected void reportSoftInputStr(String text, int cmd, boolean canceled) {
        Log.i("Unity", "reportSoftInputStr(" + text + ", " + cmd + ", " + canceled + ")");
        if (cmd == 1) {
            hideSoftInput();
        }
    }
}
