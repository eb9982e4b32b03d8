package jsv.layout;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Resource.TextStyleMap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextLayout {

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
    private int topOffset = 0;
    private boolean overflow;
    private String shadowSpec = null;
    private List<ProxyBinding> lines = null;
    private boolean ready = false;


    public TextLayout(TextStyleMap styleMap, TextResource fontProvider, String text, String[] styleGroups, int[] sizeValues, double[] spaceValues) {
        ready = false;
        this.text = text;
        this.fontProvider = fontProvider;

        TextStyleMap.ParagraphStyle paragraphStyle = styleMap.getParagraphStyle(styleGroups[0]);
        textAlign = paragraphStyle.align;
        fontFamily = paragraphStyle.verticalAlign;
        verticalAlign = paragraphStyle.verticalAlignAlt;
        textOverflow = paragraphStyle.textOverflow;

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
        overflowMarker = normalizeOverflow(textOverflow);

        textDirection = paragraphStyle.textId;
        if (textDirection.equals("unset")) {
            textDirection = TextLayout2.isRtlText(text) ? "rtl" : "ltr";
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

        fontSize = (float) sizeValues[0];
        width = sizeValues[1];

        int yStart = sizeValues[2];
        int yEnd = sizeValues[3];
        int boundsRight = sizeValues[4];

        if (boundsRight > 0) {
            boxHeight = boundsRight;
        } else {
            boxHeight = yStart;
        }

        lineHeight = sizeValues[5];
        maxLines = sizeValues[6];
        breakAll = sizeValues[7] == 1;
        fontHinting = sizeValues[8] == 1;

        insets = new Insets(sizeValues[9], sizeValues[10], sizeValues[11], sizeValues[12]);

        if (lineHeight < fontSize) {
            lineHeight = (int) Math.ceil(fontSize);
        }

        if (width <= 0) {
            return;
        }

        layoutId = nextId++;
        layoutLines(yEnd);


    }

    public TextPaint createPaint(double scale) {
        Typeface typeface = fontProvider.getTypeface(fontName, bold, italic);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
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

    public List<ProxyBinding> getLines() {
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
        if (whiteSpace.equals("nowrap")) {
            maxLinesCount = 1;
        } else if (boxHeight <= 0) {
            maxLinesCount = -1;
        } else {
            maxLinesCount = (int) ((boxHeight - 2.0 * topOffset) / lineHeight);
        }

        List<LatexParser.TextNode> latexList = null;
        try {
            latexList = LatexParser.parseWithFallback(text, breakAll);
        } catch (Exception exception) {
            Log.e("TextInfo", "divide line failed", exception);
        }

        if (latexList == null || latexList.size() <= 0) {
            ready = false;
            Log.e("TextInfo", "no text");
            return;
        }

        TextPaint paint = createPaint(1.0);
        lines = TextLayout2.layoutLines(text, paint, latexList, maxLinesCount, width, overflowMarker, wordWrap, textDirection, baseDirection, lineHeight, insets, fontName, fontProvider);
        textHeight = lineHeight * lines.size();
        if (inputHeight > 0 && textHeight < inputHeight) {
            textHeight = inputHeight;
        }

        overflow = lineHeight * (lines.size() - 1) > 2048;

        if (!overflow && boxHeight > 0 && textHeight > 0) {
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
                    startX = (float) Math.round((double) x0 * scale);
                    startY = (float) Math.round((double) y0 * scale);
                    xEnd = (float) Math.round((double) (x1 + 1) * scale);
                    yEnd = (float) Math.round((double) (y1 + 1) * scale);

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

    public String resolveAlignment() {
        String result = textAlign;
        if (textAlign.equals("start")) {
            result = baseDirection.equals("rtl") ? "right" : "left";
        } else if (textAlign.equals("end")) {
            result = baseDirection.equals("rtl") ? "left" : "right";
        }

        return result;
    }
}
