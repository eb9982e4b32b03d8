/*
 * Forwards keyboard requests for a view to the system InputMethodManager. The manager is looked up
 * afresh from the stored Context on every call and is never held. Callers restart input, show or
 * hide the soft keyboard, and report the selection and composing ranges of that view.
 */
package jsv.layout;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The system input method manager, as ImeAdapter uses it.
 */
public class InputMethodManagerWrapper {
    private final Context context;

    public InputMethodManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * The manager is fetched on each call, so nothing here keeps it between calls.
     */
    private InputMethodManager imm() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void restartInput(View view) {
        imm().restartInput(view);
    }

    public void showSoftInput(View view, ResultReceiver receiver) {
        // Flags 0 asks for a plain show, neither implicit nor forced.
        imm().showSoftInput(view, 0, receiver);
    }

    public void hideSoftInput(View view, ResultReceiver receiver) {
        imm().hideSoftInputFromWindow(view.getWindowToken(), 0, receiver);
    }

    public void updateSelection(View view, int selStart, int selEnd, int compStart, int compEnd) {
        imm().updateSelection(view, selStart, selEnd, compStart, compEnd);
    }
}
