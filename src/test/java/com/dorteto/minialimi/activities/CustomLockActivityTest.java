/*
 * Drives the settings screen's lock switch, the PIN screen it opens and the launcher to check that
 * a PIN is set, asked for after a long absence, and removed. setUp builds a resumed settings
 * screen on a fresh store, and the helpers pause and restart that same controller. finishInto
 * hands the lock screen's result back in lifecycle order, and type taps digits with touch events.
 * awayLong advances the main looper's clock. asked drains every started intent and keeps only the
 * last new-task one, so calls to it must bracket the action being checked.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The screen lock row of the settings, the PIN screen, and the lock when the app opens. */
@RunWith(RobolectricTestRunner.class)
// the lock's clock is then the looper's, so that its ten seconds can pass
@Config(instrumentedPackages = "com.github.orangegangsters.lollipin")
public class CustomLockActivityTest {
    /**
     * Shared by every helper; setUp leaves it resumed, and tests pause, stop and restart it to
     * mimic the user leaving and returning.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
        // Set before setup, so the property is already in place while the settings screen is
        // created.
        System.setProperty("minialimi.versionUrl", "http://127.0.0.1:1/");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        // LockManager is reached through getInstance, so without this an enabled lock would carry
        // into the next test.
        LockManager.getInstance().disableAppLock();
    }

    /** Taps the lock switch; returns the lock screen it opened, with its request code checked. */
    private ActivityController<CustomLockActivity> tapLockSwitch(int type, int requestCode) {
        settings.get().findViewById(R.id.layout2).findViewById(R.id.toggle_auto_onoff).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(CustomLockActivity.class.getName(), started.intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail rather than pass as type 0.
        assertEquals(type, started.intent.getIntExtra("type", -1));
        assertEquals(requestCode, started.requestCode);
        // Built from the very intent settings started, so the lock screen sees the same type
        // extra; settings is then stopped as if covered by it.
        ActivityController<CustomLockActivity> lock = Robolectric.buildActivity(CustomLockActivity.class, started.intent).setup();
        settings.pause().stop();
        return lock;
    }

    /** Hands the lock screen's result to the settings, in the order Android does. */
    private void finishInto(ActivityController<CustomLockActivity> lock, Intent request) {
        // Android delivers the result after the caller restarts and starts but before it resumes,
        // and stops the finished screen only afterwards.
        lock.pause();
        settings.restart().start();
        // The lock screen's own result code is relayed with no data intent.
        shadowOf(settings.get()).receiveResult(request, shadowOf(lock.get()).getResultCode(), null);
        settings.resume();
        lock.stop().destroy();
    }

    /**
     * Indexed by digit, so KEYS[7] is the 7 button.
     */
    private static final int[] KEYS = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2,
            R.id.pin_code_button_3, R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6,
            R.id.pin_code_button_7, R.id.pin_code_button_8, R.id.pin_code_button_9};

    /** Taps the PIN's digits on the lock screen's keyboard. */
    private static void type(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns '7' into 7; any character outside '0' to '9' indexes past the
            // array and throws.
            View key = lock.findViewById(KEYS[digit - '0']);
            long now = SystemClock.uptimeMillis();
            // A down then an up 50 ms later at (5,5) lands inside the key as a tap; idling
            // afterwards runs what the tap posted before the next digit.
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Past the lock's ten seconds away, after which coming back asks for the PIN. */
    private static void awayLong() {
        // Eleven seconds is one past the lock's ten; the instrumentedPackages setting makes the
        // lock read this looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private static boolean lockPref() {
        // The false default makes an unset preference read as the lock being off.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("screenLock", false);
    }

    /** The lock screen that the lock started (in a new task) since the last call, or null. */
    private Intent asked() {
        Intent found = null;
        // Each call removes one recorded start, so the loop empties the queue and later calls see
        // only newer starts; among several, the last new-task intent wins.
        for (Intent i; (i = shadowOf(settings.get()).getNextStartedActivity()) != null; ) {
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) found = i;
        }
        return found;
    }

    /** Starts the launcher; returns the lock screen that it was sent to, or null. */
    private Intent openApp() {
        // Drains earlier starts so the result reflects the launcher alone.
        asked();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy();
        return asked();
    }

    private void setPin(String pin) {
        // With the switch off, the tap asks for a new PIN as type 0, request 2000; the PIN is
        // typed twice, to enter and to confirm it.
        ActivityController<CustomLockActivity> lock = tapLockSwitch(0, 2000);
        type(lock.get(), pin);
        type(lock.get(), pin);
        finishInto(lock, lock.getIntent());
    }

    @Test
    public void pinIsSetAskedWhenTheAppOpensAndRemoved() {
        setPin("1234");
        assertTrue(lockPref());
        settings.pause().stop();

        // the app is opened again in a new process, a while later
        awayLong();
        // Calling onCreate again stands for a fresh process starting the app.
        RuntimeEnvironment.getApplication().onCreate();
        Intent ask = openApp();
        assertNotNull(ask);
        // Type 4 is the unlock request, the same type the switch sends when turning the lock off.
        assertEquals(4, ask.getIntExtra("type", -1));
        ActivityController<CustomLockActivity> unlock = Robolectric.buildActivity(CustomLockActivity.class, ask).setup();
        // A wrong PIN leaves the screen open; only the right one finishes it with RESULT_OK.
        type(unlock.get(), "9999");
        assertFalse(unlock.get().isFinishing());
        type(unlock.get(), "1234");
        assertTrue(unlock.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock.get()).getResultCode());
        unlock.pause().stop().destroy();

        settings.restart().start().resume();
        // With the lock on, the switch asks for the current PIN as type 4 with request 2001 before
        // turning it off.
        ActivityController<CustomLockActivity> lock = tapLockSwitch(4, 2001);
        type(lock.get(), "1234");
        finishInto(lock, lock.getIntent());
        assertFalse(lockPref());
        assertNull(LockManager.getInstance().getAppLock());
        settings.pause().stop();
        assertNull(openApp());
    }

    @Test
    public void newPinLeavesTheAppOpenUntilItHasBeenAwayTenSeconds() {
        setPin("2580");
        // Leaving and returning with no clock advance stays under ten seconds, so no PIN is asked.
        settings.pause().stop().restart().start().resume();
        assertNull(asked());
        settings.pause().stop();
        awayLong();
        settings.restart().start().resume();
        assertNotNull(asked());
    }

    @Test
    public void unmatchedOrCancelledPinTurnsNoLockOn() {
        ActivityController<CustomLockActivity> lock = tapLockSwitch(0, 2000);
        type(lock.get(), "1234");
        // The second entry, 5678, does not match 1234, so confirmation fails and the screen stays
        // open.
        type(lock.get(), "5678");
        assertFalse(lock.get().isFinishing());
        // the screen is closed without a PIN
        lock.get().finish();
        finishInto(lock, lock.getIntent());
        assertFalse(lockPref());
        // the switch is off again: its next tap sets a PIN rather than asking for one never set
        lock = tapLockSwitch(0, 2000);
        lock.get().finish();
        finishInto(lock, lock.getIntent());
        assertFalse(lockPref());
        settings.pause().stop();
        awayLong();
        assertNull(openApp());
    }
}
