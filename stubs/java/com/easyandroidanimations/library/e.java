// Stand-in for the Easy Android Animations library (not served): fades a view in.
package com.easyandroidanimations.library;

import android.view.View;

/** Shows the view and fades it from transparent to opaque over {@link #a(long)} milliseconds. */
public class e {
    private final View view;
    private long duration = 500L;

    public e(View view) {
        this.view = view;
    }

    /** Duration in milliseconds. */
    public e a(long duration) {
        this.duration = duration;
        return this;
    }

    /** Runs the animation. */
    public void a() {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).start();
    }
}
