package com.dorteto.minialimi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.adapter.MainListAdapter;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.ConversationItem;
import com.dorteto.minialimi.model.HistoryItem;
import com.squareup.otto.Subscribe;

/**
 * The conversation list: the stored groups, newest first, loaded page by page as the list is
 * scrolled. A new message (HistoryItem on the bus) brings its group to the top with the badge
 * animation. The guides, the excluded apps and the purchases are reached from here.
 */
public class MainActivity extends ADActivity {
	private static final int REQUEST_CONVERSATION = 100;
	private static final int REQUEST_SETTINGS = 101;

	private RecyclerView list;
	private MainListAdapter adapter;
	private LinearLayoutManager layoutManager;
	private SharedPreferences prefs;

	/** False once a page came back empty; reloading sets it again. */
	private boolean canLoadMore = true;
	/** The group whose conversation is open, to apply its result to. */
	private int openedGroupId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

		// The full-screen ad step, as in AppListActivity; coming back from a conversation skips it.
		if (getIntent().getBooleanExtra("front_ad", true))
			postMessage(getIntent().getBooleanExtra("facebook", false) ? 25 : 22);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list = (RecyclerView) findViewById(R.id.main_list);
		list.setLayoutManager(layoutManager);
		adapter = new MainListAdapter(this);
		list.setAdapter(adapter);

		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0 && canLoadMore
						&& layoutManager.findLastVisibleItemPosition() >= adapter.items.size() - 1) {
					canLoadMore = false;
					list.post(new Runnable() {
						@Override
						public void run() {
							loadGroups();
						}
					});
				}
			}
		});

		// A row opens its conversation; its alarm icon switches receiving for the group on or off.
		list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(final View row) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openConversation(list.getChildAdapterPosition(row));
					}
				});
				row.findViewById(R.id.bt_alarm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleReceive(list.getChildAdapterPosition(row));
					}
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View row) {
			}
		});

		findViewById(R.id.bt_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), REQUEST_SETTINGS);
			}
		});
		findViewById(R.id.bt_ex_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AppExListActivity.class));
			}
		});
		findViewById(R.id.bt_inapp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MyInAppItemActivity.class));
			}
		});

		loadGroups();
		EventBus.getInstance().register(this);

		// The floating icon needs drawing over other apps, the capture needs notification access.
		if (savedInstanceState == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName())));
				startActivity(new Intent(this, GuideOverapActivity.class)
						.putExtra("resource", getString(R.string.guide_overap_activity)));
			} else if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
				startActivity(new Intent(this, GuideAccessActivity.class));
			}
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onHistoryItem(HistoryItem item) {
		// The message is already stored, so reloading puts its group first.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.pendingAnimation = true;
				reload();
				list.scrollToPosition(0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQUEST_SETTINGS) {
			// Messages were deleted there.
			reload();
		} else if (requestCode == REQUEST_CONVERSATION && data != null) {
			int position = findPosition(openedGroupId);
			if (position < 0)
				return;
			// groupid 0 means the room was deleted; otherwise it has been read.
			if (data.getIntExtra("groupid", -1) == 0) {
				adapter.items.remove(position);
				adapter.notifyItemRemoved(position);
			} else {
				adapter.items.get(position).setNewCount(0);
				adapter.notifyItemChanged(position);
			}
		}
	}

	private void openConversation(int position) {
		if (position < 0 || position >= adapter.items.size())
			return;
		ConversationItem item = adapter.items.get(position);
		openedGroupId = item.getGroupId();

		Intent intent = new Intent(this, ConversationActivity.class);
		intent.putExtra("groupid", item.getGroupId());
		intent.putExtra("groupname", item.getTitle());
		intent.putExtra("packagename", item.getAppKey());
		startActivityForResult(intent, REQUEST_CONVERSATION);
	}

	/** The group name's preference, when true, makes NotificationService drop the group's messages. */
	private void toggleReceive(int position) {
		if (position < 0 || position >= adapter.items.size())
			return;
		ConversationItem item = adapter.items.get(position);
		item.setBlocked(!item.isBlocked());
		prefs.edit().putBoolean(item.getTitle(), item.isBlocked()).commit();
		adapter.notifyItemChanged(position);
	}

	private int findPosition(int groupId) {
		for (int i = 0; i < adapter.items.size(); i++) {
			if (adapter.items.get(i).getGroupId() == groupId)
				return i;
		}
		return -1;
	}

	private void reload() {
		adapter.items.clear();
		canLoadMore = true;
		loadGroups();
	}

	/**
	 * Appends the next page. getGroups takes the number of rows already loaded: 15 first, then as
	 * many again as are loaded.
	 */
	private void loadGroups() {
		MessageStore store = MessageStore.getInstance();
		Cursor cursor = store.getGroups(adapter.items.size());
		if (cursor != null) {
			canLoadMore = cursor.getCount() > 0;
			while (cursor.moveToNext()) {
				// MINI_MSG_GROUP columns: 0 _id, 1 groupname, 2 groupcontent, 3 packagename,
				// 4 date, 5 title (the last sender), 6 unread.
				ConversationItem item = new ConversationItem();
				item.setGroupId(cursor.getInt(0));
				item.setTitle(cursor.getString(1));
				item.setMessage(cursor.getString(2));
				item.setAppKey(cursor.getString(3));
				item.setTime(cursor.getLong(4));
				item.setSenderKey(cursor.getString(5));
				item.setNewCount(cursor.getInt(6));
				item.setTitleCount(store.countDistinctTitles(item.getGroupId()));
				item.setBlocked(prefs.getBoolean(item.getTitle(), false));

				// Icons are stored under the sender followed by the package name.
				Cursor icons = store.getImageIcons(item.getSenderKey() + item.getAppKey());
				if (icons != null) {
					if (icons.moveToFirst()) {
						adapter.drawableCache.put(item.getSenderKey() + item.getAppKey(),
								decodeIcon(icons.getString(0)));
						adapter.appIconCache.put(item.getAppKey(), decodeIcon(icons.getString(1)));
					}
					icons.close();
				}
				adapter.items.add(item);
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}

	/** The store keeps icons as Base64 PNG; an empty one gives null. */
	private Drawable decodeIcon(String base64) {
		if (base64 == null || base64.equals(""))
			return null;
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
	}
}
