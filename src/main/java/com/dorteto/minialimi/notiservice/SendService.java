/*
 * A started service that puts a full-screen translucent overlay window over other apps, where the
 * user picks a chat group from a spinner and types a reply. onCreate inflates and attaches the
 * overlay, wires the Enter key, the send button and the background tap, and registers on the event
 * bus. onStartCommand reads the target group from the intent, builds the spinner from the
 * application's notification keys through loadGroupItems, and shows that group's last stored
 * message. sendMessage passes the text to the application's sendReply. On success it posts a
 * ChatMessage2, stores the message in MessageStore and stops the service. HistoryItem events
 * refresh the shown text and rebuild the spinner when an unknown group appears.
 */
package com.dorteto.minialimi.notiservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.HistoryItem;
import com.dorteto.minialimi.utils.Toaster;
import com.squareup.otto.Subscribe;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Deprecation warnings are suppressed for the older APIs used below: TYPE_PHONE, PreferenceManager
 * and Display.getMetrics.
 */
@SuppressWarnings("deprecation")
public class SendService extends Service {

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View overlayView;
	private MiniApplication app;
	
	/**
	 * Current reply target; set from the start intent and overwritten each time the spinner
	 * selection changes.
	 */
	private int groupId;
	private String groupName;
	private String packageName;
	private String title;
	private ArrayList<String> groupNames;
	
	private Spinner spinner;
	/**
	 * Position of the last name that matched groupName in loadGroupItems; it starts at 0 and keeps
	 * its old value when no name matches.
	 */
	private int selectedIndex;
	private TextView contentText;
	private SharedPreferences preferences;
	private Tracker tracker;
	
	/**
	 * Raw screen coordinates of the ACTION_DOWN; every move is measured from here, not from the
	 * previous move.
	 */
	private float touchStartRawX;
	private float touchStartRawY;
	private int startLeftMargin;// 뷰 시작시 x 좌표
	private int startTopMargin;// 뷰 시작시 y 좌표
	/**
	 * Sum of absolute offsets from the touch start over all moves of one drag: moves 10 px and
	 * then 20 px from the start add up to 30.
	 */
	private int dragDistanceX;
	private int dragDistanceY;
	/**
	 * Both stay -1 until the first ACTION_DOWN calls measureOverlay.
	 */
	private int maxX = -1;// 오버레이가 표시될 Device의 화면 최대 x, y좌표값
	private int maxY = -1;
	private LinearLayout contentLayout;
	
	/**
	 * Filled in the same order as the name list that loadGroupItems returns, so spinner position i
	 * maps to groupItems.get(i).
	 */
	private ArrayList<GroupItem> groupItems = new ArrayList<GroupItem>();
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (MiniApplication) getApplication();
		tracker = app.getTracker();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Inflated with no parent because it becomes the root of its own window; the window params
		// below set its size.
		overlayView = layoutInflater.inflate(R.layout.send_list, null);
		
		// Full-screen translucent window, so the app beneath stays visible; FLAG_NOT_TOUCH_MODAL
		// sends touches outside the window's bounds to the windows behind it.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
	            WindowManager.LayoutParams.MATCH_PARENT, 
	            WindowManager.LayoutParams.TYPE_PHONE, 
	            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            PixelFormat.TRANSLUCENT
	            );

		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
	    layoutParams.x = 0;
	    layoutParams.y = 0;  
	    
	    // updateLayout calls updateViewLayout on this view, which throws IllegalArgumentException
	    // until the view is added here; updateLayout swallows that exception.
	    windowManager.addView(overlayView, layoutParams);
	    final EditText editText = (EditText) overlayView.findViewById(R.id.etSend);
	    editText.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Acting only on ACTION_DOWN sends once per key press rather than on both down
					// and up, and returning true keeps Enter from inserting a newline.
					if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendMessage(editText.getText().toString());
					return true;
				}				
				return false;
			}
		});
	    
	    overlayView.findViewById(R.id.btSend).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				sendMessage(editText.getText().toString());				
			}
		});
	    
	    // Tapping the outer area dismisses the overlay, because stopSelf leads to onDestroy, which
	    // removes the view.
	    overlayView.findViewById(R.id.send_parent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();				
			}
		});
	    
	    contentText = (TextView) overlayView.findViewById(R.id.tv_content);
	    contentLayout = (LinearLayout) overlayView.findViewById(R.id.send_child);
	    contentLayout.setOnTouchListener(touchListener);
	    // 300 dp converted to pixels: at density 2.0 the panel is 600 px wide.
	    contentLayout.getLayoutParams().width = dpToPx(300);
	    // Paired with unregister in onDestroy; it lets onHistoryItem receive bus events.
	    EventBus.getInstance().register(this);
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posted so the keyboard request runs after the current UI pass; it is made
				// whether focus was gained or lost.
				editText.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);						
					}
				});				
			}
		});
		editText.requestFocus();
}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		tracker.setScreenName("SendService");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// A null intent makes getIntExtra throw, and the catch falls back to group 0.
		try {
			groupId = intent.getIntExtra("groupId", 0);		
		}catch(NullPointerException e) {
			groupId = 0;
		}
		
		// Same null-intent fallback, with a fixed package name as the default.
		try {
			packageName = intent.getStringExtra("packageName");
		}catch(NullPointerException e) {
			packageName = "com.kakao.talk";
		}
		
		// A sticky restart hands in no intent: no group is preselected then.
		groupName = intent != null ? intent.getStringExtra("groupName") : "";
		title = intent != null ? intent.getStringExtra("title") : "";
		// The spinner is looked up once and reused by later start commands.
		if(spinner == null) {
			spinner = (Spinner) overlayView.findViewById(R.id.sp_users);
		}
		
		// Also updates selectedIndex, so this call must come before setSelection below.
		groupNames = loadGroupItems();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groupNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
    	// Replaced on every start command; a selection copies that row's group id, name and
    	// package into the reply target and shows its last stored message.
    	spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				GroupItem item = groupItems.get(position);				
				spinner.setPrompt(item.getGroupName());
				spinner.invalidate();
				updateLayout();
				groupId = item.getGroupId();
				groupName = item.getGroupName();
				packageName = item.getPackageName();
				String mContent = MessageStore.getInstance().getLastMessage(groupId);
				contentText.setText(mContent);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		spinner.setSelection(selectedIndex);
		spinner.invalidate();
		updateLayout();
		
		String lastMsg = MessageStore.getInstance().getLastMessage(groupId);
		// With title "Ann" and last message "hi", the text shows "[Ann]hi".
		contentText.setText('[' + title + ']' + lastMsg);

        return START_STICKY;
	}
	
	/**
	 * Keys are split on "_": "com.kakao.talk_Family" gives package "com.kakao.talk" and name
	 * "Family". Any parts after the second are dropped. Keys with a group id of -1 or with no "_"
	 * are skipped. count advances only for added rows, so it matches spinner positions. If names
	 * repeat, the last match sets selectedIndex.
	 */
	private ArrayList<String> loadGroupItems() {
		groupItems.clear();
		ArrayList<String> groupNames = new ArrayList<String>();
		int count = 0;
		for (String key : app.notifications.keySet()) {
			if(app.getGroupId(key) > -1) {
				String[] splitKey = key.split("_");
				if (splitKey != null && splitKey.length > 1) {
					GroupItem item = new GroupItem();
					item.setPackageName(splitKey[0]);
					item.setGroupName(splitKey[1]);					
					// For these keys, the group id is looked up with the key cut at its first "("
					// and trimmed, while the shown name keeps the untrimmed second part.
					if(splitKey[0].equals("org.telegram.messenger") && key != null && !key.equals("") && key.contains("(새 메시지")) {
						String[] split = key.split("\\(");
						key = split[0].trim();
					}
					item.setGroupId(app.getGroupId(key));
					groupItems.add(item);
					groupNames.add(splitKey[1]);
					if(this.groupName.equals(splitKey[1])) {
						selectedIndex = count;
					}
					count++;
				}
			}
		}
		return groupNames;
	}
	
	/**
	 * One spinner row: the package and group name parsed from a notification key, plus the group
	 * id looked up for that key.
	 */
	private class GroupItem {
		private String groupName;
		private String packageName;
		private int groupId;
		
		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public int getGroupId() {
			return groupId;
		}
		public String getGroupName() {
			return groupName;
		}
		public String getPackageName() {
			return packageName;
		}		
	}
	
	private void sendMessage(String msg) {
		// An empty message only shows a toast: nothing is sent, posted or stored.
		boolean empty = msg == null || "".equals(msg);
		// Short-circuit: sendReply runs only for non-empty text. Its key "package_groupName" has
		// the same form that loadGroupItems parses. If sendReply returns false, nothing is shown
		// or stored.
		if(empty || app.sendReply(packageName + "_" + groupName, msg)) {
			if(empty) {
				Toaster.showCustomToast(app, getString(R.string.empty_message), Toast.LENGTH_SHORT);
			}else {
				// If the package is not installed, the icon stays null and is still passed to
				// saveImage.
				Drawable appIcon = null;
				try {
					appIcon = getPackageManager().getApplicationIcon(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Drawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
				ChatMessage2 chatMessage = new ChatMessage2();
				chatMessage.setGroupId(groupId);
				chatMessage.setGroupName(groupName);
				chatMessage.setIncoming(false);
				chatMessage.setText(msg);
				chatMessage.setTimestamp(System.currentTimeMillis());
				chatMessage.setPackageName(packageName);
				chatMessage.setTitle("me");
				chatMessage.setImagePath(null);
				chatMessage.setLargeIcon(null);
				chatMessage.setAppIcon(null);
				// Posted before storing, so bus subscribers get the outgoing message even if the
				// save below fails.
				EventBus.getInstance().post(chatMessage);
				long postTime = System.currentTimeMillis();
				MessageStore.getInstance().saveMessage("me", msg, currentTimeText(), false, packageName, "", "", postTime, groupName, 0, "", false);
				// Stored under "me" plus the package name, so there is one image entry per
				// package.
				MessageStore.getInstance().saveImage("me"+packageName, bitmapDrawable, appIcon, true);
				Toaster.showCustomToast(app, getString(R.string.reply_success), Toast.LENGTH_SHORT);
			}
		}
		// The overlay closes after every attempt, whether it was empty, sent or refused.
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (windowManager != null && overlayView != null) {
			windowManager.removeView(overlayView);
		}
		if(tracker != null) {
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("SendService")
				.setAction("onDestroy")
			   .build());			
		}		
		EventBus.getInstance().unregister(this);
	}
	
	/**
	 * Uses the 12-hour pattern "a hh:mm" with an AM/PM marker: a Korean locale gives the Korean
	 * marker, and every other language uses US text, so 14:05 shows as "PM 02:05".
	 */
	private String currentTimeText() {
		long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		SimpleDateFormat simpleDateFormat;
		String language = Locale.getDefault().getLanguage();
		switch (language) {
			case "ko":
				simpleDateFormat = new SimpleDateFormat("a hh:mm", Locale.KOREA);
				break;
			default:
				simpleDateFormat = new SimpleDateFormat("a hh:mm", Locale.US);
				break;
		}
		return simpleDateFormat.format(date);
	}
	
	/**
	 * Multiplies by the display density: 300 dp at density 2.0 gives 600 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	/**
	 * Room left on screen beyond the overlay's size: a 1080 px wide screen and a 600 px wide view
	 * give maxX 480.
	 */
	private void measureOverlay() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		if (overlayView != null) {
			maxX = metrics.widthPixels - overlayView.getWidth();
			maxY = metrics.heightPixels - overlayView.getHeight();
		}
	}
	
	/**
	 * Drags the inner panel by changing its margins. A move sets leftMargin to the start margin
	 * plus the total offset: start 40 with the finger moved from raw x 100 to 160 gives 100. It
	 * returns true for every event so that later events of the gesture keep arriving.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				measureOverlay();

				dragDistanceX = 0;
				dragDistanceY = 0;

				touchStartRawX = event.getRawX();
				touchStartRawY = event.getRawY();
				startLeftMargin = ((LayoutParams) contentLayout.getLayoutParams()).leftMargin;
				startTopMargin = ((LayoutParams) contentLayout.getLayoutParams()).topMargin;
				break;
			case MotionEvent.ACTION_UP:
				updateLayout();
				break;
			case MotionEvent.ACTION_MOVE:
				
				int thisX = (int) (event.getRawX() - touchStartRawX);
				int thisY = (int) (event.getRawY() - touchStartRawY);

				dragDistanceX += Math.abs(thisX);
				dragDistanceY += Math.abs(thisY);

				((LayoutParams) contentLayout.getLayoutParams()).leftMargin = startLeftMargin + thisX;
				((LayoutParams) contentLayout.getLayoutParams()).topMargin = startTopMargin + thisY;
				updateLayout();
				break;
			default:
				break;
			}

			return true;
		}
	};
	
	/**
	 * Re-submits the window params after a margin or spinner change; the exception is ignored once
	 * the view is detached.
	 */
	public void updateLayout() {
		if (windowManager != null) {
			try {
				windowManager.updateViewLayout(overlayView, layoutParams);
			}catch (IllegalArgumentException e) {
				// 뷰가 매니저에 붙어있지 않은 경우 예외 무시.
            }
		}
	}
	
	@Subscribe
	public void onHistoryItem(HistoryItem item) {
		if(groupId == item.getGroupId()) {
			contentText.setText("[" + item.getTitle() + "]" + item.getMessage());
		}
		boolean isGroup = false;
		for(String groupName : groupNames) {
			if(groupName.equals(item.getGroupName())) {
				isGroup = true;
			}
		}
		if(!isGroup) {
			groupNames = loadGroupItems();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groupNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(selectedIndex);
			spinner.invalidate();
			updateLayout();
		}
	}

}
