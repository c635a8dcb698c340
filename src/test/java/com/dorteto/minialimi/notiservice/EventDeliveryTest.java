/*
 * Drives one accepted notification from NotificationService through the shared event bus and
 * checks that the conversation list, the open conversation and the floating list each pick it up.
 * Setup starts from a fresh store and grants overlay permission. It also runs the conversation's
 * async page load inline, so assertions can read the page right after setup. The test then
 * rebuilds the floating list from the store and compares its first row with the live one, so the
 * posted and stored paths must render the same row. Teardown destroys in reverse order of creation
 * and resets the static unread count and start-hidden flag.
 */
package com.dorteto.minialimi.notiservice;

import static com.dorteto.minialimi.notiservice.NotificationServiceTest.KAKAO;
import static com.dorteto.minialimi.notiservice.NotificationServiceTest.sbn;
import static com.dorteto.minialimi.notiservice.Overlays.idle;
import static com.dorteto.minialimi.notiservice.Overlays.last;
import static com.dorteto.minialimi.notiservice.Overlays.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.activities.ConversationActivity;
import com.dorteto.minialimi.activities.MainActivity;
import com.dorteto.minialimi.adapter.ConversationAdapter;
import com.dorteto.minialimi.adapter.MainListAdapter;
import com.dorteto.minialimi.adapter.NotificationAdapter;
import com.dorteto.minialimi.db.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/**
 * Delivery through the one bus: what NotificationService posts reaches each screen that subscribes
 * to its type (BusEvent: the floating list, HistoryItem: the conversation list, ChatMessage2: the
 * open conversation).
 */
@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {
    /**
     * Kept as fields so tearDown can destroy whatever a test built; a field left null means the
     * test never created that component, and tearDown skips it.
     */
    private ServiceController<NotificationService> service;
    private ServiceController<NotificationUI> floating;
    private ActivityController<MainActivity> main;
    private ActivityController<ConversationActivity> conversation;

    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
        // Overlay permission is granted up front so the floating list can add its window, which
        // the test then reads back as its overlay view.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the conversation's page loads at once
    }

    @After
    public void tearDown() {
        // Activities are taken through pause and stop before destroy, in lifecycle order; the
        // services only need destroy.
        if (conversation != null) conversation.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        if (floating != null) floating.destroy();
        if (service != null) service.destroy();
        // These are statics, so they outlive the test instance and would carry a count or hidden
        // state into the next test unless reset here.
        MiniApplication.unreadCount = 0;
        MiniApplication.startHidden = false;
    }

    @Test
    public void anAcceptedNotificationReachesEveryScreenOfTheBus() {
        MessageStore store = MessageStore.getInstance();
        // saveMessage returns a long row id; it is cast because the conversation below is opened
        // with an int groupid extra for this same group.
        int room = (int) store.saveMessage("Kim", "earlier", "AM 09:00", false, KAKAO, "", "", 1, "room", 1, "", false);
        // A later message in another group puts "other" at the top of the conversation list, so
        // the move of "room" to the top after the post is observable.
        store.saveMessage("Ann", "later", "AM 10:00", false, KAKAO, "", "", 2, "other", 1, "", false);

        service = Robolectric.buildService(NotificationService.class).create();
        floating = Robolectric.buildService(NotificationUI.class).create();
        idle();
        // The floating list's overlay is kept here for the later row checks; the activities built
        // next are read through their own controllers.
        View overlay = last();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The extras name the group saved first, so this is the open conversation of the very
        // group the later notification targets.
        conversation = Robolectric.buildActivity(ConversationActivity.class, new Intent()
                .putExtra("groupid", room).putExtra("groupname", "room").putExtra("packagename", KAKAO)).setup();
        idle();
        MainListAdapter groups = (MainListAdapter) ((RecyclerView) main.get().findViewById(R.id.main_list)).getAdapter();
        assertEquals("other", groups.items.get(0).getTitle());
        ConversationAdapter messages = (ConversationAdapter) ((RecyclerView) conversation.get()
                .findViewById(R.id.noti_list)).getAdapter();
        assertEquals(1, messages.items.size()); // the stored page

        // The notification's summary text is "room", so the message joins the stored group instead
        // of starting a new one.
        service.get().onNotificationPosted(sbn(KAKAO, "Kim", "hello", "room", true));
        idle();

        // the conversation list moves the group to the top
        assertEquals("room", groups.items.get(0).getTitle());
        // the open conversation of that group shows the message
        assertEquals(2, messages.items.size());
        // Two items after the post and the new text at index 0, so the open conversation puts the
        // newest message first.
        assertEquals("hello", messages.items.get(0).getText());

        // the floating list shows it as a new row, which a removal marks read
        NotificationAdapter list = (NotificationAdapter) ((RecyclerView) overlay.findViewById(R.id.noti_list)).getAdapter();
        // The item object itself is held, so the removal's effect can be read off the same
        // instance the list shows.
        NotificationItem posted = list.items.get(0);
        assertTrue(posted.isUnread());
        // The bound row is captured as text before the removal; the rebuilt list must produce
        // exactly this string later.
        String live = firstRow(overlay);
        // Only the prefix is checked because the third field is a time that depends on when the
        // test runs; the title joins sender and group as "Kim-room".
        assertTrue(live, live.startsWith("Kim-room|hello|"));
        // sbn gives this notification a new id, so the removal is matched by its content, not by
        // being the object that was posted.
        service.get().onNotificationRemoved(sbn(KAKAO, "Kim", "hello", "room", true));
        idle();
        assertFalse(posted.isUnread());

        // and it is the same row that the stored message gives
        floating.destroy();
        floating = Robolectric.buildService(NotificationUI.class).create();
        idle();
        View reloaded = last();
        // The whole row string, time and view type included, must equal the live one, so both
        // paths must yield identical rows.
        assertEquals(live, firstRow(reloaded));
        NotificationItem stored = ((NotificationAdapter) ((RecyclerView) reloaded.findViewById(R.id.noti_list))
                .getAdapter()).items.get(0);
        // Fields the row string doesn't show are compared directly between the stored and the
        // posted item.
        assertEquals(stored.getPackageName(), posted.getPackageName());
        assertEquals(stored.getGroupId(), posted.getGroupId());
        assertEquals(stored.getImagePath(), posted.getImagePath());
    }

    /** The list's first row as the adapter binds it: title|message|time|view type. */
    private static String firstRow(View overlay) {
        RecyclerView rv = overlay.findViewById(R.id.noti_list);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // A holder is created and bound by hand so the result doesn't depend on which rows the
        // RecyclerView has laid out.
        RecyclerView.ViewHolder row = adapter.createViewHolder(rv, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return text(row.itemView, R.id.tv_text1) + "|" + text(row.itemView, R.id.tv_text2) + "|"
                + text(row.itemView, R.id.tv_time) + "|" + row.getItemViewType();
    }
}
