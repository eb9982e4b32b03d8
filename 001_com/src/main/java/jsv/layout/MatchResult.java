/*
 * Two-valued outcome of a match: either matched or not matched.
 */
package jsv.layout;

public enum MatchResult {
    MATCHED,
    NOT_MATCHED;
}
