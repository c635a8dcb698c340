// Stand-in for the ad network's banner view (ads are not rebuilt): a plain grey bar with the word 광고.
package com.dorteto.minialimi.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** A 50 dp high, full-width grey bar that loads and shows no ad. */
public class AdBannerView extends TextView {
    public AdBannerView(Context context) {
        super(context);
        setText("광고");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.parseColor("#757575"));
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
