// Stand-in for the DiscreteSeekBar widget library (not served): a plain SeekBar with its own listener type.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A SeekBar (0 to 100 unless set otherwise) that reports to an {@link OnProgressChangeListener}. */
public class DiscreteSeekBar extends SeekBar {

    /** Told when the value changes and when a drag starts and stops. */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context) {
        super(context);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value passed on is SeekBar progress, which runs from 0 to max with no
                // minimum, unlike the library widget, whose value runs from its set minimum to its
                // maximum.
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
