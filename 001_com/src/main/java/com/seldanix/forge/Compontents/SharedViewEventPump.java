/*
 * Converts a native shared-view layout report into a Bundle and posts it through EventPump under
 * the track id. Each position and size is stored both rounded to an int and as the original
 * double, with visibility, z-order, dw and the mat4 value alongside.
 */
package com.seldanix.forge.Compontents;

import android.os.Bundle;
import android.util.Log;

import jsv.layout.EventPump;

public class SharedViewEventPump extends EventPump {

    void onSharedViewLayout(String track_id_str, int[] pilist, double[] pdlist, long trackPtr) {
        // Expects pilist to hold at least visibility, z-order and dw, and pdlist at least left,
        // top, width and height; shorter arrays throw.
        int v = pilist[0];
        int order = pilist[1];
        int dw = pilist[2];
        double left = pdlist[0];
        double top = pdlist[1];
        double width = pdlist[2];
        double height = pdlist[3];
        String s = "onSharedViewLayout  track_id_str=" + track_id_str + " v=" + v + " z-order=" + order + " x=" + left + " y=" + top + " width=" + width + " height=" + height;

        Log.d("SharedViewEventPump", s);
        Bundle message = new Bundle();
        message.putInt("visible", v);
        // Math.round rounds halves up, so 10.5 becomes 11 and -10.5 becomes -10. The unrounded
        // values go in the keys ending in f.
        int x = (int)Math.round(left);
        int y = (int)Math.round(top);
        int w = (int)Math.round(width);
        int h = (int)Math.round(height);
        message.putInt("x", x);
        message.putInt("y", y);
        message.putInt("width", w);
        message.putInt("height", h);
        message.putDouble("xf", left);
        message.putDouble("yf", top);
        message.putDouble("widthf", width);
        message.putDouble("heightf", height);
        message.putInt("order", order);
        message.putInt("dw", dw);
        message.putLong("mat4", trackPtr);
        post(track_id_str, message); 
    }
}
