/*
 * A single Editable mirrors the renderer's editor. updateState overwrites it, and the connection
 * from onCreateInputConnection edits it in place as the keyboard types. Every edit made through
 * the connection ends in textChanged. textChanged notifies the delegate first, then reports the
 * full text and selection to the callback under the id given to setCallback. While the input type
 * is NONE, no connection is made and state changes are not passed to the keyboard.
 */
package jsv.layout;

import android.content.res.Configuration;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Connects an editor drawn by the renderer to the soft keyboard. The renderer sets the editor's
 * state (text, selection, composition) and type; what the keyboard types is reported back through
 * the ImeCallback with the editor's id.
 */
public class ImeAdapter {
    public interface ImeCallback {
        void onTextChanged(int id, String text, int selectionStart, int selectionEnd);

        void onEditorAction(int id, int action);

        /** status 1: the keyboard shows, 0: it is hidden. */
        void onVisibilityChanged(int id, int status);
    }

    public interface ViewDelegate {
        boolean performContextMenuAction(int id);

        void onImeEvent();

        View getView();

        ResultReceiver getResultReceiver();
    }

    private final InputMethodManagerWrapper imm;
    private final ViewDelegate delegate;
    private final Editable editable = Editable.Factory.getInstance().newEditable("");
    private int id;
    private ImeCallback callback;
    /**
     * Starts as NONE, so the view offers no input connection until updateInputType sets another
     * type.
     */
    private int inputType = TextInputType.NONE;
    private int inputFlags;

    public ImeAdapter(InputMethodManagerWrapper imm, ViewDelegate delegate) {
        this.imm = imm;
        this.delegate = delegate;
    }

    public boolean isTextEditor() {
        return inputType != TextInputType.NONE;
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (isTextEditor()) {
            imm.restartInput(delegate.getView());
        }
    }

    /**
     * Returning null tells the system the view takes no text input. The flags from updateInputType
     * are ORed onto the text class. The starting selection comes from the Editable as last set by
     * updateState.
     */
    public InputConnection onCreateInputConnection(EditorInfo info) {
        if (!isTextEditor()) {
            return null;
        }
        info.inputType = EditorInfo.TYPE_CLASS_TEXT | inputFlags;
        // The action key always reads Done; sendKeyEvent maps Enter to the same action.
        info.imeOptions = EditorInfo.IME_ACTION_DONE;
        info.initialSelStart = Selection.getSelectionStart(editable);
        info.initialSelEnd = Selection.getSelectionEnd(editable);
        return new BaseInputConnection(delegate.getView(), true) {
            @Override
            public Editable getEditable() {
                return editable;
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                boolean done = super.commitText(text, newCursorPosition);
                textChanged();
                return done;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                boolean done = super.setComposingText(text, newCursorPosition);
                textChanged();
                return done;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                boolean done = super.deleteSurroundingText(beforeLength, afterLength);
                textChanged();
                return done;
            }

            @Override
            public boolean performEditorAction(int action) {
                if (callback != null) {
                    callback.onEditorAction(id, action);
                }
                return true;
            }

            @Override
            public boolean performContextMenuAction(int menuId) {
                return delegate.performContextMenuAction(menuId);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Enter is consumed on both down and up, so it never reaches the Editable as a
                // newline. Only the up event fires Done, so one press fires it once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        performEditorAction(EditorInfo.IME_ACTION_DONE);
                    }
                    return true;
                }
                boolean done = super.sendKeyEvent(event);
                textChanged();
                return done;
            }
        };
    }

    /**
     * Sends the whole text each time, read after the edit. For example, committing "a" into
     * "hello" with the cursor at 5 reports ("helloa", 6, 6).
     */
    private void textChanged() {
        delegate.onImeEvent();
        if (callback != null) {
            callback.onTextChanged(id, editable.toString(), Selection.getSelectionStart(editable),
                    Selection.getSelectionEnd(editable));
        }
    }

    public void setCallback(int id, ImeCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    /**
     * NONE hides the keyboard; any other type shows it when show is set.
     */
    public void updateInputType(int type, int flags, boolean show) {
        // Computed before the fields are overwritten. Only a real change of type or flags restarts
        // input, so repeating the same values just shows the keyboard again.
        boolean changed = type != inputType || flags != inputFlags;
        inputType = type;
        inputFlags = flags;
        View view = delegate.getView();
        // Runs even if the type was already NONE, so the callback hears status 0 every time.
        if (type == TextInputType.NONE) {
            imm.hideSoftInput(view, delegate.getResultReceiver());
            if (callback != null) {
                callback.onVisibilityChanged(id, 0);
            }
            return;
        }
        if (changed) {
            imm.restartInput(view);
        }
        if (show) {
            imm.showSoftInput(view, delegate.getResultReceiver());
            if (callback != null) {
                callback.onVisibilityChanged(id, 1);
            }
        }
    }

    /**
     * Takes the editor's state; reset makes the keyboard start afresh from it.
     */
    public void updateState(String text, int selectionStart, int selectionEnd, int compositionStart, int compositionEnd,
                            boolean reset) {
        // Replacing the whole text drops the old selection, so it is set again, clamped to
        // 0..length. With text "abc", a selection of (-2, 9) becomes (0, 3).
        editable.replace(0, editable.length(), text);
        int length = editable.length();
        Selection.setSelection(editable, Math.min(Math.max(selectionStart, 0), length),
                Math.min(Math.max(selectionEnd, 0), length));
        // Composition spans are always cleared from the local copy; the composition range reaches
        // only the keyboard, through updateSelection.
        BaseInputConnection.removeComposingSpans(editable);
        // The local copy is updated even with no editor, so a later connection starts from the
        // latest state.
        if (!isTextEditor()) {
            return;
        }
        if (reset) {
            imm.restartInput(delegate.getView());
        } else {
            imm.updateSelection(delegate.getView(), selectionStart, selectionEnd, compositionStart, compositionEnd);
        }
    }
}
