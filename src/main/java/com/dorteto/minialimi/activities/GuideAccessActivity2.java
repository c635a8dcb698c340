/*
 * Shows a guide screen, started by GuideAccessActivity above the notification settings, with its
 * switch preset to on. A tap anywhere on the guide layout closes it and reveals the screen
 * beneath.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.dorteto.minialimi.R;
import com.easyandroidanimations.library.c;
import com.easyandroidanimations.library.e;

public class GuideAccessActivity2 extends AppCompatActivity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_access2);

		new e(findViewById(R.id.guide_layout)).a(1000L).a();

		findViewById(R.id.guide_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SwitchCompat toggleButton = (SwitchCompat) findViewById(R.id.toggle_onoff);
		// Set to on before the animation on the switch starts.
		toggleButton.setChecked(true);
		new c(toggleButton).a(5).a(5000L).a();
	}
}
