// Stand-in for the PIN lock library's fork of the RippleEffect view (not served): the layout that
// holds each key of the lock's keyboard. It draws no ripple; a touch that ends on it is reported
// to the listener, as the fork does when its ripple has run.
package com.andexert.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {
    private RippleAnimationListener listener;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRippleAnimationListener(RippleAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            // after the key's own click, which the key posts first
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRippleAnimationEnd();
                }
            });
        }
        return true;
    }
}
