/*
 * Opens the system notification-listener settings screen and, after a short delay, starts
 * GuideAccessActivity2 on top of it as a guide. When the settings screen returns with request code
 * 1000, this activity finishes, so the user lands back where they started.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.dorteto.minialimi.R;
import com.gc.materialdesign.b.c;

public class GuideAccessActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_access);

		final c dialog = new c(this, getString(R.string.app_name), getString(R.string.guide_access_activity));
		dialog.a(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Repeats the settings launch and delayed guide from the end of onCreate, with a
				// shorter delay.
				startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1000);
				handler.sendEmptyMessageDelayed(0, 500L);
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				dlg.dismiss();
				finish();
			}
		});

		startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1000);
		// The delay lets the settings screen start first, so the guide opens above it instead of
		// under it.
		handler.sendEmptyMessageDelayed(0, 750L);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent intent = new Intent(GuideAccessActivity.this, GuideAccessActivity2.class);
                startActivity(intent);
            }
        }
    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any return from the settings screen closes this activity, whatever the result code.
		if (requestCode == 1000) {
			finish();
        }
    }
}
