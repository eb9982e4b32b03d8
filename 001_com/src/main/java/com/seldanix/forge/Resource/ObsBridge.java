/*
 * Adapter that turns text given as bytes, plus packed parameter arrays, into TextMeasureUtils
 * calls. Each call runs against the text resource taken from the shared attach for a context id.
 * Every method decodes the bytes with the platform default charset. Integer flags count as true
 * only when they equal 1. Object arrays carry the font name first.
 */
package com.seldanix.forge.Resource;

import com.seldanix.forge.Compontents.SharedAttachManager;

import jsv.layout.TextMeasureUtils;
import jsv.layout.TextResource;

public class ObsBridge {

    TextResource handle;

    private ObsBridge(int context) {
        // The handle is fetched once, at creation, and reused by every call.
        handle = SharedAttachManager.getAttach(context).getImeBridge();
    }

    public static ObsBridge create(int context) {
        return new ObsBridge(context);
    }

    /**
     * Integer layout: [0] font size, [1] bold, [2] italic, [3] the fifth option, matching
     * noLinearText in layoutText. The sixth option is always false here. Returns the break offsets
     * computed by TextMeasureUtils.
     */
    public int[] measure(byte[] text, Object[] param, int[] measure_param_in_int) {
        String stringText = new String(text);
        TextMeasureUtils.MeasureOptions options = new TextMeasureUtils.MeasureOptions(
            (String)param[0],
            measure_param_in_int[0],
            measure_param_in_int[1]==1,
            measure_param_in_int[2]==1,
            measure_param_in_int[3]==1,
            false
        );
        return TextMeasureUtils.measureBreakOffsets(stringText, options, handle);
    }

    /**
     * Packs options like measure, but reads the sixth option from slot [4]. Returns the value of
     * TextMeasureUtils.getTextWidth.
     */
    public int countLines(byte[] text, Object[] param, int[] measure_param_in_int) {
        String stringText = new String(text);
        TextMeasureUtils.MeasureOptions options = new TextMeasureUtils.MeasureOptions(
            (String)param[0],
            measure_param_in_int[0],
            measure_param_in_int[1]==1,
            measure_param_in_int[2]==1,
            measure_param_in_int[3]==1,
            measure_param_in_int[4]==1
        );
        return TextMeasureUtils.getTextWidth(stringText, options, handle);
    }

    /**
     * Returns [1, cursor x, cursor line start] on success and [0, 0, 0] if any exception occurs.
     * width is passed twice, and the direction is always "ltr". For example, layout ints
     * {16,1,0,20,300,2,5,0} mean size 16, bold, line height 20, width 300, at most 2 lines, cursor
     * at index 5.
     */
    public int[] layoutText(byte[] text, Object[] param, int[] layout_param_in_int) {
        String stringText = new String(text);
        String fontName = (String)param[0];
        String cursorString = (String)param[1];
        String fallbackFont = (String)param[2];
        String languageLayoutType = (String)param[3];
        int fontSize = layout_param_in_int[0];
        boolean fontBold = (layout_param_in_int[1] == 1);
        boolean fontItalic = (layout_param_in_int[2] == 1);
        int lineHeight = layout_param_in_int[3];
        int width = layout_param_in_int[4];
        int maxNumberOfLines = layout_param_in_int[5];
        int cursorPos = layout_param_in_int[6];
        boolean noLinearText = (layout_param_in_int[7] == 1);
        int[] ret = new int[3];
        try {
            TextMeasureUtils.MeasureOptions options = new TextMeasureUtils.MeasureOptions(
                    fontName,
                    fontSize,
                    fontBold,
                    fontItalic,
                    noLinearText,
                    false
            );

            TextMeasureUtils.LayoutState layoutState = new TextMeasureUtils.LayoutState();
            TextMeasureUtils.layout(stringText, options, maxNumberOfLines, lineHeight, width, width, languageLayoutType, fallbackFont, "ltr", handle, layoutState);
            TextMeasureUtils.CursorPosition position = TextMeasureUtils.getCursorPosition(layoutState, cursorPos, cursorString);
            ret[0] = 1;
            ret[1] = position.x;
            ret[2] = position.lineStart;
        }
        catch (Exception exp) {
            ret[0] = 0;
            ret[1] = 0;
            ret[2] = 0;
        }
        return ret;
    }

    /**
     * customSplit is decoded the same way as text and passed as a string to breakLines.
     */
    public String[] splitText(byte[] text, byte[] customSplit) {
        String stringText = new String(text);
        return TextMeasureUtils.breakLines(handle, stringText, new String(customSplit));
    }
}
