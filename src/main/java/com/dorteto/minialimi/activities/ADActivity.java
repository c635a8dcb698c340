package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.dorteto.minialimi.ads.AdBannerView;
import com.github.orangegangsters.lollipin.lib.PinCompatActivity;

/**
 * Base of the screens that carry an ad. A premium user ("isPremium", set only by a purchase) gets
 * no banner.
 */
public class ADActivity extends PinCompatActivity {

	/**
	 * Puts the banner into the container layoutId. retries is how often the ad network may retry a
	 * failed load; the stand-in banner never fails.
	 */
	public void loadAdForView(int retries, int layoutId) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("isPremium", false))
			return;

		ViewGroup container = (ViewGroup) findViewById(layoutId);
		if (container.getChildCount() == 0)
			container.addView(new AdBannerView(this));
	}

	/**
	 * 21: the splash goes on to MainActivity and closes. 22 and 25 (the app list, without and with
	 * the Facebook app) are the full-screen ad step, which shows nothing here.
	 */
	public void postMessage(int what) {
		handler.sendEmptyMessageDelayed(what, 1000L);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 21 && !isFinishing()) {
				startActivity(new Intent(ADActivity.this, MainActivity.class));
				finish();
			}
		}
	};
}
