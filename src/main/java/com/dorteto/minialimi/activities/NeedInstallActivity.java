/*
 * Shows a dialog built from the app name and an error text in resources, and closes the activity
 * whichever way that dialog ends. The listener handed to dialog.a dismisses the dialog, asks the
 * system to open an app store listing through a market: link and then finishes, whether or not
 * anything opened the link; cancelling the dialog also finishes the activity, so neither path
 * leaves the bare guide layout on screen.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorteto.minialimi.R;
import com.gc.materialdesign.b.c;

public class NeedInstallActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.guide_access);
		
		final c dialog = new c(this, getString(R.string.app_name), getString(R.string.reply_error_content));
		dialog.a(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.google.android.wearable.app"));
				// A device with no app store has nothing that opens the link.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				finish();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				finish();
			}
		});
		dialog.show();
	}
}
