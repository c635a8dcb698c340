/*
 * Robolectric tests for the quick reply overlay that SendService opens. setUp stores two
 * conversations with their notifications through capture; open starts the service with an intent
 * and returns the overlay it added; send types into the field and clicks the send button. Results
 * are checked in four places: the broadcast sent by the reply action's PendingIntent, the last
 * stored message, the ChatMessage2 events the listener collects from the EventBus, and the latest
 * toast. tearDown unregisters the listener and destroys the last service, so neither outlives a
 * test.
 */
package com.dorteto.minialimi.notiservice;

import static com.dorteto.minialimi.notiservice.Overlays.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.HistoryItem;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The quick reply overlay (SendService) and MiniApplication.sendReply. */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {
    private MessageStore store;
    private ServiceController<SendService> service;
    /**
     * Filled by listener with every ChatMessage2 posted on the bus during the test.
     */
    private final List<ChatMessage2> shown = new ArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void chat(ChatMessage2 m) {
            shown.add(m);
        }
    };
    /**
     * Group ids that the store returned for the two conversations made in setUp.
     */
    private long room;
    private long team;

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        EventBus.getInstance().register(listener);
        room = capture("com.kakao.talk", "room", "Kim", "hello", true);
        team = capture("jp.naver.line.android", "team", "Lee", "see you", true);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(listener);
        if (service != null) {
            service.destroy();
        }
    }

    /** Stores a message and keeps its notification as NotificationService does; the reply action is optional. */
    private long capture(String pkg, String group, String sender, String text, boolean replyAction) {
        // The saved row's id doubles as the group id. Below, it is put under the same "pkg_group"
        // key as the notification, which links the stored conversation to its notification.
        long id = store.saveMessage(sender, text, "PM 01:00", false, pkg, "", "", 1000, group, 1, "", false);
        Notification.Builder b = new Notification.Builder(app(), "c");
        if (replyAction) {
            // The broadcast action "reply.<group>" lets replied() tell which conversation's action
            // fired. FLAG_MUTABLE lets the sender fill in the RemoteInput result when the intent
            // is sent, which an immutable PendingIntent would ignore.
            PendingIntent pi = PendingIntent.getBroadcast(app(), 0, new Intent("reply." + group),
                    PendingIntent.FLAG_MUTABLE);
            // The RemoteInput key "answer" is the key replied() reads the text back under.
            Notification.Action action = new Notification.Action.Builder(null, "reply", pi)
                    .addRemoteInput(new RemoteInput.Builder("answer").build()).build();
            b.extend(new Notification.WearableExtender().addAction(action));
        }
        app().putNotification(pkg + "_" + group, new StatusBarNotification(pkg, pkg, 1, null, 0, 0, b.build(),
                Process.myUserHandle(), null, 0));
        app().putGroupId(pkg + "_" + group, (int) id);
        return id;
    }

    private View open(String title, long groupId, String group, String pkg) {
        Intent intent = new Intent(app(), SendService.class).putExtra("title", title)
                .putExtra("groupId", (int) groupId).putExtra("groupName", group).putExtra("packageName", pkg);
        // Delivers the intent with flags 0 and start id 1; idle then runs what the service posted,
        // so the overlay is added before last() reads it.
        service = Robolectric.buildService(SendService.class, intent).create().startCommand(0, 1);
        idle();
        return last();
    }

    private void send(View root, String text) {
        ((EditText) root.findViewById(R.id.etSend)).setText(text);
        click(root, R.id.btSend);
    }

    /** The text the reply action's PendingIntent was sent with, or null when nothing was sent. */
    private static CharSequence replied(String group) {
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (i.getAction().equals("reply." + group)) {
                // Reads the results that the reply put into the intent's clip data; null means the
                // intent carries none. Only the first intent with the matching action is looked
                // at.
                Bundle results = RemoteInput.getResultsFromIntent(i);
                return results == null ? null : results.getCharSequence("answer");
            }
        }
        return null;
    }

    @Test
    public void sendsTheTextThroughTheReplyActionStoresItAsMeAndShowsIt() {
        View root = open("Kim", room, "room", "com.kakao.talk");
        // The spinner starts on the group named by the intent's groupName extra.
        assertEquals("room", ((Spinner) root.findViewById(R.id.sp_users)).getSelectedItem());

        send(root, "hi there");
        assertEquals("hi there", String.valueOf(replied("room")));
        // getLastMessage gives "sender/text", and a reply is stored with "me" as the sender.
        assertEquals("me/hi there", store.getLastMessage((int) room));
        assertEquals(1, shown.size());
        assertEquals("me", shown.get(0).getTitle());
        assertEquals("hi there", shown.get(0).getText());
        assertEquals((int) room, shown.get(0).getGroupId());
        assertEquals(app().getString(R.string.reply_success), toast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anotherPickedConversationGetsThePreviewAndTheReply() {
        View root = open("Kim", room, "room", "com.kakao.talk");
        Spinner spinner = root.findViewById(R.id.sp_users);
        // Picks whichever position is not selected, which with two conversations is the other one;
        // the next assertion confirms that it is team.
        spinner.setSelection(spinner.getSelectedItemPosition() == 0 ? 1 : 0);
        idle();
        assertEquals("team", spinner.getSelectedItem());
        assertEquals("Lee/see you", text(root, R.id.tv_content));

        HistoryItem arrived = new HistoryItem();
        arrived.setGroupId((int) team);
        arrived.setGroupName("team");
        arrived.setTitle("Lee");
        arrived.setMessage("one more");
        // A HistoryItem for the picked group, posted on the bus, replaces the preview in the
        // "[sender]message" form rather than the stored "sender/text" form.
        EventBus.getInstance().post(arrived);
        assertEquals("[Lee]one more", text(root, R.id.tv_content));

        send(root, "ok");
        assertEquals("ok", String.valueOf(replied("team")));
        // Only team's action fired; room's PendingIntent sent nothing.
        assertNull(replied("room"));
        assertEquals("me/ok", store.getLastMessage((int) team));
        assertEquals("Kim/hello", store.getLastMessage((int) room));
    }

    @Test
    public void aStickyRestartWithoutAnIntentListsTheConversations() {
        // Calling onStartCommand with a null intent matches the way the system restarts a sticky
        // service; the spinner then lists both stored conversations, so it has 2 items.
        service = Robolectric.buildService(SendService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertEquals(2, ((Spinner) last().findViewById(R.id.sp_users)).getCount());
    }

    @Test
    public void anEmptyTextOrNoReplyActionStoresAndShowsNothing() {
        // An empty text shows the empty-message toast, sends nothing, stores nothing, and still
        // stops the service.
        send(open("Kim", room, "room", "com.kakao.talk"), "");
        assertEquals(app().getString(R.string.empty_message), toast());
        assertNull(replied("room"));
        assertEquals("Kim/hello", store.getLastMessage((int) room));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroyed here because the next open replaces the controller, and tearDown destroys only
        // the last one.
        service.destroy();

        // A conversation whose notification has no reply action.
        long solo = capture("com.whatsapp", "solo", "Park", "yo", false);
        // Comparing the counts before and after proves that no toast at all was shown, not merely
        // a different one.
        int toasts = ShadowToast.shownToastCount();
        send(open("Park", solo, "solo", "com.whatsapp"), "hey");
        assertEquals("Park/yo", store.getLastMessage((int) solo));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(shown.isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
