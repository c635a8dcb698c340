// Stand-in for the MaterialDesign library's colour picker dialog (not served): red, green and blue sliders.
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
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an opaque colour with three sliders over a preview. The accept button hands the colour to
 * {@link a_2#a(int)}, the reset button calls {@link a_2#a()}; both close the dialog.
 */
public class b extends Dialog {

    /** Told of the picked colour, or of a reset. */
    public interface a_2 {
        void a(int color);

        void a();
    }

    private final View preview;
    private final SeekBar[] sliders = new SeekBar[3];
    private int color;

    public b(Context context, int color, final a_2 listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        root.setBackgroundColor(Color.WHITE);

        preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 4));

        String[] names = { "R", "G", "B" };
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    b.this.color = Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(),
                            sliders[2].getProgress());
                    preview.setBackgroundColor(b.this.color);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText(names[i]);
            label.setTextColor(Color.BLACK);
            row.addView(label);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            sliders[i].setOnSeekBarChangeListener(onChange);
            row.addView(sliders[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button reset = new Button(context);
        reset.setText("초기화");
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.a();
            }
        });
        buttons.addView(reset);
        Button accept = new Button(context);
        accept.setText("확인");
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.a(b.this.color);
            }
        });
        buttons.addView(accept);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        b(color);
    }

    /** Shows the given colour as the current one. */
    public void b(int color) {
        this.color = color;
        preview.setBackgroundColor(this.color);
        sliders[0].setProgress(Color.red(color));
        sliders[1].setProgress(Color.green(color));
        sliders[2].setProgress(Color.blue(color));
    }
}
