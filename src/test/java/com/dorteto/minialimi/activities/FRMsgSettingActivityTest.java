/*
 * Edits the quick-reply fields, saves, and reopens the screen to see what was stored. It then
 * opens a conversation, taps its menu button, and collects every TextView text in the window to
 * find the saved replies. Saved texts come back trimmed, a blank field comes back empty, and an
 * untouched field keeps its default.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.db.MessageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The quick-reply texts are saved, shown again, and offered by the conversation's menu. */
@RunWith(RobolectricTestRunner.class)
public class FRMsgSettingActivityTest {
    private MessageStore store;

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
    }

    private static String field(ActivityController<FRMsgSettingActivity> c, int id) {
        return ((EditText) c.get().findViewById(id)).getText().toString();
    }

    @Test
    public void savedRepliesAreShownAgainAndOfferedInTheConversation() {
        ActivityController<FRMsgSettingActivity> edit = Robolectric.buildActivity(FRMsgSettingActivity.class).setup();
        // These are the defaults on a fresh store.
        assertEquals("응", field(edit, R.id.et1));
        assertEquals("ㅋㅋㅋ", field(edit, R.id.et3));
        ((EditText) edit.get().findViewById(R.id.et1)).setText("  곧 갈게 ");
        ((EditText) edit.get().findViewById(R.id.et3)).setText(" ");
        // Saving trims: the padded first text returns without its spaces, the single space returns
        // as empty, and et2 keeps its default.
        edit.get().findViewById(R.id.btSave).performClick();
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();

        edit = Robolectric.buildActivity(FRMsgSettingActivity.class).setup();
        assertEquals("곧 갈게", field(edit, R.id.et1));
        assertEquals("그래", field(edit, R.id.et2));
        assertEquals("", field(edit, R.id.et3));
        edit.pause().stop().destroy();

        // The returned id, cast to int, becomes the conversation's groupid extra.
        long room = store.saveMessage("Kim", "hi", "12:00", true, "com.kakao.talk", "icon", "appicon", 1,
                "room", 1, "", false);
        Intent open = new Intent().putExtra("groupid", (int) room).putExtra("groupname", "room")
                .putExtra("packagename", "com.kakao.talk");
        ActivityController<ConversationActivity> talk = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        // Advances the main looper 10 ms so work the screen posted with short delays runs before
        // the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        talk.get().findViewById(R.id.boom).performClick();
        List<String> shown = new ArrayList<>();
        for (TextView t : SettingsActivityTest.all(talk.get().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            shown.add(t.getText().toString());
        }
        // The whole list is the failure message, so a miss shows what was on screen.
        assertTrue(shown.toString(), shown.contains("곧 갈게"));
        assertTrue(shown.contains("그래"));
        talk.pause().stop().destroy();
    }
}
