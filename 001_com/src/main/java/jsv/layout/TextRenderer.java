/*
 * Draws a range of already laid-out lines from a TextLayout onto a Canvas at a given scale.
 * drawWrappedText works out the vertical baseline offset once, then per line sums its runs' widths
 * to align them horizontally, and per run applies its spans, builds the run's string with
 * direction and joiner marks and hands it to drawJustifiedLine. That method draws the string whole
 * or character by character, each piece going through drawTextWithStroke, which adds an optional
 * stroke pass.
 */
package jsv.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;

import java.util.List;

public class TextRenderer {
    /**
     * Draws lines lineIdxFrom to lineIdxTo inclusive; any exception, such as an index past the
     * list, is logged and ends drawing of the remaining lines.
     */
    public static void drawWrappedText(
            Canvas canvas,
            TextResource textRes,
            TextLayout textLayout,
            int lineIdxFrom,
            int lineIdxTo,
            int topOfFirstLine,
            float scale) {

        if (textLayout.getLines() == null || textLayout.getLines().size() == 0) {
            return;
        }

        float xAdj = textLayout.getStartOffset() * scale;
        float yAdj = textLayout.getTopOffset() * scale;

        TextPaint paint = textLayout.createPaint(scale);
        float lineHeight = textLayout.getLineHeight() * scale;
        float lineWidth = textLayout.getWidth() * scale;
        // This getFontFamily value is what the alignment below compares with "middle" and
        // "bottom".
        String vertAlign = textLayout.getFontFamily();
        List<TextLine> lines = textLayout.getLines();

        try {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            float metricsTop = fontMetrics.top;
            int fontHeight = fontMetrics.bottom - fontMetrics.top;

            //
            // Apply vertical alignment.
            //
            if (fontHeight >= lineHeight || vertAlign.equals("middle")) {
                yAdj += (lineHeight - fontHeight) / 2;
            } else if (vertAlign.equals("bottom")) {
                yAdj += lineHeight - fontHeight;
            }

            // fontMetrics.top is negative, above the baseline, so subtracting it moves y from the
            // glyph top to the baseline drawText expects; with top -24 the baseline sits 24 lower.
            yAdj += -metricsTop;

            TextLayout.TextStyle savedStyle = TextLayout.saveStyle(paint);
            char content[] = textLayout.getText().toCharArray();

            for (int lineIdx = lineIdxFrom; lineIdx <= lineIdxTo; lineIdx++) {
                TextLine line = lines.get(lineIdx);
                Insets bounds = line.getBounds().scaled(scale);

                List<TextRun> runs = line.getRuns();

                float runsWidth = 0;

                // Calculate total interceptor width for text alignment
                for (TextRun r : runs) {
                    runsWidth += r.bounds.width * scale;
                }

                float xStart = alignOffset(xAdj, runsWidth, bounds.width,
                        textLayout.resolveAlignment());
                float xPos = xStart;

                for (TextRun i : runs) {
                    // One-element array whose value after applySpans is added to this run's y.
                    int[] baseLineAdj = {0};
                    boolean needRestoreStyle =
                        i.spans != null && i.spans.size() > 0;

                    if (needRestoreStyle) {
                        // Apply the run's spans.
                        TextLayout.applySpans(
                                i.spans, paint, textLayout.getFontName(), textRes,
                                baseLineAdj);
                    }

                    StringBuilder sb = new StringBuilder();

                    // RLM or LRM to mark the base direction
                    if (textLayout.getBaseDirection().equals("rtl")) {
                        sb.append((char) 0x200F);
                    } else {
                        sb.append((char) 0x200E);
                    }

                    // Flag bit 1 puts a zero-width joiner before the run's characters and bit 2
                    // after them, so glyphs joined across run boundaries keep their joined forms.
                    if ((i.flags & 1) > 0) {
                        sb.append('\u200D'); // ZWJ
                    }

                    sb.append(content, i.start, i.end - i.start);

                    if ((i.flags & 2) > 0) {
                        sb.append('\u200D'); // ZWJ
                    }

                    sb.append(i.text);

                    // x is the aligned start plus earlier runs' widths plus the line's own x; y
                    // adds the line's y, the baseline offset and the span shift to topOfFirstLine.
                    drawJustifiedLine (
                        canvas,
                        paint,
                        textLayout.getLetterSpacing() * scale,
                        textLayout.getPaddingStart(),
                        sb.toString(),
                        xPos + bounds.x,
                        topOfFirstLine + (bounds.y + yAdj + baseLineAdj[0]),
                        lineWidth,
                        textLayout.getTextAlign()
                    );

                    // Advances by the laid-out width, not by the width actually drawn.
                    xPos += i.bounds.width * scale;

                    if (needRestoreStyle) {
                        // Restore style.
                        TextLayout.restoreStyle(paint, savedStyle, textLayout.getFontName(), textRes);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("StringDrawer", "DrawTextOnCanvasByDividedRows error.", e);
        }
    }

    /**
     * Returns at once with no canvas, and passes letterSpacing as the stroke width and
     * paddingStart as the stroke colour to drawTextWithStroke.
     */
    private static void drawJustifiedLine(
        Canvas canvas,
        Paint paint,
        float letterSpacing,
        int paddingStart,
        String content,
        float offsetX,
        float offsetY,
        float lineWidth,
        String justify) {

        int size;
        if (canvas == null) {
            return;
        }

        size = content.length();

        // An empty string goes to the per-character branch, which then draws nothing.
        if (!justify.equals("justify") && size > 0) {
            drawTextWithStroke(canvas, content, offsetX, offsetY, paint, letterSpacing, paddingStart);
        } else {
            CharMeasure[] wArray = new CharMeasure[size];
            for (int i = 0; i < size; i++) {
                String subStr = content.substring(i, i + 1);
                double exWidth = paint.measureText(subStr);
                // Widths are rounded to the nearest pixel, e.g. 7.6 becomes 8, and direction marks
                // and joiners are measured and drawn like any other character.
                int tWidth = (int) (exWidth + 0.5);
                wArray[i] = new CharMeasure(subStr, tWidth);
            }

            // Each character is drawn on its own, after the ones before it.
            for (int i = 0; i < size; i++) {
                String s = wArray[i].text;
                int w = wArray[i].width;

                drawTextWithStroke(canvas, s, offsetX, offsetY, paint, letterSpacing, paddingStart);
                offsetX += w;
            }
        }
    }

    /**
     * Draws the text filled, then, for a positive strokeWidth, again with a stroking copy of
     * paint, so the caller's paint keeps its own style.
     */
    private static void drawTextWithStroke(
            Canvas canvas,
            String text,
            float offsetX,
            float offsetY,
            Paint paint,
            float strokeWidth,
            int strokeColor) {
        canvas.drawText(text, offsetX, offsetY, paint);
        if (strokeWidth > 0) {
            Paint strokePaint = new Paint(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            canvas.drawText(text, offsetX, offsetY, strokePaint);
        }
    }

    /**
     * Shifts the start by the free space: with maxLineLength 200 and text width 120, center adds
     * 40 and right adds 80; left, justify and unknown values add nothing.
     */
    private static float alignOffset(
        float offset,
        float lineTextWidth,
        float maxLineLength,
        String align) {
        if (align.equals("left")) {
            return offset;
        } else if (align.equals("center")) {
            return offset + (maxLineLength - lineTextWidth) / 2;
        } else if (align.equals("right")) {
            return offset + (maxLineLength - lineTextWidth);
        } else if (align.equals("justify")) {
            return offset;
        }
        return offset;
    }

    private static class CharMeasure {
        public CharMeasure(String text, int width) {
            this.text = text;
            this.width = width;
        }

        public String text;
        public int width;
    }
}
