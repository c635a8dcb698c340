/*
 * Runs a floating overlay window that shows an app icon with an unread badge and expands into a
 * list of notifications when tapped. When overlay drawing is allowed, initViews builds the window,
 * fills the adapter from MessageStore and sets ready. Bus events and the overlay's own callbacks
 * then post numbered messages to a main-thread Handler, and that Handler updates the list, badge,
 * icon and window. State is shared through windowParams, the SharedPreferences keys (x, y, alpha,
 * width_land, height_land, floating and others) and the static MiniApplication fields unreadCount,
 * overlapMode and startHidden. When the device turns to portrait, this service starts
 * NotificationUI and stops itself.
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
import android.view.Display;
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
import com.easyandroidanimations.library.d;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import java.lang.reflect.Method;

/**
 * Notification Overlay Service.
 */
@SuppressLint("NewApi")
public class NotificationUILand extends Service implements SensorEventListener {
    /**
     * Receives volume-change broadcasts. initViews registers it and onDestroy unregisters it, so
     * it only runs while the overlay exists.
     */
    public class VolumeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A volume change in overlap mode restores the normal flags, header, footer, background
            // and saved alpha, then leaves overlap mode. The same steps run on a shake.
            if (MiniApplication.overlapMode) {
                // Replaces the window flags with the set createWindowParams uses for its non-phone
                // types: translucent navigation, watch outside touch and not focusable.
                windowParams.flags =
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                Toaster.showCustomToast(app, getString(R.string.overlap_mode_off), Toast.LENGTH_SHORT);
                headerLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                listLayout.setBackgroundResource(R.drawable.round);
                // The saved alpha is a percentage, so a stored 80 becomes a window alpha of 0.8.
                // The seek bar gets the same raw value back.
                windowParams.alpha = prefs.getInt("alpha", 100) / 100f;
                alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                // The new flags and alpha only take effect once updateViewLayout pushes
                // windowParams to the window manager.
                updateWindowLayout();
                MiniApplication.overlapMode = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The Handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Every UI change triggered by events runs here on the main thread. Each msg.what is
        // either a BusEvent type forwarded by onBusEvent or a code sent from inside this class: 0
        // from loadNotifications, 4 from case 1, 8 and 9 from cases 7 and 8, and 14 and 15 from
        // the reply paths.
        @Override
        public void handleMessage(final Message msg) {
            // ready only becomes true at the end of initViews. Until then, including when overlay
            // permission was refused and no views exist, every message is dropped.
            if (!ready) {
                return;
            }
            switch (msg.what) {
                case 0: { // Notifications loaded
                    // The floating preference defaults to true. When it is off, the list and badge
                    // are not refreshed, but the icon is still refreshed and the list still
                    // collapses.
                    if (prefs.getBoolean("floating", true)) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (notiView != null) {
                            notiView.setVisibility(View.VISIBLE);
                        }
                        updateWindowLayout();

                    }
                    refreshIcon();
                    // The list is collapsed after loading. This also moves the window from the
                    // MATCH_PARENT width it was created with to WRAP_CONTENT.
                    hideNotiList(false);
                    break;
                }
                case 1: { // New notification added
                    if (prefs.getBoolean("floating", true)) {
                        // When the list is open, the new item is shown by scrolling to index 0,
                        // which is where onBusEvent inserts it. The badge is not changed.
                        if (expanded == true) {
                            updateWindowLayout();
                            if (listLayout != null) {
                                // tempHidden is set by the hide button. While it is set, a new
                                // notification does not reopen the list.
                                if (!tempHidden) {
                                    listLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                            if (notiRecyclerView != null) {
                                notiRecyclerView.smoothScrollToPosition(0);
                            }
                        } else {
                            if (null != badgeText) {
                                badgeText.setVisibility(View.GONE);
                                MiniApplication.unreadCount++;
                                // The displayed count is capped at two digits. For example, 57
                                // shows "57", and both 99 and 120 show "99", while unreadCount
                                // itself keeps counting.
                                if (MiniApplication.unreadCount < 100) {
                                    badgeText.setText("" + MiniApplication.unreadCount);
                                } else {
                                    badgeText.setText("99");
                                }
                                badgeText.setVisibility(View.VISIBLE);
                                new d(badgeText).a(1).a();
                            }
                            // The collapsed overlay becomes visible again for a new notification
                            // unless the user temporarily hid it.
                            if (notiView != null && !tempHidden) {
                                notiView.setVisibility(View.VISIBLE);
                            }
                            updateWindowLayout();
                            // Clearing autoHidden means a later onDestroy will not carry an
                            // auto-hidden state over into startHidden.
                            if (autoHidden) {
                                autoHidden = false;
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        refreshIcon();
                    }
                    // The flash preference is checked outside the floating check, so the torch can
                    // flash even when the overlay is turned off. Message 4 is queued and runs
                    // after this case finishes.
                    if (prefs.getBoolean("flashEffect", false)) {
                        sendEmptyMessage(4);
                    }
                    break;
                }
                case 2: { // Clears the item states and recounts the badge
                    // Every item is marked read. The shared count starts again from zero, each
                    // unread item adds one, and the badge is hidden only when the total is zero.
                    for (final NotificationItem item : adapter.items) {
                        item.setUnread(false);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        MiniApplication.unreadCount = 0;
                        for (final NotificationItem item : adapter.items) {
                            if (item.isUnread()) {
                                MiniApplication.unreadCount++;
                            }
                        }
                        if (MiniApplication.unreadCount == 0) {
                            badgeText.setText("0");
                            badgeText.setVisibility(View.GONE);
                        } else {
                            if (MiniApplication.unreadCount < 100) {
                                badgeText.setText("" + MiniApplication.unreadCount);
                            } else {
                                badgeText.setText("99");
                            }
                            badgeText.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                }
                // unreadCount is set to a fixed 3. That is below 100, so the badge text becomes
                // "3".
                case 3: { // Shows the badge with a count of three
                    if (null != adapter) {
                        badgeText.setVisibility(View.GONE);
                        MiniApplication.unreadCount = 3;
                        if (MiniApplication.unreadCount < 100) {
                            badgeText.setText("" + MiniApplication.unreadCount);
                        } else {
                            badgeText.setText("99");
                        }
                        badgeText.setVisibility(View.VISIBLE);
                        new d(badgeText).a(1).a();
                        notiView.setVisibility(View.VISIBLE);
                        updateWindowLayout();
                        // autoHidden is cleared here so that onDestroy does not restore a hidden
                        // start after the overlay has been shown again.
                        if (autoHidden) {
                            new d(badgeText).a(1).a();
                            autoHidden = false;
                        }
                        adapter.notifyDataSetChanged();
                        refreshIcon();
                    }
                    break;
                }
                case 4: { // Flashes the camera light
                    // The torch is on for about 100 ms. The sleep blocks the thread this handler
                    // runs on. Any camera failure, such as a busy camera or a missing permission,
                    // is ignored, and a camera that was opened is released.
                    Camera camera = null;
                    try {
                        camera = Camera.open();
                        final Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        camera.startPreview();
                        try {
                            Thread.sleep(100);
                        }
                        catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                        camera.stopPreview();
                        camera.release();
                    }
                    catch (final Exception e) {
                        // Camera unavailable, ignore
                        if (camera != null) {
                            camera.release();
                        }
                    }
                    break;
                }
                case 5: {
                    // Only shows the flash error toast. Nothing in this class sends code 5, so it
                    // can only arrive as a forwarded BusEvent type.
                    Toaster.showCustomToast(app, getString(R.string.flash_error), Toast.LENGTH_SHORT);
                    break;
                }
                case 6: {
                    // hideNotiList(true) hides the whole overlay and sets autoHidden. When
                    // floating is on, the check below clears autoHidden again, so only a run with
                    // floating off leaves it set for onDestroy.
                    hideNotiList(true);
                    if (prefs.getBoolean("floating", true)) {
                        // The badge text is updated, but its visibility is not changed, so a badge
                        // that was already hidden stays hidden.
                        MiniApplication.unreadCount++;
                        if (MiniApplication.unreadCount < 100) {
                            badgeText.setText("" + MiniApplication.unreadCount);
                        } else {
                            badgeText.setText("99");
                        }
                        updateWindowLayout();
                        if (autoHidden) {
                            autoHidden = false;
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        refreshIcon();
                    }
                    break;
                }
                case 7: {
                    if (notiView != null) {
                        notiView.setVisibility(View.VISIBLE);
                    }
                    // The list opens without animation, and message 8 is queued behind it. The
                    // list is therefore collapsed again on a later turn of the message loop.
                    showNotiList(false);
                    handler.sendMessage(handler.obtainMessage(8));
                    break;
                }
                case 8: {
                    hideNotiList(false);
                    // With floating off, message 9 follows and hides the whole overlay.
                    if (prefs.getBoolean("floating", true) == false) {
                        handler.sendMessage(handler.obtainMessage(9));
                    }
                    break;
                }
                case 9: { // Hides the overlay
                    if (notiView != null) {
                        notiView.setVisibility(View.GONE);
                    }
                    break;
                }
                case 10: { // Refreshes the list
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                        updateWindowLayout();
                    }
                    break;
                }
                case 11: { // Refreshes only the icon
                    refreshIcon();
                    break;
                }
                case 12: { // Snaps the icon to the nearest screen edge
                    if (prefs.getBoolean("magneticEffect", false)) {
                        final DisplayMetrics metrics = new DisplayMetrics();
                        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        if (null != notiView) {
                            // maxX is the rightmost x that keeps the collapsed view on screen. For
                            // example, a 1920 px wide screen and a 120 px view give 1800. If
                            // notiView is null, the earlier value is used, which starts at -1.
                            maxX = metrics.widthPixels - notiView.getWidth();
                        }
                        // The window snaps to whichever edge its left x is nearer to. With maxX
                        // 1800, an x of 1000 is greater than 900 and snaps to 1800, while an x of
                        // 400 snaps to 0.
                        if (windowParams.x > (maxX / 2)) {
                            windowParams.x = maxX;
                        } else {
                            windowParams.x = 0;
                        }
                        updateWindowLayout();
                        // The snapped position is saved so that the next initViews restores it
                        // into windowParams.
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("x", windowParams.x);
                        editor.putInt("y", windowParams.y);
                        editor.commit();
                    }
                    break;
                }
                case 14: { // Opens the reply service for the item at the given position
                    // The position arrives boxed in msg.obj from obtainMessage(14, position), and
                    // the cast unboxes it.
                    final int position = (int) msg.obj;
                    hideNotiList(false);
                    // SendService is given the item's title, group id, group name and package name
                    // as extras. Both senders of code 14 queue code 15 first, so the long-click
                    // state is already reset when this runs.
                    final Intent sIntent = new Intent(app, SendService.class);
                    sIntent.putExtra("title", adapter.items.get(position).getTitle());
                    sIntent.putExtra("groupId", adapter.items.get(position).getGroupId());
                    sIntent.putExtra("groupName", adapter.items.get(position).getGroupName());
                    sIntent.putExtra("packageName", adapter.items.get(position).getPackageName());
                    startService(sIntent);
                    break;
                }
                case 15: { // Ends the long click state
                    // Resets the list helper's gesture state and re-applies the window layout.
                    itemListener.reset();
                    updateWindowLayout();
                    break;
                }
                case 16: {
                    // The same refresh as case 1, except that the badge count is not increased and
                    // tempHidden is not checked. After it, the list is opened with the reveal
                    // animation.
                    if (prefs.getBoolean("floating", true)) {
                        if (expanded == true) {
                            updateWindowLayout();
                            if (listLayout != null) {
                                listLayout.setVisibility(View.VISIBLE);
                            }
                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                            if (notiRecyclerView != null) {
                                notiRecyclerView.smoothScrollToPosition(0);
                            }
                        } else {
                            if (null != badgeText) {
                                badgeText.setVisibility(View.GONE);
                            }
                            if (notiView != null) {
                                notiView.setVisibility(View.VISIBLE);
                            }
                            updateWindowLayout();
                            if (autoHidden) {
                                autoHidden = false;
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        refreshIcon();
                    }
                    showNotiList(true);
                    // Looks up the close button in the expanded list and starts an animation on
                    // it.
                    View bt = notiView.findViewById(R.id.bt_close);
                    new c(bt).a(5).a(5000L).a();
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * The Up / Down flag.
     */
    private boolean expanded = false;
    /**
     * The auto-hidden flag.
     */
    private boolean autoHidden = false;
    /**
     * The noti view.
     */
    private View notiView;
    /**
     * The app.
     */
    private MiniApplication app;
    /**
     * The shake speed.
     */
    private float shakeSpeed;
    /**
     * The power manager.
     */
    private PowerManager powerManager;
    /**
     * The latest value of sensor x.
     */
    private float sensorX;
    /**
     * The latest value of sensor y.
     */
    private float sensorY;
    /**
     * The last shake time.
     */
    private long lastShakeTime;
    /**
     * The latest value of sensor z.
     */
    private float sensorZ;
    /**
     * The last sensor time.
     */
    private long lastSensorTime;
    /**
     * The previous x.
     */
    private float prevX;
    /**
     * The icon view.
     */
    private CircleImageView iconView;
    /**
     * The alpha seek bar.
     */
    private DiscreteSeekBar alphaSeekBar;
    /**
     * The previous y.
     */
    private float prevY;
    /**
     * The previous z.
     */
    private float prevZ;
    /**
     * The accelerometer.
     */
    private Sensor accelerometer;
    /**
     * The title layout.
     */
    private FrameLayout titleLayout;
    /**
     * The header layout.
     */
    private LinearLayout headerLayout;
    /**
     * The footer layout.
     */
    private LinearLayout footerLayout;
    /**
     * The list layout.
     */
    private LinearLayout listLayout;
    /**
     * The list layout child.
     */
    private LinearLayout listChildLayout;
    /**
     * The notification list helper.
     */
    private NotificationListHelper itemListener;
    /**
     * The SensorManager.
     */
    private SensorManager sensorManager;
    /**
     * The Window Manager.
     */
    private WindowManager windowManager;
    /**
     * The layout params.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * The badge.
     */
    private TextView badgeText;
    /**
     * The touch start X value.
     */
    private float touchStartX;
    /**
     * The touch start Y value.
     */
    private float touchStartY;
    /**
     * The total drag X value.
     */
    private int totalDragX;
    /**
     * The total drag Y value.
     */
    private int totalDragY;
    /**
     * The init X position.
     */
    private int startWindowX;
    /**
     * The init Y position.
     */
    private int startWindowY;
    /**
     * The adapter.
     */
    private NotificationAdapter adapter;
    /**
     * The package manager.
     */
    private PackageManager packageManager;
    /**
     * The maximum x value.
     */
    private int maxX = -1;
    /**
     * The maximum y value.
     */
    private int maxY = -1;
    /**
     * The service active value.
     */
    private final boolean serviceActive = true;
    /**
     * The preference.
     */
    private SharedPreferences prefs;
    /**
     * The resize enabled flag.
     */
    private boolean resizeEnabled = true;
    /**
     * The resize left button.
     */
    private BootstrapButton resizeLeftButton;
    /**
     * The resize right button.
     */
    private BootstrapButton resizeRightButton;
    /**
     * The minimum width.
     */
    int minWidth = 0;
    /**
     * The Analytics Tracker.
     */
    private Tracker analyticsTracker;
    /**
     * The notification recycler view.
     */
    private RecyclerView notiRecyclerView;
    /**
     * The layout manager.
     */
    private LinearLayoutManager layoutManager;

    /**
     * One receiver instance is kept for the service's lifetime. The same object has to be passed
     * to unregisterReceiver in onDestroy.
     */
    private VolumeKeyReceiver volumeReceiver = new VolumeKeyReceiver();

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported. The service only runs when it is started.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notice and ForeGroundService are started before the permission check, so
        // they run even when no overlay is built.
        ForeGroundService.startForegroundNotice(this);
        startService(new Intent(this, ForeGroundService.class));
        // Registration happens before the views exist, so bus events can arrive early. onBusEvent
        // and the Handler rely on their null checks and on the ready flag for that case.
        EventBus.getInstance().register(this);
        // Without overlay permission, initViews is skipped. Every view field stays null and ready
        // stays false.
        if (canDrawOverlays(this)) {
            initViews();
        }
    }

    @Override
    public void onDestroy() {
        // Removing the view and unregistering the receiver are tied to ready. ready is set only
        // after addView and registerReceiver have both run in initViews.
        if (null != windowManager && null != notiView && ready) {
            windowManager.removeView(notiView);
            if (null != volumeReceiver) {
                unregisterReceiver(volumeReceiver);
            }
        }
        if (null != sensorManager) {
            sensorManager.unregisterListener(this);
        }
        if (null != analyticsTracker) {
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationService").setAction("onDestroy").build());
        }
        // startHidden stays true if it was already true or the overlay was auto-hidden at
        // shutdown. The next instance reads it after setup and sends message 9 to start hidden.
        if (autoHidden || MiniApplication.startHidden) {
            MiniApplication.startHidden = true;
        } else {
            MiniApplication.startHidden = false;
        }
        Glide.get(this).clearMemory();
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Initialize functions.
     */
    private void initViews() {
        // These fields are filled first because the handler cases and the listeners wired later in
        // this method all read prefs and app.
        app = (MiniApplication) getApplication();
        analyticsTracker = app.getTracker();
        packageManager = getPackageManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final LayoutInflater inflater = LayoutInflater.from(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notiView = inflater.inflate(R.layout.notification_list, null);
        badgeText = (TextView) notiView.findViewById(R.id.tv_msgcount);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // tapSlop is the largest total drag, 50 dp converted to pixels, that still counts as a tap
        // on the title. At a density of 3 this is 150 px.
        tapSlop = dpToPx(50);
        // The count left over from an earlier instance is shown as it is, without the 99 cap used
        // by the Handler. A stored 150 shows "150".
        if (MiniApplication.unreadCount <= 0) {
            badgeText.setVisibility(View.GONE);
        } else {
            badgeText.setText("" + MiniApplication.unreadCount);
        }
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // defaultWidth is the expanded width used when no width_land has been saved. 300 dp at a
        // density of 2 is 600 px.
        defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                getResources().getDisplayMetrics());
        // false skips the system-overlay type. The window type then depends on the wm_type_phone
        // preference.
        createWindowParams(false);
        // With START and TOP gravity, x and y are pixel offsets from the top-left corner. The
        // saved x and y are read back with 0 as the default.
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.x = prefs.getInt("x", 0);
        windowParams.y = prefs.getInt("y", 0);
        // The view is attached here, before the list, listeners and alpha are set up. Later
        // changes to windowParams need updateWindowLayout to take effect.
        windowManager.addView(notiView, windowParams);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        notiRecyclerView = (RecyclerView) notiView.findViewById(R.id.noti_list);
        notiRecyclerView.setHasFixedSize(true);
        notiRecyclerView.setLayoutManager(layoutManager);
        notiRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The helper handles touch gestures on the list. The click, long-click, reply and layout
        // callbacks are set on it before it is added as the list's touch listener below.
        itemListener = new NotificationListHelper(app, notiRecyclerView, windowManager, notiView);
        itemListener.setOnItemClickListener(true, new NotificationListHelper.ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // A position outside the current list is ignored. For example, -1, or any position
                // when the list is empty, does nothing.
                if (position < 0 || position >= adapter.items.size()) {
                    return;
                }

                try {
                    // The notification's content intent is tried first. On any failure, the launch
                    // intent for the package held in getPackageName() is used. If that also fails,
                    // a toast is shown.
                    adapter.items.get(position).getNotification().getNotification().contentIntent.send();
                    // With AutoHide on, hideNotiList(true) hides the whole overlay and marks it
                    // auto-hidden. Otherwise only the list collapses.
                    if (prefs.getBoolean("AutoHide", false)) {
                        hideNotiList(true);
                    }
                    else {
                        hideNotiList(false);
                    }
                }
                catch (final Exception e) {
                    e.printStackTrace();
                    try {
                        final Intent startActivity =
                                getPackageManager().getLaunchIntentForPackage(adapter.items.get(position)
                                        .getPackageName());
                        startActivity(startActivity);
                        if (prefs.getBoolean("AutoHide", false)) {
                            hideNotiList(true);
                        }
                        else {
                            hideNotiList(false);
                        }
                    }
                    catch (final Exception ex) {
                        Toaster.showCustomToast(app, getString(R.string.launch_app_fail), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
        itemListener.setOnItemLongClickListener(new NotificationListHelper.ItemLongClickListener() {
            @Override
            public void onItemLongClick(final int position) {
                if (position < 0 || position >= adapter.items.size()) {
                    return;
                }

                // Items whose getGroupId() is -1 do nothing on long click. Others open the
                // conversation with that value as the group id.
                if (adapter.items.get(position).getGroupId() != -1) {
                    if (prefs.getBoolean("AutoHide", false)) {
                        hideNotiList(true);
                    }
                    else {
                        hideNotiList(false);
                    }
                    final Intent chat = new Intent(app, ConversationActivity.class);
                    chat.putExtra("groupid", adapter.items.get(position).getGroupId());
                    chat.putExtra("groupname", adapter.items.get(position).getGroupName());
                    chat.putExtra("packagename", adapter.items.get(position).getPackageName());
                    chat.putExtra("fromService", true);
                    chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(chat);
                }
            }

            @Override
            public void onItemMove(final int from, final int to) {
            }
        }, new NotificationListHelper.OnReplyListener() {
            @Override
            public void onReply(final int position) {
                // A negative position only ends the long-click state through message 15.
                if (position < 0) {
                    handler.sendMessage(handler.obtainMessage(15));
                } else {
                    try {
                        // getPackageInfo throws NameNotFoundException when the named package is
                        // not installed. In that case the user is sent to NeedInstallActivity
                        // instead of replying.
                        packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                        // Replying also needs a stored notification in app.getNotification. Its
                        // key is the package name, an underscore and the group name, so package
                        // a.b and group Team give "a.b_Team".
                        if (adapter != null && adapter.getItemCount() > 0 && adapter.items != null &&
                                adapter.items.size() > 0 && app.getNotification(adapter.items.get(position)
                                .getPackageName() + "_" + adapter.items.get(position).getGroupName()) != null) {
                            // Code 15 is queued before 14. The Handler processes them in order, so
                            // the gesture state is reset before SendService starts.
                            handler.sendMessage(handler.obtainMessage(15));
                            handler.sendMessage(handler.obtainMessage(14, position));
                        } else {
                            Toaster.showCustomToast(app, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                            handler.sendMessage(handler.obtainMessage(15));
                        }
                    } catch (final PackageManager.NameNotFoundException e) {
                        handler.sendMessage(handler.obtainMessage(15));
                        hideNotiList(false);
                        final Intent i = new Intent(app, NeedInstallActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        });
        itemListener.setItemLayout(R.id.list_layout, R.id.rowBG, new NotificationListHelper.ItemLayoutListener() {
            @Override
            public void onItemLayout(final int from, final int to) {
            }
        });
        // Reply is only enabled above KITKAT, which means API 20 and up. The reply button is
        // removed for the same range further down.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            itemListener.setReplyEnabled(true);
        } else {
            itemListener.setReplyEnabled(false);
        }
        if (null != notiRecyclerView && null != itemListener) {
            notiRecyclerView.addOnItemTouchListener(itemListener);
        }

        // The adapter is created after the helper's callbacks. Those callbacks read adapter.items
        // only when they fire, by which time it is set.
        adapter = new NotificationAdapter(this, app, Glide.with(app));
        notiRecyclerView.setAdapter(adapter);
        listLayout = (LinearLayout) notiView.findViewById(R.id.noti_list_layout);
        listLayout.setBackgroundResource(R.drawable.round);
        // The overlay starts collapsed: the list is gone and the title with the icon is visible.
        listLayout.setVisibility(View.GONE);
        listChildLayout = (LinearLayout) notiView.findViewById(R.id.noti_list_child);
        // minWidth is the lower bound both resize listeners keep the window width above. It is 150
        // dp in pixels.
        minWidth = app.dpToPx(150);
        titleLayout = (FrameLayout) notiView.findViewById(R.id.noti_title_layout);
        titleLayout.setVisibility(View.VISIBLE);
        titleLayout.setOnTouchListener(titleTouchListener);
        iconView = (CircleImageView) notiView.findViewById(R.id.iv_round_icon);
        // The icon size preference is in dp and defaults to 35. That gives a 35 dp icon, a badge
        // text size of dpToPx(35 / 14 = 2) and a badge box of dpToPx(35 / 3 = 11), all with
        // integer division.
        final int iconSize = prefs.getInt("icon", 35);
        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        layoutParams.height = dpToPx(iconSize);
        layoutParams.width = dpToPx(iconSize);
        iconView.setLayoutParams(layoutParams);
        badgeText.setTextSize(dpToPx(iconSize / 14));
        layoutParams = badgeText.getLayoutParams();
        layoutParams.height = dpToPx(iconSize / 3);
        layoutParams.width = dpToPx(iconSize / 3);
        badgeText.setLayoutParams(layoutParams);
        alphaSeekBar = (DiscreteSeekBar) notiView.findViewById(R.id.sk_popup);
        alphaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(final DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final DiscreteSeekBar seekBar, final int value, final boolean fromUser) {
                // Only user drags change alpha. In overlap mode the value is applied but not saved.
                if (fromUser && null != windowParams) {
                    // The seek bar value is read as a percentage, so 60 gives an alpha of 0.6.
                    windowParams.alpha = value / 100f;
                    updateWindowLayout();
                    // In overlap mode the saved percentage is left alone. Leaving overlap mode can
                    // then restore it.
                    if (MiniApplication.overlapMode == false) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("alpha", value);
                        editor.commit();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(final DiscreteSeekBar seekBar) {
            }
        });
        // Seek bar progress is set by code here, and its listener only acts on user changes. The
        // window alpha is therefore set directly on the next line, and it takes effect at the next
        // updateWindowLayout.
        alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
        windowParams.alpha = (float) prefs.getInt("alpha", 100) / 100f;
        BootstrapButton bt = (BootstrapButton) notiView.findViewById(R.id.bt_close);
        bt.setText(getString(R.string.close));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotiList(false);
            }
        });
        bt = (BootstrapButton) notiView.findViewById(R.id.bt_hide);
        bt.setText(getString(R.string.hide));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tempHidden is set before the overlay hides, so later new-notification messages
                // keep the list and the overlay hidden.
                tempHidden = true;
                hideNotiList(true);
                Toaster.showShortToast(app, getString(R.string.temp_hide));
            }
        });
        bt = (BootstrapButton) notiView.findViewById(R.id.bt_reply);
        bt.setText(getString(R.string.reply));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                    // The footer reply button always targets the item at index 0. Otherwise it
                    // applies the same installed-package and stored-notification checks as
                    // onReply.
                    if (adapter != null && adapter.getItemCount() > 0 && adapter.items != null &&
                            adapter.items.size() > 0 && app.getNotification(adapter.items.get(0)
                            .getPackageName() + "_" + adapter.items.get(0).getGroupName()) != null) {
                        handler.sendMessage(handler.obtainMessage(15));
                        handler.sendMessage(handler.obtainMessage(14, 0));
                    } else {
                        Toaster.showCustomToast(app, getString(R.string.reply_disable), Toast.LENGTH_SHORT);
                        handler.sendMessage(handler.obtainMessage(15));
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    handler.sendMessage(handler.obtainMessage(15));
                    hideNotiList(false);
                    final Intent i = new Intent(app, NeedInstallActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        // At KITKAT and below, the reply button is removed, matching the disabled reply gesture.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            bt.setVisibility(View.GONE);
        }
        notiView.findViewById(R.id.bt_move).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotiList(false);
                final Intent mainIntent = new Intent(NotificationUILand.this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        });

        notiView.findViewById(R.id.bt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the adapter's list is cleared. No MessageStore call is made here, so
                // loadNotifications in a later instance reads the stored rows again.
                if (adapter.items != null) {
                    adapter.items.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    final int type = prefs.getInt("ShowIconType", 0);
                    // After clearing, the icon falls back to the launcher icon for every type
                    // except 2. Type 2 loads the custom path when one is set.
                    if (type != 2) {
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                    } else {
                        final String path = prefs.getString("customIconPath", "");

                        if (!"".equals(path)) {
                            Glide.with(app).load(path).placeholder(0).into(iconView);
                        } else {
                            iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                        }
                    }
                }
            }
        });
        notiView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotiList(false);
                // floating is saved as false before the service stops itself. The Handler checks
                // this flag, so the overlay stays off for later starts.
                final SharedPreferences.Editor pEditor = prefs.edit();
                pEditor.putBoolean("floating", false);
                pEditor.commit();

                stopService(new Intent(app, NotificationUILand.class));
                final Intent i = new Intent(app, SettingsActivity.class);
                i.putExtra("ServiceHide", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        notiView.findViewById(R.id.bt_overlap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotiList(false);
                // The other overlay service is started while this one keeps running.
                Intent intent = new Intent(app, NotificationUIInternetLand.class);
                startService(intent);
            }
        });

        headerLayout = (LinearLayout) notiView.findViewById(R.id.noti_header);
        footerLayout = (LinearLayout) notiView.findViewById(R.id.noti_footer);
        // Accelerometer events drive onSensorChanged, which detects shakes to reveal the overlay
        // and leave overlap mode.
        sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (null != sensorManager) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // sendMessage only queues message 0. initViews runs on the main thread that owns the
        // handler, so message 0 is handled after this method returns, when ready is already true.
        loadNotifications();
        resizeLeftButton = (BootstrapButton) notiView.findViewById(R.id.bt_resize_left);
        resizeLeftButton.setOnTouchListener(resizeLeftListener);
        resizeLeftButton.setVisibility(View.GONE);
        resizeRightButton = (BootstrapButton) notiView.findViewById(R.id.bt_resize_right);
        resizeRightButton.setOnTouchListener(resizeRightListener);
        // The right resize handle is shown first. A tap on the title later picks the side from the
        // window's position.
        resizeRightButton.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lParams = notiRecyclerView.getLayoutParams();
        // The list height is restored from height_land, which defaults to 250 dp, and is set in
        // pixels on the list's layout params.
        lParams.height = prefs.getInt("height_land", app.dpToPx(250));
        notiRecyclerView.setLayoutParams(lParams);
        notiRecyclerView.requestLayout();
        IntentFilter filter = new IntentFilter();
        // Volume-change broadcasts reach VolumeKeyReceiver, which leaves overlap mode.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
        ready = true;
        // startHidden comes from onDestroy of an earlier instance. When it is set, the overlay
        // starts hidden through message 9.
        if (MiniApplication.startHidden) {
            handler.sendMessage(handler.obtainMessage(9));
        }
        // 초기화 버튼
        notiView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset sets the list height and the window width to 200 dp each. width_land and
                // height_land are not changed, so the next showNotiList uses the saved width
                // again.
                RecyclerView gv = (RecyclerView) notiView.findViewById(R.id.noti_list);
                ViewGroup.LayoutParams lp = gv.getLayoutParams();
                lp.height = dpToPx(200);
                windowParams.width = dpToPx(200);
                updateWindowLayout();
                Toaster.showCustomToast(app, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Rebuilds adapter.items from MessageStore.getRecentIncoming. The cursor columns read are 1
     * title, 2 message, 3 time text, 5 package, 8 post time, 9 group id and 11 image path.
     */
    private void loadNotifications() {
        if (adapter.items != null) {
            adapter.items.clear();
        }
        int cnt = 0;
        Cursor cursor = null;
        try {
            cursor = MessageStore.getInstance().getRecentIncoming();
            if (null != cursor) {
                // Rows are read from last to first, and each is inserted at index 0, so the list
                // keeps cursor order. For rows A, B, C the list grows as [C], then [B, C], then
                // [A, B, C].
                if (cursor.moveToLast()) {
                    do {
                        Cursor iconCursor;
                        final String title = cursor.getString(1);
                        final String packageName = cursor.getString(5);
                        Drawable icon = null;
                        Drawable appIcon = null;
                        // Icons are looked up by the title and package joined with no separator. If
                        // the icon cursor is null, the launcher icon is used for both icons. If
                        // the cursor is non-null but empty, both icons stay null.
                        iconCursor = MessageStore.getInstance().getImageIcons(title + packageName);
                        if (null != iconCursor) {
                            try {
                                if (iconCursor.moveToFirst()) {
                                    final String encodedIcon = iconCursor.getString(0);
                                    final String encodedAppIcon = iconCursor.getString(1);
                                    icon = decodeIcon(encodedIcon);
                                    appIcon = decodeIcon(encodedAppIcon);
                                }
                            } finally {
                                iconCursor.close();
                            }
                        } else {
                            icon = getResources().getDrawable(R.drawable.ic_launcher);
                            appIcon = getResources().getDrawable(R.drawable.ic_launcher);
                        }
                        final NotificationItem item = new NotificationItem();
                        item.setNotification(null);
                        item.setMessage(cursor.getString(2));
                        item.setLargeIcon(icon);
                        item.setTimeText(cursor.getString(3));
                        item.setUnread(false);
                        item.setPackageName(cursor.getString(5));
                        item.setAppIcon(appIcon);
                        item.setPostTime(cursor.getLong(8));
                        item.setGroupId(cursor.getInt(9));
                        item.setImagePath(cursor.getString(11));
                        // The wide view type 1 is chosen only for messages GroupFilter treats as
                        // wear messages whose image path is not "". A null path is also not equal
                        // to "", so it selects type 1 as well.
                        if (GroupFilter.isWearMessage(item.getPackageName(), item.getMessage())) {
                            if (!"".equals(item.getImagePath())) {
                                item.setViewType(1);
                            } else {
                                item.setViewType(0);
                            }
                        } else {
                            item.setViewType(0);
                        }
                        // The group name is fetched with a separate MessageStore lookup for each
                        // row, using the group id from column 9.
                        final String groupName = MessageStore.getInstance().getGroupName(cursor.getInt(9));
                        item.setGroupName(groupName);
                        adapter.items.add(0, item);
                        cnt++;
                        // A title stored as the literal text "null" becomes an empty title. It is
                        // set after the item is added, but nothing reads it before the queued
                        // message 0 runs.
                        if ("null".equals(title)) {
                            item.setTitle("");
                        } else {
                            item.setTitle(title);
                        }
                    } while (cursor.moveToPrevious());
                }
            }
        } catch (IllegalStateException e) {
            // Keep what was loaded so far
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Message 0 is sent only when at least one row was added, even if the loop was stopped
        // early by the catch.
        if (cnt > 0) {
            handler.sendMessage(handler.obtainMessage(0));
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to portrait acts: NotificationUI is started and this service stops. Any
        // exception is swallowed, which leaves this service running.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                startService(new Intent(app, NotificationUI.class));
                this.stopSelf();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Updates the screen bounds.
     */
    private void updateScreenBounds() {
        // maxX and maxY are the largest offsets that keep the whole overlay on screen. For a 1920
        // by 1080 screen and a 120 by 120 view they are 1800 and 960. They stay -1 until this
        // first runs.
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        if (null != notiView) {
            maxX = metrics.widthPixels - notiView.getWidth();
            maxY = metrics.heightPixels - notiView.getHeight();
        }
    }

    /**
     * Decodes the icon bitmap.
     *
     * @param encodedIcon String of the encoded icon.
     * @return Drawable of the decoded icon.
     */
    private Drawable decodeIcon(final String encodedIcon) {
        // Decodes stored Base64 text into bytes. Base64.decode throws IllegalArgumentException for
        // bad input. BitmapFactory returns null for bytes it cannot decode, which gives a drawable
        // with no bitmap.
        final byte[] decode = Base64.decode(encodedIcon.getBytes(), Base64.DEFAULT);
        return new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(decode, 0,
                decode.length));
    }

    /* (non-Javadoc)
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Show the notification list.
     */
    @SuppressLint("NewApi")
    public void showNotiList(final boolean animate) {
        // Opening the list always clears startHidden, so the next start is not hidden.
        MiniApplication.startHidden = false;
        // The expanded width is the one saved by the resize handles, or defaultWidth when none has
        // been saved.
        windowParams.width = prefs.getInt("width_land", defaultWidth);
        listLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        // expanded decides, in handler cases 1 and 16, whether a new item scrolls the open list or
        // updates the badge instead.
        expanded = true;
        adapter.notifyDataSetChanged();
        // The list is refreshed and scrolled to index 0 before the window is updated, so the
        // newest inserted item is in view when the list appears.
        notiRecyclerView.scrollToPosition(0);
        updateWindowLayout();
        analyticsTracker.setScreenName("miniView");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The circular reveal only runs on API 21 and above, and only when animate is true. Its
        // radius grows from 0 to the list width over 250 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animate) {
            try {
                // The reveal is centred on the list, and its radius grows to the list's width. A
                // 600 by 500 px list reveals from (300, 250) out to a radius of 600.
                // createCircularReveal throws IllegalStateException for a view that is not
                // attached, and that case is caught.
                final Animator anim =
                        ViewAnimationUtils.createCircularReveal(listLayout, listLayout.getWidth() / 2,
                                listLayout.getHeight() / 2, 0, listLayout.getWidth());
                anim.setInterpolator(new AccelerateInterpolator(1f));
                anim.setDuration(250);
                anim.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the notification list.
     */
    public void hideNotiList(final boolean isAutoHidden) {
        // Glide's memory cache is cleared each time the list collapses.
        Glide.get(app).clearMemory();
        if (windowParams != null) {
            // Collapsing returns the window to WRAP_CONTENT, so only the title and icon take up
            // space.
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            listLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            expanded = false;
            // Width has just been set to WRAP_CONTENT, so the list's own width, not yet laid out
            // again, gives its middle.
            if (moved) {
                final DisplayMetrics metrics = new DisplayMetrics();
                final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                final int width = metrics.widthPixels;
                // Worked case: on a 1080 px screen with x at 700 and a view width of 120, 700 + 60
                // = 760 is more than 540, so x becomes 1080. With x at 200 it becomes 0.
                if (windowParams.x + (notiView.getWidth() / 2) > width / 2) {
                    windowParams.x = width;
                } else {
                    windowParams.x = 0;
                }
                moved = false;
            }
            updateWindowLayout();
            // Collapsing marks every item read. Handler case 2 recounts unread items from this
            // state.
            for (final NotificationItem item : adapter.items) {
                item.setUnread(false);
            }
            badgeText.setAnimation(null);
            // Only an auto-hide hides the whole overlay and sets autoHidden. onDestroy turns
            // autoHidden into startHidden for the next instance.
            if (isAutoHidden) {
                autoHidden = true;
                notiView.setVisibility(View.GONE);
            } else {
                autoHidden = false;
            }
        }
        if (null != itemListener) {
            itemListener.reset();
        }
        // Each collapse is reported to analytics as a view of the icon screen.
        analyticsTracker.setScreenName("iconView");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final long curTime = System.currentTimeMillis();
            sensorX = event.values[0];
            sensorY = event.values[1];
            sensorZ = event.values[2];
            final long diffTime = curTime - lastSensorTime;
            // Readings are only compared once more than 100 ms have passed since the last compared
            // one. The prev values are updated only on those compared readings.
            if (diffTime > 100) {
                lastSensorTime = curTime;
                sensorX = event.values[0];
                sensorY = event.values[1];
                sensorZ = event.values[2];
                // Speed is the change in the sum of the three axes, divided by the elapsed
                // milliseconds and multiplied by 10000. A change of 15 over 150 ms gives 1000,
                // which counts as a shake. A change of 10 over 200 ms gives 500, which does not.
                shakeSpeed =
                        Math.abs((sensorX + sensorY + sensorZ) - prevX - prevY - prevZ) / diffTime * 10000;
                if (shakeSpeed > 800f) {
                    // A second shake within 500 ms of the last one is ignored. The previous values
                    // are still updated before returning, so the next comparison starts from this
                    // reading.
                    if (curTime - lastShakeTime < 500) {
                        prevX = event.values[0];
                        prevY = event.values[1];
                        prevZ = event.values[2];
                        return;
                    }
                    // With shakeOpen on, a shake reveals the overlay, including one that was
                    // hidden by auto-hide or by the hide button.
                    if (prefs.getBoolean("shakeOpen", false)) {
                        notiView.setVisibility(View.VISIBLE);
                    }
                    lastShakeTime = curTime;
                    // These steps are the same as in VolumeKeyReceiver, except that a long toast
                    // is shown instead of a short one.
                    if (MiniApplication.overlapMode) {
                        windowParams.flags =
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        Toaster.showCustomToast(app, getString(R.string.overlap_mode_off), Toast.LENGTH_LONG);
                        headerLayout.setVisibility(View.VISIBLE);
                        footerLayout.setVisibility(View.VISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round);
                        windowParams.alpha = prefs.getInt("alpha", 100) / 100f;
                        alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                        updateWindowLayout();
                        MiniApplication.overlapMode = false;
                        adapter.notifyDataSetChanged();
                    }
                }
                prevX = event.values[0];
                prevY = event.values[1];
                prevZ = event.values[2];
            }
        }
    }

    /* (non-Javadoc)
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Refresh the notification icon image.
     */
    private void refreshIcon() {
        Drawable icon;
        // ShowIconType defaults to 0. Values other than 0, 1 and 2 leave the icon unchanged.
        switch (prefs.getInt("ShowIconType", 0)) {
            case 0: {
                // Type 0 shows the large icon of the item at index 0. With no items it shows the
                // launcher icon.
                if (iconView != null && adapter.getItemCount() > 0 && adapter.items != null
                        && adapter.items.size() > 0) {
                    icon = adapter.items.get(0).getLargeIcon();
                    iconView.setImageDrawable(icon);
                } else {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                }
                break;
            }
            case 1: {
                try {
                    // Type 1 shows the app icon for the package of the item at index 0. An empty
                    // list leaves the icon as it was, and an unknown package is only logged.
                    if (adapter.items != null && adapter.items.size() > 0) {
                        icon =
                                packageManager.getApplicationIcon(adapter.items.get(0).getPackageName());
                        iconView.setImageDrawable(icon);
                    }
                }
                catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                // Type 2 loads the saved custom image path through Glide, and uses the launcher
                // icon when no path is saved.
                final String path = prefs.getString("customIconPath", "");

                if (!"".equals(path)) {
                    Glide.with(app).load(path).placeholder(0).into(iconView);
                } else {
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                }
                break;
            }
        }
    }

    /**
     * Calculates the display pixel.
     *
     * @param dp the dp value.
     * @return int The pixel.
     */
    private int dpToPx(final int dp) {
        // Multiplies dp by the display density and truncates toward zero. 35 dp at a density of
        // 2.75 is 96.25, which becomes 96 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());

    }

    /**
     * Creates the window params.
     */
    private void createWindowParams(final boolean systemOverlay) {
        // systemOverlay selects TYPE_SYSTEM_OVERLAY. initViews passes false, so the window type
        // there comes from the wm_type_phone preference.
        if (systemOverlay) {
            windowParams =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        else if (prefs.getBoolean("wm_type_phone", true)) {
            // wm_type_phone defaults to true, which gives a TYPE_PHONE window without the
            // translucent-navigation flag. Turning it off gives TYPE_SYSTEM_ERROR with the same
            // three flags as the other branches.
            windowParams =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        }
        else {
            windowParams =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Checks whether the overlay may be drawn.
     */
    private boolean canDrawOverlays(final Context context) {
        // Below API 21 the overlay is always treated as allowed, and no check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            // Settings.canDrawOverlays does not exist on API 21 and 22. Calling it there throws
            // NoSuchMethodError, which moves the check to the reflection path.
            return Settings.canDrawOverlays(context);
        }
        catch (final NoSuchMethodError e) {
            return checkOverlayOp(context);
        }
    }

    /**
     * Checks the overlay app-op through reflection.
     */
    private boolean checkOverlayOp(final Context context) {
        try {
            final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is found by reflection and called with a numeric op code, the calling uid
            // and this app's package name. Only MODE_ALLOWED returns true. Any other mode, or any
            // exception, returns false.
            final Method method =
                    AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            final Integer result =
                    (Integer) method.invoke(manager, 24, Binder.getCallingUid(), "com.dorteto.minialimi");
            return result == AppOpsManager.MODE_ALLOWED;
        }
        catch (final Exception e) {
            return false;
        }
    }

    /**
     * The Touch listener for title.
     */
    private View.OnTouchListener titleTouchListener = new View.OnTouchListener() {
        // Handles the collapsed title. A touch with little movement opens the list, and a longer
        // drag moves the window and saves its position.
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Screen bounds and the starting touch and window positions are captured on
                    // each press. Every later move event is measured from this press.
                    updateScreenBounds();
                    totalDragX = 0;
                    totalDragY = 0;
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // A tap is a gesture whose accumulated drag stayed within tapSlop on both
                    // axes. A tap shows the resize handle on the side facing the centre: with maxX
                    // at 1000 and x at 700, which is more than 500, the left handle is shown.
                    if (totalDragX <= tapSlop && totalDragY <= tapSlop) {
                        if (windowParams.x > (maxX / 2)) {
                            resizeLeftButton.setVisibility(View.VISIBLE);
                            resizeRightButton.setVisibility(View.GONE);
                        } else {
                            resizeLeftButton.setVisibility(View.GONE);
                            resizeRightButton.setVisibility(View.VISIBLE);
                        }
                        // Opening the list clears the unread count and hides the badge, before
                        // showNotiList marks the list expanded.
                        MiniApplication.unreadCount = 0;
                        badgeText.setText("0");
                        badgeText.setVisibility(View.GONE);
                        showNotiList(true);
                    } else {
                        // With magneticEffect on, a release after a drag snaps to the nearer edge
                        // using maxX from the press. Without it, the window stays where it was
                        // dropped. Either way the position is saved.
                        if (prefs.getBoolean("magneticEffect", false)) {
                            if (windowParams.x > (maxX / 2)) {
                                windowParams.x = maxX;
                            } else {
                                windowParams.x = 0;
                            }
                        }
                        updateWindowLayout();
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("x", windowParams.x);
                        editor.putInt("y", windowParams.y);
                        editor.commit();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Each move measures the offset from the press, not from the previous move,
                    // and adds its absolute value to the running totals. Offsets of 30, 40 and 40
                    // px give a total of 110, so the window starts following once tapSlop is 100
                    // px or less.
                    final int lastDiffX = (int) (event.getRawX() - touchStartX);
                    final int lastDiffY = (int) (event.getRawY() - touchStartY);
                    totalDragX += Math.abs(lastDiffX);
                    totalDragY += Math.abs(lastDiffY);
                    if (totalDragX > tapSlop || totalDragY > tapSlop) {
                        windowParams.x = startWindowX + lastDiffX;
                        windowParams.y = startWindowY + lastDiffY;
                        updateWindowLayout();
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Moves the window with every move event and sets moved, which hideNotiList uses to snap the
     * window to an edge. On release it snaps to the left or right edge and saves the position.
     */
    private View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    updateScreenBounds();
                    totalDragX = 0;
                    totalDragY = 0;
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    startWindowX = windowParams.x;
                    startWindowY = windowParams.y;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    final SharedPreferences.Editor editor = prefs.edit();
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    int width = metrics.widthPixels;
                    // Uses the window's centre. On a 1080 px screen with a 400 px wide window at x
                    // 500, 500 + 200 = 700 is more than 540, so x becomes 680. The x saved for
                    // this side is the screen width, 1080.
                    if (windowParams.x + (windowParams.width / 2) > width / 2) {
                        windowParams.x = width - windowParams.width;
                        editor.putInt("x", width);
                        editor.putInt("y", windowParams.y);
                    } else {
                        windowParams.x = 0;
                        editor.putInt("x", 0);
                        editor.putInt("y", windowParams.y);
                    }
                    updateWindowLayout();
                    editor.commit();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // moved stays set until hideNotiList consumes it with an edge snap.
                    moved = true;
                    final int lastDiffX = (int) (event.getRawX() - touchStartX);
                    final int lastDiffY = (int) (event.getRawY() - touchStartY);
                    totalDragX += Math.abs(lastDiffX);
                    totalDragY += Math.abs(lastDiffY);
                    int x = startWindowX + lastDiffX;
                    int y = startWindowY + lastDiffY;
                    windowParams.x = x;
                    windowParams.y = y;
                    updateWindowLayout();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * tapSlop is 0 until initViews sets it to 50 dp in pixels.
     */
    private int tapSlop = 0;
    /**
     * Guards the Handler and the teardown in onDestroy. It is set once, as the last step of the
     * setup in initViews.
     */
    private boolean ready = false;
    /**
     * Filled in initViews and read by showNotiList when width_land has not been saved.
     */
    private int defaultWidth = 0;

    /**
     * Set by dragTouchListener during a move and cleared by hideNotiList after it snaps the
     * window.
     */
    private boolean moved = false;
    /**
     * Set by the hide button. While it is set, handler case 1 does not reveal the list or the
     * overlay.
     */
    private boolean tempHidden = false;

    /**
     * The resize left listener.
     */
    private View.OnTouchListener resizeLeftListener = new View.OnTouchListener() {
        // Each resize gesture captures its starting touch, width, list height and the list's
        // layout params on the press, and every move is measured from them.
        private float touchDownX;
        private float touchDownY;

        private int startWidth;
        private int startListHeight;
        private ViewGroup.LayoutParams listLayoutParams;

        DisplayMetrics displayMetrics = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    updateScreenBounds();
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    // The starting width is windowParams.width, which showNotiList set from
                    // width_land or defaultWidth when the list opened.
                    startWidth = windowParams.width;
                    startListHeight = notiRecyclerView.getHeight();
                    final RecyclerView gv = (RecyclerView) notiView.findViewById(R.id.noti_list);
                    listLayoutParams = gv.getLayoutParams();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                    if (resizeEnabled) {
                        // While resizing, the list contents are hidden and the background turns
                        // red. Both are restored on release.
                        listChildLayout.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    updateWindowLayout();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Toaster.cancelToast();
                    final SharedPreferences.Editor pEditor = prefs.edit();
                    // Saves the dragged list height and window width. showNotiList and initViews
                    // read them back as width_land and height_land.
                    pEditor.putInt("height_land", listLayoutParams.height);
                    pEditor.putInt("width_land", windowParams.width);
                    if (resizeEnabled) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listChildLayout.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams lp = notiRecyclerView.getLayoutParams();
                        DisplayMetrics dm = new DisplayMetrics();
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                        int ch = notiRecyclerView.getHeight();
                        // The list is shortened to leave 85 dp of the screen height free. With a
                        // 1080 px screen, 170 px for 85 dp and a 1000 px list, 1080 is less than
                        // 1170, so the height becomes 910, and that value replaces the height
                        // saved above.
                        if (dm.heightPixels < ch + app.dpToPx(85)) {
                            lp.height = dm.heightPixels - app.dpToPx(85);
                            notiRecyclerView.setLayoutParams(lp);
                            notiRecyclerView.requestLayout();
                            pEditor.putInt("height_land", lp.height);
                        }
                        updateWindowLayout();
                    }
                    pEditor.commit();
                    // The seek bar is set back from the saved alpha after each resize.
                    alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int dragX = (int) (event.getRawX() - touchDownX);
                    int dragY = (int) (event.getRawY() - touchDownY);
                    // The left handle widens the window as the finger moves left. A start of 600
                    // px and a drag of -100 gives 700. A width at or below minWidth is ignored, so
                    // both the height and the width keep their last accepted values.
                    int resizedWidth = startWidth - dragX;
                    if (resizedWidth > minWidth) {
                        // The list height follows the vertical drag with no limit during the move.
                        // The limit is applied only on release.
                        listLayoutParams.height = startListHeight + dragY;
                        windowParams.width = resizedWidth;
                        updateWindowLayout();
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * The resize right listener.
     */
    private View.OnTouchListener resizeRightListener = new View.OnTouchListener() {
        // Same per-gesture state as the left handle. Only the direction of the width change
        // differs.
        private float touchDownX;
        private float touchDownY;

        private int startWidth;
        private int startListHeight;
        private ViewGroup.LayoutParams listLayoutParams;

        DisplayMetrics displayMetrics = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    updateScreenBounds();
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    startWidth = windowParams.width;
                    startListHeight = notiRecyclerView.getHeight();
                    final RecyclerView gv = (RecyclerView) notiView.findViewById(R.id.noti_list);
                    listLayoutParams = gv.getLayoutParams();
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                    if (resizeEnabled) {
                        listChildLayout.setVisibility(View.INVISIBLE);
                        listLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    updateWindowLayout();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    Toaster.cancelToast();
                    final SharedPreferences.Editor pEditor = prefs.edit();
                    pEditor.putInt("height_land", listLayoutParams.height);
                    pEditor.putInt("width_land", windowParams.width);
                    if (resizeEnabled) {
                        listLayout.setBackgroundResource(R.drawable.round);
                        listChildLayout.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams lp = notiRecyclerView.getLayoutParams();
                        DisplayMetrics dm = new DisplayMetrics();
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                        int ch = notiRecyclerView.getHeight();
                        if (dm.heightPixels < ch + app.dpToPx(85)) {
                            lp.height = dm.heightPixels - app.dpToPx(85);
                            notiRecyclerView.setLayoutParams(lp);
                            notiRecyclerView.requestLayout();
                            pEditor.putInt("height_land", lp.height);
                        }
                        updateWindowLayout();
                    }
                    pEditor.commit();
                    alphaSeekBar.setProgress(prefs.getInt("alpha", 100));
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int dragX = (int) (event.getRawX() - touchDownX);
                    int dragY = (int) (event.getRawY() - touchDownY);
                    // The right handle widens the window as the finger moves right. A start of 600
                    // px and a drag of +100 gives 700. With minWidth at 300, a drag of -350 gives
                    // 250, which is rejected.
                    int resizedWidth = startWidth + dragX;
                    if (resizedWidth > minWidth) {
                        listLayoutParams.height = startListHeight + dragY;
                        windowParams.width = resizedWidth;
                        updateWindowLayout();
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Receive message event.
     * @param event the bus event
     */
    @Subscribe
    public void onBusEvent(final BusEvent event) {
        // Receives events from the app's event bus. Type 13 resizes the icon directly, type 1
        // inserts the event's item into the list first, and every type except 13 ends up as a
        // Handler message with the same code.
        if (null == event) {
            return;
        }
        switch (event.getType()) {
            case 13: { // Icon size changed
                final int upValue = event.getValue();
                // Only a positive size is applied. For 48 dp, the badge text size is dpToPx(48 /
                // 12 = 4) and the badge box is dpToPx(16).
                if (upValue > 0 && null != notiView) {
                    if (null != iconView) {
                        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                        layoutParams.height = dpToPx(upValue);
                        layoutParams.width = dpToPx(upValue);
                        iconView.setLayoutParams(layoutParams);
                        if (null != badgeText) {
                            int tSize = upValue / 12;
                            badgeText.setTextSize(dpToPx(tSize));
                            layoutParams = badgeText.getLayoutParams();
                            layoutParams.height = dpToPx(upValue / 3);
                            layoutParams.width = dpToPx(upValue / 3);
                            badgeText.setLayoutParams(layoutParams);
                        }
                    }
                }
                break;
            }
            case 1: { // Notification added
                // A new notification clears startHidden, so a shutdown after it starts visible
                // unless the overlay is auto-hidden again.
                MiniApplication.startHidden = false;
                // The item is not added when the overlay was never built, because adapter is still
                // null.
                if (null == adapter || null == adapter.items || null == handler || null == event.getItem()) {
                    return;
                }
                // The list is capped at 20. With 20 items, the one at the end is removed before
                // the new one goes to index 0, so the size stays 20.
                if (adapter.items.size() >= 20) {
                    adapter.items.remove(adapter.items.size() - 1);
                }
                if (null != event.getItem()) {
                    adapter.items.add(0, event.getItem());
                }
                // Type 1 becomes Handler case 1, which updates the badge or scrolls the open list.
                handler.sendMessage(handler.obtainMessage(event.getType()));
                break;
            }
            default: {
                if (null != handler) {
                    // Other types become Handler messages with the same code, for example 2 to
                    // mark everything read or 9 to hide the overlay. Codes with no matching case
                    // are ignored.
                    handler.sendMessage(handler.obtainMessage(event.getType()));
                }
                break;
            }
        }
    }

    /**
     * Updates the window layout.
     */
    public void updateWindowLayout() {
        // Every change to windowParams elsewhere in this class goes through this method. An
        // IllegalArgumentException from the window manager, as thrown for a view that is not
        // attached, is swallowed.
        if (null != windowManager) {
            try {
                windowManager.updateViewLayout(notiView, windowParams);
            } catch (IllegalArgumentException e) {
                // Nothing to do here
            }
        }
    }

}
