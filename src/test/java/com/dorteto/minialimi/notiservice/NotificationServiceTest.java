/*
 * Feeds built StatusBarNotifications straight into NotificationService and checks what it stores
 * in MessageStore and what it posts on the event bus. sbn() builds each notification the way the
 * service reads it: title, text and group in extras, optional icons, a reply action with remote
 * input, and a new id per call. Recorder subscribes to the three types the screens use, so
 * assertions can count and order posts per type. The tests cover package selection, dropping of
 * repeated text, muted groups, quote stripping, title trimming, photo notices and badge
 * broadcasts.
 */
package com.dorteto.minialimi.notiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.HistoryItem;
import com.dorteto.minialimi.utils.GroupFilter;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * Captured without any selectedApp preference; EventDeliveryTest imports it along with sbn().
     */
    static final String KAKAO = "com.kakao.talk";
    /**
     * Static and never reset, so ids keep growing across tests and every sbn() call gets a
     * distinct id.
     */
    private static int nextId = 1;

    MessageStore store;
    ServiceController<NotificationService> controller;
    NotificationService service;
    final Recorder events = new Recorder();

    /** Everything the service posts on the bus, by the exact types the screens subscribe to. */
    public static class Recorder {
        /**
         * Every post of the three types, in arrival order.
         */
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
            // Filters by isInstance and keeps order, so of(X).get(i) is the i-th X posted.
            List<T> list = new ArrayList<>();
            for (Object o : posted) if (type.isInstance(o)) list.add(type.cast(o));
            return list;
        }
    }

    /** A messenger notification: title, text and group (summary text), with or without icons. */
    static StatusBarNotification sbn(String pkg, String title, String text, String group, boolean icons) {
        Application app = RuntimeEnvironment.getApplication();
        Notification.Builder b = new Notification.Builder(app, "msg");
        // The same bitmap is set on the builder and, further down, on the legacy field.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        if (icons) {
            b.setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
            b.setLargeIcon(photo);
        }
        // A reply action with remote input is attached to every notification, with or without
        // icons.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        b.addAction(new Notification.Action.Builder(null, "reply", reply)
                .addRemoteInput(new RemoteInput.Builder("text").build()).build());
        Notification n = b.build();
        if (icons) n.largeIcon = photo; // the legacy field the service reads; SDK 35's builder leaves it null
        n.extras.putString("android.title", title);
        n.extras.putString("android.text", text);
        n.extras.putString("android.summaryText", group);
        // The post time is the current time, unlike messenger() in FloatingListTest, which uses 0.
        return new StatusBarNotification(pkg, pkg, nextId++, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        controller = Robolectric.buildService(NotificationService.class).create();
        service = controller.get();
        // Registered after create, so anything the service posts while being created is not
        // recorded.
        EventBus.getInstance().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(events);
        controller.destroy();
        MiniApplication.unreadCount = 0;
    }

    private void post(String pkg, String title, String text, String group, boolean icons) {
        service.onNotificationPosted(sbn(pkg, title, text, group, icons));
    }

    private String lastText() {
        // Message of the latest HistoryItem; throws if none has been posted yet.
        return events.of(HistoryItem.class).get(events.of(HistoryItem.class).size() - 1).getMessage();
    }

    @Test
    public void capturesSelectedMessengersStoresPostsAndBadges() {
        // a launcher that takes badge broadcasts
        Application app = RuntimeEnvironment.getApplication();
        // A receiver for the badge action is registered so the service has somewhere to send the
        // badge count.
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.Badge");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // Of these five, the mail package isn't captured, "see you later" contains the previous
        // "see you" and is dropped, and the icon-less one is dropped. That leaves two stored.
        post(KAKAO, "Kim", "hello", "room", true);
        post(KAKAO, "Lee", "see you", "room", true);
        post("com.example.mail", "Ann", "news", "box", true);
        post(KAKAO, "Lee", "see you later", "room", true);
        post(KAKAO, "Kim", "bye", "room", false);

        assertEquals(2, store.countMessages());
        assertEquals(2, events.of(ChatMessage2.class).size());
        assertEquals(2, events.of(HistoryItem.class).size());
        List<BusEvent> busEvents = events.of(BusEvent.class);
        assertEquals(2, busEvents.size());
        // Type 1 marks a new message; the second BusEvent carries "see you".
        assertEquals(1, busEvents.get(1).getType());
        assertEquals("see you", busEvents.get(1).getItem().getMessage());
        assertNotNull(events.of(ChatMessage2.class).get(0).getLargeIcon());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last badge broadcast carries the count of the two accepted messages.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));

        // A removal posts a BusEvent of type 2 that carries no item.
        service.onNotificationRemoved(sbn(KAKAO, "Kim", "hello", "room", true));
        BusEvent removal = events.of(BusEvent.class).get(2);
        assertEquals(2, removal.getType());
        assertNull(removal.getItem());
    }

    @Test
    public void repeatsAreDroppedPerPackageAgainstTheLatestText() {
        post(KAKAO, "Kim", "hi", "room", true);
        post(KAKAO, "Kim", "hi there", "room", true); // contains "hi": dropped, but the new baseline
        post(KAKAO, "Kim", "hi", "room", true);       // does not contain "hi there": kept
        post("jp.naver.line.android", "Kim", "hi again", "room", true); // other package: kept
        post("jp.naver.line.android", "Kim", "hi again!", "room", true);
        // Stored: the first "hi", the second "hi" and the other package's first text; "hi again!"
        // contains "hi again" and is dropped.
        assertEquals(3, store.countMessages());
    }

    @Test
    public void photoNoticesAreKeptAndTheirPictureSavedWithTheWearApp() {
        // isWearMessage matches the exact notice texts only; a longer sentence starting with the
        // same word is not a notice.
        assertTrue(GroupFilter.isWearMessage(KAKAO, "사진"));
        assertTrue(GroupFilter.isWearMessage(KAKAO, "사진을 보냈습니다."));
        assertFalse(GroupFilter.isWearMessage(KAKAO, "사진 봤어?"));

        // without the wear app the picture can't be had: the text says so, the row is a text row
        post(KAKAO, "Kim", "사진", "room", true);
        // Without the wear app the stored text becomes the need_android_wear string and the row is
        // view type 0.
        assertEquals(service.getString(R.string.need_android_wear), lastText());
        assertEquals(0, events.of(BusEvent.class).get(0).getItem().getViewType());

        // Once the wear app package is installed, the service takes the picture from the wearable
        // extension's background bitmap.
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        shadowOf(service.getPackageManager()).installPackage(wear);
        StatusBarNotification photo = sbn(KAKAO, "Kim", "사진", "room", true);
        Bundle wearable = new Bundle();
        wearable.putParcelable("background", Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888));
        photo.getNotification().extras.putBundle("android.wearable.EXTENSIONS", wearable);
        service.onNotificationPosted(photo); // repeats the text, still kept

        assertEquals(2, store.countMessages());
        assertEquals("사진", lastText());
        // The picture goes to a file whose path is set on the ChatMessage2 and kept as the group's
        // image path; its row is view type 1.
        String path = events.of(ChatMessage2.class).get(1).getImagePath();
        assertTrue(new File(path).isFile());
        assertEquals(1, events.of(BusEvent.class).get(1).getItem().getViewType());
        Cursor images = store.getImagePaths(events.of(ChatMessage2.class).get(1).getGroupId());
        assertTrue(images.moveToFirst());
        assertEquals(path, images.getString(0));
        images.close();

        // a photo notice that carries no picture is a text row with no path
        post(KAKAO, "Kim", "사진을 보냈습니다.", "room", true);
        // With no bitmap the path is empty and no image path is added, so the group still has only
        // one.
        assertEquals("", events.of(ChatMessage2.class).get(2).getImagePath());
        images = store.getImagePaths(events.of(ChatMessage2.class).get(2).getGroupId());
        assertEquals(1, images.getCount());
        images.close();
    }

    @Test
    public void telegramTitlesAreTrimmedAndItsNewMessageNoticeSkipped() {
        String telegram = "org.telegram.messenger";
        // The group is null here, so the group name comes from the trimmed title.
        StatusBarNotification alice = sbn(telegram, "Alice (새 메시지 2개)", "안녕", null, false);
        service.onNotificationPosted(alice);
        // the reply looks the notification up under package_group
        assertSame(alice, ((MiniApplication) service.getApplication()).getNotification(telegram + "_Alice"));
        // This text is the same new-message count the title shows, and such a notice isn't stored.
        post(telegram, "Alice (새 메시지 3개)", "새 메시지 3개", null, false);

        assertEquals(1, store.countMessages());
        HistoryItem item = events.of(HistoryItem.class).get(0);
        // The parenthesised count is cut from the title, leaving the name for both the title and
        // the group name.
        assertEquals("Alice", item.getTitle());
        assertEquals("Alice", item.getGroupName());
    }

    @Test
    public void mutedGroupsAreDroppedAndQuotesRemoved() {
        // A true boolean stored under the group's name mutes that group: nothing is stored and
        // nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("room", true).commit();
        post(KAKAO, "Kim", "hello", "room", true);
        assertEquals(0, store.countMessages());
        assertTrue(events.posted.isEmpty());

        // Apostrophes are stripped from title, text and group name, both in the bus item and in
        // the stored group name.
        post(KAKAO, "Kim's", "it's me", "Kim's room", true);
        HistoryItem item = events.of(HistoryItem.class).get(0);
        assertEquals("Kims", item.getTitle());
        assertEquals("its me", item.getMessage());
        assertEquals("Kims room", item.getGroupName());
        assertEquals("Kims room", store.getGroupName(item.getGroupId()));
    }

    @Test
    public void theSelectedListIsReloadedOnlyWhenFlagged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // selectedApp holds a JSON array of package names; writing it alone changes nothing until
        // isStoredPackageNameChanged is set.
        prefs.edit().putString("selectedApp", "[\"com.example.mail\"]").commit();
        post("com.example.mail", "Ann", "news", "box", true);
        assertEquals(0, store.countMessages());

        prefs.edit().putBoolean("isStoredPackageNameChanged", true).commit();
        // With the flag set the list is read again: the mail package is now captured and KAKAO is
        // not, and the flag is reset to false.
        post("com.example.mail", "Ann", "news", "box", true);
        post(KAKAO, "Kim", "hello", "room", true);
        assertEquals(1, store.countMessages());
        assertEquals("Ann", events.of(HistoryItem.class).get(0).getTitle());
        assertFalse(prefs.getBoolean("isStoredPackageNameChanged", true));

        // removals follow the same list
        service.onNotificationRemoved(sbn(KAKAO, "Kim", "hello", "room", true));
        service.onNotificationRemoved(sbn("com.example.mail", "Ann", "news", "box", true));
        assertEquals(2, events.of(BusEvent.class).size());
        assertEquals(2, events.of(BusEvent.class).get(1).getType());
    }
}
