/*
 * A FrameLayout that tells one registered listener about Back key presses, while normal key
 * dispatch continues as usual.
 */
package com.dorteto.minialimi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class CFrameLayout extends FrameLayout {

	private KeyEventListener keyEventListener;

	public CFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CFrameLayout(Context context) {
		super(context);
	}

	public interface KeyEventListener {
		void onKeyEvent(KeyEvent event);
	}

	/**
	 * Replaces any earlier listener. Passing null stops the notifications.
	 */
	public void setMyKeyEventCallbackListener(KeyEventListener listener) {
		keyEventListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is forwarded, so each press notifies once. The listener cannot consume
		// the event, since super is always called.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& keyEventListener != null) {
				keyEventListener.onKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
