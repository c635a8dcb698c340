/*
 * Shows a dialog whose message comes from the "resource" intent extra, over an untitled blank
 * layout. Confirming or cancelling the dialog both finish the activity, so the bare layout is
 * never left showing.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.dorteto.minialimi.R;
import com.gc.materialdesign.b.c;

public class GuideOverapActivity extends Activity {
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_overap);

		// getStringExtra returns null when the caller sets no "resource" extra.
		String msg = getIntent().getStringExtra("resource");

		final c dialog = new c(this, getString(R.string.app_name), msg);
		dialog.a(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				finish();
			}
		});
		// Cancelling, for example with the back key, closes the activity as well as the dialog.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				dlg.dismiss();
				finish();
			}
		});
		dialog.show();
	}
}
