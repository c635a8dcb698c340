/*
 * Exercises the floating icon and list services in portrait and landscape: unread badge, row
 * rendering, taps and replies, settings events, dragging and resizing, hiding, screen on and off,
 * and row recycling. Messages reach the list either from the store through stored(), or from a
 * NotificationService built by capture(), whose onNotificationPosted posts on the bus the overlays
 * subscribe to. Settings changes arrive as BusEvents with numeric types through event(). Started
 * and stopped services and activities are read back from Robolectric's application shadow. Every
 * built controller goes into services so tearDown destroys it.
 */
package com.dorteto.minialimi.notiservice;

import static com.dorteto.minialimi.notiservice.Overlays.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.activities.ConversationActivity;
import com.dorteto.minialimi.activities.NeedInstallActivity;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The floating icon and list (NotificationUI, NotificationUILand). */
@RunWith(RobolectricTestRunner.class)
public class FloatingListTest {
    private MessageStore store;
    /**
     * Controllers in build order; tests rely on positions (get(0) portrait, get(1) landscape) and
     * remove the ones they destroy themselves.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services) {
            c.destroy();
        }
        MiniApplication.unreadCount = 0;
        MiniApplication.startHidden = false;
    }

    private View start(Class<? extends Service> cls) {
        services.add(Robolectric.buildService(cls).create());
        idle();
        return last();
    }

    private long stored() {
        // The returned id is what ConversationActivity intents carry as the group id for "room"; a
        // group created after it gets the next id, as the reply check with room + 1 shows.
        return store.saveMessage("Kim", "hello", "PM 01:00", false, "com.kakao.talk", "", "", 1000, "room", 1, "", false);
    }

    /** The capture service, as the system binds it. */
    private NotificationService capture() {
        // The flag is committed before create so the service sees it when it is created.
        prefs().edit().putBoolean("isFirstServiceStart", true).commit();
        ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class).create();
        // Recorded so tearDown destroys the capture service along with the overlays.
        services.add(c);
        return c.get();
    }

    /** A messenger notification that the capture service takes in; it opens the chat by broadcast. */
    private static StatusBarNotification messenger(String sender, String text, String group) {
        // The content intent is a broadcast with action open.chat, so a row tap that fires it can
        // be found among the sent broadcasts.
        Notification n = new Notification.Builder(app(), "c").setContentIntent(
                        PendingIntent.getBroadcast(app(), 0, new Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))).build();
        n.extras.putString("android.title", sender);
        n.extras.putString("android.text", text);
        n.extras.putString("android.summaryText", group);
        // Unlike sbn() in NotificationServiceTest, every call uses id 1 and post time 0.
        return new StatusBarNotification("com.kakao.talk", "com.kakao.talk", 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0);
    }

    /**
     * The settings event goes straight onto the bus, bypassing the settings screen, and is idled
     * so the overlays have applied it before the caller asserts.
     */
    private static void event(int type, int value) {
        BusEvent e = new BusEvent();
        e.setType(type);
        e.setValue(value);
        EventBus.getInstance().post(e);
        idle();
    }

    /** Short names of the services stopped since the last call. */
    private static Set<String> stopped() {
        Set<String> names = new HashSet<>();
        Intent i;
        // Drains Robolectric's stopped-service queue, so each call returns only the stops since
        // the previous call. The short class name loses its package part, e.g.
        // .notiservice.NotificationUI becomes NotificationUI.
        while ((i = shadowOf(app()).getNextStoppedService()) != null) {
            names.add(i.getComponent().getShortClassName().replace(".notiservice.", ""));
        }
        return names;
    }

    @Test
    public void iconCountsNewMessagesListOpensConversationAndReply() {
        long room = stored();
        View root = start(NotificationUI.class);
        // With no unread messages the badge is hidden rather than showing 0.
        assertEquals(View.GONE, root.findViewById(R.id.tv_msgcount).getVisibility());
        // A message in the new group room2 arrives through the capture service and raises the
        // unread count to 1.
        capture().onNotificationPosted(messenger("Lee", "new one", "room2"));
        idle();
        assertEquals("1", text(root, R.id.tv_msgcount));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_msgcount).getVisibility());

        tap(root.findViewById(R.id.noti_title_layout));
        // Opening the list hides the badge; rows are newest first, the posted Lee-room2 above the
        // stored Kim-room.
        assertEquals(View.GONE, root.findViewById(R.id.tv_msgcount).getVisibility());
        assertEquals("Lee-room2|new one;Kim-room|hello;", rows(root));

        // Row 1 is the stored message; pressing it opens ConversationActivity for its group with
        // fromService set, and the list closes.
        pressRow(root, 1, true);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(room, open.getIntExtra("groupid", -1));
        assertEquals("room", open.getStringExtra("groupname"));
        assertEquals("com.kakao.talk", open.getStringExtra("packagename"));
        assertTrue(open.getBooleanExtra("fromService", false));
        assertEquals(View.GONE, root.findViewById(R.id.noti_list_layout).getVisibility());

        // Reply needs the wear app installed; without it the reply button opens
        // NeedInstallActivity, as the row-tap test shows.
        installWear();
        tap(root.findViewById(R.id.noti_title_layout));
        // The reply button answers the newest row, so its extras name Lee and room2.
        click(root, R.id.bt_reply);
        Intent reply = started(SendService.class);
        assertEquals("Lee", reply.getStringExtra("title"));
        // room2 was created after room, so its group id is the next one: if room got 7, room2 gets
        // 8.
        assertEquals(room + 1, reply.getIntExtra("groupId", 0));
        assertEquals("room2", reply.getStringExtra("groupName"));
        assertEquals("com.kakao.talk", reply.getStringExtra("packageName"));
    }

    @Test
    public void bothOrientationsShowStoredAndPostedMessagesAlikeAndHandOverOnRotation() {
        stored();
        View portrait = start(NotificationUI.class);
        // Both orientations run at once and both subscribe to the bus, so the single post below
        // reaches both lists.
        View landscape = start(NotificationUILand.class);
        capture().onNotificationPosted(messenger("Lee", "new one", "room2"));
        idle();
        for (View root : Arrays.asList(portrait, landscape)) {
            tap(root.findViewById(R.id.noti_title_layout));
            assertEquals("Lee-room2|new one;Kim-room|hello;", rows(root));
        }

        Configuration config = new Configuration(app().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The portrait service given a landscape configuration starts NotificationUILand and stops
        // itself; the landscape service does the reverse below.
        services.get(0).get().onConfigurationChanged(config);
        assertNotNull(started(NotificationUILand.class));
        assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        services.get(1).get().onConfigurationChanged(config);
        assertNotNull(started(NotificationUI.class));
        assertTrue(shadowOf(services.get(1).get()).isStoppedBySelf());
    }

    @Test
    public void settingsEventsSetIconSizeEdgeColourAndIconInBothOrientations() {
        // magneticEffect is on so that event type 12 snaps the stored x to the screen edge.
        prefs().edit().putBoolean("magneticEffect", true).putInt("color", Color.RED).commit();
        stored();
        for (Class<? extends Service> cls : Arrays.asList(NotificationUI.class, NotificationUILand.class)) {
            // x and ShowIconType are reset on each pass because the previous class's events
            // changed them.
            prefs().edit().putInt("x", 200).putInt("ShowIconType", 0).commit();
            View root = start(cls);
            ImageView icon = root.findViewById(R.id.iv_round_icon);

            event(12, 0);
            // The snapped x is the screen width less dp(35), the right edge, from a starting x of
            // 200 in either orientation.
            int edge = app().getResources().getDisplayMetrics().widthPixels - dp(35);
            assertEquals(cls.getSimpleName(), edge, prefs().getInt("x", -1));

            // Event 13 carries the size 60: the icon becomes dp(60) wide and the count badge
            // dp(20).
            event(13, 60);
            assertEquals(dp(60), icon.getLayoutParams().width);
            assertEquals(dp(20), root.findViewById(R.id.tv_msgcount).getLayoutParams().width);

            // ShowIconType 0 sets no drawable; event 11 makes the service read the preference
            // again, and type 2 shows the launcher icon.
            assertNull(icon.getDrawable());
            prefs().edit().putInt("ShowIconType", 2).commit();
            event(11, -1);
            assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

            tap(root.findViewById(R.id.noti_title_layout));
            // The colour is read when event 10 arrives, so changing it first repaints rows already
            // on screen.
            prefs().edit().putInt("color", Color.BLUE).commit();
            event(10, 0);
            idle();
            RecyclerView list = root.findViewById(R.id.noti_list);
            View row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_layout);
            assertEquals(Color.BLUE, ((ColorDrawable) row.getBackground()).getColor());
            // Index 0 is this pass's service, the only controller in the list here since capture()
            // isn't used.
            services.remove(0).destroy();
        }
    }

    @Test
    public void dragSnapsToTheEdgeResizeIsStoredResetShrinksAndHideKeepsTheIconAway() {
        prefs().edit().putBoolean("magneticEffect", true).commit();
        stored();
        View root = start(NotificationUI.class);
        View title = root.findViewById(R.id.noti_title_layout);
        // A 200px drag right with magneticEffect on snaps x to the right edge, while y keeps the
        // dragged 10.
        touch(title, MotionEvent.ACTION_DOWN, 0, 0);
        touch(title, MotionEvent.ACTION_MOVE, 200, 10);
        touch(title, MotionEvent.ACTION_UP, 200, 10);
        assertEquals(app().getResources().getDisplayMetrics().widthPixels - dp(35), prefs().getInt("x", -1));
        assertEquals(10, prefs().getInt("y", -1));

        tap(title);
        int width = root.getLayoutParams().width;
        assertEquals(dp(250), width);
        // at the right edge the handle is on the left: dragging it left widens the list
        assertEquals(View.GONE, root.findViewById(R.id.bt_resize_right).getVisibility());
        View handle = root.findViewById(R.id.bt_resize_left);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // Moving the left handle from x 100 to 60 adds 40 to the width, which is both applied to
        // the view and saved under width.
        touch(handle, MotionEvent.ACTION_DOWN, 100, 0);
        touch(handle, MotionEvent.ACTION_MOVE, 60, 30);
        touch(handle, MotionEvent.ACTION_UP, 60, 30);
        assertEquals(width + 40, root.getLayoutParams().width);
        assertEquals(width + 40, prefs().getInt("width", 0));

        // Reset sets the width and the list height to dp(200) for this display only: closing and
        // reopening brings back the saved width + 40.
        click(root, R.id.bt_reset);
        assertEquals(dp(200), root.getLayoutParams().width);
        assertEquals(dp(200), root.findViewById(R.id.noti_list).getLayoutParams().height);
        click(root, R.id.bt_close);
        tap(title);
        assertEquals(width + 40, root.getLayoutParams().width);

        // Hide keeps the overlay gone even when a new message arrives, while the badge count still
        // updates underneath.
        click(root, R.id.bt_hide);
        assertEquals(View.GONE, root.getVisibility());
        assertEquals(app().getString(R.string.temp_hide), toast());
        capture().onNotificationPosted(messenger("Lee", "new one", "room2"));
        idle();
        assertEquals(View.GONE, root.getVisibility());
        assertEquals("1", text(root, R.id.tv_msgcount));
    }

    @Test
    public void screenOffStopsTheOverlaysCountsWhatArrivesAndScreenOnBringsBackTheOneForTheOrientation() {
        NotificationService capture = capture();
        // Clears whatever creating the capture service stopped or started, so later checks see
        // only what the broadcasts cause.
        stopped();
        shadowOf(app()).clearStartedServices();

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off stops every overlay service plus SendService, whether or not each was
        // running.
        assertEquals(new HashSet<>(Arrays.asList("NotificationUI", "NotificationUILand", "NotificationUIInternet",
                "NotificationUIInternetLand", "SendService")), stopped());
        // Posted while the screen is off: counted, not shown.
        capture.onNotificationPosted(messenger("Lee", "while off", "room2"));

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen on in portrait stops the landscape list and starts NotificationUI; the test then
        // builds that service from the started intent.
        assertEquals(Collections.singleton("NotificationUILand"), stopped());
        Intent on = shadowOf(app()).getNextStartedService();
        assertEquals(NotificationUI.class.getName(), on.getComponent().getClassName());
        services.add(Robolectric.buildService(NotificationUI.class, on).create());
        idle();
        View root = last();
        // The restarted list shows the count of the message that arrived while the screen was off.
        assertEquals("1", text(root, R.id.tv_msgcount));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_msgcount).getVisibility());

        // With the count preset to 99, one more message leaves the badge text at 99 here rather
        // than showing 100.
        MiniApplication.unreadCount = 99;
        capture.onNotificationPosted(messenger("Lee", "one hundred", "room2"));
        idle();
        assertEquals("99", text(root, R.id.tv_msgcount));
        // A removal hides the badge altogether, even from 99.
        capture.onNotificationRemoved(messenger("Lee", "one hundred", "room2"));
        idle();
        assertEquals(View.GONE, root.findViewById(R.id.tv_msgcount).getVisibility());

        shadowOf(app()).clearStartedServices();
        // Switching the qualifiers to landscape makes the next screen-on start NotificationUILand
        // and stop the portrait list.
        RuntimeEnvironment.setQualifiers("land");
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(NotificationUILand.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(Collections.singleton("NotificationUI"), stopped());
    }

    @Test
    public void aRowRecycledForAnAppWithoutIconShowsNoOtherAppsIcon() {
        // Another package's message is saved first, so the newer message from stored() is row 0
        // and this one row 1; only stored()'s package is given an app icon.
        store.saveMessage("Lee", "hi", "PM 01:00", false, "jp.naver.line.android", "", "", 500, "team", 1, "", false);
        stored();
        shadowOf(app().getPackageManager()).setApplicationIcon("com.kakao.talk", new ColorDrawable(Color.RED));
        View root = start(NotificationUI.class);
        tap(root.findViewById(R.id.noti_title_layout));
        RecyclerView list = root.findViewById(R.id.noti_list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ImageView appIcon = row.itemView.findViewById(R.id.tv_app);
        assertNotNull(appIcon.getDrawable());
        // Binding row 0's holder to position 1 must clear the icon, or the recycled view would
        // keep showing the other app's icon.
        list.getAdapter().onBindViewHolder(row, 1);
        assertNull(appIcon.getDrawable());
    }

    @Test
    public void rowTapOpensTheMessengerAndReplyNeedsWearAndAStoredNotification() {
        stored();
        View root = start(NotificationUI.class);
        capture().onNotificationPosted(messenger("Lee", "new one", "room2"));
        View title = root.findViewById(R.id.noti_title_layout);

        tap(title);
        // Row 0 is the posted message, whose content intent fires the open.chat broadcast; row 1
        // is only stored, and launching from it fails with a toast.
        pressRow(root, 0, false);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "open.chat".equals(i.getAction())));
        assertEquals(View.GONE, root.findViewById(R.id.noti_list_layout).getVisibility());
        tap(title);
        pressRow(root, 1, false);
        assertEquals(app().getString(R.string.launch_app_fail), toast());

        // Without the wear app, reply opens NeedInstallActivity instead of sending.
        click(root, R.id.bt_reply);
        assertEquals(NeedInstallActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        installWear();
        // Swiping the stored row can't reply (reply_disable toast, no SendService), while swiping
        // the posted row starts SendService for room2.
        swipeRow(root, 1);
        assertEquals(app().getString(R.string.reply_disable), toast());
        assertNull(started(SendService.class));
        swipeRow(root, 0);
        assertEquals("room2", started(SendService.class).getStringExtra("groupName"));
    }

    private static void swipeRow(View root, int position) {
        RecyclerView rv = root.findViewById(R.id.noti_list);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        // Touches land on the row's vertical centre so the RecyclerView routes the gesture to that
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, 10, y);
        // A small first move gets past the touch slop, then the drag runs nearly the full row
        // width so it counts as a swipe.
        touch(rv, MotionEvent.ACTION_MOVE, 60, y);
        touch(rv, MotionEvent.ACTION_MOVE, row.getWidth() - 5, y);
        touch(rv, MotionEvent.ACTION_UP, row.getWidth() - 5, y);
        idle();
    }
}
