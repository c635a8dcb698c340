// Stand-in for the Easy Android Animations library (not served): fades a view out.
package com.easyandroidanimations.library;

import android.view.View;

/** Fades the view to transparent over {@link #a(long)} milliseconds, then hides it (GONE). */
public class f {
    private final View view;
    private long duration = 500L;

    public f(View view) {
        this.view = view;
    }

    /** Duration in milliseconds. */
    public f a(long duration) {
        this.duration = duration;
        return this;
    }

    /** Runs the animation. */
    public void a() {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        }).start();
    }
}
