/*
 * Drives MainActivity under Robolectric against a freshly reset MessageStore, checking group
 * ordering, unread badges, paging, the screens it starts and per-group muting. Each test first
 * files messages through receive and only then builds the activity, so its first load already sees
 * them. list() flushes the main looper and forces a measure and layout, because RecyclerView has
 * no child views to inspect until it is laid out. setUp makes paused AsyncTasks run inline, so
 * loads started by the activity finish before the looper idle returns, and tearDown winds down
 * whichever activity the test left in main.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.HistoryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/** The conversation list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name given to every message that receive files; it is expected back in the open
     * intent's packagename extra.
     */
    static final String KAKAO = "com.kakao.talk";
    private MessageStore store;
    /**
     * Set by each test; tearDown checks it for null, so a test that fails before building the
     * activity does not throw again there.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty store, so group ids and orderings depend only on what
        // that test files.
        store = TestStore.fresh();
        // Runs AsyncTask work on the calling thread; without this the activity's background loads
        // would not have delivered their results when the assertions read the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    /** Files an incoming message as NotificationService does; returns the group id. */
    static int receive(MessageStore store, String sender, String group, long date) {
        // The text embeds the date so each message is distinct. The long row id is narrowed to int
        // because the intent extra and HistoryItem carry int group ids. Messages with the same
        // group name and package land in one group, so the returned id repeats for them.
        return (int) store.saveMessage(sender, "hi " + date, "12:00", false, KAKAO, "", "", date, group, 1, "", false);
    }

    private RecyclerView list() {
        // 4000 px is tall enough to lay out every row of these small fixtures, so getChildAt(i)
        // matches adapter position i.
        return list(4000);
    }

    private RecyclerView list(int height) {
        // Runs posted main-thread work before layout; Robolectric does not measure or lay out
        // views on its own, and without that RecyclerView creates no children.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.main_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private String next() {
        // Consumes the next recorded start, so successive calls walk through the started
        // activities in order.
        return shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName();
    }

    private String row(int i, int id) {
        // Calls list() again on each read, so the row reflects any change made since the last
        // read.
        return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void listsConversationsNewestFirstOpensOneAndFollowsTheBus() {
        // Kim and Lee share family, which gives one group with two unread messages from two
        // senders; Park's work is dated 3000, the newest, so it sorts first.
        int old = receive(store, "Kim", "family", 1000);
        receive(store, "Lee", "family", 2000);
        receive(store, "Park", "work", 3000);
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // Three messages collapse into two groups.
        assertEquals(2, list().getChildCount());
        assertEquals("work", row(0, R.id.tv_text1));
        assertEquals("family", row(1, R.id.tv_text1));
        assertEquals("2", row(1, R.id.tv_new));
        assertEquals("2", row(1, R.id.tv_count)); // two senders

        // Row 1 is family. Its intent must carry the id returned for the first family message,
        // which is the group id.
        list().getChildAt(1).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(old, open.getIntExtra("groupid", -1));
        assertEquals("family", open.getStringExtra("groupname"));
        assertEquals(KAKAO, open.getStringExtra("packagename"));

        // a new message in "family" moves it to the top
        receive(store, "Kim", "family", 4000);
        // The list is re-read once a HistoryItem for the group is posted on the bus. The new date
        // 4000 beats work's 3000, so family climbs to row 0.
        HistoryItem item = new HistoryItem();
        item.setGroupId(old);
        EventBus.getInstance().post(item);
        assertEquals("family", row(0, R.id.tv_text1));
        assertEquals("work", row(1, R.id.tv_text1));
    }

    @Test
    public void openingARoomClearsItsBadgeAndDeletingItDropsTheRow() {
        receive(store, "Kim", "family", 1000);
        receive(store, "Park", "work", 2000);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Row 0 is work (2000) and row 1 is family (1000), so this opens family.
        list().getChildAt(1).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();

        // Builds the conversation screen from the exact intent MainActivity sent, so it sees the
        // same groupid extra.
        ActivityController<ConversationActivity> conv = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        conv.get().onBackPressed();
        // Robolectric does not route results between separate controllers, so the conversation's
        // result intent is handed to MainActivity by hand.
        shadowOf(main.get()).receiveResult(open, Activity.RESULT_OK, shadowOf(conv.get()).getResultIntent());
        conv.pause().stop().destroy();
        // The badge is made invisible, not gone.
        assertEquals(View.INVISIBLE, list().getChildAt(1).findViewById(R.id.tv_new).getVisibility());
        // Page 0 is newest first, so the last row is the older family group; its column 6 must
        // read 0.
        Cursor groups = store.getGroups(0);
        groups.moveToLast(); // family: read in the store too
        assertEquals(0, groups.getInt(6));
        groups.close();

        list().getChildAt(0).performClick();
        open = shadowOf(main.get()).getNextStartedActivity();
        // A result whose groupid extra is 0 makes MainActivity drop the row it opened, which
        // leaves only family.
        shadowOf(main.get()).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("groupid", 0));
        assertEquals(1, list().getChildCount());
        assertEquals("family", row(0, R.id.tv_text1));
    }

    @Test
    public void pagesGroupsAsTheListScrollsUntilAPageIsEmpty() {
        // Groups g1 to g17 are dated 1000 to 17000, so g17 is newest and g1 is oldest.
        for (int i = 1; i <= 17; i++) receive(store, "Kim", "g" + i, i * 1000L);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // A 300 px viewport shows only a few rows, so at first the adapter holds just the first
        // page of 15.
        RecyclerView list = list(300);
        assertEquals(15, list.getAdapter().getItemCount());
        // Scrolling to the end loads the next page, getGroups(15), which adds the remaining two
        // groups.
        list.scrollBy(0, 100000);
        assertEquals(17, list(300).getAdapter().getItemCount());
        // Scrolling away and back reaches the end again with all 17 loaded, which asks for the
        // page after them.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        list(300);
        // the next page (getGroups(17)) is empty: later groups come only with a reload
        receive(store, "Kim", "g0", 0);
        // g0 is dated 0 and would sort last, yet the adapter stays at 17 with g1, the oldest of
        // the first set, at the end.
        list(300).scrollBy(0, 100000);
        assertEquals(17, list(300).getAdapter().getItemCount());
        assertEquals("g1", row(16, R.id.tv_text1));
    }

    @Test
    public void reachesTheScreensNothingElseStarts() {
        // Without overlay permission the activity starts a guide and then the system
        // overlay-permission screen, in that order.
        ShadowSettings.setCanDrawOverlays(false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(GuideOverapActivity.class.getName(), next());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main.get()).getNextStartedActivity().getAction());
        main.pause().stop().destroy();

        // With the permission granted, a different guide is the first start; the button starts
        // follow it in the same recorded queue.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(GuideAccessActivity.class.getName(), next());
        main.get().findViewById(R.id.bt_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), next());
        main.get().findViewById(R.id.bt_ex_app).performClick();
        assertEquals(AppExListActivity.class.getName(), next());
        main.get().findViewById(R.id.bt_inapp).performClick();
        assertEquals(MyInAppItemActivity.class.getName(), next());
    }

    @Test
    public void alarmIconMutesTheGroupUnderTheKeyTheCaptureReads() {
        receive(store, "Kim", "family", 1000);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The mute flag is written to default preferences under the bare group name, so anything
        // that reads it must use that same key.
        list().getChildAt(0).findViewById(R.id.bt_alarm).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("family", false));
        assertEquals(main.get().getString(R.string.receive_off), row(0, R.id.tv_receive));
        list().getChildAt(0).findViewById(R.id.bt_alarm).performClick();
        // The read defaults to true, so this passes only if false was actually written; a removed
        // key would fail it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("family", true));
    }
}
