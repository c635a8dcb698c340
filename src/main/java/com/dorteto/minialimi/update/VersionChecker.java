/*
 * Compares the installed app version with a version published in a JSON document fetched over HTTP
 * and reports the outcome to a listener. Constructing a VersionChecker starts the check at once
 * when Wi-Fi or mobile data is connected; otherwise it only shows a toast. FetchVersionTask reads
 * the installed versionName and downloads the JSON off the UI thread, then compares the two.
 * onPostExecute passes a non-null status with both version strings to the listener, and a null
 * status shows a failure toast instead.
 */
package com.dorteto.minialimi.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.update.VersionResults.VersionStatus;
import com.dorteto.minialimi.utils.Toaster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	private static final String VERSION_FETCH_URL = "https://update-server.example/kakaotalk.json";
	private Context context = null;
	private VersionListener listener = null;
	
	public interface VersionListener {
		public void onVersionChecked(VersionStatus status, String oldVer, String updateVer);
	}
	
	public VersionChecker(Context ctx, VersionListener listener) {
		this.context = ctx;
		this.listener = listener;
		
		int networkType = NetworkUtils.getNetworkType(this.context);
		
		if(networkType == NetworkUtils.NETWORK_TYPE_WIFI||networkType == NetworkUtils.NETWORK_TYPE_MOBILE) {
			new FetchVersionTask().execute();
		} else {
			Toaster.showShortToast(this.context,"인터넷 연결상태 문제로 버전확인에 실패하였습니다.");
		}
	}
	
	/**
	 * versionName and latestVersion are written in doInBackground and read in onResult on the UI
	 * thread after the task finishes.
	 */
	private class FetchVersionTask extends AsyncTask<Void, Void, VersionStatus> {
		String versionName = "";
		String latestVersion ="";
		String desc = "";
		PackageInfo packageInfo;
		@Override
		protected VersionStatus doInBackground(Void... params) {
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						context.getApplicationContext().getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				versionName = "";
			}

			// Lines are joined without separators. After an I/O failure jsonString keeps only what
			// was read so far, and an empty string fails JSON parsing, which ends in null.
			String jsonString = "";
			InputStream stream = null;
			URL url = null;
			try {
				// the system property minialimi.versionUrl points the check at another server
				url = new URL(System.getProperty("minialimi.versionUrl", VERSION_FETCH_URL));

				stream = url.openConnection().getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					jsonString += line;
				}
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}

			try {
				JSONObject version = new JSONObject(jsonString);
				// A missing "version" or "desc" key throws JSONException and yields null. Both
				// values are URL-decoded, so a '+' becomes a space.
				latestVersion = URLDecoder.decode(version.getString("version"), "UTF-8");
				desc = URLDecoder.decode(version.getString("desc"), "UTF-8");

				// An unreadable installed version gives null, and so the failure toast, even when
				// the fetch succeeded.
				if("".equals(versionName)){
					return null;
				}
				// EQUAL requires an exact string match, so "1.0" against "1.0.0" goes through the
				// numeric loop, finds no differing part and yields UPDATE.
				if (!latestVersion.equals(versionName)) {
					// compare the versions part by part as numbers
					try {
						// The dot-separated parts are compared in turn as ints, a missing part
						// counting as 0, so "1.0.5" is below "1.1". HIGH is returned only when the
						// installed version is larger at the first part that differs. A parse
						// failure falls through to UPDATE.
						String[] tVersion = versionName.split("\\.");
						String[] cVersion = latestVersion.split("\\.");
						for (int i = 0; i < Math.max(tVersion.length, cVersion.length); i++) {
							int ver1 = i < tVersion.length ? Integer.parseInt(tVersion[i]) : 0;
							int ver2 = i < cVersion.length ? Integer.parseInt(cVersion[i]) : 0;
							if (ver1 != ver2) {
								if (ver1 > ver2) {
									return VersionStatus.HIGH;
								}
								break;
							}
						}
					} catch (Exception e) {

					}
					return VersionStatus.UPDATE;
				} else {
					return VersionStatus.EQUAL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}  catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(VersionStatus result) {
			onResult(result);
		}
		
		protected void onResult(VersionStatus result) {
			if(result != null) {
				if (listener != null) {
					listener.onVersionChecked(result, versionName, latestVersion);
				}
			} else {
				Toaster.showCustomToast(context, context.getString(R.string.version_check_fail), Toast.LENGTH_LONG);
			}
		}
	}
}
