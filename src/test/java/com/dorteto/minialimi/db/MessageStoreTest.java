/*
 * Exercises MessageStore directly on a fresh database. It covers how messages are filed into
 * groups by group name and package, unread counting and marking, paging of groups 15 at a time and
 * of messages, deletion, the row cap, and storage of icons and image paths. save wraps saveMessage
 * with fixed fields and treats the title me as type 0, which adds no unread. unread scans
 * getAllGroups for one group's unread column, and both cursor helpers close what they open.
 */
package com.dorteto.minialimi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.dorteto.minialimi.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
    }

    private long save(String title, String group, String pkg, long date, boolean keepOn) {
        // The date goes into the text so getLastMessage and the paging checks can tell messages
        // apart.
        return store.saveMessage(title, "text " + date, "12:00", true, pkg, "icon", "appicon", date,
                group, title.equals("me") ? 0 : 1, "", keepOn);
    }

    private int unread(long groupId) {
        Cursor c = store.getAllGroups();
        try {
            while (c.moveToNext()) {
                // Columns are looked up by name, so this does not depend on column order; -1 means
                // the id was not found.
                if (c.getLong(c.getColumnIndex("_id")) == groupId) {
                    return c.getInt(c.getColumnIndex("unread"));
                }
            }
            return -1;
        } finally {
            c.close();
        }
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void messagesAreFiledIntoGroupsWithUnreadCounts() {
        long room = save("Kim", "room", "com.kakao.talk", 1, false);
        assertTrue(room > 0);
        assertEquals(1, unread(room));
        assertEquals(room, save("Lee", "room", "com.kakao.talk", 2, false));
        assertEquals(2, unread(room));
        // A message from me joins the same group but leaves unread at 2; getLastMessage gives
        // title/text of the newest message, "me/text 3".
        assertEquals(room, save("me", "room", "com.kakao.talk", 3, false));
        assertEquals(2, unread(room));
        assertEquals("me/text 3", store.getLastMessage((int) room));

        // The same group name under another package makes a new group; with keepOn true it is
        // filed with 0 unread.
        long other = save("Kim", "room", "jp.naver.line.android", 4, true);
        assertNotEquals(room, other);
        assertEquals(0, unread(other));

        assertTrue(store.markGroupRead((int) room));
        assertEquals(0, unread(room));
        // For an unknown id, markGroupRead returns false.
        assertFalse(store.markGroupRead(9999));
        // Three titles were filed (Kim, Lee and me), but the count is 2, so me is left out.
        assertEquals(2, store.countDistinctTitles((int) room));

        // messages with no group name join one group
        long nameless = save("Kim", null, "com.kakao.talk", 5, false);
        assertEquals(nameless, save("Lee", null, "com.kakao.talk", 6, false));
    }

    @Test
    public void groupsPageNewestFirstAndMessagesPageWithoutGaps() {
        for (int i = 0; i < 20; i++) {
            save("Kim", "room" + i, "com.kakao.talk", 100 + i, false);
        }
        // 20 groups: offset 0 returns the 15 newest, with room19 first, and offset 15 returns the
        // remaining 5.
        Cursor first = store.getGroups(0);
        assertEquals(15, first.getCount());
        first.moveToFirst();
        assertEquals("room19", first.getString(first.getColumnIndex("groupname")));
        first.close();
        assertEquals(5, count(store.getGroups(15)));

        long room = 0;
        for (int i = 0; i < 200; i++) {
            room = save("Kim", "long", "com.kakao.talk", 1000 + i, false);
        }
        // 200 messages dated 1000 to 1199 share one group. Pages 0 to 2 must yield each date once,
        // descending, with no gap or repeat, ending at 1000, so the counter stops at 999; column 4
        // holds the date.
        long expectedDate = 1199;
        for (int page = 0; page < 3; page++) {
            Cursor c = store.getMessages(page, (int) room);
            while (c.moveToNext()) {
                assertEquals(expectedDate--, c.getLong(4));
            }
            c.close();
        }
        assertEquals(999, expectedDate);
    }

    @Test
    public void deleteGroupAndClearAll() {
        long a = save("Kim", "a", "com.kakao.talk", 1, false);
        long b = save("Lee", "b", "com.kakao.talk", 2, false);
        // Deleting a removes its messages and its group; b is untouched.
        store.deleteGroup((int) a);
        assertEquals(0, count(store.getMessages(0, (int) a)));
        assertEquals(1, count(store.getMessages(0, (int) b)));
        assertEquals(1, count(store.getAllGroups()));

        // clearAll also removes the b preference set here, which is keyed by a group name in the
        // same way as the mute flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("b", true).commit();
        store.clearAll(RuntimeEnvironment.getApplication());
        assertEquals(0, count(store.getAllGroups()));
        assertEquals(0, store.countMessages());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("b", true));
    }

    @Test
    public void trimsToTheNewest2000PastFourThousandRows() {
        // 4001 saves must leave exactly 2001 rows, so any change to the trim threshold or to the
        // number of rows kept breaks this.
        for (int i = 0; i < 4001; i++) {
            save("Kim", "room", "com.kakao.talk", i, false);
        }
        assertEquals(2001, store.countMessages());
    }

    @Test
    public void imagesAndIcons() {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        BitmapDrawable icon = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), red);
        // The BitmapDrawable is stored as a non-empty icon string; the ColorDrawable given as app
        // icon stores an empty string.
        store.saveImage("Kim", icon, new ColorDrawable(Color.BLUE), false);
        String stored = store.getIcon("Kim");
        assertFalse(stored.isEmpty());
        assertEquals("", store.getAppIcon("Kim"));

        Bitmap blue = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // With the last flag false the existing icon is kept. With true it is replaced, and the
        // app icon now holds the red drawable, whose string equals the first icon's.
        store.saveImage("Kim", new BitmapDrawable(null, blue), icon, false);
        assertEquals(stored, store.getIcon("Kim"));
        store.saveImage("Kim", new BitmapDrawable(null, blue), icon, true);
        assertNotEquals(stored, store.getIcon("Kim"));
        assertEquals(stored, store.getAppIcon("Kim"));

        // For an unknown title the icon is an empty string but the app icon is null, so callers
        // must handle both.
        assertEquals("", store.getIcon("nobody"));
        assertNull(store.getAppIcon("nobody"));

        long room = store.saveMessage("Kim", "사진", "12:00", true, "com.kakao.talk", "", "", 1, "room", 1,
                "/sdcard/a.jpg", false);
        store.saveMessage("Kim", "hello", "12:00", true, "com.kakao.talk", "", "", 2, "room", 1, "/sdcard/b.jpg", false);
        store.saveMessage("Kim", "사진을 보냈습니다.", "12:00", true, "com.kakao.talk", "", "", 3, "room", 1, "", false);
        // Of the three messages only the first, a.jpg, is listed: the one with a path but text
        // hello and the one with no path are both left out.
        Cursor paths = store.getImagePaths((int) room);
        assertEquals(1, paths.getCount());
        paths.moveToFirst();
        assertEquals("/sdcard/a.jpg", paths.getString(0));
        paths.close();
    }
}
