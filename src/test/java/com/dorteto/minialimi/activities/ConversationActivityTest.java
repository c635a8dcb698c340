/*
 * Opens ConversationActivity on a room saved in a fresh store and checks the list adapter's items,
 * their view types, the replies and the dialogs. A room is named by the id that saveMessage
 * returns, which the tests keep in room and pass as the groupid extra. Replies are observed as the
 * last broadcast sent: replyableNotification gives the application a notification with a wearable
 * reply action, and lastReply reads the RemoteInput result back out of that broadcast. Background
 * loads run inline by default; the paging tests switch to a collecting executor so they control
 * when a page arrives.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.adapter.ConversationAdapter;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.utils.PhotoViewActivity;
import com.dorteto.minialimi.utils.PhotoViewPagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The conversation screen. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
    /**
     * The package of every saved message and of the intent's packagename extra.
     */
    static final String KAKAO = "com.kakao.talk";
    private MessageStore store;
    private MiniApplication app;
    /**
     * Kept so tearDown can take the activity down; it stays null when a test never opens one.
     */
    private ActivityController<ConversationActivity> conv;
    /**
     * Set from the first saved message's return value and used as the groupid when opening the
     * screen.
     */
    private int room;

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        app = (MiniApplication) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (conv != null) conv.pause().stop().destroy();
    }

    private int receive(String sender, String text, long date, String img) {
        // Every message saved here is incoming, in group "room", with time label "12:00"; only the
        // sender, text, date and image path vary.
        return (int) store.saveMessage(sender, text, "12:00", false, KAKAO, "", "", date, "room", 1, img, false);
    }

    static Intent room(int id, String name) {
        return new Intent().putExtra("groupid", id).putExtra("groupname", name).putExtra("packagename", KAKAO);
    }

    private ConversationActivity open() {
        conv = Robolectric.buildActivity(ConversationActivity.class, room(room, "room")).setup();
        // Idling lets loading results posted to the main looper reach the adapter before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return conv.get();
    }

    private ConversationAdapter adapter() {
        return (ConversationAdapter) ((RecyclerView) conv.get().findViewById(R.id.noti_list)).getAdapter();
    }

    /** The messenger's notification for "room", with a reply action the way wearables get it. */
    private void replyableNotification() {
        // The PendingIntent is mutable so that RemoteInput results can be filled into the intent
        // it sends.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(null, "reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build();
        Notification n = new Notification.Builder(app, "msg")
                .extend(new Notification.WearableExtender().addAction(action)).build();
        // Stored under the package plus "_room", which pairs it with the group name "room" used by
        // open.
        app.putNotification(KAKAO + "_room", new StatusBarNotification(KAKAO, KAKAO, 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0));
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        shadowOf(app.getPackageManager()).installPackage(wear);
    }

    private CharSequence lastReply() {
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        // Reads the "text" result from the most recent broadcast; this throws if nothing has been
        // broadcast.
        return RemoteInput.getResultsFromIntent(sent.get(sent.size() - 1)).getCharSequence("text");
    }

    @Test
    public void showsHistoryAndReplies() {
        room = receive("Kim", "hello", 1000, "");
        receive("Kim", "how are you", 2000, "");
        replyableNotification();
        ConversationActivity a = open();

        // Items are newest first, so index 0 holds the later of the two messages.
        assertEquals(2, adapter().items.size());
        assertEquals("how are you", adapter().items.get(0).getText());

        ((EditText) a.findViewById(R.id.etSend)).setText("fine");
        a.findViewById(R.id.btSend).performClick();
        assertEquals("fine", lastReply().toString());
        assertEquals("fine", adapter().items.get(0).getText());
        assertEquals(0, adapter().items.get(0).getViewType());
        assertEquals("me/fine", store.getLastMessage(room));
    }

    /** Clicks the shown view with this text (or its nearest clickable parent) under root. */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = null;
        // Keeps the last shown view whose whole text equals text, ignoring partial matches from
        // findViewsWithText.
        for (View f : found) if (f.isShown() && text.equals(((TextView) f).getText().toString())) v = f;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idles after the click so that dialogs and posted work settle before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int[] types() {
        int[] t = new int[adapter().items.size()];
        for (int i = 0; i < t.length; i++) t[i] = adapter().items.get(i).getViewType();
        return t;
    }

    @Test
    public void sameSenderRunsTakeTheContinuationTypes() {
        room = receive("Kim", "a", 1000, "");
        receive("Kim", "사진", 2000, "/sdcard/p.jpg");
        receive("Kim", "b", 3000, "");
        receive("Lee", "c", 4000, "");
        open();
        // newest first; of two neighbours from one sender in one minute, the newer one continues
        assertArrayEquals(new int[] { 1, 3, 4, 1 }, types());

        ChatMessage2 next = new ChatMessage2();
        next.setGroupId(room);
        next.setTitle("Lee");
        next.setText("d");
        next.setImagePath("");
        next.setTimestamp(5000);
        // This d is one second after c from the same sender, so it takes 3; the next post, 65
        // seconds later, starts a new run with 1, and the post to room + 1 is not added to this
        // list.
        EventBus.getInstance().post(next);
        next.setTimestamp(70000);
        EventBus.getInstance().post(next);
        next.setGroupId(room + 1);
        EventBus.getInstance().post(next);
        assertArrayEquals(new int[] { 1, 3, 1, 3, 4, 1 }, types());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // measure(0, 0) is unspecified in both directions; the layout then gives the list 480x800,
        // and the idle lets scroll callbacks and loads run.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receivedImagesSheetAndPhotoViewers() throws Exception {
        File photo = new File(app.getCacheDir(), "p1.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 4x4 PNG, so there is a file the decoder can read; "/missing.png" does not
            // exist.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        room = receive("Kim", "사진", 1000, photo.getPath());
        receive("Kim", "사진", 2000, "/missing.png");
        receive("Kim", "text", 3000, "");
        replyableNotification();
        ConversationActivity a = open();

        a.findViewById(R.id.btImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.received_images), ((TextView) a.findViewById(R.id.bottom_title)).getText().toString());
        RecyclerView grid = laidOut((RecyclerView) a.findViewById(R.id.gridView));
        // The sheet lists the two "사진" messages and not the text message.
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(1).performClick();
        Intent pager = shadowOf(a).getNextStartedActivity();
        // The paths are newest first, so child 1, the older photo, is at position 1.
        assertArrayEquals(new String[] { "/missing.png", photo.getPath() }, pager.getStringArrayExtra("filepath"));
        assertEquals(1, pager.getIntExtra("position", -1));
        // The pager activity is built from the intent; the first child of its content view is the
        // ViewPager, opened on the clicked page.
        ViewPager pages = (ViewPager) ((ViewGroup) Robolectric.buildActivity(PhotoViewPagerActivity.class, pager)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // back closes the sheet first
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // a tap on an image message opens the single viewer
        RecyclerView list = laidOut((RecyclerView) a.findViewById(R.id.noti_list));
        // The rows are newest first: text, the missing photo, then the readable photo as child 2.
        View row = list.getChildAt(2);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        // Down and up at the same point, 10 ms apart, make a tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent one = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(photo.getPath(), one.getStringExtra("filepath"));
        // A non-null drawable shows that the file was actually decoded.
        assertNotNull(((ImageView) Robolectric.buildActivity(PhotoViewActivity.class, one).setup().get()
                .findViewById(R.id.ivPhoto)).getDrawable());
    }

    @Test
    public void quickReplyMenuSendsTheChosenText() {
        room = receive("Kim", "hello", 1000, "");
        replyableNotification();
        // Sets the text of one quick reply slot; "그래" is not set here, so it comes from the menu's
        // own entries.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fast_reply_msg_3", "곧 갈게").commit();
        ConversationActivity a = open();
        View root = a.getWindow().getDecorView();

        // The menu is opened again before each choice.
        a.findViewById(R.id.boom).performClick();
        click(root, "곧 갈게");
        assertEquals("곧 갈게", lastReply().toString());
        a.findViewById(R.id.boom).performClick();
        click(root, "그래");
        assertEquals("그래", lastReply().toString());
        assertEquals("me/그래", store.getLastMessage(room));
    }

    @Test
    public void deletesTheRoomAndOpensTheMessenger() {
        room = receive("Kim", "hello", 1000, "");
        // A second room, which the deletion must leave alone.
        int other = (int) store.saveMessage("Lee", "x", "", false, KAKAO, "", "", 2000, "other", 1, "", false);
        ConversationActivity a = open();

        // without a notification the messenger's launcher screen opens
        ComponentName launcher = new ComponentName(KAKAO, KAKAO + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        a.findViewById(R.id.bt_move).performClick();
        // No notification was given for this room, so bt_move falls back to the messenger's
        // launcher activity.
        assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());

        a.findViewById(R.id.bt_remove).performClick();
        // Choosing cancel keeps both the room's messages and the screen.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.cancel));
        assertEquals("Kim/hello", store.getLastMessage(room));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.bt_remove).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "확인");
        // After confirming, the room has no messages left, while the other room keeps its own.
        assertEquals("/", store.getLastMessage(room));
        assertEquals("Lee/x", store.getLastMessage(other));
        // The result intent carries groupid 0.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("groupid", -1));
        assertTrue(a.isFinishing());
    }

    /** Scrolls up to the oldest loaded message. */
    private int scrollUp() {
        RecyclerView list = (RecyclerView) conv.get().findViewById(R.id.noti_list);
        // Scrolls to the last, oldest item; the layout and idle then let the list ask for the next
        // page, and the count returned is what has been loaded.
        list.scrollToPosition(adapter().items.size() - 1);
        laidOut(list);
        return adapter().items.size();
    }

    /** n messages in group, one a minute, m0 the oldest. */
    private int fill(String group, int n) {
        int id = 0;
        for (int i = 0; i < n; i++)
            id = (int) store.saveMessage("Kim", "m" + i, "", false, KAKAO, "", "", i * 60000L, group, 1, "", false);
        return id;
    }

    @Test
    public void pagesReachTheListOnlyThroughTheUiThreadAndOnlyForTheRoomShown() {
        room = fill("room", 60);
        int other = fill("other", 3);
        open();
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // The first page is 50 of the 60 messages; scrolling to its end queues the next page's
        // load in loads.
        assertEquals(50, scrollUp());
        // Running the load off the looper hands nothing to the adapter yet.
        loads.remove(0).run();
        assertEquals(50, adapter().getItemCount());
        // another room is opened before the page is handed over: the page is dropped
        conv.newIntent(room(other, "other"));
        // The old room's page, already loaded, is handed to the UI thread only by this idle, after
        // the switch to the other room.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the load for the newly opened room; its three messages are all that may appear.
        loads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter().items.size());
    }

    @Test
    public void historyPagesAsTheUserScrollsAndStopsAtTheEmptyPage() {
        room = fill("room", 50);
        open();
        // The first page held all 50 messages, so the request for the next page comes back empty.
        assertEquals(50, scrollUp()); // the next page is empty: paging stops
        // so older rows that a later page would reach stay unloaded
        fill("room", 200);
        assertEquals(50, scrollUp());

        // another room opened on this screen pages from its start again
        int big = fill("big", 60);
        // Opening a new room resets paging: first 50 rows, then 60 after one more scroll.
        conv.newIntent(room(big, "big"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, adapter().items.size());
        assertEquals(60, scrollUp());
        // Index 59 is the oldest of the 60, m0 at timestamp zero.
        assertEquals("m0", adapter().items.get(59).getText());
    }
}
