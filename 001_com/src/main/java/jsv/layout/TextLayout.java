/*
 * Lays out a styled string into positioned lines for drawing on Android. The constructor resolves
 * four style groups from a TextStyleMap and at least 13 size values. When the width is positive,
 * it numbers the layout and calls the private layoutLines, which parses the text into nodes,
 * builds a paint and asks the static layoutLines to fill one band per line. LineBuilder keeps the
 * text cursor across bands, and breakLine and breakRun choose each break point by measuring with
 * that one shared paint. applySpans changes the paint per node, and saveStyle and restoreStyle put
 * it back. Results are read through the getters once isReady is true.
 */
package jsv.layout;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Base.ColorUtils;
import com.seldanix.forge.Resource.TextStyleMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextLayout {

    /**
     * Shared by all instances and incremented once per layout that reaches layoutLines. Ids
     * therefore start at 1, and 0 marks a layout that was never built.
     */
    private static int nextId = 1;
    private String text;
    private String textAlign;
    private String textDirection;
    private String fontFamily;
    private String verticalAlign;
    private String textOverflow;
    private String wordWrap;
    private String whiteSpace;
    private TextResource fontProvider;
    private int layoutId = 0;
    private float fontSize;
    private String fontName;
    private boolean bold;
    private boolean italic;
    private int color;
    private int textColorAlpha;
    private boolean breakAll = false;
    private boolean fontHinting = false;
    private boolean hasShadow = false;
    private float shadowRadius;
    private int shadowDx;
    private int shadowDy;
    private int shadowColor;
    private int width;
    private int boxHeight;
    private int lineHeight;
    private int textHeight;
    private Insets insets;
    private float letterSpacing = 0;
    private int paddingStart = 0;
    private int maxLines;
    private String overflowMarker;
    private String baseDirection;
    private int startOffset = 0;
    /**
     * Set by vertical alignment to push the text down inside the box. It stays 0 for top
     * alignment, when overflow is set, or when layout stops early.
     */
    private int topOffset = 0;
    /**
     * True when the lines below the first span more than 2048 units, which turns vertical
     * alignment off.
     */
    private boolean overflow;
    private String shadowSpec = null;
    /**
     * Stays null until layoutLines succeeds, so it is still null when the width is not positive or
     * the text parses to nothing.
     */
    private List<TextLine> lines = null;
    private boolean ready = false;


    /**
     * styleGroups needs four entries: paragraph, font, color, and a shadow name or "DISABLE".
     * sizeValues needs at least 13 entries. Shorter arrays throw ArrayIndexOutOfBoundsException
     * before any layout is done.
     */
    public TextLayout(TextStyleMap styleMap, TextResource fontProvider, String text, String[] styleGroups, int[] sizeValues, double[] spaceValues) {
        ready = false;
        this.text = text;
        this.fontProvider = fontProvider;

        TextStyleMap.ParagraphStyle paragraphStyle = styleMap.getParagraphStyle(styleGroups[0]);
        textAlign = paragraphStyle.align;
        fontFamily = paragraphStyle.verticalAlign;
        verticalAlign = paragraphStyle.verticalAlignAlt;
        textOverflow = paragraphStyle.textOverflow;

        // "nowrap" limits layout to one line. "pre-wrap" selects break-word, so breakRun may split
        // inside a word. Any other value breaks only after a char that is not an ASCII letter or
        // digit.
        if (paragraphStyle.whiteSpace.equals("nowrap")) {
            wordWrap = "break-word";
            whiteSpace = "nowrap";
        } else if (paragraphStyle.whiteSpace.equals("pre-wrap")) {
            wordWrap = "break-word";
            whiteSpace = "normal";
        } else {
            wordWrap = "normal";
            whiteSpace = "normal";
        }

        baseDirection = paragraphStyle.direction;
        // For example, "clip" and "none" give no marker, "ellipsis" gives "...", and any other
        // value such as "~" is drawn literally at a cut.
        overflowMarker = normalizeOverflow(textOverflow);

        textDirection = paragraphStyle.textId;
        // "unset" is resolved from the text itself: if the first non-space char falls in U+0600 to
        // U+06FF, the direction is "rtl".
        if (textDirection.equals("unset")) {
            textDirection = isRtlText(text) ? "rtl" : "ltr";
        }

        TextStyleMap.FontStyle fontStyle = styleMap.getFontStyle(styleGroups[1]);
        fontName = fontStyle.fontFamily;
        bold = fontStyle.bold;
        italic = fontStyle.italic;

        // color
        TextStyleMap.ColorStyle colorStyle = styleMap.getColorStyle(styleGroups[2]);
        color = colorStyle.textColor;
        textColorAlpha = colorStyle.backgroundColor;

        // shadow
        if (!styleGroups[3].equals("DISABLE")) {
            TextStyleMap.ShadowStyle shadowStyle = styleMap.getShadowStyle(styleGroups[3]);
            shadowDx = shadowStyle.offsetX;
            shadowDy = shadowStyle.offsetY;
            shadowRadius = shadowStyle.blurRadius;
            // The offsets are copied even when the radius is zero, but the shadow layer is
            // enabled, and its color read, only for a positive radius.
            if (shadowRadius > 0) {
                hasShadow = true;
                shadowColor = shadowStyle.color;
            }

            TextStyleMap.StrokeStyle strokeStyle = shadowStyle.outline;
            if (strokeStyle != null) {
                letterSpacing = strokeStyle.width;
                paddingStart = strokeStyle.color;
            }
        }

        // sizeValues[0] is the font size, [1] the width, [2] the fallback box height, [3] the
        // minimum text height passed on to layoutLines, and [4] the box height when it is
        // positive.
        fontSize = (float) sizeValues[0];
        width = sizeValues[1];

        int yStart = sizeValues[2];
        int yEnd = sizeValues[3];
        int boundsRight = sizeValues[4];

        // For example, [4] = 0 and [2] = 120 give a boxHeight of 120, while [4] = 90 gives 90
        // whatever [2] holds.
        if (boundsRight > 0) {
            boxHeight = boundsRight;
        } else {
            boxHeight = yStart;
        }

        // [5] is the line height and [6] the stored maxLines. [7] and [8] are read as flags that
        // are on only when equal to 1, and [9] to [12] build the exclusion insets.
        lineHeight = sizeValues[5];
        maxLines = sizeValues[6];
        breakAll = sizeValues[7] == 1;
        fontHinting = sizeValues[8] == 1;

        insets = new Insets(sizeValues[9], sizeValues[10], sizeValues[11], sizeValues[12]);

        // The line height is never smaller than the rounded-up font size. For example, a font size
        // of 14.5 with a lineHeight of 12 gives 15.
        if (lineHeight < fontSize) {
            lineHeight = (int) Math.ceil(fontSize);
        }

        // With no width, nothing is laid out: layoutId stays 0, lines stays null and ready stays
        // false.
        if (width <= 0) {
            return;
        }

        layoutId = nextId++;
        layoutLines(yEnd);


    }

    /**
     * Builds the base paint at fontSize times scale; layoutLines measures with a scale of 1.0. A
     * positive shadow takes precedence, and the gradient spec is consulted only when no shadow
     * layer is set.
     */
    public TextPaint createPaint(double scale) {
        Typeface typeface = fontProvider.getTypeface(fontName, bold, italic);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Linear text is used unless the hinting flag, sizeValues[8], was 1.
        if (!fontHinting)
            paint.setLinearText(true);
        paint.setTextSize((float) (fontSize * scale));
        paint.setTypeface(typeface);
        paint.setColor(color);

        if (hasShadow) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        } else if (shadowSpec != null && shadowSpec.length() > 0) {
            applyGradient(paint, shadowSpec, scale);
        }

        return paint;
    }

    public String getText() {
        return text;
    }

    public int getTextColorAlpha() {
        return textColorAlpha;
    }

    public String getBaseDirection() {
        return baseDirection;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getFontName() {
        return fontName;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public List<TextLine> getLines() {
        return lines;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getWidth() {
        return width;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public boolean isOverflow() {
        return overflow;
    }

    public int getPaddingStart() {
        return paddingStart;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public boolean isReady() {
        return ready;
    }

    private void layoutLines(int inputHeight) {
        int maxLinesCount;
        // For example, a boxHeight of 100 and a lineHeight of 30 give (100 - 0) / 30 = 3 lines,
        // since topOffset is still 0 on the constructor path. A box height of 0 or less means no
        // limit.
        if (whiteSpace.equals("nowrap")) {
            maxLinesCount = 1;
        } else if (boxHeight <= 0) {
            maxLinesCount = -1;
        } else {
            maxLinesCount = (int) ((boxHeight - 2.0 * topOffset) / lineHeight);
        }

        List<LatexParser.TextNode> latexList = null;
        try {
            // A parse exception is only logged, and is then handled like an empty result.
            latexList = LatexParser.parseWithFallback(text, breakAll);
        } catch (Exception exception) {
            Log.e("TextInfo", "divide line failed", exception);
        }

        // Leaves lines null and textHeight 0, so a caller must check isReady before using the
        // results.
        if (latexList == null || latexList.size() <= 0) {
            ready = false;
            Log.e("TextInfo", "no text");
            return;
        }

        TextPaint paint = createPaint(1.0);
        lines = layoutLines(text, paint, latexList, maxLinesCount, width, overflowMarker, wordWrap, textDirection, baseDirection, lineHeight, insets, fontName, fontProvider);
        // The height is at least the minimum passed in. For example, 3 lines of 20 give 60, and an
        // inputHeight of 80 raises it to 80.
        textHeight = lineHeight * lines.size();
        if (inputHeight > 0 && textHeight < inputHeight) {
            textHeight = inputHeight;
        }

        // Counts every line after the first. With a lineHeight of 20, 104 lines give 20 * 103 =
        // 2060 > 2048, while 103 lines give 2040 and do not overflow.
        overflow = lineHeight * (lines.size() - 1) > 2048;

        if (!overflow && boxHeight > 0 && textHeight > 0) {
            // The checks match substrings, so any value containing "middle" or "bottom" applies.
            // For a box of 100 and text of 60, middle gives a topOffset of 20 and bottom gives 40,
            // and textHeight becomes 100. Text taller than the box gives a negative offset.
            if (verticalAlign.contains("middle")) {
                topOffset = (boxHeight - textHeight) / 2;
                textHeight = boxHeight;
            } else if (verticalAlign.contains("bottom")) {
                topOffset = boxHeight - textHeight;
                textHeight = boxHeight;
            }
        }

        ready = true;
    }

    /**
     * Expects JSON with "T" for the type. For type 0, "P" holds "L", a JSON string with x0, y0, x1
     * and y1, and "S", a JSON string array of objects holding "stop" and "color".
     */
    private void applyGradient(TextPaint paint, String shadowSpec, double scale) {
        try {
            JSONObject root = new JSONObject(shadowSpec);
            int type = root.getInt("T");
            switch (type) {
                case 0: {
                    JSONObject param = root.getJSONObject("P");
                    String xy = param.getString("L");
                    JSONObject xyParam = new JSONObject(xy);
                    int x0 = xyParam.getInt("x0");
                    int y0 = xyParam.getInt("y0");
                    int x1 = xyParam.getInt("x1");
                    int y1 = xyParam.getInt("y1");
                    String stops = param.getString("S");
                    JSONArray pointArray = new JSONArray(stops);
                    int[] colors = new int[pointArray.length()];
                    float[] positions = new float[pointArray.length()];
                    for (int i = 0; i < pointArray.length(); i++) {
                        JSONObject point = (JSONObject) pointArray.get(i);
                        positions[i] = (float) point.getDouble("stop");
                        colors[i] = com.seldanix.forge.Base.ColorUtils.parseColor(point.getString("color"));
                    }

                    float startX, startY, xEnd, yEnd;
                    // The end coordinates are widened by 1 before scaling and rounding. For
                    // example, x1 = 99 at scale 1.5 gives 100 * 1.5 = 150.
                    startX = (float) Math.round((double) x0 * scale);
                    startY = (float) Math.round((double) y0 * scale);
                    xEnd = (float) Math.round((double) (x1 + 1) * scale);
                    yEnd = (float) Math.round((double) (y1 + 1) * scale);

                    // REPEAT tiles the color stops again beyond the end points instead of clamping
                    // them.
                    LinearGradient gradient = new LinearGradient(startX, startY, xEnd, yEnd, colors, positions, Shader.TileMode.REPEAT);
                    paint.setShader(gradient);

                    break;
                }
                case 1: {
                    JSONObject param = root.getJSONObject("P");
                    param.getInt("RId");

                    break;
                }
                default:
                    Log.e("TextInfo", "LinearGradient type error:" + type);
                    break;

            }
        } catch (Exception exception) {
            // Any missing key, wrong type or bad color is logged here. Because the shader is set
            // last, a failure leaves the paint without one.
            Log.e("TextInfo", "parse shadow string failed,", exception);
        }

    }

    private static String normalizeOverflow(String overflow) {
        if (overflow.equals("clip") || overflow.equals("none"))
            return "";
        else if (overflow.equals("ellipsis"))
            return "...";
        else
            return overflow;
    }

    /**
     * Maps "start" and "end" to a physical side using baseDirection. For example, "start" with
     * "rtl" gives "right". Any other value is returned unchanged.
     */
    public String resolveAlignment() {
        String result = textAlign;
        if (textAlign.equals("start")) {
            result = baseDirection.equals("rtl") ? "right" : "left";
        } else if (textAlign.equals("end")) {
            result = baseDirection.equals("rtl") ? "left" : "right";
        }

        return result;
    }

    /**
     * lang and direction are compared only in breakRun to choose the measuring direction; the
     * instance passes textDirection and baseDirection here. All measuring uses the single paint
     * given.
     */
    public static List<TextLine> layoutLines(String text,
                                                 TextPaint paint,
                                                 List<LatexParser.TextNode> paragraphs,
                                                 int numberOfLines,
                                                 int containerWidth,
                                                 String ellipsis,
                                                 String overflowWrap,
                                                 String lang,
                                                 String direction,
                                                 int lineHeight,
                                                 Insets exclusion,
                                                 String fontFamily,
                                                 TextResource textResource) {
        List<TextLine> res = new ArrayList<>();
        LineBuilder lb = new LineBuilder(paragraphs);
        // numberOfLines <= 0 means unlimited; otherwise stop after that many lines even if text
        // remains.
        for (int i=0; !lb.isFinished() && (numberOfLines <= 0 || i < numberOfLines); i++) {
            // Only the last allowed line, and only its last shape, gets the ellipsis.
            boolean truncated = (numberOfLines > 0) && (i == numberOfLines-1);
            // Band i starts at y = i * lineHeight, so a lineHeight of 20 puts band 2 at y 40. The
            // band covers the full container width before the exclusion is removed.
            Insets section = new Insets(0, i * lineHeight, containerWidth, lineHeight);
            // The exclusion splits the band into up to two shapes. For example, width 300 with an
            // exclusion at x=100, width 50 gives [0,100) and [150,300). A fully covered band yields no
            // shape but still counts as a line.
            Insets[] shapes = subtractRect(section, exclusion);
            for (int j=0; j < shapes.length; j++) {
                boolean lastShape = (j == shapes.length-1);
                List<TextRun> runs = new ArrayList<>();
                String eoText = truncated && lastShape ? ellipsis : "";
                boolean done = lb.fillLine(runs, shapes[j], eoText, overflowWrap, lang, direction, fontFamily, textResource, text, paint);
                // A TextLine is added for every shape, even one that received no runs, and it is
                // tagged with its band index.
                res.add(new TextLine(runs, shapes[j], i));
                // A newline ends the line, leaving later shapes in this band empty.
                if (done) break;
            }
        }
        return res;
    }


    ///  ==============================================
    ///                    Paint utils
    ///  ==============================================

    public static void applySpans(List<LatexParser.Style> spans, TextPaint paint, String fontFamily, TextResource textResource, int[] offsets) {
        // Types 1 to 6 change the shared paint in list order, and unknown types are ignored. The
        // caller must restore the paint afterwards, and offsets may be null when the shift is not
        // needed.
        int textStyle = 0;
        for (LatexParser.Style span: spans) {
            switch (span.type) {
                case 2:
                    textStyle |= Typeface.BOLD;
                    break;
                case 1:
                    // Type 1 takes its color string from span.value through ColorUtils.parseColor.
                    paint.setColor(ColorUtils.parseColor(span.value));
                    break;
                case 3:
                    textStyle |= Typeface.ITALIC;
                    break;
                case 4:
                    // Any other decoration value leaves the paint as it is.
                    if (span.value.equals("underline")) paint.setUnderlineText(true);
                    else if (span.value.equals("line-through")) paint.setStrikeThruText(true);
                    break;
                case 5:
                    {
                        // Case 5 halves the size and stores the height change; case 6 stores half the new
                        // height. Going from height 20 to 10, case 5 gives -10 and case 6 gives 5.
                        float h = paint.descent() - paint.ascent();
                        paint.setTextSize(paint.getTextSize()/2);
                        float h2 = paint.descent() - paint.ascent();
                        if (offsets != null && offsets.length > 0) offsets[0] = (int) (h2 - h);
                    }
                    break;
                case 6:
                    {
                        paint.setTextSize(paint.getTextSize()/2);
                        float h2 = paint.descent() - paint.ascent();
                        if (offsets != null && offsets.length > 0) offsets[0] = (int) (h2 / 2);
                    }
                    break;
            }
        }
        // Bold and italic are merged and applied once, only if either was seen.
        if (textStyle > 0) {
            paint.setTypeface(textResource.getTypeface(fontFamily, textStyle));
        }
    }

    /**
     * Snapshot of the paint attributes that applySpans can change, plus baselineShift, so a line
     * can bring the paint back to its starting state.
     */
    public static class TextStyle {
        int color;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strikeThrough;
        float textSize;
        int baselineShift;
    }

    public static TextStyle saveStyle(TextPaint paint) {
        TextStyle style = new TextStyle();
        style.color = paint.getColor();
        // The paint must already hold a typeface, since isBold and isItalic are called on it.
        style.bold = paint.getTypeface().isBold();
        style.italic = paint.getTypeface().isItalic();
        style.underline = paint.isUnderlineText();
        style.strikeThrough = paint.isStrikeThruText();
        style.textSize = paint.getTextSize();
        style.baselineShift = paint.baselineShift;
        return style;
    }

    /**
      * Rebuilds the typeface from the bold and italic flags rather than reusing the saved one.
      */
    public static void restoreStyle(TextPaint paint, TextStyle style, String fontFamily, TextResource textResource) {
        int textStyle = 0;
        if (style.bold) textStyle |= Typeface.BOLD;
        if (style.italic) textStyle |= Typeface.ITALIC;
        paint.setTypeface(textResource.getTypeface(fontFamily, textStyle));
        paint.setTextSize(style.textSize);
        paint.setColor(style.color);
        paint.setUnderlineText(style.underline);
        paint.setStrikeThruText(style.strikeThrough);
        paint.baselineShift = style.baselineShift;
    }

    public static TextPaint createPaint(TextMeasureUtils.MeasureOptions opts, TextResource textResource) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Linear text is on unless opts.noLinearText is set.
        if (!opts.noLinearText) paint.setLinearText(true);
        paint.setTextSize(opts.fontSize);
        paint.setTypeface(textResource.getTypefaceFor(opts));
        return paint;
    }

    ///  ==============================================
    ///                    LineBuilder
    ///  ==============================================

    private static class LineBuilder {
        /**
         * Becomes true once the cursor has passed the last node's end, and the line loop stops
         * asking for lines then.
         */
        boolean finished = false;
        List<LatexParser.TextNode> runs;
        /**
         * runIndex is the next node to place. lineStart is the char offset where the next line
         * resumes, which can fall inside a node that was split.
         */
        int runIndex;
        int lineStart;

        /**
          * paragraphs must be non-empty; get(0) throws otherwise.
          */
        LineBuilder(List<LatexParser.TextNode> runs) {
            this.runs = runs;
            runIndex = 0;
            // The cursor starts at the first node's start offset.
            lineStart = runs.get(0).start;
        }

        boolean isFinished() {
            return this.finished;
        }

        // returns true only when the line was ended by a newline run
        boolean fillLine(List<TextRun> res,
                         Insets shape,
                         String eoText,
                         String overflowWrap,
                         String lang,
                         String direction,
                         String fontFamily,
                         TextResource textResource,
                         CharSequence text,
                         TextPaint paint) {
            boolean success = false;
            // Widths are in the paint's units. baseX advances by each run's measured width, so the
            // runs sit side by side within the shape.
            float widthLeft = shape.width;
            float baseX = shape.x;
            float y = shape.y;
            float h = shape.height;
            // Receives the width breakLine measured for the range it chose.
            float[] mResult = new float[1];
            mResult[0] = 0;
            // Saved once per line, so each styled node is reset to the line's starting style
            // rather than to the previous node's.
            TextStyle savedStyle =  saveStyle(paint);
            // Loops until width or nodes run out. Each node's styles are applied to the shared paint and
            // restored afterwards.
            while (widthLeft > 0 && runIndex <= runs.size()-1) {
                // get current text run
                LatexParser.TextNode textNode = runs.get(runIndex);
                // consume newline
                if (textNode.newline) {
                    runIndex++;
                    success = true;
                    break;
                }
                // actual split
                if (!textNode.styles.isEmpty()) applySpans(textNode.styles, paint, fontFamily, textResource, null);
                // Resumes a node that was split on the previous line.
                int runStart = Math.max(lineStart, textNode.start);
                // The width left after earlier runs is the limit, and the ellipsis is reserved
                // only when eoText is not empty.
                LineRange linePart = breakLine(paint, text, runStart, textNode.end, widthLeft, eoText, overflowWrap, lang, direction, mResult);
                // An empty line that can't hold one char still takes one, so the layout moves on.
                if (linePart.end == linePart.start && widthLeft == shape.width && runStart < textNode.end) {
                    linePart = new LineRange(runStart, runStart + 1);
                    mResult[0] = paint.measureText(text, runStart, runStart + 1);
                }
                // add split
                TextRun textRun = new TextRun();
                textRun.start = linePart.start;
                textRun.spans = textNode.styles;
                // Compares lengths, not positions, because a reversed break returns a range anchored at
                // the node's end.
                if (linePart.end-linePart.start == textNode.end-runStart) {
                    textRun.text = "";
                    // A whole node fit, so the run ends at the node's end and carries no ellipsis
                    // text.
                    textRun.end = textNode.end;
                    textRun.bounds = new Insets(baseX, y, mResult[0], h);
                    res.add(textRun);
                    baseX += mResult[0];
                    widthLeft -= mResult[0];
                    runIndex++;
                    // A newline right after an exactly full line is consumed here, so it does not produce an
                    // empty line.
                    if (widthLeft <= 0 && runIndex < runs.size() && runs.get(runIndex).newline) {
                        runIndex++;
                    }
                    lineStart = linePart.end;
                } else {
                    // Partial fit: the ellipsis text rides on this run, and setting widthLeft to 0 ends the
                    // line.
                    textRun.text = eoText;
                    textRun.end = linePart.end;
                    textRun.bounds = new Insets(baseX, y, mResult[0], h);
                    // Bit 0 marks a run that begins after its node's start, and bit 1 marks one
                    // that ends before its node's end. For example, a node [10,30) cut to [10,18)
                    // gets flags 2.
                    textRun.flags = ((textRun.start == textNode.start ? 0 : 1) | (textRun.end == textNode.end ? 0 : 1) << 1);
                    res.add(textRun);
                    lineStart = linePart.end;
                    // Any node that follows waits for the next shape or band.
                    widthLeft = 0;
                }
                if (!textNode.styles.isEmpty()) {
                    restoreStyle(paint, savedStyle, fontFamily, textResource);
                }
            }
            // Finished once the last node is reached and its end has been consumed.
            if (runIndex >= runs.size()-1 && lineStart >= runs.get(runs.size()-1).end) {
                this.finished = true;
            }
            return success;
        }
    }

    ///  ==============================================
    ///                    HTML LineBreaker
    ///
    ///   Simple long-word breaking algorithm
    ///  ==============================================

    static class LineRange {
        int start;
        int end;

        public LineRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Finds how much of [start, end) fits in maxWidth and returns that range, writing its width to
     * outBreakResult. When the whole range fits, breakRun is never called.
     */
    private static LineRange breakLine(Paint paint,
                                       CharSequence text,
                                       int start,
                                       int end,
                                       float maxWidth,
                                       String etext,
                                       String overflowWrap,
                                       String lang,
                                       String direction,
                                       float[] outBreakResult) {
        int correctedEnd = end;
        int suffixLength = 0;
        // For texts of 300 or more chars, only a window of about maxWidth / width('.') chars is
        // measured. It grows by half that size until it overflows or reaches end. For example,
        // maxWidth 200 with a '.' width of 5 starts at 40 chars, then 60, then 80.
        if (text.length() >= 300) {
            float suffixWidth = paint.measureText(".");
            suffixLength = Math.max((int)(maxWidth / suffixWidth), 1);
            correctedEnd = Math.min(start + suffixLength, end);
        }

        int TEXT_SUFFIX_LENGTH = 0;
        // The ellipsis width is rounded to the nearest pixel and reserved from the space given to
        // breakRun.
        if (!etext.isEmpty()) TEXT_SUFFIX_LENGTH = (int)(paint.measureText(etext)+.5);

        float w;
        while (true) {
            w = paint.measureText(text, start, correctedEnd);
            // Stops as soon as the window reaches maxWidth or covers the rest of the run. For text
            // under 300 chars, the first measurement already covers the full run.
            if (!(w < maxWidth) || correctedEnd == end) break;
            correctedEnd = Math.min((int) (correctedEnd + Math.max(1, suffixLength * 0.5)), end);
        }

        // no any special breaking Whole fragment can be placed, once it was measured to its end
        if (w <= maxWidth && correctedEnd == end) {
            if (outBreakResult != null) outBreakResult[0] = w;
            return new LineRange(start,end);
        }

        float[] outBreakResult2 = new float[1];
        // breakRun sees only the measured window, so a long run is never broken beyond it.
        // overflowWrap "normal" limits breaks to delimiters.
        LineRange lineRange = breakRun(paint, text, start, correctedEnd, maxWidth - TEXT_SUFFIX_LENGTH, overflowWrap.equals("normal"), direction, lang, outBreakResult2);
        // The reported width includes the ellipsis, rounded up.
        if (outBreakResult != null) outBreakResult[0] = (float)Math.ceil(outBreakResult2[0] + TEXT_SUFFIX_LENGTH);
        return lineRange;
    }

    /**
     * Returns a range holding the chars that fit, anchored at start or at end, and writes its
     * width to outBreakPos.
     */
    private static LineRange breakRun(Paint paint,
                                            CharSequence text,
                                            int start,
                                            int end,
                                            float maxWidth,
                                            boolean onlyDelimiters,
                                            String direction,
                                            String lang,
                                            float[] outBreakPos) {
        int correctedEnd = end;
        // breakText returns a character count, not an index. From API 26 it measures forward when
        // direction equals lang; below that, forward unless direction is "rtl".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean measureForwards = direction.equals(lang);
            correctedEnd = paint.breakText(text, start, end, measureForwards, maxWidth, outBreakPos);
            // With overflowWrap "normal", the count is cut back to just after the last non-alphanumeric
            // char, so "ab cd" broken at 4 becomes 3 ("ab "). If there is no such char, the word is
            // split at the measured position.
            if (onlyDelimiters && correctedEnd > 0) {
                int DELIMITERS = correctedEnd;
                if (measureForwards) for (; DELIMITERS > 0; DELIMITERS--) {
                    if (!isAlphanumeric(text.charAt(start + DELIMITERS - 1))) break;
                } else for (; DELIMITERS > 0; DELIMITERS--) {
                    if (!isAlphanumeric(text.charAt(end - DELIMITERS))) break;
                }
                // no delimiter found: keep the measured break position
                if (DELIMITERS == 0) DELIMITERS = correctedEnd;
                // if whole fragment is not delimited break at the specified position
                if (DELIMITERS != correctedEnd) {
                    // Backward counts are measured from end.
                    outBreakPos[0] = measureForwards ? paint.measureText(text, start, start + DELIMITERS) : paint.measureText(text, end - DELIMITERS, end);
                    correctedEnd = DELIMITERS;
                }
            }
        } else {
            boolean isRtl = direction.equals("rtl");
            correctedEnd = paint.breakText(text, start, end, !isRtl, maxWidth, outBreakPos);
            if (onlyDelimiters && correctedEnd > 0) {
                int DELIMITERS = correctedEnd;
                if (isRtl) for (; DELIMITERS > 0; DELIMITERS--) {
                    if (!isAlphanumeric(text.charAt(end - DELIMITERS))) break;
                } else for (; DELIMITERS > 0; DELIMITERS--) {
                    if (!isAlphanumeric(text.charAt(start + DELIMITERS - 1))) break;
                }
                // no delimiter found: keep the measured break position
                if (DELIMITERS == 0) DELIMITERS = correctedEnd;
                // if whole fragment is not delimited break at the specified position
                if (DELIMITERS != correctedEnd) {
                    outBreakPos[0] = isRtl ? paint.measureText(text, end - DELIMITERS, end) : paint.measureText(text, start, start + DELIMITERS);
                    correctedEnd = DELIMITERS;
                }
            }
        }
        // Forward ranges begin at start; otherwise the range is taken back from end.
        if (direction.equals(lang)) {
            return new LineRange(start, start + correctedEnd);
        } else {
            // For example, start 10, end 20 and a count of 4 give [16,20).
            return new LineRange(end - correctedEnd, end);
        }
    }

    /**
     * Removes b from a along x only. The overlap test uses both axes, but each kept part always
     * has a's full y and height. If b spans all of a's width, the result is an empty array.
     */
    private static Insets[] subtractRect(Insets a, Insets b) {
        ArrayList<Insets> result = new ArrayList<>();
        // If there's no intersection, return the original rectangle
        if (!(a.x < b.x+b.width && a.x+a.width > b.x && a.y < b.y+b.height && a.y+a.height > b.y)) {
            // Without overlap, a is returned as the only entry, so a band with no exclusion gives
            // exactly one shape.
            result.add(a);
        } else {
            // Left part
            if (a.x < b.x) {
                result.add(new Insets(a.x, a.y, b.x - a.x, a.height));
            }
            // Right part
            if (a.x+a.width > b.x+b.width) {
                result.add(new Insets(b.x+b.width, a.y, a.x+a.width-b.x-b.width, a.height));
            }
        }
        return result.toArray(new Insets[0]);
    }

    public static boolean isRtlText(String text) {
        for (int i=0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Decided by the first non-space char only; empty or all-space text gives false.
            if (c != ' ') return c >= '\u0600' && c <= '\u06ff';
        }
        return false;
    }

    /**
      * Only ASCII letters and digits count; any other char, including non-Latin letters, is a break
      * point.
      */
    private static boolean isAlphanumeric(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
