/*
 * Checks the delete screen against three conversations g1 to g3, each holding one message from the
 * same sender. AsyncTask work runs inline, so the list loads during setup, and idling the main
 * looper applies what the tasks posted. groups reads the stored group names in store order; "g3 g2
 * g1" shows newest first. row forces a layout so the list has child views to tap.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.db.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Delete chosen conversations. */
@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {
    private MessageStore store;
    private ActivityController<DeleteActivity> controller;
    private DeleteActivity activity;

    @Before
    public void setUp() throws Exception {
        store = TestStore.fresh();
        // Runs AsyncTask bodies on the calling thread; the second test swaps in a collecting
        // executor instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 1; i <= 3; i++)
            store.saveMessage("Kim", "hi", "", false, "com.kakao.talk", "", "", i, "g" + i, 1, "", false);
        controller = Robolectric.buildActivity(DeleteActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String groups() {
        StringBuilder names = new StringBuilder();
        // Column 1 is read as the group name.
        Cursor c = store.getAllGroups();
        while (c.moveToNext()) names.append(c.getString(1)).append(' ');
        c.close();
        return names.toString().trim();
    }

    private View row(int i) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.delete_list);
        // Without a layout pass the RecyclerView has no children and getChildAt returns null; 480
        // by 2000 gives room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    @Test
    public void deletesOnlyTheChosenConversations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean("g3", true).commit(); // g3's receive-off switch, keyed by group name
        // Every row starts selected, so this header checkbox clears the selection first.
        activity.findViewById(R.id.chk_delete).performClick(); // select none
        row(0).findViewById(R.id.chk_delete).performClick(); // g3, the newest
        row(2).findViewById(R.id.chk_delete).performClick(); // g1
        activity.findViewById(R.id.bt_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("g2", groups());
        // The deleted group's switch reads false afterwards even with a true default, and no key
        // exists under the sender's name.
        assertFalse(prefs.getBoolean("g3", true));
        assertFalse(prefs.contains("Kim"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.delete_list)).getAdapter().getItemCount());
        activity.onBackPressed();
        // Leaving after a delete reports RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void reloadedRowsReachTheListOnlyThroughTheUiThread() {
        List<Runnable> loads = new ArrayList<>();
        // Collects the AsyncTask work instead of running it, so the test chooses when it runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        activity.findViewById(R.id.bt_remove).performClick(); // every row starts selected
        // Only the background part runs here; its results are posted to the main looper, so the
        // adapter still counts 3 until the idle below.
        loads.forEach(Runnable::run);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.delete_list);
        assertEquals(3, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_message).getVisibility());
    }

    @Test
    public void deleteAllAsksFirstAndCancelKeepsEverything() {
        activity.findViewById(R.id.bt_remove_all).performClick();
        // Cancel is found by its string resource's text, and everything must survive.
        ConversationActivityTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.cancel));
        assertEquals("g3 g2 g1", groups());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.bt_remove_all).performClick();
        // The confirm button is matched by this literal label.
        ConversationActivityTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "확인");
        assertEquals("", groups());
        assertEquals(0, store.countMessages());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
