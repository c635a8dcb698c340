/*
 * Lists the stored message groups so the user can delete chosen ones, or wipe every message and
 * one folder on external storage. LoadListTask reads the groups from MessageStore in the
 * background and fills adapter.items. It runs once at start and again after each selective delete,
 * so the list matches the store. The select-all box, the remove button and LoadListTask all share
 * adapter.items. The removed flag carries a selective delete through to onBackPressed, while
 * remove-all reports its result and finishes at once.
 */
package com.dorteto.minialimi.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.adapter.DeleteListAdapter;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.DeleteItem;
import com.gc.materialdesign.b.c;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;

public class DeleteActivity extends ADActivity {
	private AppCompatCheckBox selectAllBox;
	private TextView emptyView;
	private RecyclerView messageList;
	private AVLoadingIndicatorView progressIndicator;

	private DeleteListAdapter adapter;
	private LinearLayoutManager layoutManager;
	private SharedPreferences prefs;
	/**
	 * Set when any selected group is deleted and never cleared, so one delete is enough for
	 * onBackPressed to report RESULT_OK.
	 */
	private boolean removed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delete_activity);
		loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

		emptyView = (TextView) findViewById(R.id.tv_no_message);
		// Stays hidden until a load finishes, because onPostExecute decides whether the list is
		// empty.
		emptyView.setVisibility(View.GONE);

		progressIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		messageList = (RecyclerView) findViewById(R.id.delete_list);
		messageList.setHasFixedSize(true);
		messageList.setLayoutManager(layoutManager);

		adapter = new DeleteListAdapter(this);
		messageList.setAdapter(adapter);

		selectAllBox = (AppCompatCheckBox) findViewById(R.id.chk_delete);
		selectAllBox.setChecked(false);
		// The click has already toggled the box, so isChecked gives the new state, which is copied
		// onto every non-null item; with no items nothing is redrawn.
		selectAllBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.items != null && adapter.items.size() > 0) {
					for (DeleteItem item : adapter.items) {
						if (item != null)
							item.setSelected(selectAllBox.isChecked());
					}

					adapter.notifyDataSetChanged();
				}
			}
		});

		new LoadListTask().execute();

		BootstrapButton remove = (BootstrapButton) findViewById(R.id.bt_remove);
		remove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter.items == null)
					return;

				// Every non-null row, selected or not, has its preference key set to false and
				// committed on each pass, but only selected rows have their group deleted from the
				// store.
				for (int i = 0; i < adapter.items.size(); i++) {
					if (adapter.items.get(i) == null)
						continue;

					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(adapter.items.get(i).getKey(), false);
					editor.commit();

					if (adapter.items.get(i).isSelected()) {
						MessageStore.getInstance().deleteGroup(adapter.items.get(i).getId());
						removed = true;
					}
				}

				// Reloads even when nothing was selected, so the list always mirrors the store
				// afterward.
				new LoadListTask().execute();
			}
		});

		findViewById(R.id.bt_remove_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final c dialog = new c(DeleteActivity.this,
						getString(R.string.delete_all_message_title), getString(R.string.delete_all_message_content));
				dialog.a(getString(R.string.cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.a(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The store is cleared before the folder is removed, and RESULT_OK is set
						// whether or not deleteRecursively succeeds, since its result is ignored.
						MessageStore.getInstance().clearAll(DeleteActivity.this);

						String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.SecretTalk";
						deleteRecursively(new File(path));

						setResult(RESULT_OK);
						finish();
					}
				});

				dialog.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With no selective delete, the caller gets the default result instead of RESULT_OK.
		if (removed) {
			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * Deletes children depth-first before the directory itself, because File.delete fails on a
	 * non-empty directory. The custom icon that the prefs point to is kept, and a path that lists
	 * no children (a plain file or an unreadable folder) has none to walk. Returns false for a
	 * null or missing path; otherwise returns the result of deleting the path itself.
	 */
	private boolean deleteRecursively(File path) {
		if (path != null && path.exists()) {
			File[] files = path.listFiles();
			for (File file : files != null ? files : new File[0]) {
				if (file.isDirectory())
					deleteRecursively(file);
				else if (!file.getPath().equals(prefs.getString("customIconPath", "")))
					file.delete();
			}

			// If the custom icon file was kept, its folder is still non-empty, so this delete
			// returns false for that folder and for each folder above it.
			return path.delete();
		}

		return false;
	}

	/**
	 * Reads getAllGroups in the background, then puts the rows into adapter.items and refreshes
	 * the views on the UI thread.
	 */
	public class LoadListTask extends AsyncTask<Boolean, Boolean, ArrayList<DeleteItem>> {
		@Override
		protected void onPreExecute() {
			progressIndicator.b();
		}

		@Override
		protected ArrayList<DeleteItem> doInBackground(Boolean... params) {
			ArrayList<DeleteItem> loaded = new ArrayList<DeleteItem>();

			Cursor cursor = MessageStore.getInstance().getAllGroups();
			// With no groups, the list is emptied and onPostExecute shows the empty view.
			if (cursor != null && cursor.getCount() == 0) {
				cursor.close();
				return loaded;
			}

			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Columns are read by position: 0 id, 1 group name (also the receive-off
					// preference key), 2 content, 3 package name, 4 time. These must match the
					// order of the query's columns.
					String groupName = cursor.getString(1);
					String packageName = cursor.getString(3);

					DeleteItem item = new DeleteItem();
					item.setId(cursor.getInt(0));
					item.setTitle(groupName);
					item.setContent(cursor.getString(2));
					item.setPackageName(packageName);
					item.setTime(cursor.getLong(4));
					item.setKey(groupName);
					// Every loaded row starts selected, which matches onPostExecute checking the
					// select-all box.
					item.setSelected(true);

					loaded.add(item);
				} while (cursor.moveToNext());
			}

			// Also closes a cursor that had rows but failed moveToFirst; a null cursor simply
			// yields an empty list.
			if (cursor != null)
				cursor.close();

			return loaded;
		}

		@Override
		protected void onPostExecute(ArrayList<DeleteItem> result) {
			// The contents are replaced inside the existing list, so the adapter and both click
			// handlers keep reading the same object.
			adapter.items.clear();
			adapter.items.addAll(result);
			adapter.notifyDataSetChanged();
			messageList.scrollToPosition(0);

			progressIndicator.a();

			// An empty result, such as after deleting every group, shows the empty view in place
			// of the list.
			if (adapter.items.size() < 1) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}

			// Checked because every freshly loaded item is selected, so a later click on the box
			// unselects them all.
			selectAllBox.setChecked(true);
		}

	}
}
