// Stand-in for the Easy Android Animations library (not served): pops a badge in from nothing.
package com.easyandroidanimations.library;

import android.view.View;
import android.view.animation.OvershootInterpolator;

/** Grows the view from zero to its full size with a small overshoot. */
public class g {
    private final View view;

    public g(View view) {
        this.view = view;
    }

    /** Runs the animation. */
    public void a() {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(400L)
                .setInterpolator(new OvershootInterpolator()).start();
    }
}
