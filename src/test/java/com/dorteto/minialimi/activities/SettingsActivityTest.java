/*
 * Drives SettingsActivity under Robolectric, checking that each row writes its default-preferences
 * key, posts a BusEvent of the expected type on the shared EventBus, and starts or stops the
 * expected screens and the NotificationUI service. An Events subscriber registered in setUp
 * collects every BusEvent in arrival order, and lastEvent checks the newest one. open builds the
 * activity, optionally after first marking the app's notification listener as enabled in the
 * secure settings; some rows behave differently depending on that. Dialog tests find their buttons
 * by walking view trees with all.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.notiservice.NotificationUI;
import com.squareup.otto.Subscribe;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The settings rows, their preferences, the events the floating UI reads, the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    public static class Events {
        final List<BusEvent> got = new ArrayList<>();

        @Subscribe
        public void on(BusEvent e) {
            got.add(e);
        }
    }

    /**
     * JUnit creates a new test instance for each test, so got starts empty every time.
     */
    private final Events events = new Events();
    private android.content.SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // The return value is unused: only the reset matters, and these tests reach the store
        // through MessageStore.getInstance().
        TestStore.fresh();
        // Set before any activity is built, so SettingsActivity reads the test's value of this
        // property.
        System.setProperty("minialimi.versionUrl", "http://127.0.0.1:1/");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Registered before open, so any event posted while the activity is created would be
        // captured as well.
        EventBus.getInstance().register(events);
    }

    @After
    public void tearDown() {
        // The bus is a singleton; without unregistering, it would keep delivering into this
        // instance during later tests.
        EventBus.getInstance().unregister(events);
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(boolean listenerAccess) {
        if (listenerAccess) {
            // Lists the app's NotificationService as an enabled listener; with it, the icon-size
            // bar is enabled.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    "enabled_notification_listeners", "com.dorteto.minialimi/.notiservice.NotificationService");
        }
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    private View row(int layoutId, int viewId) {
        // Rows reuse view ids such as toggle_auto_onoff and tv_text2, so the lookup is first
        // scoped to the row's layout.
        return settings.findViewById(layoutId).findViewById(viewId);
    }

    private String started() {
        // The short class name is relative to the package, which is why the expected names start
        // with a dot.
        return shadowOf(settings).getNextStartedActivity().getComponent().getShortClassName();
    }

    private BusEvent lastEvent(int type) {
        // Checks only the newest event's type and returns it for value checks; it throws if
        // nothing has been posted.
        assertEquals(type, events.got.get(events.got.size() - 1).getType());
        return events.got.get(events.got.size() - 1);
    }

    @Test
    public void switchRowStoresItsPrefAndPostsItsEvent() {
        open(false);
        // layout9 is the row whose switch stores magneticEffect.
        row(R.id.layout9, R.id.toggle_auto_onoff).performClick();
        assertTrue(prefs.getBoolean("magneticEffect", false));
        lastEvent(12);
    }

    @Test
    public void iconSizeFollowsTheBarOnlyWithListenerAccess() {
        open(false);
        SeekBar bar = (SeekBar) row(R.id.layout1, R.id.seekBar1);
        // Without listener access the bar is disabled, and even a setProgress call from code
        // neither stores icon nor posts an event.
        assertFalse(bar.isEnabled());
        bar.setProgress(60);
        assertFalse(prefs.contains("icon"));
        assertTrue(events.got.isEmpty());
        // Torn down here because tearDown only handles the last controller, and the second open
        // needs a fresh activity.
        controller.pause().stop().destroy();

        open(true);
        bar = (SeekBar) row(R.id.layout1, R.id.seekBar1);
        bar.setProgress(60);
        // With access, progress 60 is stored as is, posted as the event value and shown as "60%".
        assertEquals(60, prefs.getInt("icon", 0));
        assertEquals(60, lastEvent(13).getValue());
        assertEquals("60%", ((TextView) row(R.id.layout1, R.id.tv_text2)).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreensAndTheFloatingService() {
        open(true);
        settings.findViewById(R.id.layout4).performClick();
        assertEquals(".activities.AppListActivity", started());
        settings.findViewById(R.id.layout7).performClick();
        assertEquals(".activities.FRMsgSettingActivity", started());
        settings.findViewById(R.id.bt_help).performClick();
        // the guide lands on top of the message guide
        assertEquals(".activities.GuideActivity", started());
        assertEquals(".activities.GuideMessageActivity", started());

        // layout3's switch turns floating off and stops NotificationUI; turning it on again starts
        // it.
        row(R.id.layout3, R.id.toggle_auto_onoff).performClick();
        assertFalse(prefs.getBoolean("floating", true));
        String ui = NotificationUI.class.getName();
        assertEquals(ui, shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        row(R.id.layout3, R.id.toggle_auto_onoff).performClick();
        assertEquals(ui, shadowOf(settings).getNextStartedService().getComponent().getClassName());
        // the window type restarts the running floating icon
        row(R.id.layout8, R.id.toggle_auto_onoff).performClick();
        // Stops and starts are read from separate queues, so the order between the stop and the
        // restart is not checked.
        assertFalse(prefs.getBoolean("wm_type_phone", true));
        assertEquals(ui, shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertEquals(ui, shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }

    /** The delete-all text of a delete screen opened now. */
    private static String deleteAllText() {
        // Built after any language change so its texts follow that change, and destroyed at once
        // so it does not linger into the next call.
        ActivityController<DeleteActivity> delete = Robolectric.buildActivity(DeleteActivity.class).setup();
        String text = ((TextView) delete.get().findViewById(R.id.bt_remove_all)).getText().toString();
        delete.pause().stop().destroy();
        return text;
    }

    @Test
    public void languageRowSwitchesTheTextsOfScreensOpenedAfterwards() {
        open(false);
        row(R.id.layout11, R.id.toggle_auto_onoff).performClick(); // on, with the stored choice 한국어
        assertTrue(prefs.getBoolean("languageMode", false));
        assertEquals("전체 삭제", deleteAllText());

        ((Spinner) row(R.id.layout11, R.id.spinner)).setSelection(1);
        // Idling lets the spinner's selection callback run before the pref is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("language", 0));
        assertEquals("Delete all", deleteAllText());
    }

    @Test
    public void deleteAllEmptiesTheStoreAndBackReportsIt() throws Exception {
        // Gives delete-all a message to remove.
        MessageStore.getInstance().saveMessage("Kim", "hi", "12:00", true, "com.kakao.talk", "i", "a", 1, "room", 1, "", false);
        // a .SecretTalk entry that lists no files
        File entry = new File(Environment.getExternalStorageDirectory(), ".SecretTalk");
        entry.getParentFile().mkdirs();
        assertTrue(entry.createNewFile());
        open(false);
        // Back before any deletion reports RESULT_CANCELED; after delete-all the same back reports
        // RESULT_OK, so the result code shows whether delete-all ran.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        settings.findViewById(R.id.bt_delete_all).performClick();
        // Collects the confirm dialog's buttons in layout order and takes the last one as the
        // confirming button.
        List<Button> buttons = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, new ArrayList<>());
        buttons.get(buttons.size() - 1).performClick();
        // countMessages spans every group, so zero means the whole store was emptied.
        assertEquals(0, MessageStore.getInstance().countMessages());
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** The views of a type under v, in layout order. */
    public static <T> List<T> all(View v, Class<T> type, List<T> out) {
        // Pre-order walk: a matching view is added before its children, which gives layout order.
        // A view that is not a ViewGroup ends the loop at once. out is both filled and returned,
        // so a call can be used inline.
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private AlertDialog chooseIconType(int which) {
        // layout6 opens the icon-type chooser; clicking item which and then idling runs the choice
        // handler.
        settings.findViewById(R.id.layout6).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a null view, the clicked position and id are both which.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void userIconIsPickedCroppedAndStored() {
        open(false);
        // Type 1, confirmed with the positive button, is stored directly and posts an event of
        // type 11.
        chooseIconType(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("ShowIconType", 0));
        lastEvent(11);

        // Type 2 instead opens the TedBottomPicker fragment; clicking item 0 of its first
        // AdapterView starts an ACTION_PICK request.
        chooseIconType(2);
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("TedBottomPicker");
        all(picker.getDialog().getWindow().getDecorView(), AdapterView.class, new ArrayList<>()).get(0)
                .performItemClick(null, 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Returning the picked image makes the activity start the UCrop request with that image as
        // its input.
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(image, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The type is still 1 here: picking an image alone does not store it.
        assertEquals(1, prefs.getInt("ShowIconType", 0));

        // Only the crop result stores type 2 and the output path, and the row is then labelled
        // user_select.
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(2, prefs.getInt("ShowIconType", 0));
        assertEquals(output.getPath(), prefs.getString("customIconPath", null));
        assertEquals(settings.getString(R.string.user_select), ((TextView) row(R.id.layout6, R.id.tv_text2)).getText().toString());
        lastEvent(11);
    }

    @Test
    public void colourIsStoredAsColourTransparencyOrReset() {
        open(false);
        // layout10 opens the colour dialog; in layout order, its button 1 saves and button 0
        // resets.
        settings.findViewById(R.id.layout10).performClick();
        com.gc.materialdesign.b.b picker = (com.gc.materialdesign.b.b) ShadowDialog.getLatestDialog();
        List<Button> buttons = all(picker.getWindow().getDecorView(), Button.class, new ArrayList<>());
        // Calls the dialog's b with RED and then saves; the save stores the colour and posts type
        // 10.
        picker.b(Color.RED);
        buttons.get(1).performClick();
        assertEquals(Color.RED, prefs.getInt("color", 0));
        lastEvent(10);

        // White is saved differently: the stored colour stays RED and transparent becomes true.
        picker.b(Color.WHITE);
        buttons.get(1).performClick();
        assertEquals(Color.RED, prefs.getInt("color", 0));
        assertTrue(prefs.getBoolean("transparent", false));

        // Reset writes the fixed default colour and clears transparent.
        buttons.get(0).performClick();
        assertEquals(Color.parseColor("#656D78"), prefs.getInt("color", 0));
        assertFalse(prefs.getBoolean("transparent", true));
        // Three events in all, one for each button press: the RED save, the WHITE save and the
        // reset.
        assertEquals(3, events.got.size());
    }
}
