/*
 * Makes ViewPager decline to intercept a gesture when its intercept check throws
 * IllegalArgumentException, instead of crashing. Every other behaviour is plain ViewPager.
 */
package com.dorteto.minialimi.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for PhotoView pages. A pinch that ends with one finger can leave ViewPager asking
 * for a pointer index it no longer has; that IllegalArgumentException is swallowed and the touch is
 * left to the page.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the child page, so the gesture that caused the
            // exception carries on there.
            return false;
        }
    }
}
