/*
 * Static entry points that measure and wrap text through TextLayout and LatexParser. layout wraps
 * text within a frame and may fill a LayoutState, which getCursorPosition later reads to place a
 * caret, so a layout call with a non-null state must come first. getTextWidth and
 * measureBreakOffsets measure without wrapping; breakLines builds its paint from JSON, wraps, and
 * turns each line into markup via toLatex.
 */
package jsv.layout;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Measures and lays out text with TextLayout, and turns laid-out lines back into LaTeX markup.
 */
public class TextMeasureUtils {
    /**
     * Returns the frame width, a height of one lineHeight per laid-out line, and each line's
     * starting character offset. The parse here passes false where getTextWidth passes
     * options.latexMode.
     */
    public static MeasureResult layout(String text,
                                       MeasureOptions options,
                                       int defaultSingleLineHeight,
                                       int lineHeight,
                                       int frameWidth,
                                       int frameRealWidth,
                                       String overflow,
                                       String textAlign,
                                       String wordBreak,
                                       TextResource resources,
                                       LayoutState state) {
        MeasureResult res = new MeasureResult();
        // Integer division: a defaultSingleLineHeight of 50 with lineHeight 16 allows 3 lines; a
        // lineHeight of 0 throws ArithmeticException.
        int maxLines = defaultSingleLineHeight / lineHeight;

        TextPaint paint = TextLayout.createPaint(options, resources);

        if (options.noLinearText)
            paint.setLinearText(false);

        List<TextLine> lines = TextLayout.layoutLines(
                text,
                paint,
                LatexParser.parseWithFallback(text, false),
                maxLines,
                frameWidth,
                applyOverflow(overflow),
                textAlign,
                wordBreak,
                "ltr",
                lineHeight,
                new Insets(0, 0, 0, 0),
                options.fontFamily,
                resources
        );

        // Captures what getCursorPosition needs: the text for re-measuring partial runs, the lines
        // and their runs, the frame width for right alignment, and the line height for vertical
        // offsets.
        if (state != null) {
            state.text = text;
            state.lines = lines;
            state.maxWidth = frameWidth;
            state.lineHeight = lineHeight;
            state.paint = paint;
        }

        res.width = frameWidth;
        res.height = lines.size() * lineHeight;
        res.offsets = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = lines.get(i);
            // Assumes each line has at least one run; the first run's start is the line's starting
            // offset.
            TextRun run = line.getRuns().get(0);

            res.offsets.add(run.start); // 开始位置
        }

        return res;
    }

    // 测量参数结构
    public static class MeasureOptions {
        public String fontFamily = null;
        public float fontSize = 0;

        public boolean bold = false;
        public boolean italic = false;
        public boolean noLinearText = false;
        /**
         * Read by getTextWidth to choose LaTeX parsing; layout and measureBreakOffsets ignore it.
         */
        public boolean latexMode = false;

        public MeasureOptions(String fontFamily,
                              float fontSize,
                              boolean bold,
                              boolean italic,
                              boolean noLinearText,
                              boolean latexMode) {
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            this.bold = bold;
            this.italic = italic;
            this.noLinearText = noLinearText;
            this.latexMode = latexMode;
        }
    }

    // 测量返回结构
    public static class MeasureResult {
        // 宽度
        public int width;
        // 高度
        public int height;
        // 偏移
        public List<Integer> offsets = new ArrayList<>();
    }

    /**
     * Filled only by layout; its private fields are readable by getCursorPosition because both sit
     * in the same outer class.
     */
    public static class LayoutState {
        private String text;
        private List<TextLine> lines;
        private int maxWidth;
        private int lineHeight;

        private TextPaint paint;
    }

    /**
     * "clip" and "none" become an empty string, "ellipsis" becomes "...", anything else passes
     * through as the overflow text itself. A null overflow throws NullPointerException.
     */
    private static String applyOverflow(String overflow) {
        if (overflow.equals("clip") || overflow.equals("none"))
            overflow = "";
        if (overflow.equals("ellipsis"))
            overflow = "...";

        return overflow;
    }

    // 获取指定文本占用的长度
    public static int getTextWidth(String text,
                                   MeasureOptions options,
                                   TextResource resources) {
        // The result is the widest newline-separated segment, each summing ceil'd per-node widths:
        // nodes of 10.2 and 5.1 give 11 + 6 = 17. On an error it is logged and the widest segment
        // finished so far is returned, or 0.
        int width = 0;
        try {
            List<LatexParser.TextNode> nodes = LatexParser.parseWithFallback(text, options.latexMode);
            TextPaint paint = TextLayout.createPaint(options, resources);

            if (options.noLinearText)
                paint.setLinearText(false);

            TextLayout.TextStyle root = TextLayout.saveStyle(paint);

            int widthTmp = 0;
            for (LatexParser.TextNode node : nodes) {
                if (node.newline) {
                    if (widthTmp > width)
                        width = widthTmp;
                    widthTmp = 0;
                    continue;
                }

                boolean styled = !node.styles.isEmpty();
                if (styled)
                    TextLayout.applySpans(node.styles, paint, options.fontFamily, resources, null);

                widthTmp += Math.ceil(paint.measureText(text, node.start, node.end));

                if (styled)
                    TextLayout.restoreStyle(paint, root, options.fontFamily, resources);
            }
            if (widthTmp > width)
                width = widthTmp;

        } catch (Exception e) {
            Log.e("TextMeasureUtils", "getTextWidth parse error", e);
        }

        return width;
    }


    /**
     * Splits text into chunks of about 2048 / fontSize characters and returns a flat array: total
     * width, then start, end and width per chunk. A chunk ends just after the last space at or
     * before its nominal end if that space lies past the chunk start, else it takes segLen
     * characters. For "hello world foo" with segLen 8 the chunks are 0–6, 6–12 and 12–15, giving
     * [total, 0,6,w1, 6,12,w2, 12,15,w3].
     */
    public static int[] measureBreakOffsets(String text, MeasureOptions options, TextResource resources) {
        TextPaint paint = TextLayout.createPaint(options, resources);

        if (options.noLinearText)
            paint.setLinearText(false);

        ArrayList<Integer> offsets = new ArrayList<>();
        int totalWidth = 0;
        // Slot 0 is a placeholder, overwritten with the summed chunk widths once every chunk is
        // measured.
        offsets.add(totalWidth); // 总宽度
        // Float division then floor: fontSize 16 gives 128 characters, fontSize 30 gives 68.
        int segLen = (int) Math.floor(2048 / options.fontSize);
        for (int i = 0; i < text.length(); ) {
            int end = i + segLen;
            int len;
            if (end >= text.length()) {
                len = text.length() - i;
            } else {
                // lastIndexOf searches backward from end inclusive; keeping the space in the chunk
                // (pos - i + 1) makes the next chunk start on the following word.
                int pos = text.lastIndexOf(' ', end);
                len = pos > i ? pos - i + 1 : segLen;
            }
            end = i + len;

            String str = text.substring(i, end);
            int width = (int) Math.ceil(paint.measureText(str));
            offsets.add(i); // 开始
            offsets.add(end); // 结束
            offsets.add(width); // 宽度
            totalWidth += width;
            i = end;
        }
        offsets.set(0, totalWidth);

        int[] result = new int[offsets.size()];
        for (int i = 0; i < offsets.size(); i++)
            result[i] = offsets.get(i);

        return result;
    }

    /**
     * x is the caret's horizontal offset within its line; lineStart is that line's top, lineHeight
     * times the line index.
     */
    public static class CursorPosition {
        public int x = 0;
        public int lineStart = 0;
    }

    /**
     * Finds the run whose [start, end) holds location. A location equal to the last run's end puts
     * the caret at the end of the last line with no run selected; any other unmatched location is
     * logged and returns (0, 0).
     */
    public static CursorPosition getCursorPosition(LayoutState state, int location, String textAlign) {
        List<TextLine> lines = state.lines;
        CursorPosition res = new CursorPosition();

        TextLine line = null;
        TextRun run = null;
        TextRun lastRun = null;
        for (int i = 0, n = lines.size(); i < n; i++) {
            // break exits only the run loop and later lines are still scanned, so lastRun ends as
            // the last run visited, which the end-of-text check below relies on.
            for (int m = lines.get(i).getRuns().size(), j = 0; j < m; j++) {
                // 查找光标位置
                lastRun = lines.get(i).getRuns().get(j);
                if (lastRun.start <= location && lastRun.end > location) {
                    line = lines.get(i);
                    res.lineStart = state.lineHeight * i;
                    run = lastRun;
                    break;
                }
            }
        }

        if (line == null) {
            if (location == lastRun.end) {
                line = lines.get(lines.size() - 1);
                res.lineStart = state.lineHeight * (lines.size() - 1);
            } else {
                Log.e("TextMeasureUtils", "Error: cursor text offset overflow");
                return res;
            }
        }

        // Right-aligned: x counts back from maxWidth by the widths of the runs after the cursor's
        // run and the text from location to the run's end.
        if (textAlign.equals("right")) {
            int lineRunsWidth = 0;
            // A null run means the caret sits after the last character, so x stays at maxWidth.
            if (run != null) {
                for (int i = line.getRuns().size() - 1; i >= 0; i--) {
                    TextRun temp = line.getRuns().get(i);
                    if (temp == run)
                        break;
                    lineRunsWidth += temp.bounds.width;
                }

                lineRunsWidth += Math.ceil(state.paint.measureText(state.text, location, run.end));
            }

            res.x = state.maxWidth - lineRunsWidth;

            return res;
        }

        // The runs before the cursor's run are summed. With run null every run on the line is
        // summed, giving the line's full width.
        int x = 0;
        // Any textAlign other than "right", including "center", takes this left-edge path.
        for (int i = 0, m = line.getRuns().size(); i < m; i++) {
            TextRun temp = line.getRuns().get(i);
            if (temp == run)
                break;
            x += temp.bounds.width;
        }

        if (run != null) {
            // Adds the width of the run's text before the caret: for a run starting at 10 and
            // location 13, characters 10–12 are measured and rounded up.
            x += Math.ceil(state.paint.measureText(state.text, run.start, location));
        }
        res.x = x;

        return res;
    }

    /**
     * Wraps each run's text in the commands for its span types 1–6, in span order, then closes one
     * brace per span. A run "hi" with bold (type 2) then color "red" (type 1) gives
     * \textb{\textcolor{red}{hi}}. Runs are wrapped separately, so neighbouring runs with the same
     * styles repeat their commands.
     */
    public static String toLatex(TextLine line, String text) {
        StringBuilder sb = new StringBuilder();
        for (TextRun r : line.runs) {
            for (LatexParser.Style t : r.spans) {
                switch (t.type) {
                    case 2: {
                        sb.append("\\textb{");
                        break;
                    }
                    case 1: {
                        sb.append("\\textcolor{");
                        sb.append(t.value);
                        sb.append("}{");
                        break;
                    }
                    case 3: {
                        sb.append("\\texti{");
                        break;
                    }
                    case 4: {
                        sb.append("\\textdecoration{");
                        sb.append(t.value);
                        sb.append("}{");
                        break;
                    }
                    case 5: {
                        sb.append("\\textsup{");
                        break;
                    }
                    case 6: {
                        sb.append("\\textsub{");
                        break;
                    }
                }
            }
            sb.append(text, r.start, r.end);
            for (int i = 0; i < r.spans.size(); i++)
                sb.append("}");
        }

        return sb.toString();
    }

    /*
    * 从指定的配置和文本中，如果超过最大行宽，则折行
    * resources: TextResource对象
    * text: 要折行的文本
    * json: 配置信息的JSON，包含如下字段
    *  maxWidth: 最大行宽
    *  latexMode: 是否使用Latex语法解析
    *  direction: 文本的渲染方向
    *  innerDirection: 文本内部文字的渲染方向
    *  fontFamily: 字体名称
    *  bold: 是否是加粗
    *  italic: 是否斜体
    *  hasEmoji: 是否有表情字符
    *  fontSize: 字体大小
    * */
    public static String[] breakLines(TextResource resources,
                                      String text,
                                      String json) {
        List<String> lines = new ArrayList<>();
        try {
            // maxWidth and fontSize are required; a missing key, bad JSON or a layout error is
            // logged and returns the lines collected so far, an empty array if it fails before the
            // loop.
            JSONObject cfg = new JSONObject( json);
            int maxWidth = cfg.getInt( "maxWidth");
            boolean latexMode = cfg.optBoolean("latexMode", true);
            String textDirection = cfg.optString( "direction", "ltr");
            String innerDirection = cfg.optString( "innerDirection", "ltr");
            String fontFamily = cfg.optString( "fontFamily", "黑体");
            boolean bold = cfg.optBoolean("bold", false);
            boolean italic = cfg.optBoolean("italic", false);
            boolean hasEmoji = cfg.optBoolean("hasEmoji", false);
            double fontSize = cfg.getDouble("fontSize");

            List<LatexParser.TextNode> nodes = LatexParser.parseWithFallback(text, latexMode);

            Typeface typeface = resources.getTypeface(fontFamily, bold, italic);

            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if (!hasEmoji)
                paint.setLinearText(true);
            paint.setTextSize( (float) fontSize);
            paint.setTypeface(typeface);

            // Line height is 1.10 × fontSize truncated to int, e.g. 22 for fontSize 20.
            List<TextLine> lineNodes = TextLayout.layoutLines(
                    text,
                    paint,
                    nodes,
                    -1,
                    maxWidth,
                    "",
                    "normal",
                    innerDirection,
                    textDirection,
                    (int) (1.10 * fontSize),
                    new Insets(0, 0, 0, 0),
                    fontFamily,
                    resources
            );
            for (TextLine line : lineNodes)
                lines.add(toLatex(line, text));
        }
        catch (Exception e) {
            Log.e("TextMeasureUtils", "breakLine error", e);
        }

        return lines.toArray(new String[0]);
    }
}
