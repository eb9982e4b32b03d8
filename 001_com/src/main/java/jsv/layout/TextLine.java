package jsv.layout;

import java.util.List;

/**
 * Pairs a line's text runs with its bounding insets. Both are stored as passed, with no copy, and
 * the words argument is not kept.
 */
public class TextLine {
   List<TextRun> runs;
   Insets bounds;

   public TextLine(List<TextRun> runs, Insets bounds, int words) {
      this.runs = runs;
      this.bounds = bounds;
   }

   public Insets getBounds() {
      return this.bounds;
   }

   public List<TextRun> getRuns() {
      return this.runs;
   }
}
