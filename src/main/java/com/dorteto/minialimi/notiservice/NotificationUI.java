/*
 * Runs a started service that shows a floating overlay window: a draggable icon with an unread
 * badge that expands into a resizable list of recent notifications. onCreate starts the foreground
 * notice and registers on the event bus. If overlay permission is granted, initViews then builds
 * the window, wires every button and touch listener, and fills the list from MessageStore through
 * loadNotifications. Bus events, taps and list callbacks are turned into integer-coded messages
 * for one Handler, which updates the views and drops everything until ready is set. All window
 * changes go through the shared layoutParams and refreshLayout, and adapter.items keeps the newest
 * item at index 0. The static MiniApplication flags unreadCount, startHidden and overlapMode carry
 * state across instances, and a shake or a volume change leaves overlap mode.
 */
package com.dorteto.minialimi.notiservice;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.adapter.NotificationAdapter;
import com.dorteto.minialimi.activities.ConversationActivity;
import com.dorteto.minialimi.activities.MainActivity;
import com.dorteto.minialimi.activities.NeedInstallActivity;
import com.dorteto.minialimi.activities.SettingsActivity;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.utils.CircleImageView;
import com.dorteto.minialimi.utils.GroupFilter;
import com.dorteto.minialimi.utils.Toaster;
import com.squareup.otto.Subscribe;
import com.easyandroidanimations.library.c;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

@SuppressLint("NewApi")
public class NotificationUI extends Service implements SensorEventListener {


    /**
     * Largest x and y that keep the whole view on screen: display size minus the view's current
     * size. They stay -1 until updateScreenBounds runs on a touch-down; message 12 also recomputes
     * screenMaxX.
     */
    private int screenMaxX = -1;
    private int screenMaxY = -1;
    /**
     * Accelerometer values from the last accepted sample; onSensorChanged compares the next
     * sample's sum against their sum.
     */
    private float prevX;
    private float prevY;
    private float prevZ;
    private float accelX;
    private float accelY;
    private float accelZ;
    /**
     * Time of the last accepted sensor sample. Starting at 0 makes the first gap roughly the epoch
     * in milliseconds, so the first computed force is near zero and that sample only seeds
     * prevX/Y/Z.
     */
    private long lastSensorTime;
    private float shakeForce;
    /**
     * Time of the last counted shake, used to drop shakes less than 500 ms apart.
     */
    private long lastShakeTime;
    /**
     * Window position and raw finger position captured on ACTION_DOWN; drag listeners place the
     * window at start plus the total finger offset.
     */
    private int startX;
    private int startY;
    private float rawDownX;
    private float rawDownY;
    /**
     * Distance measures for the current gesture, reset to 0 on each ACTION_DOWN and compared
     * against touchSlop.
     */
    private int moveX;
    private int moveY;
    /**
     * Unread badge on the icon. Its text is capped at "99" wherever unreadCount reaches 100 or
     * more.
     */
    private TextView countView;

    private Tracker tracker;

    private DiscreteSeekBar alphaSeekBar;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;

    /**
     * The adapter's items list is shared by the handler, the bus subscriber, the click listeners
     * and hideList; index 0 is the newest item.
     */
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NotificationListHelper listHelper;

    private WindowManager windowManager;
    /**
     * Root view added as its own window; layoutParams holds that window's position, width, alpha
     * and flags, and edits take effect only through refreshLayout.
     */
    private View notificationView;
    private WindowManager.LayoutParams layoutParams;
    private PackageManager packageManager;
    private LinearLayout listLayout;
    private FrameLayout titleLayout;
    private LinearLayout listChild;
    private CircleImageView iconView;
    /**
     * True while the list is open; messages 1 and 16 pick their branch on it.
     */
    private boolean expanded = false;
    /**
     * Set when hideList hides the whole overlay and cleared when it only closes the list;
     * onDestroy copies it into MiniApplication.startHidden.
     */
    private boolean wasHidden = false;
    private final boolean enabled = true;
    private boolean resizable = true;
    /**
     * Set to 150 dp in initViews; the resize listeners reject any width at or below it.
     */
    int minWidth = 0;
    private BootstrapButton resizeLeftButton;
    private BootstrapButton resizeRightButton;
    private SharedPreferences prefs;
    private PowerManager powerManager;
    /**
     * Registered in initViews and unregistered in onDestroy, in both places only on the path where
     * the window exists.
     */
    private VolumeKeyReceiver volumeReceiver = new VolumeKeyReceiver();
    /**
     * 250 dp in pixels, set in initViews; showList uses it as the width when none was saved.
     */
    private int maxWidth = 0;
    /**
     * 50 dp in pixels; finger travel beyond it turns a tap on the icon into a drag.
     */
    private int touchSlop = 0;
    /**
     * Set true only at the end of initViews; the handler ignores every message until then, and
     * onDestroy removes the window only when it is set.
     */
    private boolean ready = false;
    /**
     * Set by moveTouchListener; the next hideList snaps the icon to a side and clears it.
     */
    private boolean moved = false;
    /**
     * Set by the hide button. Nothing in this class clears it, so for the rest of this instance
     * message 1 no longer reveals the list or the overlay.
     */
    private boolean tempHidden = false;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private MiniApplication app;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate() {
        super.onCreate();
        // The foreground notice is posted before anything else, so the service is already in the
        // foreground while the overlay is being built.
        ForeGroundService.startForegroundNotice(this);
        startService(new Intent(this, ForeGroundService.class));
        // Registration happens even without overlay permission, so onBusEvent must cope with an
        // adapter and views that were never created.
        EventBus.getInstance().register(this);

        // Without the permission no window is added and the view fields stay null; the service
        // keeps running with no overlay.
        if (canDrawOverlays(this)) {
            initViews();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only used through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        // The window and the volume receiver exist only when initViews finished, which ready
        // marks. Removing a view that was never added, or unregistering a receiver that was never
        // registered, throws IllegalArgumentException.
        if (windowManager != null && notificationView != null && ready) {
            windowManager.removeView(notificationView);
            if (volumeReceiver != null)
                unregisterReceiver(volumeReceiver);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // tracker is assigned in initViews, so it is null when overlay permission was missing.
        if (tracker != null)
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("NotificationService")
                            .setAction("onDestroy")
                            .build()
            );

        // startHidden stays set if it was already set or if the overlay was hidden when the
        // service ended.
        if (wasHidden || MiniApplication.startHidden)
            MiniApplication.startHidden = true;
        else
            MiniApplication.startHidden = false;

        // The image cache is dropped as the service ends; the bus is unregistered last so no event
        // arrives during teardown.
        Glide.get(this).clearMemory();
        EventBus.getInstance().unregister(this);

        super.onDestroy();
    }


    /**
     * This receiver leaves overlap mode, which MiniApplication.overlapMode marks. It restores
     * focusable-free flags, the header and footer, the rounded frame and the stored alpha.
     */
    public class VolumeKeyReceiver extends BroadcastReceiver {
        /**
         * Runs for every volume-change broadcast; outside overlap mode it does nothing. The shake
         * path in onSensorChanged performs the same restoration.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MiniApplication.overlapMode) {
                // The flags are assigned rather than OR-ed, so whatever overlap mode added is
                // dropped in a single step.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

                Toaster.showCustomToast(app, getString(R.string.overlap_mode_off), Toast.LENGTH_SHORT);
                headerLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                listLayout.setBackgroundResource(R.drawable.round);
                // The stored percentage becomes the window alpha: a stored 80 gives 0.8f. The seek
                // bar is set to match, and since that call is not from the user its listener saves
                // nothing.
                layoutParams.alpha = prefs.getInt("alpha", 100) / 100f;
                alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                refreshLayout();
                // The flag is cleared only after the layout is refreshed, and the adapter is
                // redrawn afterwards so rows can render for the normal mode.
                MiniApplication.overlapMode = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initViews() {
        // app and tracker are used by nearly every later method, so they are set before any view
        // work.
        app = (MiniApplication) getApplication();
        tracker = app.getTracker();

        packageManager = this.getPackageManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Inflated with no parent because the view becomes the root of its own window when it is
        // added below.
        notificationView = inflater.inflate(R.layout.notification_list, null);

        countView = (TextView) notificationView.findViewById(R.id.tv_msgcount);

        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        // dpToPx truncates: at density 2.625, 50 dp is 131.25 and becomes 131 px.
        touchSlop = dpToPx(50);

        // unreadCount is static, so a count left by an earlier instance appears on the new badge
        // right away.
        if (MiniApplication.unreadCount > 0) {
            countView.setText(MiniApplication.unreadCount + "");
        } else {
            countView.setVisibility(View.GONE);
        }

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);

        // 250 dp converted for this display, for example 500 px at density 2.
        maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                250, getResources().getDisplayMetrics());

        // Passing false picks TYPE_PHONE or TYPE_SYSTEM_ERROR from the wm_type_phone preference.
        createLayoutParams(false);
        // With TOP|START gravity, x and y are offsets from the top-left corner, which is the form
        // in which the drag code saves them.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = prefs.getInt("x", 0);
        layoutParams.y = prefs.getInt("y", 0);

        // The window is added before its children are configured; later changes reach the screen
        // through view invalidation or refreshLayout.
        windowManager.addView(notificationView, layoutParams);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Both flags change which end item 0 is laid out from; the rest of the class inserts
        // newest items at index 0 and scrolls to position 0 to show them.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        recyclerView = (RecyclerView) notificationView.findViewById(R.id.noti_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener only forwards to the superclass and adds no behaviour.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The helper gets the window manager and the root view in addition to the list.
        listHelper = new NotificationListHelper(app, recyclerView, windowManager, notificationView);
        listHelper.setOnItemClickListener(true, new NotificationListHelper.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position comes from a touch and may be stale after items change, so
                // out-of-range values do nothing.
                if (position >= 0 && position < adapter.items.size()) {
                    try {
                        // Sending the item's contentIntent is tried first. Any failure falls back
                        // to launching the app whose package name the item holds.
                        adapter.items.get(position).getNotification().getNotification().contentIntent.send();
                        // AutoHide true hides the whole overlay through hideList(true); otherwise
                        // only the list closes and the icon stays.
                        if (prefs.getBoolean("AutoHide", false)) {
                            hideList(true);
                        } else {
                            hideList(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            // Any failure in this fallback, including a package that has no launch
                            // intent, ends in the toast below.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(adapter.items.get(position).getPackageName());
                            startActivity(launchIntent);

                            if (prefs.getBoolean("AutoHide", false)) {
                                hideList(true);
                            } else {
                                hideList(false);
                            }
                        } catch (Exception e2) {
                            Toaster.showCustomToast(app, getString(R.string.launch_app_fail), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
        listHelper.setOnItemLongClickListener(new NotificationListHelper.ItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                // The same bounds check as the click; a valid item with group id -1 is ignored.
                if (position >= 0 && position < adapter.items.size()) {
                    // Items with group id -1 open no conversation. For other items, the group id
                    // is passed on.
                    if (adapter.items.get(position).getGroupId() != -1) {
                        if (prefs.getBoolean("AutoHide", false)) {
                            hideList(true);
                        } else {
                            hideList(false);
                        }

                        // ConversationActivity receives the group id, group name and package name,
                        // plus a flag telling it the launch came from this service.
                        Intent detailIntent = new Intent(app, ConversationActivity.class);
                        detailIntent.putExtra("groupid", adapter.items.get(position).getGroupId());
                        detailIntent.putExtra("groupname", adapter.items.get(position).getGroupName());
                        detailIntent.putExtra("packagename", adapter.items.get(position).getPackageName());
                        detailIntent.putExtra("fromService", true);
                        // NEW_TASK is needed because a service has no task to start an activity
                        // in; CLEAR_TOP reuses an existing ConversationActivity in that task.
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(detailIntent);
                    }
                }
            }

            @Override
            public void onItemMove(int position, int index) {
            }
        }, new NotificationListHelper.OnReplyListener() {
            @Override
            public void onReply(int position) {
                // A negative position means no row was chosen, so only the swiped rows are reset
                // through message 15.
                if (position < 0) {
                    handler.sendMessage(handler.obtainMessage(15));
                    return;
                }

                try {
                    // replying needs the Android Wear app to be installed
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);

                    if (adapter != null &&
                            adapter.getItemCount() > 0 &&
                            adapter.items != null &&
                            adapter.items.size() > 0) {
                        // Replies need a stored notification keyed as packageName + "_" + groupName. For
                        // example, package "a.b" and group "Team" give "a.b_Team". A missing entry
                        // means a reply is not possible.
                        if (app.getNotification(adapter.items.get(position).getPackageName() + "_" + adapter.items.get(position).getGroupName()) != null) {
                            // Message 15 resets the swiped rows first; message 14 then carries the
                            // position in msg.obj and starts the reply. Both run on the handler in
                            // the order sent.
                            handler.sendMessage(handler.obtainMessage(15));
                            handler.sendMessage(handler.obtainMessage(14, position));
                        } else {
                            Toaster.showCustomToast(app, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                            handler.sendMessage(handler.obtainMessage(15));
                        }
                    } else {
                        Toaster.showCustomToast(app, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                        handler.sendMessage(handler.obtainMessage(15));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The check throws NameNotFoundException when the package is absent; the list
                    // closes and NeedInstallActivity is shown instead of a reply.
                    handler.sendMessage(handler.obtainMessage(15));
                    hideList(false);
                    Intent updateIntent = new Intent(app, NeedInstallActivity.class);
                    updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(updateIntent);
                }
            }
        });
        // The helper receives the ids of the row layout and its background view; the layout
        // callback does nothing here.
        listHelper.setItemLayout(R.id.list_layout, R.id.rowBG, new NotificationListHelper.ItemLayoutListener() {
            @Override
            public void onItemLayout(int position, int index) {
            }
        });

        // Swipe-to-reply is enabled only above KitKat, matching the reply button that is hidden at
        // KitKat and below further down.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT)
            listHelper.setReplyEnabled(true);
        else
            listHelper.setReplyEnabled(false);

        // Adding the helper as an item touch listener is what lets it see the touches that drive
        // the click, long-click and reply callbacks.
        if (recyclerView != null && listHelper != null) {
            recyclerView.addOnItemTouchListener(listHelper);
        }

        // The adapter is created after the listeners above; they read the adapter field only when
        // they fire, so the order is fine.
        adapter = new NotificationAdapter(this, app, Glide.with(app));

        recyclerView.setAdapter(adapter);

        /* 리스트 뷰 레이아웃 및 레이아웃파람 초기화 */
        listLayout = (LinearLayout) notificationView.findViewById(R.id.noti_list_layout);
        // The list starts hidden, so only the icon in titleLayout shows until showList runs.
        listLayout.setBackgroundResource(R.drawable.round);
        listLayout.setVisibility(View.GONE);

        listChild = (LinearLayout) notificationView.findViewById(R.id.noti_list_child);
        // 150 dp, for example 300 px at density 2.
        minWidth = app.dpToPx(150);

        // The title area holds the icon; titleTouchListener treats a short touch as a tap that
        // opens the list and a longer one as a drag.
        titleLayout = (FrameLayout) notificationView.findViewById(R.id.noti_title_layout);
        titleLayout.setVisibility(View.VISIBLE);
        titleLayout.setOnTouchListener(titleTouchListener);

        iconView = (CircleImageView) notificationView.findViewById(R.id.iv_round_icon);

        // Icon size is stored in dp with a default of 35, giving a 35 dp square icon.
        int iconSize = prefs.getInt("icon", 35);
        ViewGroup.LayoutParams titlesLayoutParams = iconView.getLayoutParams();
        titlesLayoutParams.height = dpToPx(iconSize);
        titlesLayoutParams.width = dpToPx(iconSize);
        iconView.setLayoutParams(titlesLayoutParams);
        // Integer division: 35 / 14 is 2, so the text size is dpToPx(2), and the badge below is
        // dpToPx(11) square because 35 / 3 is 11.
        countView.setTextSize(dpToPx(iconSize / 14));
        ViewGroup.LayoutParams cntParams = countView.getLayoutParams();
        cntParams.height = dpToPx(iconSize / 3);
        cntParams.width = dpToPx(iconSize / 3);
        countView.setLayoutParams(cntParams);

        // The seek bar sets window alpha as a percentage; programmatic setProgress calls pass
        // fromUser false and are ignored by the listener.
        alphaSeekBar = (DiscreteSeekBar) notificationView.findViewById(R.id.sk_popup);

        alphaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser && layoutParams != null) {
                    // A value of 60 gives alpha 0.6f, which is applied right away through
                    // refreshLayout.
                    layoutParams.alpha = value / 100f;
                    refreshLayout();

                    // In overlap mode the value is applied but not stored, so leaving overlap mode
                    // restores the alpha saved before it.
                    if (!MiniApplication.overlapMode) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("alpha", value);
                        // commit writes synchronously, on the main thread.
                        editor.commit();
                    }
                }
            }
        });

        // Both the seek bar and the window start at the stored alpha, default 100, which is fully
        // opaque.
        alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
        layoutParams.alpha = prefs.getInt("alpha", 100) / 100f;

        // This button only closes the list; the icon stays.
        BootstrapButton repeatButton = (BootstrapButton) notificationView.findViewById(R.id.bt_close);
        repeatButton.setText(getString(R.string.close));
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideList(false);
            }
        });

        BootstrapButton hideButton = (BootstrapButton) notificationView.findViewById(R.id.bt_hide);
        hideButton.setText(getString(R.string.hide));
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tempHidden is set before hideList(true) hides the whole overlay, so a later
                // message 1 does not show the list again.
                tempHidden = true;
                hideList(true);
                Toaster.showShortToast(app, getString(R.string.temp_hide));
            }
        });

        // This button always replies to position 0, the newest item. Unlike the swipe reply, it
        // does not look up a stored notification first.
        BootstrapButton setupButton = (BootstrapButton) notificationView.findViewById(R.id.bt_reply);
        setupButton.setText(getString(R.string.reply));
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                    if (adapter != null &&
                            adapter.getItemCount() > 0 &&
                            adapter.items != null && adapter.items.size() > 0) {
                        handler.sendMessage(handler.obtainMessage(14, 0));
                    } else {
                        Toaster.showCustomToast(app, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                        handler.sendMessage(handler.obtainMessage(15));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    handler.sendMessage(handler.obtainMessage(15));
                    hideList(false);
                    Intent updateIntent = new Intent(app, NeedInstallActivity.class);
                    updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(updateIntent);
                }
            }
        });

        // On KitKat and below the reply button is removed, matching setReplyEnabled(false) above.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            setupButton.setVisibility(View.GONE);
        }

        // After the list closes, MainActivity is opened in a new task, reusing an existing
        // instance through CLEAR_TOP.
        View moveButton = notificationView.findViewById(R.id.bt_move);
        moveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideList(false);
                Intent launchIntent = new Intent(NotificationUI.this, MainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        });

        View deleteButton = notificationView.findViewById(R.id.bt_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored list is cleared and redrawn; the icon then goes back to the launcher
                // icon, or to the custom image when ShowIconType is 2 and a path is saved.
                if (adapter.items != null) {
                    adapter.items.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    if (prefs.getInt("ShowIconType", 0) != 2) {
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                    } else {
                        String data = prefs.getString("customIconPath", "");

                        if (!"".equals(data)) {
                            // placeholder(0) sets no placeholder drawable while Glide loads the
                            // path.
                            Glide.with(app).load(data)
                                    .placeholder(0)
                                    .into(iconView);
                        } else {
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                        }
                    }
                }
            }
        });

        // After the list closes, SettingsActivity opens with the ServiceHide extra set.
        View offButton = notificationView.findViewById(R.id.bt_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideList(false);

                Intent settingIntent = new Intent(app, SettingsActivity.class);
                settingIntent.putExtra("ServiceHide", true);
                settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(settingIntent);
            }
        });

        // After the list closes, the NotificationUIInternet service is started; this service keeps
        // running.
        View overlappingButton = notificationView.findViewById(R.id.bt_overlap);
        overlappingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideList(false);

                Intent internetIntent = new Intent(app, NotificationUIInternet.class);
                startService(internetIntent);
            }
        });

        // The header and footer are hidden in overlap mode elsewhere; the receiver and the shake
        // handler make them visible again.
        headerLayout = (LinearLayout) notificationView.findViewById(R.id.noti_header);
        footerLayout = (LinearLayout) notificationView.findViewById(R.id.noti_footer);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensorManager != null) {
            // SENSOR_DELAY_NORMAL feeds onSensorChanged, which in turn only acts on samples more
            // than 100 ms apart.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The list is loaded only once the adapter and views exist; loadNotifications posts
        // message 0, which runs after initViews returns and ready is set.
        loadNotifications();

        resizeLeftButton = (BootstrapButton) notificationView.findViewById(R.id.bt_resize_left);
        resizeLeftButton.setOnTouchListener(resizeLeftListener);
        // The right-hand resize handle is the default; a tap on the icon swaps the handles
        // depending on which half of the screen the icon is in.
        resizeLeftButton.setVisibility(View.GONE);

        resizeRightButton = (BootstrapButton) notificationView.findViewById(R.id.bt_resize_right);
        resizeRightButton.setOnTouchListener(resizeRightListener);
        resizeRightButton.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams cParams = recyclerView.getLayoutParams();
        // The saved list height, or 300 dp when none was saved; the resize listeners write this
        // key.
        cParams.height = prefs.getInt("height", app.dpToPx(300));
        recyclerView.setLayoutParams(cParams);

        recyclerView.requestLayout();

        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Any volume-change broadcast now reaches VolumeKeyReceiver, which is how a volume key
        // leaves overlap mode.
        registerReceiver(volumeReceiver, volumeFilter);

        // ready goes true only once every field the handler touches is assigned, so queued
        // messages see a complete UI.
        ready = true;

        // If startHidden is set, the icon starts hidden (message 9).
        if (MiniApplication.startHidden)
            handler.sendMessage(handler.obtainMessage(9));

        // Reset sets list height and window width to 200 dp without saving them, so the next
        // showList brings back the saved width from preferences.
        View resetButton = notificationView.findViewById(R.id.bt_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field but finds the same list view inside
                // notificationView.
                RecyclerView recyclerView = (RecyclerView) notificationView.findViewById(R.id.noti_list);
                ViewGroup.LayoutParams recyclerLayoutParams = recyclerView.getLayoutParams();
                recyclerLayoutParams.height = dpToPx(200);
                layoutParams.width = dpToPx(200);
                refreshLayout();
                Toaster.showCustomToast(app, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * Rebuilds adapter.items from MessageStore's recent incoming rows, in row order with row 0 at
     * index 0, attaches stored icons, and posts message 0 if any row was added.
     */
    private void loadNotifications() {
        if (adapter.items != null)
            adapter.items.clear();

        // updated stays false for a null or empty cursor, so no message 0 is sent and the overlay
        // is left as it is.
        boolean updated = false;

        Cursor recentSMS = null;
        try {
            recentSMS = MessageStore.getInstance().getRecentIncoming();
            // moveToLast returns false on an empty cursor, which skips the loop.
            if (recentSMS != null && recentSMS.moveToLast()) {
                do {
                    Drawable notificationIcon = null, smallIcon = null;
                    // Column indices used below: 1 title, 2 message, 3 time text, 5 package, 8
                    // post time, 9 group id, 11 image path.
                    String title = recentSMS.getString(1);
                    // The icon lookup key is the title followed by column 5, the package name.
                    String iconKey = title + recentSMS.getString(5);

                    Cursor cursor = MessageStore.getInstance().getImageIcons(iconKey);

                    // A null cursor gives launcher icons. A cursor with no rows leaves both icons
                    // null, and only a found row decodes the two stored base64 images.
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                notificationIcon = decodeBase64Drawable(cursor.getString(0));
                                smallIcon = decodeBase64Drawable(cursor.getString(1));
                            }
                        } finally {
                            // The icon cursor is closed each iteration, even if decoding throws.
                            cursor.close();
                        }
                    } else {
                        notificationIcon = getResources().getDrawable(R.drawable.ic_launcher);
                        smallIcon = getResources().getDrawable(R.drawable.ic_launcher);
                    }

                    NotificationItem it = new NotificationItem();
                    // Items rebuilt from storage have no live notification object and all start as
                    // read.
                    it.setNotification(null);
                    it.setMessage(recentSMS.getString(2));
                    it.setLargeIcon(notificationIcon);
                    it.setTimeText(recentSMS.getString(3));
                    it.setUnread(false);
                    it.setPackageName(recentSMS.getString(5));
                    it.setAppIcon(smallIcon);
                    it.setPostTime(recentSMS.getLong(8));
                    it.setGroupId(recentSMS.getInt(9));
                    it.setImagePath(recentSMS.getString(11));

                    // View type 1 is used only for a wear message whose image path is not the
                    // empty string; a null path also takes type 1, since "".equals(null) is false.
                    if (GroupFilter.isWearMessage(it.getPackageName(), it.getMessage())) {
                        if (!"".equals(it.getImagePath())) {
                            it.setViewType(1);
                        } else {
                            it.setViewType(0);
                        }
                    } else {
                        it.setViewType(0);
                    }

                    // The group name is looked up with one store query per row.
                    it.setGroupName(MessageStore.getInstance().getGroupName(recentSMS.getInt(9)));

                    // the cursor is walked from the last row, so each item goes to the front
                    adapter.items.add(0, it);

                    // Rows A, B, C are visited C, B, A; each goes to the front, leaving the list
                    // as A, B, C.
                    updated = true;

                    // A title stored as the text "null" is normalised to an empty string.
                    // The item is already in the list, and this setter still updates it.
                    if ("null".equals(title)) {
                        title = "";
                    }

                    it.setTitle(title);
                } while (recentSMS.moveToPrevious());
            }
        } catch (IllegalStateException e) {
        } finally {
            // Both an IllegalStateException from the cursors and normal completion close the outer
            // cursor here; items added before an exception stay in the list.
            if (recentSMS != null) recentSMS.close();
        }

        if (updated) {
            // The message is handled after the current main-thread work finishes, so in onCreate
            // it runs once ready is true.
            handler.sendMessage(handler.obtainMessage(0));
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A switch to landscape hands the overlay to NotificationUILand and stops this service;
        // other configuration changes are ignored here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                Intent landscapeIntent = new Intent(app, NotificationUILand.class);
                startService(landscapeIntent);

                // stopSelf leads to onDestroy, which removes this window and records startHidden
                // for the next instance.
                stopSelf();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called on each ACTION_DOWN so the snap logic uses the view's current size. For a 1080 px
     * wide screen and a 180 px view, screenMaxX is 900.
     */
    private void updateScreenBounds() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        if (notificationView != null) {
            // The view's own width and height are subtracted, so the limits depend on whether the
            // list or just the icon is showing.
            screenMaxX = displayMetrics.widthPixels - notificationView.getWidth();
            screenMaxY = displayMetrics.heightPixels - notificationView.getHeight();
        }
    }


    /**
     * Decodes a base64 string into a bitmap drawable. BitmapFactory returns null for bytes it
     * cannot decode, which leaves a drawable with no bitmap.
     */
    private Drawable decodeBase64Drawable(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        return new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Opening the list clears startHidden and restores the saved width, which defaults to 250
     * dp.
     */
    public void showList(boolean showAnimation) {
        // Opening the list clears startHidden, so an onDestroy after this records hidden only if
        // the overlay is hidden again.
        MiniApplication.startHidden = false;

        // The width comes from the "width" key that the resize listeners save; hideList sets it
        // back to WRAP_CONTENT.
        layoutParams.width = prefs.getInt(("width"), maxWidth);

        listLayout.setVisibility(View.VISIBLE);

        titleLayout.setVisibility(View.GONE);

        expanded = true;

        adapter.notifyDataSetChanged();

        // Position 0 holds the newest item.
        recyclerView.scrollToPosition(0);

        refreshLayout();

        // Each opening is sent as a screen view; hideList sends the matching icon screen view.
        tracker.setScreenName("miniView");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The reveal needs API 21 and is skipped when showAnimation is false, as message 7
        // requests.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && showAnimation) {
            try {
                Animator anim = ViewAnimationUtils.createCircularReveal(
                        listLayout,
                        listLayout.getWidth() / 2,
                        listLayout.getHeight() / 2,
                        0,
                        listLayout.getWidth());
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(250);
                anim.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages posted before initViews finished, or on an instance without the overlay,
            // are dropped.
            if (!ready) {
                return;
            }

            switch (msg.what) {
                case 0: // stored notifications loaded
                    // With floating off, the overlay is not shown, but the icon is still updated
                    // and the list collapses.
                    if (prefs.getBoolean("floating", true)) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        if (notificationView != null) {
                            notificationView.setVisibility(View.VISIBLE);
                        }

                        refreshLayout();
                    }
                    updateIcon();
                    hideList(false);
                    break;

                case 1: // new notification arrived
                    if (prefs.getBoolean("floating", true)) {
                        // With the list open, the new item is shown by scrolling to the top; with
                        // it closed, the badge counts it instead.
                        if (true == expanded) {
                            refreshLayout();
                            if (listLayout != null && !tempHidden) {
                                listLayout.setVisibility(View.VISIBLE);
                            }
                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                            if (recyclerView != null) {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        } else {
                            if (countView != null) {
                                countView.setVisibility(View.GONE);
                                // The count is static and shared. For example, 99 becomes 100 and
                                // the badge shows "99"; any value from 100 up shows "99".
                                MiniApplication.unreadCount++;

                                if (MiniApplication.unreadCount < 100) {
                                    countView.setText(MiniApplication.unreadCount + "");
                                } else {
                                    countView.setText("99");
                                }

                                countView.setVisibility(View.VISIBLE);

                                new com.easyandroidanimations.library.d(countView).a(1).a();
                            }
                            // tempHidden keeps a new notification from bringing back an overlay
                            // the hide button removed.
                            if (notificationView != null && !tempHidden) {
                                notificationView.setVisibility(View.VISIBLE);
                            }
                            refreshLayout();
                            if (wasHidden)
                                wasHidden = false;
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateIcon();
                    }
                    // The flash runs through message 4 whether or not floating is on.
                    if (prefs.getBoolean("flashEffect", false)) {
                        sendEmptyMessage(4);
                    }
                    break;
                case 2: // clear unread state
                    // All items are marked read, and the static unreadCount is then recomputed
                    // from the items to drive the badge.
                    for (NotificationItem it : adapter.items) {
                        it.setUnread(false);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                        MiniApplication.unreadCount = 0;

                        for (NotificationItem it : adapter.items) {
                            if (it.isUnread()) {
                                MiniApplication.unreadCount++;
                            }
                        }

                        // Zero hides the badge, 1 to 99 show the number, and anything larger shows
                        // "99".
                        if (MiniApplication.unreadCount == 0) {
                            countView.setText(MiniApplication.unreadCount + "");
                            countView.setVisibility(View.GONE);
                        } else if (MiniApplication.unreadCount < 100) {
                            countView.setText(MiniApplication.unreadCount + "");
                            countView.setVisibility(View.VISIBLE);
                        } else {
                            countView.setText("99");
                            countView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 3: // simulated notification
                    if (adapter != null) {
                        countView.setVisibility(View.GONE);
                        // Message 3 fixes the count at 3 instead of adding to it, and animates the
                        // badge.
                        MiniApplication.unreadCount = 3;
                        if (MiniApplication.unreadCount < 100) {
                            countView.setText(MiniApplication.unreadCount + "");
                        } else {
                            countView.setText("99");
                        }
                        countView.setVisibility(View.VISIBLE);

                        new com.easyandroidanimations.library.d(countView).a(1).a();
                        notificationView.setVisibility(View.VISIBLE);
                        refreshLayout();

                        if (wasHidden) {
                            new com.easyandroidanimations.library.d(countView).a(1).a();

                            wasHidden = false;
                        }
                        adapter.notifyDataSetChanged();
                        updateIcon();
                    }
                    break;

                case 4: // blink the camera flash
                    Camera cam = null;
                    try {
                        // This turns the torch on for 100 ms. The sleep runs on the handler's
                        // thread, which is the thread that created the service. Any camera error,
                        // such as no camera or a camera already in use, is swallowed, and a camera
                        // that was opened is released.
                        cam = Camera.open();
                        final Camera.Parameters params = cam.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(params);
                        cam.startPreview();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(params);
                        cam.stopPreview();
                        cam.release();
                    } catch (Exception e) {
                        if (cam != null) {
                            cam.release();
                        }
                    }
                    break;

                case 5:
                    // Message 5 only shows the flash-error toast.
                    Toaster.showCustomToast(app, getString(R.string.flash_error), Toast.LENGTH_SHORT);
                    break;

                case 6:
                    // hideList(true) hides the overlay and sets wasHidden. With floating on, the
                    // block below clears wasHidden again, so onDestroy does not record the overlay
                    // as hidden.
                    hideList(true);

                    if (prefs.getBoolean("floating", true)) {
                        // The badge count is raised even though the overlay was just hidden.
                        MiniApplication.unreadCount++;
                        if (MiniApplication.unreadCount < 100) {
                            countView.setText(MiniApplication.unreadCount + "");
                        } else {
                            countView.setText("99");
                        }
                        refreshLayout();

                        if (wasHidden)
                            wasHidden = false;

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateIcon();
                    }
                    break;

                case 7:
                    if (notificationView != null) {
                        notificationView.setVisibility(View.VISIBLE);
                    }
                    // Message 7 makes the overlay visible and opens the list without animation.
                    // Message 8 then closes it at once and hides the icon if floating is off.
                    showList(false);
                    handler.sendMessage(handler.obtainMessage(8));
                    break;

                case 8:
                    hideList(false);

                    if (!prefs.getBoolean("floating", true)) {
                        handler.sendMessage(handler.obtainMessage(9));
                    }
                    break;

                // Message 9 is sent at startup when startHidden is set and by message 8 when
                // floating is off.
                case 9: // hide the floating icon
                    if (notificationView != null) {
                        notificationView.setVisibility(View.GONE);
                    }
                    break;

                case 10:
                    // Message 10 redraws the list and pushes the window params.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        refreshLayout();
                    }
                    break;

                case 11:
                    updateIcon();
                    break;

                case 12: { // snap the icon to the nearest screen edge
                    // Magnetic snap: with a 1080 px screen and a 180 px view, screenMaxX is 900; x
                    // 500 is past 450 and snaps to 900, while x 300 snaps to 0. The snapped
                    // position is saved.
                    if (prefs.getBoolean("magneticEffect", false)) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

                        if (notificationView != null) {
                            screenMaxX = displayMetrics.widthPixels - notificationView.getWidth();
                        }

                        if (layoutParams.x > screenMaxX / 2) {
                            layoutParams.x = screenMaxX;
                        } else {
                            layoutParams.x = 0;
                        }
                        refreshLayout();

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("x", layoutParams.x);
                        editor.putInt("y", layoutParams.y);
                        editor.commit();
                    }
                    break;
                }

                case 14: { // reply to the item at the given position
                    // msg.obj holds the boxed position, and the cast unboxes it. Senders check the
                    // position against the list before posting.
                    int position = (int) msg.obj;

                    hideList(false);

                    // SendService receives the title, group id, group name and package name of the
                    // item at that position.
                    Intent sendService = new Intent(app, SendService.class);
                    sendService.putExtra("title", adapter.items.get(position).getTitle());
                    sendService.putExtra("groupId", adapter.items.get(position).getGroupId());
                    sendService.putExtra("groupName", adapter.items.get(position).getGroupName());
                    sendService.putExtra("packageName", adapter.items.get(position).getPackageName());
                    startService(sendService);
                    // The group name is shown as a toast through showIfDebuggable.
                    Toaster.showIfDebuggable(app, adapter.items.get(position).getGroupName(), Toast.LENGTH_LONG);
                    break;
                }

                case 15: // reset swiped rows
                    // Message 15 clears any swipe state left on list rows, then pushes the window
                    // params.
                    listHelper.reset();
                    refreshLayout();
                    break;

                case 16:
                    // Message 16 updates the view like message 1 but does not add to the unread
                    // count. It then opens the list with animation even when floating is off.
                    if (prefs.getBoolean("floating", true)) {
                        if (true == expanded) {
                            refreshLayout();
                            if (listLayout != null) {
                                listLayout.setVisibility(View.VISIBLE);
                            }
                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                            if (recyclerView != null) {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        } else {
                            if (countView != null) {
                                countView.setVisibility(View.GONE);
                            }
                            if (notificationView != null) {
                                notificationView.setVisibility(View.VISIBLE);
                            }
                            refreshLayout();
                            if (wasHidden)
                                wasHidden = false;
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateIcon();
                    }
                    showList(true);
                    new c(notificationView.findViewById(R.id.bt_close))
                            .a(5)
                            .a(5000L)
                            .a();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Drives the icon: touch-down records start points, moves past touchSlop drag the window, and
     * lifting either saves the new position or, for a tap, opens the list.
     */
    private View.OnTouchListener titleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Screen limits are refreshed here, before the snap and the handle choice on
                    // lifting use them.
                    updateScreenBounds();

                    moveX = 0;
                    moveY = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_UP:
                    // A movement that stayed within touchSlop (50 dp) counts as a tap and opens the
                    // list. Anything larger counts as a drag, and the final position is saved.
                    if (moveX > touchSlop || moveY > touchSlop) {
                        // Magnetic snap on drag end: with screenMaxX 900, a drop at x 600 goes to
                        // 900 and a drop at x 400 goes to 0.
                        if (prefs.getBoolean("magneticEffect", false)) {
                            if (layoutParams.x > screenMaxX / 2) {
                                layoutParams.x = screenMaxX;
                            } else {
                                layoutParams.x = 0;
                            }
                        }

                        refreshLayout();

                        // Both coordinates are saved so initViews can put the icon back in the
                        // same place.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("x", layoutParams.x);
                        editor.putInt("y", layoutParams.y);
                        editor.commit();
                    } else {
                        // a tap: show the resize handle on the side away from the screen edge
                        if (layoutParams.x > screenMaxX / 2) {
                            resizeLeftButton.setVisibility(View.VISIBLE);
                            resizeRightButton.setVisibility(View.GONE);
                        } else {
                            resizeLeftButton.setVisibility(View.GONE);
                            resizeRightButton.setVisibility(View.VISIBLE);
                        }
                        // A tap opens the list and treats everything as seen, resetting the shared
                        // unread count and hiding the badge.
                        MiniApplication.unreadCount = 0;
                        countView.setText("0");
                        countView.setVisibility(View.GONE);
                        showList(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // moveX and moveY keep the farthest distance from the down point, so a small
                    // wobble stays a tap and a drag that comes back stays a drag.
                    moveX = Math.max(moveX, Math.abs((int) (event.getRawX() - rawDownX)));
                    moveY = Math.max(moveY, Math.abs((int) (event.getRawY() - rawDownY)));
                    if (moveX > touchSlop || moveY > touchSlop) {
                        // The position is the start position plus the total finger offset, not a
                        // sum of per-event steps, so no rounding error builds up.
                        layoutParams.x = startX + (int) (event.getRawX() - rawDownX);
                        layoutParams.y = startY + (int) (event.getRawY() - rawDownY);
                        refreshLayout();
                    }
                    break;
            }
            return true;
        }
    };


    /**
     * Drags the window with no threshold, marks moved for hideList, and on lifting snaps it to the
     * nearer side based on the window's centre.
     */
    private View.OnTouchListener moveTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateScreenBounds();

                    moveX = 0;
                    moveY = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_UP:
                    SharedPreferences.Editor editor = prefs.edit();

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displayMetrics);

                    int width = displayMetrics.widthPixels;

                    int halfWidth = width / 2;
                    int mineHalfWidth = layoutParams.width / 2;
                    // With a 1080 px screen and a 400 px window at x 400, the centre at 600 is
                    // past 540, so x becomes 680. The saved x in that case is the full screen
                    // width, 1080.
                    if (layoutParams.x + mineHalfWidth > halfWidth) {
                        layoutParams.x = width - layoutParams.width;

                        editor.putInt("x", width);
                        editor.putInt("y", layoutParams.y);
                    } else {
                        layoutParams.x = 0;

                        editor.putInt("x", 0);
                        editor.putInt("y", layoutParams.y);
                    }

                    refreshLayout();

                    editor.commit();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moved = true;

                    // Unlike titleTouchListener, each move adds its whole offset from the down
                    // point, so these totals grow with the number of move events.
                    moveX = moveX + Math.abs((int) (event.getRawX() - rawDownX));
                    moveY = moveY + Math.abs((int) (event.getRawY() - rawDownY));
                    layoutParams.x = startX + (int) (event.getRawX() - rawDownX);
                    layoutParams.y = startY + (int) (event.getRawY() - rawDownY);
                    refreshLayout();
                    break;
            }
            return true;
        }
    };


    /**
     * Resize handle on the left edge: dragging left widens the window and dragging down makes the
     * list taller, and lifting saves both sizes.
     */
    private View.OnTouchListener resizeLeftListener = new View.OnTouchListener() {
        private int startHeight;
        private int startWidth;
        private float startRawX;
        private float startRawY;
        private ViewGroup.LayoutParams params;
        DisplayMetrics metrics = new DisplayMetrics();


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    updateScreenBounds();
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startWidth = layoutParams.width;
                    // The start height is the list's current laid-out height, not the saved
                    // preference.
                    startHeight = recyclerView.getHeight();
                    // params is the list's own layout params object; moves change its height in
                    // place, and refreshLayout relays out the window.
                    params = ((RecyclerView) notificationView.findViewById(R.id.noti_list)).getLayoutParams();

                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);

                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);

                    // While resizing, the list content is hidden and the frame turns red; lifting
                    // restores both.
                    if (resizable) {
                        listChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    refreshLayout();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Cancels the drag hint toast shown on touch-down.
                    Toaster.cancelToast();

                    SharedPreferences.Editor edit = prefs.edit();
                    // The height and width are queued before the clamp below, and a clamp
                    // overwrites the queued height.
                    edit.putInt("height", params.height);
                    edit.putInt("width", layoutParams.width);

                    if (resizable) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listChild.setVisibility(View.VISIBLE);

                        // These locals shadow the listener's fields and read fresh values from the
                        // list and the display.
                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(metrics);

                        int height = recyclerView.getHeight();

                        // keep the list inside the screen
                        if (metrics.heightPixels < height + app.dpToPx(85)) {
                            // With a 1920 px tall screen and 85 dp equal to 170 px, a list 1800 px
                            // tall is clamped to 1750 px.
                            params.height = metrics.heightPixels - app.dpToPx(85);

                            recyclerView.setLayoutParams(params);
                            recyclerView.requestLayout();
                            edit.putInt("height", params.height);
                        }
                        refreshLayout();
                    }
                    edit.commit();
                    // The seek bar is set back to the stored alpha; this is not from the user, so
                    // nothing is saved.
                    alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int deltaX = (int) (event.getRawX() - startRawX);
                    int deltaY = (int) (event.getRawY() - startRawY);
                    // Moving left makes deltaX negative, which widens: start 600 px and 80 px to
                    // the left gives 680 px.
                    int newX = startWidth - deltaX;

                    // If the new width is at or below minWidth, neither the width nor the height
                    // changes for that move event.
                    if (newX > minWidth) {
                        params.height = startHeight + deltaY;
                        layoutParams.width = newX;
                        refreshLayout();
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Same as the left handle except that width grows when dragging right: start 600 px and 80 px
     * to the right gives 680 px.
     */
    private View.OnTouchListener resizeRightListener = new View.OnTouchListener() {
        private int startHeight;
        private int startWidth;
        private float startRawX;
        private float startRawY;
        private ViewGroup.LayoutParams params;
        DisplayMetrics metrics = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    updateScreenBounds();
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startWidth = layoutParams.width;
                    startHeight = recyclerView.getHeight();
                    params = ((RecyclerView) notificationView.findViewById(R.id.noti_list)).getLayoutParams();

                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);

                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);

                    if (resizable) {
                        listChild.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    refreshLayout();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Toaster.cancelToast();

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("height", params.height);
                    edit.putInt("width", layoutParams.width);

                    if (resizable) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listChild.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();

                        DisplayMetrics metrics = new DisplayMetrics();
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        wm.getDefaultDisplay().getMetrics(metrics);

                        int height = recyclerView.getHeight();

                        // keep the list inside the screen
                        if (metrics.heightPixels < height + app.dpToPx(85)) {
                            params.height = metrics.heightPixels - app.dpToPx(85);

                            recyclerView.setLayoutParams(params);
                            recyclerView.requestLayout();
                            edit.putInt("height", params.height);
                        }
                        refreshLayout();
                    }
                    edit.commit();
                    alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int deltaX = (int) (event.getRawX() - startRawX);
                    int deltaY = (int) (event.getRawY() - startRawY);
                    int newX = startWidth + deltaX;

                    if (newX > minWidth) {
                        params.height = startHeight + deltaY;
                        layoutParams.width = newX;
                        refreshLayout();
                    }
                    break;
                }
            }
            return true;
        }
    };


    /**
     * Converts dp to pixels for this display, truncating: 35 dp at density 2.75 is 96.25, giving
     * 96 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Builds the shared window params: full-width, wrap-content height, not focusable and watching
     * outside touches. initViews passes false, so the preference chooses between the two window
     * types below.
     */
    private void createLayoutParams(boolean newTypeIfSupported) {
        if (newTypeIfSupported) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    PixelFormat.TRANSLUCENT);
        } else {
            // wm_type_phone defaults to true, giving TYPE_PHONE without
            // FLAG_TRANSLUCENT_NAVIGATION; false gives TYPE_SYSTEM_ERROR with that flag.
            if (prefs.getBoolean("wm_type_phone", true)) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        PixelFormat.TRANSLUCENT);
            }
        }
    }

    private boolean canDrawOverlays(Context context) {
        // Below API 21 the permission is assumed granted without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        try {
            // Settings.canDrawOverlays exists only from API 23, so on API 21 and 22 it throws
            // NoSuchMethodError and the app-ops check below runs instead.
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            return canDrawOverlaysUsingReflection(context); //낮은버전에서는 우회한다.
        }
    }

    /**
     * Calls AppOpsManager.checkOp by reflection for this app's package. Binder.getCallingUid
     * returns this process's own uid when no binder call is being handled.
     */
    private boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, 24, Binder.getCallingUid(), "com.dorteto.minialimi");
            // Only MODE_ALLOWED counts as granted; any other mode, or any exception in the
            // reflective call, gives false.
            return AppOpsManager.MODE_ALLOWED == mode;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Receives bus events. Type 13 resizes the icon directly, type 1 inserts the new item and is
     * passed to the handler, and every other type is passed to the handler with its type as the
     * message code.
     */
    @Subscribe
    public void onBusEvent(BusEvent event) {
        if (event == null) return;

        switch (event.getType()) {
            case 13: // icon size changed
                int icon = event.getValue();

                // Sizes of zero or below are ignored, as are events that arrive when the overlay
                // was never built.
                if (icon <= 0)
                    return;

                if (notificationView == null)
                    return;

                if (iconView != null) {
                    ViewGroup.LayoutParams titlesLayoutParams = iconView.getLayoutParams();
                    titlesLayoutParams.height = dpToPx(icon);
                    titlesLayoutParams.width = dpToPx(icon);
                    iconView.setLayoutParams(titlesLayoutParams);
                    if (countView != null) {
                        // The badge text uses icon / 12 here, unlike / 14 in initViews: 48 dp
                        // gives dpToPx(4) text and a dpToPx(16) square badge.
                        countView.setTextSize(dpToPx(icon / 12));
                        ViewGroup.LayoutParams cntParams = countView.getLayoutParams();
                        cntParams.height = dpToPx(icon / 3);
                        cntParams.width = dpToPx(icon / 3);
                        countView.setLayoutParams(cntParams);
                    }
                }
                break;
            case 1:
                // Any new item clears startHidden before the null checks, so the next instance
                // starts visible even if this event is dropped.
                MiniApplication.startHidden = false;

                if (adapter == null)
                    return;

                if (adapter.items == null)
                    return;

                if (handler == null)
                    return;

                if (event.getItem() == null)
                    return;

                // The list is capped at 20 items: with 20 present, index 19, the oldest, is
                // removed before the new item goes in at index 0.
                if (adapter.items.size() >= 20)
                    adapter.items.remove(adapter.items.size() - 1);

                if (event.getItem() != null) {
                    adapter.items.add(0, event.getItem());
                }

                // The event type here is 1, so message 1 updates the badge or the open list for
                // the item just added.
                handler.sendMessage(handler.obtainMessage(event.getType()));
                break;
            default:
                if (handler != null)
                    handler.sendMessage(handler.obtainMessage(event.getType()));
                break;
        }
    }

    /**
     * The list collapses to the icon, with width set to WRAP_CONTENT, and every item is marked
     * read. With hideIcon true the entire overlay view is hidden and wasHidden is set. With
     * false only the list closes.
     */
    public void hideList(boolean hideIcon) {
        // Each collapse drops Glide's memory cache.
        Glide.get(app).clearMemory();
        if (layoutParams != null) {
            // WRAP_CONTENT shrinks the window to the icon; showList later restores the saved
            // width.
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

            listLayout.setVisibility(View.GONE);

            titleLayout.setVisibility(View.VISIBLE);

            expanded = false;

            // Only after a moveTouchListener drag is the icon snapped to a side. With a 1080 px
            // screen and a 200 px view at x 480, 480 + 100 = 580 is past 540, so x becomes 1080.
            if (moved) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displayMetrics);

                int width = displayMetrics.widthPixels;

                int halfWidth = width / 2;
                // the width was just set to WRAP_CONTENT; the list's own width is not laid out again yet
                int mineHalfWidth = notificationView.getWidth() / 2;

                if (layoutParams.x + mineHalfWidth > halfWidth) {
                    layoutParams.x = width;
                } else {
                    layoutParams.x = 0;
                }
                moved = false;
            }
            refreshLayout();

            // Every item is marked read, but unreadCount and the badge are left as they are.
            for (NotificationItem it : adapter.items) {
                it.setUnread(false);
            }

            // Any animation still attached to the badge is removed.
            countView.setAnimation(null);

            if (hideIcon) {
                wasHidden = true;
                notificationView.setVisibility(View.GONE);
            } else {
                wasHidden = false;
            }
        }

        // The helper's swipe state is reset even when the window params were never created.
        if (listHelper != null) {
            listHelper.reset();
        }
        tracker.setScreenName("iconView");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Shake detection: samples closer than 100 ms are skipped, and a shake force above 800 at
     * least 500 ms after the previous shake can show the overlay and leaves overlap mode.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelX = event.values[0];
            accelY = event.values[1];
            accelZ = event.values[2];

            long curTime = System.currentTimeMillis();
            long gap = curTime - lastSensorTime;

            // Samples less than 100 ms apart are ignored, and they do not update prevX/Y/Z either.
            if (gap > 100) {
                lastSensorTime = curTime;

                accelX = event.values[0];
                accelY = event.values[1];
                accelZ = event.values[2];

                // The force is the change in the summed axes per millisecond, times 10000. A sum
                // going from 9.8 to 20 over 120 ms gives 10.2 / 120 * 10000 = 850, which counts as
                // a shake.
                shakeForce = Math.abs(accelX + accelY + accelZ - prevX - prevY - prevZ) / gap * 10000;

                if (shakeForce > 800) {
                    // ignore shakes that follow the last one too closely
                    if (curTime - lastShakeTime < 500) {
                        // A shake inside the 500 ms window still updates the previous sample, so
                        // the next comparison starts from these values.
                        prevX = event.values[0];
                        prevY = event.values[1];
                        prevZ = event.values[2];
                        return;
                    }

                    // The overlay is made visible only when shakeOpen is on; overlap mode is left
                    // on any counted shake.
                    if (prefs.getBoolean("shakeOpen", false))
                        notificationView.setVisibility(View.VISIBLE);

                    lastShakeTime = curTime;
                    // Same restoration as VolumeKeyReceiver, with a longer toast.
                    if (MiniApplication.overlapMode) {
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                        Toaster.showCustomToast(app, getString(R.string.overlap_mode_off), Toast.LENGTH_LONG);
                        headerLayout.setVisibility(View.VISIBLE);
                        footerLayout.setVisibility(View.VISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round);
                        layoutParams.alpha = prefs.getInt("alpha", 100) / 100f;
                        alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                        refreshLayout();
                        MiniApplication.overlapMode = false;
                        adapter.notifyDataSetChanged();
                    }
                }
                // The current sample becomes the baseline for the next accepted sample.
                prevX = event.values[0];
                prevY = event.values[1];
                prevZ = event.values[2];

            }
        }
    }

    /**
     * Icon type 0 shows the newest item's large icon, or the launcher icon when the list is empty.
     * Type 1 shows the app icon of the newest item's package, and an unknown
     * package leaves the current icon. Type 2 shows the custom image path, or the launcher icon
     * when the path is empty.
     */
    private void updateIcon() {
        // Icon types other than 0, 1 and 2 leave the icon unchanged.
        int showIconType = prefs.getInt("ShowIconType", 0);
        switch (showIconType) {
            case 0:
                if (iconView != null && adapter.getItemCount() > 0 && adapter.items != null && adapter.items.size() > 0) {
                    // Index 0 is the newest item, so the icon shows the large icon of the latest
                    // notification.
                    Drawable dr = adapter.items.get(0).getLargeIcon();
                    iconView.setImageDrawable(dr);
                } else {
                    Drawable dr = getResources().getDrawable(R.drawable.ic_launcher);

                    iconView.setImageDrawable(dr);
                }

                break;
            case 1:
                try {
                    if (adapter.items != null && adapter.items.size() > 0) {
                        // The app icon comes from the package manager; an unknown package is
                        // printed and the current icon stays.
                        Drawable dr = packageManager.getApplicationIcon(adapter.items.get(0).getPackageName());
                        iconView.setImageDrawable(dr);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // A saved path is loaded through Glide; an empty path falls back to the launcher
                // icon.
                String data = prefs.getString("customIconPath", "");
                if (!"".equals(data)) {
                    Glide.with(app).load(data)
                            .placeholder(0)
                            .into(iconView);
                } else {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                }
                break;
        }
    }

    /**
     * The one place where layoutParams reaches the window; callers edit the fields first and then
     * call this.
     */
    public void refreshLayout() {
        if (windowManager != null) {
            try {
                // updateViewLayout throws IllegalArgumentException when the view is not attached
                // to the window manager; the exception is swallowed so callers need no check.
                windowManager.updateViewLayout(notificationView, layoutParams);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
