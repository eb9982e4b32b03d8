/*
 * Integer ids for those pairs. The module ids (A..C) and the subscene ids (D..G) overlap in value,
 * so each id has meaning only in its own position within a pair.
 */
package jsv.layout;

/**
 * The (module, subscene) pairs under which a core keeps its event pumps for host listeners:
 * (A, D) context actions, (A, E) auth results, (B, F) shared-view layout, (C, G) unhandled Back.
 */
public final class AckEventKind {
    public static final int KIND_A = 1;
    public static final int KIND_B = 2;
    public static final int KIND_C = 3;
    public static final int KIND_D = 1;
    public static final int KIND_E = 2;
    public static final int KIND_F = 3;
    public static final int KIND_G = 4;

    private AckEventKind() {
    }
}
