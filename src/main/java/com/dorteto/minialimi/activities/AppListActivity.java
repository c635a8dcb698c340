/*
 * Shows every launchable installed app in a grid and stores the ticked package names as a JSON
 * array string under "selectedApp". When that key is absent, a fixed default list of package names
 * is used. onCreate reads the selection, wires the adapter, starts LoadAppsTask and then posts one
 * of two values depending on whether a given package is installed. On a worker thread,
 * LoadAppsTask merges the stored names into selected, keeps packages with a launch intent, sorts
 * them by label and builds AppItems, which onPostExecute swaps into apps. Each tap first sets
 * "isStoredPackageNameChanged" to true, then flips the item and rewrites "selectedApp" from apps
 * and selected.
 */
package com.dorteto.minialimi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.model.AppItem;
import com.google.android.gms.analytics.Tracker;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppListActivity extends ADActivity {

	private PackageManager packageManager;
	/**
	 * Backing list for AppAdapter. Its contents are replaced only in onPostExecute; taps change
	 * the items' checked flags in place.
	 */
	private List<AppItem> apps = new ArrayList<AppItem>();
	/**
	 * Ticked package names, used as a set whose values are always true. Because LoadAppsTask never
	 * clears it, earlier keys survive a reload.
	 */
	private HashMap<String, Boolean> selected = new HashMap<String, Boolean>();
	private AppAdapter adapter;
	private AVLoadingIndicatorView loadingIndicator;
	private SharedPreferences prefs;
	private Tracker tracker;
	/**
	 * Stays null if the stored text fails to parse, and LoadAppsTask then ticks nothing from
	 * storage.
	 */
	private JSONArray savedSelection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs to come before setContentView; Android refuses window feature requests after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.applist_activity);

		loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

		MiniApplication application = (MiniApplication) getApplication();
		tracker = application.getTracker();

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			// The default applies only when "selectedApp" has never been written. Default names
			// for apps that are not installed or not launchable never show up, since items come
			// only from installed packages. The first tap then rewrites the preference without
			// them.
			savedSelection = new JSONArray(prefs.getString("selectedApp", "[\"kr.co.vcnc.android.couple\", \"com.kakao.talk\", \"com.wonderabbit.couplete\", \"jp.naver.line.android\", \"com.android.mms\", \"com.kakao.story\", \"org.telegram.messenger\", \"com.facebook.orca\", \"com.google.android.talk\", \"Uxpp.UC\", \"com.whatsapp\", \"com.nhn.android.band\", \"com.twitter.android\"]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		packageManager = getPackageManager();

		GridView gv = (GridView) findViewById(R.id.gridview);
		adapter = new AppAdapter();
		gv.setAdapter(adapter);

		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

		// Started once the adapter and indicator exist, since the task's pre and post steps use
		// them.
		new LoadAppsTask().execute(true);

		// Different value depending on whether the Facebook app is installed
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, so
			// postMessage(25) runs only when it is present.
			getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
			postMessage(25);
		} catch (PackageManager.NameNotFoundException e) {
			postMessage(22);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Sent on every resume, so each return to this screen counts as a new screen view.
		tracker.setScreenName("AppListActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	public class AppAdapter extends BaseAdapter {

		AppAdapter() {

		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return getAppItem(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public AppItem getAppItem(int position) {
			return apps.get(position);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(AppListActivity.this).inflate(R.layout.applist_item, null);
				final TextView label = (TextView) view.findViewById(R.id.tv_grid);
				final ImageView icon = (ImageView) view.findViewById(R.id.iv_grid);
				final LinearLayout check = (LinearLayout) view.findViewById(R.id.check);
				final String item = apps.get(position).getLabel();
				if (apps.get(position).isChecked()) {
					check.setVisibility(View.VISIBLE);
				} else {
					check.setVisibility(View.GONE);
				}
				label.setText(item);
				icon.setImageDrawable(apps.get(position).getIcon());

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Written on every tap, before the toggle and whether the app is being
						// ticked or unticked. Nothing in this class resets it to false.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isStoredPackageNameChanged", true);
						editor.commit();
						if (!apps.get(position).isChecked()) {
							check.setVisibility(View.VISIBLE);
							apps.get(position).setChecked(true);
							selected.put(apps.get(position).getPackageName(), true);
							String checkedPkgName = null;
							try {
								// A local that shadows the field. It is rebuilt in apps order from
								// names that are both listed and selected. Example: apps [a, b],
								// selected {a, z}; ticking b saves ["a","b"] and drops z.
								JSONArray savedSelection = new JSONArray("[]");
								for (int i = 0; i < apps.size(); i++) {
									checkedPkgName = apps.get(i).getPackageName();
									if (selected.containsKey(checkedPkgName)) {
										savedSelection.put(checkedPkgName);
									}
								}
								SharedPreferences.Editor editor2 = prefs.edit();
								editor2.putString("selectedApp", savedSelection.toString());
								editor2.commit();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							// Untick path: the name is removed, then the array is rebuilt the same
							// way. Removing the last tick stores "[]".
							check.setVisibility(View.GONE);
							apps.get(position).setChecked(false);
							selected.remove(apps.get(position).getPackageName());
							String checkedPkgName = null;
							try {
								JSONArray savedSelection = new JSONArray("[]");
								for (int i = 0; i < apps.size(); i++) {
									checkedPkgName = apps.get(i).getPackageName();
									if (selected.containsKey(checkedPkgName)) {
										savedSelection.put(checkedPkgName);
									}
								}
								SharedPreferences.Editor editor2 = prefs.edit();
								editor2.putString("selectedApp", savedSelection.toString());
								editor2.commit();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				ViewHolder vh = new ViewHolder(label, icon, check);
				view.setTag(vh);
			} else {
				// The holder was attached when this cell was first inflated.
				ViewHolder vh = (ViewHolder) view.getTag();
				final String item = apps.get(position).getLabel();
				if (apps.get(position).isChecked()) {
					vh.check.setVisibility(View.VISIBLE);
				} else {
					vh.check.setVisibility(View.GONE);
				}
				vh.label.setText(item);
				vh.icon.setImageDrawable(apps.get(position).getIcon());
				// Same toggle-and-save steps as the fresh-cell listener, bound to the current
				// position.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isStoredPackageNameChanged", true);
						editor.commit();
						if (!apps.get(position).isChecked()) {
							vh.check.setVisibility(View.VISIBLE);
							apps.get(position).setChecked(true);
							selected.put(apps.get(position).getPackageName(), true);
							String checkedPkgName = null;
							try {
								JSONArray savedSelection = new JSONArray("[]");
								for (int i = 0; i < apps.size(); i++) {
									checkedPkgName = apps.get(i).getPackageName();
									if (selected.containsKey(checkedPkgName)) {
										savedSelection.put(checkedPkgName);
									}
								}
								SharedPreferences.Editor editor2 = prefs.edit();
								editor2.putString("selectedApp", savedSelection.toString());
								editor2.commit();

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							vh.check.setVisibility(View.GONE);
							apps.get(position).setChecked(false);
							selected.remove(apps.get(position).getPackageName());
							String checkedPkgName = null;
							try {
								JSONArray savedSelection = new JSONArray("[]");
								for (int i = 0; i < apps.size(); i++) {
									checkedPkgName = apps.get(i).getPackageName();
									if (selected.containsKey(checkedPkgName)) {
										savedSelection.put(checkedPkgName);
									}
								}
								SharedPreferences.Editor editor2 = prefs.edit();
								editor2.putString("selectedApp", savedSelection.toString());
								editor2.commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			return view;
		}
	}

	private class ViewHolder {
		public final TextView label;
		public final ImageView icon;
		public final LinearLayout check;

		public ViewHolder(TextView label, ImageView icon, LinearLayout check) {
			this.label = label;
			this.icon = icon;
			this.check = check;
		}
	}

	public class LoadAppsTask extends AsyncTask<Boolean, Void, List<AppItem>> {
		@Override
		protected void onPreExecute() {
			loadingIndicator.b();
		}

		@Override
		protected List<AppItem> doInBackground(Boolean... params) {
			// The items are collected apart and replace apps on the UI thread, while selected
			// keeps any earlier keys and gains the stored names.
			List<AppItem> loaded = new ArrayList<AppItem>();
			// Entries that fail to read are skipped; the remaining stored names are merged into
			// selected.
			if (savedSelection != null && savedSelection.length() > 0) {
				for (int i = 0; i < savedSelection.length(); i++) {
					try {
						String savedItem = savedSelection.getString(i);
						selected.put(savedItem, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			List<PackageInfo> packageInfoList = new ArrayList<>();
			// Installed packages are kept only if they return a launch intent, so entries without
			// a launcher activity are left out.
			List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
			for (PackageInfo info : packageList) {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(info.applicationInfo.packageName);
				if (launchIntent != null) packageInfoList.add(info);

			}
			// Items are built in sorted order, so the grid follows the collated labels.
			Collections.sort(packageInfoList, new LabelComparator());
			for (PackageInfo info : packageInfoList) {
				AppItem item = new AppItem();
				item.setLabel((String) info.applicationInfo.loadLabel(packageManager));
				String subItem = info.applicationInfo.packageName;
				item.setPackageName(subItem);
				try {
					// If the package disappears before its icon is fetched, the icon stays unset
					// and the item is still added.
					item.setIcon(packageManager.getApplicationIcon(info.applicationInfo.packageName));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Checked exactly when the package name is a key in selected; since keys are only
				// put with true, a found key ticks the item.
				if (selected != null && !selected.isEmpty()) {
					for (int i = 0; i < selected.size(); i++) {
						if (selected.containsKey(subItem)) {
							item.setChecked(selected.get(subItem));
						} else {
							item.setChecked(false);
						}
					}
				} else {
					item.setChecked(false);
				}
				loaded.add(item);
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(List<AppItem> results) {
			// Runs on the UI thread after the background work, replacing the list and redrawing
			// the grid in one step.
			apps.clear();
			apps.addAll(results);
			adapter.notifyDataSetChanged();
			loadingIndicator.a();
		}
	}

	/**
	 * Sorts PackageInfo objects by label with a Korean-locale Collator at PRIMARY strength, so
	 * labels differing only in case or accents tie. Each comparison reloads both labels from the
	 * package manager.
	 */
	private class LabelComparator implements Comparator {

		Collator collator;

		{
			collator = Collator.getInstance(Locale.KOREAN);
		}

		@Override
		public int compare(Object first, Object second) {

			return compareLabels((PackageInfo) first, (PackageInfo) second);
		}

		public int compareLabels(PackageInfo first, PackageInfo second) {

			collator.setStrength(Collator.PRIMARY);

			CharSequence firstLabel = first.applicationInfo.loadLabel(packageManager);
			CharSequence secondLabel = second.applicationInfo.loadLabel(packageManager);

			return collator.compare(firstLabel, secondLabel);
		}
	}
}
