package com.dorteto.minialimi.notiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.HistoryItem;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    static final String KAKAO = "com.kakao.talk";
    private static int nextId = 1;

    MessageStore store;
    ServiceController<NotificationService> controller;
    NotificationService service;
    final Recorder events = new Recorder();

    /** Everything the service posts on the bus, by the exact types the screens subscribe to. */
    public static class Recorder {
        final List<Object> posted = new ArrayList<>();

        @Subscribe
        public void chat(ChatMessage2 m) {
            posted.add(m);
        }

        @Subscribe
        public void history(HistoryItem h) {
            posted.add(h);
        }

        @Subscribe
        public void event(BusEvent e) {
            posted.add(e);
        }

        <T> List<T> of(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (Object o : posted) if (type.isInstance(o)) list.add(type.cast(o));
            return list;
        }
    }

    /** A messenger notification: title, text and group (summary text), with or without icons. */
    static StatusBarNotification sbn(String pkg, String title, String text, String group, boolean icons) {
        Application app = RuntimeEnvironment.getApplication();
        Notification.Builder b = new Notification.Builder(app, "msg");
        if (icons) {
            b.setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
            b.setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        b.addAction(new Notification.Action.Builder(null, "reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build());
        Notification n = b.build();
        n.extras.putString("android.title", title);
        n.extras.putString("android.text", text);
        n.extras.putString("android.summaryText", group);
        return new StatusBarNotification(pkg, pkg, nextId++, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();
        EventBus.getInstance().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(events);
        controller.destroy();
        MiniApplication.failCount = 0;
    }

    private int storedMessages() {
        return store.countMessages();
    }

    @Test
    public void capturesSelectedMessengersStoresPostsAndBadges() {
        // a launcher that takes badge broadcasts
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.Badge");
        shadowOf(service.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(service.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        service.onNotificationPosted(sbn(KAKAO, "Kim", "hello", "room", true));
        service.onNotificationPosted(sbn(KAKAO, "Lee", "see you", "room", true));
        service.onNotificationPosted(sbn("com.example.mail", "Ann", "news", "box", true));
        service.onNotificationPosted(sbn(KAKAO, "Lee", "see you later", "room", true));
        service.onNotificationPosted(sbn(KAKAO, "Kim", "bye", "room", false));

        assertEquals(2, storedMessages());
        List<BusEvent> busEvents = events.of(BusEvent.class);
        assertEquals(2, events.of(ChatMessage2.class).size());
        assertEquals(2, events.of(HistoryItem.class).size());
        assertEquals(2, busEvents.size());
        assertEquals(1, busEvents.get(1).getType());
        assertEquals("see you", busEvents.get(1).getItem().getTitle());
        assertEquals("room", events.of(HistoryItem.class).get(0).getGroupName());

        Intent badge = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(2, badge.getIntExtra("badge_count", -1));

        service.onNotificationRemoved(sbn(KAKAO, "Kim", "hello", "room", true));
        BusEvent removal = events.of(BusEvent.class).get(2);
        assertEquals(2, removal.getType());
        assertNull(removal.getItem());
    }
}
