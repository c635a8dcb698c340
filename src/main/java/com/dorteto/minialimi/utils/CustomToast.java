/*
 * Builds a toast whose view is a horizontal row made in code: a GradientDrawable background, an
 * optional 24dp icon and a 14sp message. make only builds the toast, and show records it in a
 * static field. The static cancel therefore reaches the toast shown most recently, whichever
 * instance showed it, and a toast that was made but never shown is out of its reach.
 */
package com.dorteto.minialimi.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with its own view, built in code: an optional icon beside the message, on a coloured
 * background. Only the last one made can be cancelled.
 */
public class CustomToast {

    /**
     * Shared by every instance. show sets it and cancel clears it, so calling cancel when nothing
     * is recorded does nothing.
     */
    private static Toast current;

    private final Toast toast;

    private CustomToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * duration is a Toast length (Toast.LENGTH_SHORT or LENGTH_LONG).
     */
    public static CustomToast make(Context context, String message, int iconResId, int textColor,
                                   int backgroundColor, int duration, boolean showIcon,
                                   boolean rounded) {
        // The views are built on the application context when one exists, and on the given context
        // otherwise.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        int padding = dp(appContext, 12);

        LinearLayout layout = new LinearLayout(appContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The vertical padding is half the horizontal padding: 12dp at the sides and 6dp at the
        // top and bottom, in whole pixels.
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        if (rounded) {
            // When rounded is false, the background keeps square corners.
            background.setCornerRadius(dp(appContext, 16));
        }
        layout.setBackgroundDrawable(background);

        if (showIcon) {
            ImageView icon = new ImageView(appContext);
            // iconResId is read only when showIcon is true, so it can be anything otherwise.
            icon.setImageResource(iconResId);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(appContext, 24), dp(appContext, 24));
            iconParams.rightMargin = padding / 2;
            layout.addView(icon, iconParams);
        }

        TextView text = new TextView(appContext);
        text.setText(message);
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(text);

        Toast toast = new Toast(appContext);
        toast.setView(layout);
        toast.setDuration(duration);
        return new CustomToast(toast);
    }

    public void show() {
        current = toast;
        toast.show();
    }

    public static void cancel() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result: at density 2.625,
     * 12dp is 31.5 pixels and becomes 31.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
