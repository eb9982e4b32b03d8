/*
 * Holds the inputType value 0, which marks that no editor is active.
 */
package jsv.layout;

/**
 * The inputType of an editor's IME state (JSON "inputType"); NONE means no editor, so the IME goes.
 */
public final class TextInputType {
    public static final int NONE = 0;

    private TextInputType() {
    }
}
