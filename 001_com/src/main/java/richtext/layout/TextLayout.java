/*
 * Lays out styled text runs into fixed-height rows that flow around one rectangular exclusion
 * area, measuring with an Android TextPaint. layoutLines walks the rows top to bottom and splits
 * each row with subtractRect. It hands each piece to one LineFiller, whose cursor (run index and
 * character offset) persists across calls, so text continues where the previous rect stopped. For
 * each run the filler styles the shared paint with applySpans, measures with measureLineBreak and
 * findWordBreak, and for styled runs restores the paint from a PaintState snapshot.
 */
package richtext.layout;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class TextLayout {
    /**
     * Folds the style runs into the paint in list order. Cases 2 and 3 only collect Typeface
     * flags, which are applied after the loop so bold and italic combine into one typeface. Other
     * cases change the paint at once: a later color overrides an earlier one, and each case 5 or 6
     * halves the size again. Nothing is reset first, so callers must restore the paint themselves.
     */
    public static void applySpans(List<RichText.StyleRun> spans, TextPaint textPaint, String str, TypefaceProvider typefaceProvider, int[] baselineShift) {
        int type = 0;
        for (RichText.StyleRun span : spans) {
            switch (span.type) {
                case 2 :
                    type |= Typeface.BOLD;
                    break;
                case 3 :
                    type |= Typeface.ITALIC;
                    break;
                case 1 :
                    textPaint.setColor(com.seldanix.forge.Base.ColorParser.parseColor(span.value));
                    break;
                case 4 : {
                    final String decoration = span.value;
                    // Only these two exact values change the paint; any other value is ignored,
                    // and neither flag is ever cleared here.
                    if (decoration.equals("underline"))
                        textPaint.setUnderlineText(true);
                    else if (decoration.equals("line-through"))
                        textPaint.setStrikeThruText(true);
                    break;
                }
                case 5 : {
                    // The shift is the change in line height (descent minus ascent) caused by
                    // halving the size; for example, 40 before and 20 after gives -20.
                    float oldOffset = textPaint.descent() - textPaint.ascent();
                    textPaint.setTextSize(textPaint.getTextSize() / 2);
                    float newOffset = textPaint.descent() - textPaint.ascent();
                    // baselineShift is an optional out-parameter whose first slot alone is
                    // written; null or an empty array skips the write.
                    if (baselineShift != null && baselineShift.length > 0)
                        baselineShift[0] = (int) (newOffset - oldOffset);
                    break;
                }
                case 6 : {
                    textPaint.setTextSize(textPaint.getTextSize() / 2);
                    float newOffset = textPaint.descent() - textPaint.ascent();
                    // Here the shift is half of the new line height, so a new height of 20 gives
                    // 10.
                    if (baselineShift != null && baselineShift.length > 0)
                        baselineShift[0] = (int) (newOffset / 2);
                    break;
                }
            }
        }
        // type stays 0 when no case 2 or 3 was seen, and the current typeface is then kept.
        if (type > 0)
            textPaint.setTypeface(typefaceProvider.getTypeface(str, type));
    }

    /**
     * Snapshot of the paint fields that applySpans can change, plus baselineShift, so each styled
     * run can be undone.
     */
    public static class PaintState {
        int color;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strikeThrough;
        float textSize;
        int baselineShift;
    }

    public static PaintState capturePaint(TextPaint textPaint) {
        PaintState paintState = new PaintState();
        paintState.color = textPaint.getColor();
        // Bold and italic are read from the current typeface's own flags.
        paintState.bold = textPaint.getTypeface().isBold();
        paintState.italic = textPaint.getTypeface().isItalic();
        paintState.underline = textPaint.isUnderlineText();
        paintState.strikeThrough = textPaint.isStrikeThruText();
        paintState.textSize = textPaint.getTextSize();
        paintState.baselineShift = textPaint.baselineShift;
        return paintState;
    }

    public static void restorePaint(TextPaint textPaint, PaintState paintState, String str, TypefaceProvider typefaceProvider) {
        // The typeface is not stored; it is rebuilt through the provider from the two saved flags.
        textPaint.setTypeface(typefaceProvider.getTypeface(str, (paintState.bold ? Typeface.BOLD : 0) | (paintState.italic ? Typeface.ITALIC : 0)));
        textPaint.setTextSize(paintState.textSize);
        textPaint.setColor(paintState.color);
        textPaint.setUnderlineText(paintState.underline);
        textPaint.setStrikeThruText(paintState.strikeThrough);
        textPaint.baselineShift = paintState.baselineShift;
    }

    /**
     * Cursor kept across fillLine calls: runIndex is the run being placed, and offset is the
     * position in runsText where the next segment starts, possibly inside a run an earlier rect
     * cut short.
     */
    private static class LineFiller {
        List<RichText.TextRun> runs;
        int runIndex;
        int offset;
        boolean finished = false;

        LineFiller(List<RichText.TextRun> runs) {
            this.runs = runs;
            this.runIndex = 0;
            // runs must be non-empty; get(0) throws on an empty list.
            this.offset = runs.get(0).start;
        }

        boolean isFinished() {
            return finished;
        }

        /**
         * Fills one rect left to right and returns true only after consuming a newline run, which
         * makes layoutLines move to the next row. The rect ends when a run does not fully fit
         * (remaining width is then set to zero) or when no runs remain.
         */
        boolean fillLine(List<TextSegment> segments, TextRect rect, String ellipsis, String wordBreak, String str, TypefaceProvider typefaceProvider, CharSequence runsText, TextPaint textPaint) {
            float remWidth = rect.width;
            float originX = rect.x;
            float originY = rect.y;
            float lineHeight = rect.height;
            boolean newline = false;
            float[] width = new float[1];
            width[0] = 0;
            // Taken before any run is styled, so every styled run starts from the same base paint.
            PaintState paintState = TextLayout.capturePaint(textPaint);
            while (remWidth > 0 && runIndex <= runs.size() - 1) {
                RichText.TextRun run = runs.get(runIndex);
                if (run.newline) {
                    runIndex += 1;
                    newline = true;
                    break;
                } else {
                    if (!run.styles.isEmpty())
                        applySpans(run.styles, textPaint, str, typefaceProvider, null);

                    // Resumes mid-run when an earlier rect stopped inside this run; otherwise the
                    // run's own start is later and wins.
                    int offset = Math.max(this.offset, run.start);

                    LineBreak lineBreak = TextLayout.measureLineBreak(
                            textPaint,
                            runsText,
                            offset,
                            run.end,
                            remWidth,
                            ellipsis,
                            wordBreak,
                            width);
                    TextSegment segment = new TextSegment();

                    segment.start = offset;
                    segment.styles = run.styles;
                    // The whole remainder fit: move on to the next run and shift the x origin so
                    // the next segment sits right after this one.
                    if (lineBreak.end == run.end) {
                        segment.ellipsis = "";
                        segment.end = run.end;
                        segment.rect = new TextRect(
                                originX,
                                originY,
                                width[0],
                                lineHeight);
                        segments.add(segment);
                        runIndex += 1;
                        originX += width[0];
                        remWidth -= width[0];
                        this.offset = lineBreak.end;
                    } else {
                        // Partial fit: the segment carries the ellipsis and its rect width
                        // includes the ellipsis width; runIndex stays, so the next rect continues
                        // this run from lineBreak.end.
                        segment.ellipsis = ellipsis;
                        segment.end = lineBreak.end;
                        segment.rect = new TextRect(
                                originX,
                                originY,
                                width[0],
                                lineHeight);
                        segments.add(segment);
                        remWidth = 0;
                        this.offset = lineBreak.end;
                    }

                    // Unstyled runs never touched the paint, so only styled runs restore it.
                    if (!run.styles.isEmpty())
                        restorePaint(textPaint, paintState, str, typefaceProvider);
                }
            }

            // offset here is the field, since the local one is out of scope: the filler is done
            // once the cursor is on or past the last run and has reached that run's end.
            if (runIndex >= runs.size() - 1 && offset >= runs.get(runs.size() - 1).end)
                finished = true;
            return newline;
        }
    }

    /**
     * Row i spans y from lineHeight*i to lineHeight*(i+1) across maxWidth; maxLines of zero or
     * less means no row limit. Each free rect of a row becomes one TextLine, even when fillLine
     * placed nothing in it.
     */
    public static List<TextLine> layoutLines(String runsText, TextPaint textPaint, List<RichText.TextRun> runs, int maxLines, int maxWidth, String ellipsis, String breakWord, int lineHeight, TextRect exclusion, String str, TypefaceProvider typefaceProvider) {
        List<TextLine> lines = new ArrayList<TextLine>();
        LineFiller lineFiller = new LineFiller(runs);

        for (int i = 0; !lineFiller.isFinished() && (maxLines <= 0 || i < maxLines); ++i) {
            // The ellipsis is offered only on the last allowed row, and below only to that row's
            // last rect, so text cut elsewhere gets none.
            boolean ell = maxLines > 0 && i == maxLines - 1;
            // With maxWidth 300 and an exclusion from x 100 to 150 over this row, the row splits
            // into [0,100) and [150,300); an exclusion covering the full width yields no rect and
            // no line for the row.
            TextRect[] rects = TextLayout.subtractRect(
                    new TextRect(
                            0,
                            lineHeight * i,
                            maxWidth,
                            lineHeight
                    ),
                    exclusion
            );
            for (int j = 0; j < rects.length; ++j) {
                boolean ell2 = j == rects.length - 1;
                List<TextSegment> segments = new ArrayList<TextSegment>();
                boolean newLine = lineFiller.fillLine(
                        segments,
                        rects[j],
                        ell && ell2 ? ellipsis : "",
                        breakWord,
                        str,
                        typefaceProvider,
                        runsText,
                        textPaint
                );
                lines.add(new TextLine(segments, rects[j], i));
                // A newline skips the row's remaining rects so text resumes on the next row.
                if (newLine) {
                    break;
                }
            }
        }
        return lines;
    }

    /**
     * Only the end offset is kept; the start argument is not stored.
     */
    static class LineBreak {
        int end;

        public LineBreak(int start, int end) {
            this.end = end;
        }
    }

    /**
     * Text length from which measureLineBreak grows the measured span stepwise from an estimate
     * instead of measuring the whole run at once.
     */
    private final static int RESERVED_CHAR_COUNT = 300;

    // Finds how much of [start, end) fits into fitWidth, leaving room for the ellipsis when it does not all fit.
    private static LineBreak measureLineBreak(Paint paint, CharSequence str, int start, int end, float fitWidth, String ellipsis, String breakWord, float[] width) {
        int reservedCharstart = end;
        int reservedCharCount = 0;
        if (str.length() >= RESERVED_CHAR_COUNT) {
            // With fitWidth 100 and a dot width of 4, the estimate is 25 characters, and the loop
            // below then grows the span by 12 at a time.
            float charWidth = paint.measureText(".");
            reservedCharCount = Math.max((int)(fitWidth / charWidth),1);
            reservedCharstart = Math.min(start + reservedCharCount, end);
        }

        int ellipsisWidth = 0;
        if (!ellipsis.isEmpty()) {
            double preciseWidth = paint.measureText(ellipsis);
            // Rounded half up to whole pixels, so 12.4 becomes 12 and 12.5 becomes 13.
            ellipsisWidth = (int) (preciseWidth + 0.5);
        }

        float cw;
        int cs = reservedCharstart;
        // Stops once the span reaches fitWidth or hits end, so cs bounds the search for the break.
        while (true) {
            cw = paint.measureText(str, start, cs);
            if (cw < fitWidth && cs != end) {
                cs = Math.min(cs + Math.max(reservedCharCount / 2, 1), end);
            } else {
                break;
            }
        }

        // The whole run fits only when it was measured to its end.
        if (cw <= fitWidth && cs == end) {
            if (width != null)
                width[0] = cw;
            return new LineBreak(start, end);
        } else {
            // The break is searched only within [start, cs), with the ellipsis width reserved up
            // front; the reported width adds it back and rounds up.
            float[] newWidth = {0};
            int breakCount = findWordBreak(paint, str, start, cs, fitWidth - ellipsisWidth,
                    breakWord.equals("normal"), newWidth);
            if (width != null)
                width[0] = (float) Math.ceil(newWidth[0] + ellipsisWidth);
            return new LineBreak(start, breakCount + start);
        }
    }

    /**
     * breakText counts how many characters from start fit in maxWidth. When breakWord is set and
     * that count ends on an ASCII letter, the count is pulled back to end at the last non-letter.
     * For example, "hello world" with 8 fitting ("hello wo") steps back over 'o' and 'w' and
     * returns 6, keeping "hello ".
     */
    private static int findWordBreak(Paint paint, CharSequence str, int start, int end, float maxWidth, boolean breakWord, float[] measuredWidth) {
        int breakCount = paint.breakText(str, start, end, true, maxWidth, measuredWidth);
        if (breakWord && breakCount > 0) {
            char last = str.charAt(start + breakCount - 1);
            if (last >= 'A' && last <= 'Z' || last >= 'a' && last <= 'z') {
                int fitCount = breakCount;
                int wordStart = breakCount - 1;
                // step back to the last non-letter so the line ends between words
                while (wordStart > 0) {
                    char chr = str.charAt(start + breakCount - 1);
                    if (chr >= 'A' && chr <= 'Z' || chr >= 'a' && chr <= 'z') {
                        --breakCount;
                        --wordStart;
                    } else
                        return breakCount;
                }
                // a single word wider than the line is cut where it stops fitting
                return fitCount;
            }
        }
        return breakCount;
    }

    // Returns the parts of rect that lie left and right of the exclusion area.
    private static TextRect[] subtractRect(TextRect rect, TextRect exclusion) {
        ArrayList<TextRect> rects = new ArrayList<TextRect>();
        // The comparisons are strict, so an exclusion that only touches the row's edge leaves the
        // row whole.
        if (rect.x < exclusion.x + exclusion.width && rect.x + rect.width > exclusion.x && rect.y < exclusion.y + exclusion.height && rect.y + rect.height > exclusion.y) {
            if (rect.x < exclusion.x)
                rects.add(new TextRect(rect.x, rect.y, exclusion.x - rect.x, rect.height));

            if (rect.x + rect.width > exclusion.x + exclusion.width)
                rects.add(new TextRect(exclusion.x + exclusion.width, rect.y, rect.x + rect.width - exclusion.x - exclusion.width, rect.height));
        } else
            rects.add(rect);
        return rects.toArray(new TextRect[0]);
    }

    /**
     * Hinting off maps to linear text; size and typeface come from the font spec, the typeface
     * through the provider.
     */
    public static TextPaint createPaint(TextConfig.FontSpec fontSpec, TypefaceProvider typefaceProvider) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (!fontSpec.hinting)
            textPaint.setLinearText(true);
        textPaint.setTextSize(fontSpec.textSize);
        textPaint.setTypeface(typefaceProvider.fromFontSpec(fontSpec));
        return textPaint;
    }
}
