/*
 * Opens each guide screen and checks that it closes on its button, on a dialog's accept or cancel,
 * or on return from system settings. Every controller is kept so tearDown destroys them all,
 * including screens a test has since replaced. accept walks a dialog's view tree breadth-first,
 * asserts the given text appears, and returns the last visible button. The last test opens
 * MainActivity under three permission states and checks which guide or system screen it starts
 * first.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The guide screens, and where the conversation list sends the user to them. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * open adds each screen here, even when a later open replaces the test's variable.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Checks that the dialog shows text and gives its last visible button (accept). */
    private static Button accept(Dialog dialog, String text) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        Button last = null;
        boolean shown = false;
        // The list grows while it is walked, which gives breadth-first order; an index loop avoids
        // the concurrent-modification failure a for-each would hit.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Button extends TextView, so it is tested first and a button's label never counts as
            // the shown text.
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) last = (Button) v;
            else if (v instanceof TextView) shown |= text.equals(((TextView) v).getText().toString());
            // For a view that is not a ViewGroup the condition fails at once and nothing is added.
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
                views.add(((ViewGroup) v).getChildAt(j));
            }
        }
        assertTrue(shown);
        return last;
    }

    @Test
    public void helpScreensCloseOnTheirButton() {
        for (Class<? extends Activity> cls : new Class[] {GuideActivity.class, GuideMessageActivity.class}) {
            Activity act = open(cls, null);
            assertFalse(act.isFinishing());
            act.findViewById(R.id.btClose).performClick();
            assertTrue(cls.getSimpleName(), act.isFinishing());
        }
        // This hint screen has no close button; tapping its layout closes it.
        Activity act = open(GuideAccessActivity2.class, null);
        act.findViewById(R.id.guide_layout).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void overlayGuideShowsItsTextAndClosesEitherWay() {
        // The resource extra carries the text the dialog must show.
        Activity act = open(GuideOverapActivity.class, new Intent().putExtra("resource", "허용해 주세요"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        accept(dialog, "허용해 주세요").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(act.isFinishing());

        act = open(GuideOverapActivity.class, new Intent().putExtra("resource", "x"));
        ShadowDialog.getLatestDialog().cancel();
        // Dialog cancel listeners run from a posted message, so the looper must idle before the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void needInstallOffersTheWearAppOrCloses() {
        Activity act = open(NeedInstallActivity.class, null);
        String msg = act.getString(R.string.reply_error_content);
        // Accepting opens the market page for the wearable app and finishes.
        accept(ShadowDialog.getLatestDialog(), msg).performClick();
        Intent market = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.google.android.wearable.app", market.getDataString());
        assertTrue(act.isFinishing());

        act = open(NeedInstallActivity.class, null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        // Cancelling only finishes; nothing is started.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void accessGuideOpensTheSettingsThenItsHintAndClosesOnReturn() {
        Activity act = open(GuideAccessActivity.class, null);
        IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        // Robolectric records a for-result start in the plain queue too, so the same intent is
        // read again, and nothing else has started yet.
        assertEquals(settings.intent, shadowOf(act).getNextStartedActivity());
        assertNull(shadowOf(act).getNextStartedActivity());
        // After 800 ms the delayed hint screen starts over the system settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(GuideAccessActivity2.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertFalse(act.isFinishing());

        // Any result, even RESULT_CANCELED, finishes the guide.
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(act.isFinishing());
    }

    @Test
    public void listSendsToTheGuideOfWhatIsMissing() throws Exception {
        TestStore.fresh();
        // With overlays denied, the overlay guide comes first.
        ShadowSettings.setCanDrawOverlays(false);
        Activity main = open(MainActivity.class, null);
        // The guide is started last, so that it shows over the system screen.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideOverapActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(main.getString(R.string.guide_overap_activity), guide.getStringExtra("resource"));
        // The overlay permission screen was started just before the guide.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, notification access is what is missing next.
        main = open(MainActivity.class, null);
        assertEquals(GuideAccessActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Listing the app's listener component under this secure key counts as access granted, so
        // MainActivity starts nothing.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners",
                "com.dorteto.minialimi/com.dorteto.minialimi.notiservice.NotificationService");
        main = open(MainActivity.class, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
