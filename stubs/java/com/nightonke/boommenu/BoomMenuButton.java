// Stand-in for the BoomMenu library (not served): a round button that opens a column of sub-buttons over the screen.
package com.nightonke.boommenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tapped, it lays a dim layer over the activity with one bar per sub-button (icon, text, its
 * colours); a tapped bar closes the menu and reports its index to the {@link d} listener, a tap on
 * the dim layer only closes it. Set up with {@link b}.
 */
public class BoomMenuButton extends FrameLayout {

    /** Told which sub-button was chosen. */
    public interface d {
        void a(int index);
    }

    /** Collects the sub-buttons and the look, then puts them on a button with {@link #a(BoomMenuButton)}. */
    public static class b {
        private Drawable[] drawables = new Drawable[0];
        private int[][] colors = new int[0][];
        private String[] texts = new String[0];
        /**
         * buttonType, boomType and placeType are stored but never read. The BoomMenu library uses
         * them to choose the sub-buttons' shape, their animation path and their placement, while
         * this stub always shows one vertical column of bars.
         */
        private com.nightonke.boommenu.b.b buttonType = com.nightonke.boommenu.b.b.HAM;
        private com.nightonke.boommenu.b.a_2 boomType = com.nightonke.boommenu.b.a_2.PARABOLA;
        private com.nightonke.boommenu.b.f placeType = com.nightonke.boommenu.b.f.HAM_4_1;
        private int gapX;
        private int gapY;
        private d listener;

        /** Icons, colours ([i][0] pressed, [i][1] normal) and texts of the sub-buttons, by index. */
        public b a(Drawable[] drawables, int[][] colors, String[] texts) {
            this.drawables = drawables;
            this.colors = colors;
            this.texts = texts;
            return this;
        }

        public b a(com.nightonke.boommenu.b.b buttonType) {
            this.buttonType = buttonType;
            return this;
        }

        public b a(com.nightonke.boommenu.b.a_2 boomType) {
            this.boomType = boomType;
            return this;
        }

        public b a(com.nightonke.boommenu.b.f placeType) {
            this.placeType = placeType;
            return this;
        }

        /** Space around each sub-button, across and down, in pixels. */
        public b a(int gapX, int gapY) {
            this.gapX = gapX;
            this.gapY = gapY;
            return this;
        }

        public b a(d listener) {
            this.listener = listener;
            return this;
        }

        /** Gives the menu to the button. */
        public void a(BoomMenuButton button) {
            button.menu = this;
        }
    }

    private b menu;
    private FrameLayout overlay;

    public BoomMenuButton(Context context) {
        super(context);
        init();
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#607D8B"));
        setBackground(circle);
        TextView icon = new TextView(getContext());
        icon.setText("\u2261");
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(22);
        icon.setGravity(Gravity.CENTER);
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    /** Whether the sub-buttons are showing. */
    public boolean b() {
        return overlay != null;
    }

    /** Closes the sub-buttons. */
    public void c() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    private void open() {
        if (menu == null || overlay != null || menu.texts.length == 0) {
            return;
        }
        View content = getRootView().findViewById(android.R.id.content);
        ViewGroup parent = (ViewGroup) (content instanceof ViewGroup ? content : getRootView());
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;

        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x88000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                c();
            }
        });

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menu.texts.length; i++) {
            final int index = i;
            LinearLayout bar = new LinearLayout(context);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (12 * density);
            bar.setPadding(pad, pad, pad, pad);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_pressed }, rounded(menu.colors[i][0], density));
            background.addState(new int[0], rounded(menu.colors[i][1], density));
            bar.setBackground(background);
            if (i < menu.drawables.length && menu.drawables[i] != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(menu.drawables[i]);
                bar.addView(image, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
            }
            TextView text = new TextView(context);
            text.setText(menu.texts[i]);
            text.setTextColor(Color.WHITE);
            text.setTextSize(16);
            text.setPadding(pad, 0, 0, 0);
            bar.addView(text);
            bar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    c();
                    if (menu.listener != null) {
                        menu.listener.a(index);
                    }
                }
            });
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            barParams.setMargins(menu.gapX, menu.gapY, menu.gapX, menu.gapY);
            column.addView(bar, barParams);

            // Each bar swings up into place a little after the one before it.
            bar.setAlpha(0f);
            bar.setTranslationY(200 * density);
            bar.animate().alpha(1f).translationY(0f).setStartDelay(60L * i).setDuration(250L).start();
        }
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7f);
        overlay.addView(column, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static GradientDrawable rounded(int color, float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(6 * density);
        return shape;
    }
}
