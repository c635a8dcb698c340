/*
 * Checks where SplashActivity sends the user and what the application's onCreate sets up. The
 * splash normally waits before opening MainActivity. It skips the wait when isPremium is set, or
 * when a certain package is installed, in which case it also adds a facebook extra. With
 * screenLock on and a passcode set, the first start is CustomLockActivity instead. tearDown
 * disables the app lock because LockManager is a singleton whose state would otherwise carry into
 * later tests.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.db.MessageStore;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The launcher splash, the premium skip, and what MiniApplication sets up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private ActivityController<SplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with an empty store.
        TestStore.fresh();
    }

    @After
    public void tearDown() {
        if (splash != null) splash.pause().stop().destroy();
        LockManager.getInstance().disableAppLock();
    }

    private String nextStarted() {
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Returns null when nothing has been started yet, which the timing test relies on.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashShowsThenOpensTheList() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // At 900 ms nothing has started and the splash is still open; 200 ms more (1100 ms in all)
        // passes the delay, so the delay lies between 900 and 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(nextStarted());
        assertTrue(!splash.get().isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void premiumAndFacebookUsersGoStraightToTheList() {
        // commit() writes synchronously, so the splash built next reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isPremium", true).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(splash.get().isFinishing());
        // Destroyed before the second case, so only the new splash's starts are read.
        splash.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isPremium", false).commit();
        // With premium off, installing this package also skips the wait, and the started intent
        // carries facebook set to true.
        PackageInfo fb = new PackageInfo();
        fb.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(fb);
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("facebook", false));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void applicationSetsUpStoreAndScreenLock() {
        // The test application's onCreate has already run with default preferences; it created the
        // store and left the app lock off.
        assertNotNull(MessageStore.getInstance());
        assertNull(LockManager.getInstance().getAppLock());

        // With the lock on, opening the app asks for the PIN first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenLock", true).commit();
        // Running onCreate again reads screenLock anew and turns the lock on.
        app.onCreate();
        assertNotNull(LockManager.getInstance().getAppLock());
        // With a passcode set, the lock has something to ask for, and the splash's first start
        // becomes the lock screen.
        LockManager.getInstance().getAppLock().setPasscode("1234");
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(CustomLockActivity.class.getName(), nextStarted());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenLock", false).commit();
        // With screenLock off, running onCreate again removes the lock.
        app.onCreate();
        assertNull(LockManager.getInstance().getAppLock());
    }
}
