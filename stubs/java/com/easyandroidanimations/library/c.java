// Stand-in for the Easy Android Animations library (not served): blinks a view to draw the eye.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

/** Fades the view out and back in {@link #a(int)} times over {@link #a(long)} milliseconds in all. */
public class c {
    private final View view;
    private long duration = 500L;
    private int blinks = 1;

    public c(View view) {
        this.view = view;
    }

    /** Total duration of all blinks, in milliseconds. */
    public c a(long duration) {
        this.duration = duration;
        return this;
    }

    /** Number of blinks. */
    public c a(int blinks) {
        this.blinks = Math.max(1, blinks);
        return this;
    }

    /** Runs the animation. */
    public void a() {
        float alpha = view.getAlpha();
        ObjectAnimator blink = ObjectAnimator.ofFloat(view, View.ALPHA, alpha, 0f, alpha);
        blink.setDuration(duration / blinks);
        blink.setRepeatCount(blinks - 1);
        blink.start();
    }
}
