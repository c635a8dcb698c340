/*
 * Static toast helpers. showToast reuses a single Toast while consecutive calls come from the same
 * context class and builds a new one otherwise. showCustomToast always cancels the previous
 * CustomToast before showing another.
 */
package com.dorteto.minialimi.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.widget.Toast;

import com.dorteto.minialimi.R;

public class Toaster {

	private static String lastContextName = "";
	private static Toast lastToast;
	private static Toast cancellableToast;

	public static void showToast(Context context, String msg, int length) {
		String contextName = context.getClass().getName();
		// Matching is by class name, not by instance. A new instance of the same activity class
		// reuses the Toast made with the old one.
		if (lastContextName.equals(contextName)) {
			lastToast.setText(msg);
		} else {
			lastToast = Toast.makeText(context, msg, length);
		}
		lastContextName = contextName;
		lastToast.show();
	}

	public static void showShortToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void cancelToast() {
		if (cancellableToast != null) {
			cancellableToast.cancel();
		}
		// The resize handles' drag hint is shown with showCustomToast.
		CustomToast.cancel();
	}

	public static void showCustomToast(Context ctx, String msg, int duration){
        	CustomToast.cancel();
			CustomToast toast = CustomToast.make(ctx, msg, R.drawable.ic_launcher, Color.WHITE, Color.parseColor("#FFA900"), duration, true, true);
	        toast.show();
	}

	/**
	 * Debug 버전에서만 Toast 메시지 출력하는 함수
     */
	public static void showIfDebuggable(Context context, String msg, int length) {
		// FLAG_DEBUGGABLE is set only for debuggable builds, so other builds show nothing.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Toaster.showCustomToast(context, msg, length);
		}
	}

}
