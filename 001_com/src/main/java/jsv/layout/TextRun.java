/*
 * Package-private data holder for a run: a start and end, LatexParser style spans, Insets bounds,
 * empty text and zero flags.
 */
package jsv.layout;

import java.util.List;

public class TextRun {
    int start;
    int end;
    List<LatexParser.Style> spans;
    Insets bounds;
    String text = "";
    int flags = 0;
}
