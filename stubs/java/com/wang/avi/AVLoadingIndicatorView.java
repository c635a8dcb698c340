// Stand-in for the AVLoadingIndicatorView library (not served): a spinning progress bar shown and hidden on call.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** An indeterminate progress bar: {@link #b()} shows it, {@link #a()} hides it. */
public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        // The indicator style given in attrs is not read, so every instance is the platform's
        // plain spinner. AVLoadingIndicatorView draws whichever indicator its attributes name.
        super(context, attrs);
        setIndeterminate(true);
    }

    /** Shows the indicator. */
    public void b() {
        setVisibility(VISIBLE);
    }

    /** Hides the indicator. */
    public void a() {
        setVisibility(GONE);
    }
}
