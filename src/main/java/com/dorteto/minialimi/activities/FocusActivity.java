/*
 * Shows the focus_activity layout in a window without a title bar, with no other behavior.
 */
package com.dorteto.minialimi.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.dorteto.minialimi.R;

public class FocusActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.focus_activity);
    }
}
