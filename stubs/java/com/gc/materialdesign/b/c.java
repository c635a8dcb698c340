// Stand-in for the MaterialDesign library's dialog (not served): title, message, accept and cancel buttons.
package com.gc.materialdesign.b;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and an accept button; {@link #a(String, View.OnClickListener)}
 * adds a cancel button. Each button closes the dialog and then calls its listener.
 */
public class c extends Dialog {
    private final Button acceptButton;
    private final Button cancelButton;
    private View.OnClickListener acceptListener;
    private View.OnClickListener cancelListener;

    public c(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        root.setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(20);
        root.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(15);
        messageView.setPadding(0, pad, 0, pad);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        buttons.addView(cancelButton);

        acceptButton = new Button(context);
        acceptButton.setText("확인");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (acceptListener != null) {
                    acceptListener.onClick(v);
                }
            }
        });
        buttons.addView(acceptButton);

        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Sets what the accept button does. */
    public void a(View.OnClickListener listener) {
        acceptListener = listener;
    }

    /** Shows a cancel button with the given text and sets what it does. */
    public void a(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setVisibility(View.VISIBLE);
        cancelListener = listener;
    }
}
