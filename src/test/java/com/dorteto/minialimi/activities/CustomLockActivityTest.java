package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorteto.minialimi.MiniApplication;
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
import org.robolectric.shadows.ShadowActivity;

/** Job 12: the screen lock row of the settings, the PIN screen, and the lock when the app opens. */
@RunWith(RobolectricTestRunner.class)
public class CustomLockActivityTest {
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
        System.setProperty("minialimi.versionUrl", "http://127.0.0.1:1/");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        LockManager.getInstance().disableAppLock();
    }

    /** Taps the lock switch; returns the lock screen it opened, with its request code checked. */
    private ActivityController<CustomLockActivity> tapLockSwitch(int type, int requestCode) {
        settings.get().findViewById(R.id.layout2).findViewById(R.id.toggle_auto_onoff).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(CustomLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(type, started.intent.getIntExtra("type", -1));
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(CustomLockActivity.class, started.intent).setup();
    }

    /** Hands the lock screen's result to the settings, in the order Android does. */
    private void finishInto(ActivityController<CustomLockActivity> lock, Intent request) {
        settings.pause();
        shadowOf(settings.get()).receiveResult(request, shadowOf(lock.get()).getResultCode(), null);
        settings.resume();
        lock.pause().stop().destroy();
    }

    static void type(Activity lock, String pin) {
        find(lock.getWindow().getDecorView()).setText(pin);
    }

    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private boolean lockPref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("screenLock", false);
    }

    /** Starts the launcher; returns the lock screen that it was sent to, or null. */
    private Intent openApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        return next != null && next.getComponent().getClassName().equals(CustomLockActivity.class.getName()) ? next : null;
    }

    @Test
    public void pinIsSetAskedWhenTheAppOpensAndRemoved() {
        ActivityController<CustomLockActivity> lock = tapLockSwitch(0, 2000);
        Intent request = lock.getIntent();
        type(lock.get(), "1234");
        assertFalse(lock.get().isFinishing());
        type(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        finishInto(lock, request);
        assertTrue(lockPref());
        settings.pause().stop();

        // the app is opened again in a new process
        RuntimeEnvironment.getApplication().onCreate();
        Intent ask = openApp();
        assertNotNull(ask);
        assertEquals(4, ask.getIntExtra("type", -1));
        ActivityController<CustomLockActivity> unlock = Robolectric.buildActivity(CustomLockActivity.class, ask).setup();
        type(unlock.get(), "9999");
        assertFalse(unlock.get().isFinishing());
        type(unlock.get(), "1234");
        assertTrue(unlock.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock.get()).getResultCode());
        unlock.pause().stop().destroy();

        settings.start().resume();
        lock = tapLockSwitch(4, 2001);
        request = lock.getIntent();
        type(lock.get(), "1234");
        finishInto(lock, request);
        assertFalse(lockPref());
        assertNull(LockManager.getInstance().getAppLock());
        settings.pause().stop();
        assertNull(openApp());
    }
}
