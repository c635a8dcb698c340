/*
 * Robolectric tests for the keep-alive receiver, which answers power and boot broadcasts by
 * opening FocusActivity, and for ForeGroundService. broadcast() sends an action, moves the main
 * looper's clock past the receiver's delay and reports which activity was started. Two preference
 * keys carry state between calls: dummyTime, the time of the last opening, which limits power
 * events to one opening per 30 minutes, and SmartManager, which becomes false once a power event
 * finds the checked package missing.
 */
package com.dorteto.minialimi.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorteto.minialimi.activities.FocusActivity;
import com.dorteto.minialimi.notiservice.ForeGroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The keep-alive receiver and the foreground notice. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void installChecked() {
        PackageInfo info = new PackageInfo();
        // The package whose presence decides whether the screen opens.
        info.packageName = "com.samsung.android.sm";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Sends action and waits out the random delay; the screen that was started, if any. */
    private String broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Advancing the fake clock 3100 ms runs the delayed start, provided the drawn delay stays
        // under that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Takes the started activity off the shadow's queue, so each call sees only what this
        // broadcast opened.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        // An activity started from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next.getComponent().getClassName();
    }

    @Test
    public void powerEventOpensTheScreenAtMostOnceIn30Minutes() {
        installChecked();
        long before = System.currentTimeMillis();
        assertEquals(FocusActivity.class.getName(), broadcast(Intent.ACTION_POWER_CONNECTED));
        assertTrue(prefs.getLong("dummyTime", 0) >= before);

        // Within 30 minutes of the stored time, a second power event opens nothing.
        assertNull(broadcast(Intent.ACTION_POWER_DISCONNECTED));

        // Backdating dummyTime by 31 minutes puts it past the 30-minute window, so the next power
        // event opens the screen again.
        prefs.edit().putLong("dummyTime", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        assertEquals(FocusActivity.class.getName(), broadcast(Intent.ACTION_POWER_DISCONNECTED));

        // Boot keeps no such limit.
        assertEquals(FocusActivity.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void withoutThePackageNothingOpensAndPowerStopsLooking() {
        assertNull(broadcast(Intent.ACTION_POWER_CONNECTED));
        // The default of true in this read makes the assertion fail if a missing package did not
        // write false.
        assertFalse(prefs.getBoolean("SmartManager", true));
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));

        // Installed later: boot still looks, power events no longer do.
        installChecked();
        // With SmartManager false, power events stop checking even after the package appears.
        assertNull(broadcast(Intent.ACTION_POWER_CONNECTED));
        assertEquals(FocusActivity.class.getName(), broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void foregroundServiceShowsItsNoticeThenStops() {
        ServiceController<ForeGroundService> c = Robolectric.buildService(ForeGroundService.class).create();
        ForeGroundService service = c.get();
        // Everything checked here happens during create(): the service goes to the foreground with
        // notification id 12200, then stops itself.
        assertEquals(12200, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        c.destroy();
        // Destroying the service also takes it out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
