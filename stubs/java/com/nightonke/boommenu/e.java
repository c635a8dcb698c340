// Stand-in for the BoomMenu library (not served): its helper for sizes and colours.
package com.nightonke.boommenu;

import android.content.res.Resources;
import android.graphics.Color;

/** Shared helper: {@link #a()} gives the one instance. */
public class e {
    private static final e INSTANCE = new e();

    public static e a() {
        return INSTANCE;
    }

    /** Density-independent pixels to screen pixels. */
    public int a(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A darker shade of the colour, for the pressed state. */
    public int c(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
