/*
 * Clips the image view's drawing to a circle centred in the padded content area, with a diameter
 * equal to the smaller of the content width and height. The path is rebuilt from the current size
 * and padding on every draw, so a change of layout or padding needs no extra step.
 */
package com.dorteto.minialimi.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn round: its picture is clipped to the largest circle that fits inside the
 * padding.
 */
public class CircleImageView extends ImageView {

    /**
     * Reused for every draw and reset first, so circles from earlier draws never pile up in it.
     */
    private final Path circle = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the padding takes up the whole width or height, nothing is drawn at all, not even
        // the unclipped picture.
        if (width <= 0 || height <= 0) {
            return;
        }
        circle.reset();
        // For example, a 100x60 view with padding 10 on every side has an 80x40 content area, a
        // centre at (50, 30) and a radius of 20.
        circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);
        // The save and the restore keep the clip to the picture alone, so anything drawn later on
        // the same canvas is not clipped.
        int saved = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
