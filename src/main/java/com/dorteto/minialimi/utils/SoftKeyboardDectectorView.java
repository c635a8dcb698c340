/*
 * Detects the soft keyboard from this view's own height changes. On each resize it subtracts the
 * visible frame's top offset and the new height from the display height. A gap over 100 pixels
 * counts as a shown keyboard. keyboardVisible makes each listener fire only when that state flips,
 * not on every resize.
 */
package com.dorteto.minialimi.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SoftKeyboardDectectorView extends View 
{
	public SoftKeyboardDectectorView(Context context) {
		this(context, null);
	}

	public SoftKeyboardDectectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private boolean keyboardVisible = false;
	
	public interface OnHiddenKeyboardListener{
		public void onKeyboardHidden();
	}
	
	public interface OnShownKeyboardListener{
		public void onKeyboardShown();
	}
	
	private OnHiddenKeyboardListener onHiddenListener;
	private OnShownKeyboardListener onShownListener;
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// The cast requires an Activity context. Any other context throws ClassCastException here.
		Activity activity = (Activity)getContext();
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Example: display 1920, top 50 and height 1000 give 870, so the keyboard is shown. Height
		// 1820 gives 50, so it is hidden.
		int diffHeight = screenHeight - statusBarHeight - h;
		
		if(diffHeight > 100 && !keyboardVisible){// show keyboard
			keyboardVisible = true;
			dispatchKeyboardShown();
		}
		else if(diffHeight < 100 && keyboardVisible){// hide keyboard
			keyboardVisible = false;
			dispatchKeyboardHidden();
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void dispatchKeyboardHidden(){
		if(onHiddenListener != null){
			onHiddenListener.onKeyboardHidden();
		}
	}
	
	public void dispatchKeyboardShown(){
		if(onShownListener != null){
			onShownListener.onKeyboardShown();
		}
	}
	
	public void setOnShownKeyboard(OnShownKeyboardListener l){
		this.onShownListener = l;
	}
	
	public void setOnHiddenKeyboard(OnHiddenKeyboardListener l){
		this.onHiddenListener = l;
	}

}
