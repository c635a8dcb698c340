// Stand-in for the Easy Android Animations library (not served): pops a badge by growing and shrinking it.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/** Scales the view up and back {@link #a(int)} times. */
public class d {
    private static final long POP_DURATION = 300L;
    private final View view;
    private int times = 1;

    public d(View view) {
        this.view = view;
    }

    /** Number of pops. */
    public d a(int times) {
        this.times = Math.max(1, times);
        return this;
    }

    /** Runs the animation. */
    public void a() {
        ObjectAnimator pop = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.4f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.4f, 1f));
        pop.setDuration(POP_DURATION);
        pop.setRepeatCount(times - 1);
        pop.start();
    }
}
