/*
 * Shows a guide screen with an ad banner and a close button that finishes it. The layout's
 * background uses the int color stored under "color" in default shared preferences, falling back
 * to a fixed grey when that key has never been set.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;

public class GuideActivity extends ADActivity {
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);

		loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				this.getApplicationContext());
		// getInt throws ClassCastException if "color" was stored as a non-int type, and the
		// default applies only when the key is missing.
		findViewById(R.id.list_layout).setBackgroundColor(prefs.getInt(
				"color", Color.parseColor("#656D78")));

		findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
