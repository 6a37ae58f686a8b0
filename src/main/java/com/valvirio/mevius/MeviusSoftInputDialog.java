/*
 * Builds a dialog with no title, holding a text field and an OK button beside it, set up from the
 * engine's keyboard request, and relays the field's text to MeviusUnityPlayer.reportSoftInputStr.
 * Each edit is reported with kbCommand.dontHide. OK, the IME Done action and cancelling report the
 * current text once more with kbCommand.hide, and only the cancel path passes canceled as true.
 * setSoftInputStr lets the player replace the text from its side, and that change flows back
 * through the same watcher.
 */
package com.valvirio.mevius;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The soft keyboard that MeviusUnityPlayer opens for the engine: a text field and an OK button.
 * Every change of the text, and its end (OK, done or cancel), is reported to the player.
 */
public class MeviusSoftInputDialog extends Dialog {
    /** Input types for the engine's keyboard types 0 to 7. */
    private static final int[] INPUT_TYPES = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
    };

    private final MeviusUnityPlayer mPlayer;
    private final EditText mEditText;

    public MeviusSoftInputDialog(ContextWrapper context, MeviusUnityPlayer player, String initialText, int type,
                                 boolean correction, boolean multiline, boolean secure, String placeholder) {
        super(context);
        mPlayer = player;

        // The title feature is requested before setContentView, as Android requires for window
        // features; ALWAYS_VISIBLE asks for the keyboard whenever the window takes focus.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mEditText = new EditText(context);
        // Text and hint are set before the watcher is attached, so the initial text is not
        // reported to the player.
        mEditText.setText(initialText);
        mEditText.setHint(placeholder);
        mEditText.setInputType(inputType(type, correction, multiline, secure));
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mPlayer.reportSoftInputStr(s.toString(), MeviusUnityPlayer.kbCommand.dontHide, false);
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the field's default handling still runs
                // for them.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                reportText(false);
                return true;
            }
        });

        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportText(false);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                reportText(true);
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 gives the field all the width the OK button leaves over.
        layout.addView(mEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(ok);
        setContentView(layout);
    }

    /**
     * Picks the base type from INPUT_TYPES, falling back to entry 0 for an index out of range,
     * then adds flags by class: text gets auto-correct or no-suggestions, multi-line if asked, and
     * secure swaps its variation for password; numbers get the password variation when secure;
     * phone stays as it is. Example: type 7, secure, no correction gives text with no suggestions
     * and the email variation replaced by password.
     */
    private static int inputType(int type, boolean correction, boolean multiline, boolean secure) {
        int inputType = (type >= 0 && type < INPUT_TYPES.length) ? INPUT_TYPES[type] : INPUT_TYPES[0];
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            inputType |= correction ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            if (multiline) {
                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
            if (secure) {
                inputType = (inputType & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        } else if (secure && (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return inputType;
    }

    /** Reports the text and closes the keyboard: kbCommand.hide. */
    private void reportText(boolean canceled) {
        mPlayer.reportSoftInputStr(mEditText.getText().toString(), MeviusUnityPlayer.kbCommand.hide, canceled);
    }

    /**
     * text must not be null, since its length places the cursor at the end; the setText also fires
     * the watcher, which reports the new text back with dontHide.
     */
    public void setSoftInputStr(String text) {
        mEditText.setText(text);
        mEditText.setSelection(text.length());
    }
}
