/*
 * Installs three fake packages, two of them with a launcher activity, and drives AppListActivity
 * and AppExListActivity in Robolectric. Each test opens a screen through controller, which
 * tearDown takes down. The grid is laid out at 1080x1920 so that its rows exist as children and
 * can be found by label and clicked. Choices are checked in the default shared preferences under
 * selectedApp and selectedExApp, stored as JSON arrays of package names. The capture service's
 * view of the watched list is checked by whether it posts a bus event when a notification is
 * removed.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.model.AppItem;
import com.dorteto.minialimi.notiservice.NotificationService;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing the watched apps and the excluded apps from the launchable apps. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    /**
     * The application's default preferences, which both screens write their choices to.
     */
    private SharedPreferences prefs;
    /**
     * Set by every test, either through open or directly, because tearDown uses it without a null
     * check.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The app loader runs on the calling thread; its result still arrives through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The labels sort in a different order from the package names, so the expected JSON shows
        // that the stored list follows label order.
        install("com.kakao.talk", "B Talk", true);
        install("org.example.chat", "A Chat", true);
        // Installed without a launcher activity, so it must not appear in either grid.
        install("org.example.service", "C Service", false);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
    }

    private static void install(String pkg, String label, boolean launchable) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launchable) {
            // The activity becomes launchable only through the MAIN/LAUNCHER filter added below;
            // adding the activity alone is not enough.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private GridView open(Class<? extends Activity> cls) {
        controller = Robolectric.buildActivity(cls).setup();
        // Idling delivers the loader's posted result to the grid before the grid is measured.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) controller.get().findViewById(R.id.gridview);
        // Without an explicit measure and layout, the GridView creates no child rows for row to
        // find.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** The row showing label, tapped. */
    private static View row(GridView grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            // Compares the whole label text and returns the first child that matches.
            if (label.equals(((TextView) v.findViewById(R.id.tv_grid)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + label);
    }

    private static boolean ticked(View row) {
        // A row counts as ticked when its check view is visible.
        return row.findViewById(R.id.check).getVisibility() == View.VISIBLE;
    }

    /** Whether the capture service reports the removal of a notification of pkg. */
    private static boolean followed(NotificationService service, String pkg) {
        final List<BusEvent> events = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void on(BusEvent e) {
                events.add(e);
            }
        };
        EventBus.getInstance().register(listener);
        // Only the package changes between calls, so a different result can come only from the
        // service's list of watched packages.
        service.onNotificationRemoved(new StatusBarNotification(pkg, pkg, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0L));
        EventBus.getInstance().unregister(listener);
        // The listener is unregistered before returning, so each call counts only the events from
        // its own removal.
        return !events.isEmpty();
    }

    @Test
    public void tappedAppsBecomeTheWatchedList() {
        ServiceController<NotificationService> capture = Robolectric.buildService(NotificationService.class).create();
        // Before any choice is made, the default list already covers the messenger package.
        assertTrue(followed(capture.get(), "com.kakao.talk"));
        GridView grid = open(AppListActivity.class);
        // Only launchable apps are listed; the default list ticks the messenger among them.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse("org.example.service".equals(((AppItem) grid.getAdapter().getItem(i)).getPackageName()));
        }
        assertTrue(ticked(row(grid, "B Talk")));
        assertFalse(ticked(row(grid, "A Chat")));

        row(grid, "A Chat").performClick();
        assertTrue(ticked(row(grid, "A Chat")));
        // Rebuilt in label order; names of the default list that are not installed drop out.
        assertEquals("[\"org.example.chat\",\"com.kakao.talk\"]", prefs.getString("selectedApp", null));
        // This flag is set when the stored list changes.
        assertTrue(prefs.getBoolean("isStoredPackageNameChanged", false));

        row(grid, "B Talk").performClick();
        assertFalse(ticked(row(grid, "B Talk")));
        assertEquals("[\"org.example.chat\"]", prefs.getString("selectedApp", null));

        // The running capture service follows the new list.
        assertFalse(followed(capture.get(), "com.kakao.talk"));
        assertTrue(followed(capture.get(), "org.example.chat"));
        capture.destroy();
    }

    @Test
    public void loadedAppsReachTheGridOnlyThroughTheUiThread() {
        // Both screens go through the same checks; the previous screen is taken down before the
        // next one is built.
        for (Class<? extends Activity> cls : Arrays.asList(AppListActivity.class, AppExListActivity.class)) {
            List<Runnable> loads = new ArrayList<>();
            // Loader tasks are collected instead of being run, so the test decides when the
            // background work happens.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            if (controller != null) controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(cls).setup();
            GridView grid = (GridView) controller.get().findViewById(R.id.gridview);
            // Running only the background work must leave the adapter empty, because results are
            // applied on the main looper.
            loads.forEach(Runnable::run);
            assertEquals(0, grid.getAdapter().getCount());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, grid.getAdapter().getCount()); // with this app
        }
    }

    @Test
    public void excludedAppsStartEmptyAndFollowTaps() {
        GridView grid = open(AppExListActivity.class);
        assertFalse(ticked(row(grid, "B Talk")));
        row(grid, "B Talk").performClick();
        row(grid, "A Chat").performClick();
        // The excluded list starts with no defaults and is also stored in label order.
        assertEquals("[\"org.example.chat\",\"com.kakao.talk\"]", prefs.getString("selectedExApp", null));
        row(grid, "A Chat").performClick();
        assertEquals("[\"com.kakao.talk\"]", prefs.getString("selectedExApp", null));
        // The excluded screen never writes the watched list's key.
        assertFalse(prefs.contains("selectedApp"));
    }
}
