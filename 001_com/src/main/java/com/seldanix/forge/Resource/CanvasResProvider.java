/*
 * Renders a JSON array of drawing commands onto a bitmap through a caller-supplied Canvas. render
 * parses the array and passes each object, in order, to one CanvasCommandRunner. The runner keeps
 * the current bitmap, paint and path as state that carries from one command to the next. So
 * command 1 must come before any drawing, command 2 before the shape draws that use the shared
 * paint, and command 3 before the path commands 30 to 33. If anything fails, the error is logged
 * and a 1x1 ARGB_8888 bitmap is returned in place of the drawing.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.seldanix.forge.Base.ColorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanvasResProvider {

    /**
     * Returns the bitmap made by the last command 1 in the array. If the array has no command 1,
     * runner.bitmap stays null and the 1x1 fallback is returned. Command 1 also switches the
     * caller's Canvas to draw into the new bitmap.
     */
    static Bitmap render(Canvas c, String commands)
    {
        Bitmap bmpRet = null;

        try {
            JSONArray cmds = new JSONArray(commands);
            CanvasCommandRunner runner = new CanvasCommandRunner(c);
            for (int i = 0; i < cmds.length(); ++i) {
                JSONObject json = cmds.getJSONObject(i);
                runner.execute(json);
            }
            // This is reached only when every command succeeded. A command that throws skips it,
            // so a half-drawn bitmap is dropped and the 1x1 fallback is returned.
            bmpRet = runner.bitmap;
        } catch (Exception e) {
            Log.e("CanvasResProvider", "Json error cmd=" + commands, e);
        }
        if (bmpRet == null) {
            bmpRet = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bmpRet;
    }

    /**
     * Holds the drawing state between commands. paint is set only by command 2, and path only by
     * command 3.
     */
    static class CanvasCommandRunner {
        public Bitmap bitmap;
        Canvas canvas;
        Paint paint;
        Path path;

        public CanvasCommandRunner(Canvas c) {
            bitmap = null;
            canvas = null;
            paint = null;
            path = null;
            canvas = c;
        }

        public void execute(JSONObject json) throws JSONException
        {
            // A missing "cmd" key reads as 0. That falls into the default branch and throws, which
            // aborts the whole render.
            int cmd = json.optInt("cmd", 0);
            switch (cmd) {
                case 1 : {
                    createCanvas(json);
                    break;
                }
                case 2: {
                    setupPaint(json);
                    break;
                }
                case 3: {
                    // Starts a new, empty path and drops any segments built earlier. Commands 30
                    // to 33 given before this hit a null path and throw, and render catches that.
                    path = new Path();
                    break;
                }
                case 30: {
                    moveTo(json);
                    break;
                }
                case 31: {
                    lineTo(json);
                    break;
                }
                case 32: {
                    drawArc(json);
                    break;
                }
                case 33: {
                    path.close();
                    break;
                }
                case 10: {
                    clearCanvas();
                    break;
                }
                case 11: {
                    // Fills the whole canvas with one colour. It does not use the shared paint and
                    // works even before command 2.
                    canvas.drawColor(ColorUtils.parseColor(json.getString("clr")));
                    break;
                }
                case 12: {
                    drawCircle(json);
                    break;
                }
                case 13: {
                    drawRect(json);
                    break;
                }
                case 14: {
                    drawPath();
                    break;
                }
                case 15: {
                    drawLine(json);
                    break;
                }
                case 16: {
                    drawLinearGradient(json);
                    break;
                }
                default: {
                    throw new RuntimeException("Unknown cmd type=" + cmd);
                }
            }
        }

        /**
         * Missing "w" or "h" count as 0 and are rejected. For example, {"cmd":1,"w":64,"h":32}
         * creates a 64x32 bitmap and points the canvas at it, so later commands draw into this
         * bitmap.
         */
        void createCanvas(JSONObject json)
        {
            int w = json.optInt("w", 0);
            int h = json.optInt("h", 0);
            if (w == 0 || h == 0) {
                throw new RuntimeException("error: canvas size is 0");
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }

        /**
         * Each call replaces the shared paint. "type" and "clr" are required. Only "stroke" picks
         * stroke style, and that also needs an integer "lineWidth"; any other type fills. The
         * optional "dash" array, such as [4,2], gives 4 units drawn then 2 skipped, shifted by
         * "phase" (default 0). An error in the dash part is only logged and leaves the paint with
         * no dash effect. An error before it propagates and aborts the render.
         */
        void setupPaint(JSONObject json) throws JSONException
        {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            if (json.getString("type").equals("stroke")) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(json.getInt("lineWidth"));
            } else {
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(ColorUtils.parseColor(json.getString("clr")));

            if (!json.has("dash")) {
                return;
            }

            try {
                float phase = 0.0f;
                if (json.has("phase")) {
                    phase = (float) json.optDouble("phase", 0.0);
                }
                int len = json.getJSONArray("dash").length();
                float[] dashes = new float[len];
                for (int i = 0; i < len; ++i) {
                    // A dash entry that is not a number reads as 0.
                    dashes[i] = (float) json.getJSONArray("dash").optDouble(i, 0.0);
                }
                DashPathEffect dashpath = new DashPathEffect(dashes, phase);
                paint.setPathEffect(dashpath);
            } catch (Exception e) {
                Log.e("CanvasResProvider", "DashPathEffect error", e);
            }
        }

        void moveTo(JSONObject json) throws JSONException
        {
            path.moveTo((float)json.getDouble("x"), (float)json.getDouble("y"));
        }

        void lineTo(JSONObject json) throws JSONException
        {
            path.lineTo((float)json.getDouble("x"), (float)json.getDouble("y"));
        }

        void drawArc(JSONObject json) throws JSONException
        {
            RectF rect = new RectF((float)json.getDouble("left"),
                           (float)json.getDouble("top"),
                           (float)json.getDouble("right"),
                           (float)json.getDouble("bottom"));
            // With forceMoveTo set to true, the arc begins a new contour instead of being joined
            // to the current point by a straight line. Angles are in degrees, as Android's
            // Path.arcTo expects.
            path.arcTo(rect,
                       (float)json.getDouble("startAngle"),
                       (float)json.getDouble("sweepAngle"),
                       true);
        }

        void clearCanvas()
        {
            // The CLEAR transfer mode turns every pixel transparent. drawColor, by contrast,
            // blends a colour over the existing pixels.
            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        void drawRect(JSONObject json) throws JSONException
        {
            // With no paint yet from command 2, the rectangle is skipped without any error, but
            // its JSON fields are not read.
            if (paint == null) {
                return;
            }
            canvas.drawRect((float) json.getDouble("left"),
                            (float) json.getDouble("top"),
                            (float) json.getDouble("right"),
                            (float) json.getDouble("bottom"),
                            paint);
        }

        void drawCircle(JSONObject json) throws JSONException
        {
            if (paint == null) {
                return;
            }
            canvas.drawCircle((float) json.getDouble("x"),
                              (float) json.getDouble("y"),
                              (float) json.getDouble("radius"),
                              paint);
        }

        void drawPath()
        {
            // Skipped without error unless both command 2 and command 3 have already run.
            if (paint == null || path == null) {
                return;
            }
            canvas.drawPath(path, paint);
        }

        /**
         * Uses its own paint built from "clr" and "lineWidth", so it does not depend on command 2
         * and does not change the shared paint.
         */
        void drawLine(JSONObject json) throws JSONException
        {
            Paint p = new Paint();
            p.setColor(ColorUtils.parseColor(json.getString("clr")));
            p.setStrokeWidth(json.getInt("lineWidth"));
            p.setAntiAlias(true);
            canvas.drawLine((float) json.getDouble("x0"),
                            (float) json.getDouble("y0"),
                            (float) json.getDouble("x1"),
                            (float) json.getDouble("y1"),
                            p);
        }

        /**
         * Fills the whole canvas with a gradient from (x0,y0) to (x1,y1). CLAMP repeats the end
         * colours past both endpoints. When "stops" is given, Android's LinearGradient needs it to
         * have as many entries as "clrs".
         */
        void drawLinearGradient(JSONObject json) throws JSONException
        {
            JSONArray jsonColors = json.getJSONArray("clrs");
            JSONArray jsonPos = json.optJSONArray("stops");
            int[] colors = new int[jsonColors.length()];
            for (int i = 0; i < jsonColors.length(); ++i) {
                colors[i] = ColorUtils.parseColor(jsonColors.getString(i));
            }
            // without stops the colors are spread evenly
            float[] pos = null;
            if (jsonPos != null) {
                pos = new float[jsonPos.length()];
                for (int i = 0; i < jsonPos.length(); ++i) {
                    pos[i] = (float) jsonPos.getDouble(i);
                }
            }
            float x0 = (float) json.getDouble("x0");
            float y0 = (float) json.getDouble("y0");
            float x1 = (float) json.getDouble("x1");
            float y1 = (float) json.getDouble("y1");
            LinearGradient linearGradient = new LinearGradient(x0, y0, x1, y1, colors, pos, Shader.TileMode.CLAMP);
            Paint p = new Paint();
            p.setShader(linearGradient);

            // Covers the full size of the current target, which is normally the bitmap from
            // command 1.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
        }
    }
}
