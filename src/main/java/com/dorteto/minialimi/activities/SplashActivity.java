/*
 * Chooses the startup path from the isPremium preference that MyInAppItemActivity stores. Without
 * it, the splash layout is shown and an installed-package lookup decides the route: if the package
 * is found, MainActivity is started with the extra facebook set to true and the splash closes; if
 * the lookup throws, postMessage(21) is called and the splash stays. With it, the splash is
 * skipped and MainActivity starts without that extra.
 */
package com.dorteto.minialimi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dorteto.minialimi.R;

public class SplashActivity extends ADActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to false when the flag was never written, so a fresh install takes the splash
		// path.
		boolean isPremium = sp.getBoolean("isPremium", false);
		
		if (! isPremium) {
			this.setContentView(R.layout.splash);
			
			try {
				getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
				
				//페이스북 설치 O
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				intent.putExtra("facebook", true);
				startActivity(intent);
				this.finish();
			} catch (PackageManager.NameNotFoundException e) {
				//페이스북 설치 X
				postMessage(21);
			}
		} else {
			finish();
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
		}
	}
}
