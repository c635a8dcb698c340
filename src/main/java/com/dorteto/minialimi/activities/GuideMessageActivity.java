/*
 * Shows the guide2 layout with an ad banner, and its close button simply finishes the activity.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;

public class GuideMessageActivity extends ADActivity {
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide2);

		loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

		findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
