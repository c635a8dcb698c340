/*
 * Launches FocusActivity in a new task, after a random delay of 0 to 2999 ms, when power is
 * connected or disconnected or the device finishes booting, but only if the package named in the
 * code is installed. Power events are also gated by the "SmartManager" preference. It starts true,
 * is overwritten with each install check, and so stops all later power checks once the package is
 * found missing. Power events are further limited by the "dummyTime" timestamp to one launch per
 * 30 minutes. Boot events check the package every time and skip both gates.
 */
package com.dorteto.minialimi.tech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.dorteto.minialimi.activities.FocusActivity;

import java.util.Random;

/**
 * Receives power connect, power disconnect and boot broadcasts, and opens FocusActivity only when
 * the package com.samsung.android.sm is installed.
 */
public class DummyReceiver extends BroadcastReceiver {

	/**
	 * Set by the 30-minute check and read right after it in the same call, then cleared when the
	 * delayed launch runs.
	 */
	private boolean shouldShowDummy = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
				|| Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {

			boolean isInstalled = false;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The default of true makes the first power event check. Once false has been saved,
			// power events never check again.
			if (prefs.getBoolean("SmartManager", true)) {
				try {
					context.getPackageManager().getPackageInfo(
							"com.samsung.android.sm", PackageManager.GET_META_DATA);
					isInstalled = true;
				} catch (PackageManager.NameNotFoundException e) {
					isInstalled = false;
				}

				SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean("SmartManager", isInstalled);
				editor.commit();

				if (isInstalled) {
					long dummyTime = prefs.getLong("dummyTime", 0);

					final long now = System.currentTimeMillis();

					// A dummyTime of 0 means no launch has been recorded, so a launch follows.
					// Example: with dummyTime 1,000,000 and now 2,900,000, the gap of 1,900,000 ms
					// is above 1,800,000, so it launches.
					if (dummyTime != 0) {
						if (now - dummyTime > 30 * 60 * 1000) {
							shouldShowDummy = true;
						} else {
							shouldShowDummy = false;
						}
					} else {
						shouldShowDummy = true;
					}

					if (shouldShowDummy) {
						// The launch waits a random 0–2999 ms. dummyTime is saved before that
						// delay, so a second power event inside it already fails the 30-minute
						// check. goAsync keeps the process alive until the delayed task has run.
						editor.putLong("dummyTime", now);
						editor.commit();
						final PendingResult pendingResult = goAsync();
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								Intent service = new Intent(context,
										FocusActivity.class);
								// A receiver's context has no activity task, so the new-task flag
								// is needed to start an activity from it.
								service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(service);
								shouldShowDummy = false;
								pendingResult.finish();
							}
						}, new Random().nextInt(3000));
					}
				}
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			boolean isInstalled = false;
			// Unlike the power branch, this branch reads no preference, applies no 30-minute limit
			// and writes nothing.
			try {
				context.getPackageManager().getPackageInfo(
						"com.samsung.android.sm", PackageManager.GET_META_DATA);
				isInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				isInstalled = false;
			}

			if (isInstalled) {
				final PendingResult pendingResult = goAsync();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent service = new Intent(context, FocusActivity.class);
						service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(service);
						pendingResult.finish();
					}
				}, new Random().nextInt(3000));
			}
		}
	}

}
