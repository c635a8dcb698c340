// Stand-in for the Lollipin PIN lock library (not served): turns the app lock on and off.
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * While the lock is on, every time the app comes back to the foreground (its first activity
 * starts after none was started) the lock activity asks for the PIN (type 4) before the app's
 * screens can be used.
 */
public class LockManager {
    private static LockManager instance;

    private AppLock appLock;
    private Application application;
    private Callbacks callbacks;

    public static synchronized LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    /**
     * Turns the lock on with the given activity asking for the PIN. Called from an activity (the
     * user has just set the PIN there) the app stays unlocked until it next leaves the foreground;
     * called from the application at start, the first screen is locked.
     */
    public void enableAppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        disableCallbacks();
        appLock = new AppLock(activityClass);
        boolean fromActivity = context instanceof Activity;
        appLock.unlocked = fromActivity;
        application = (Application) context.getApplicationContext();
        callbacks = new Callbacks(fromActivity ? (Activity) context : null);
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /** Turns the lock off and forgets the PIN. */
    public void disableAppLock() {
        if (application != null) {
            AppLock.clearPin(application);
        }
        disableCallbacks();
        appLock = null;
    }

    /** The lock while it is on, else null. */
    public AppLock getAppLock() {
        return appLock;
    }

    private void disableCallbacks() {
        if (application != null && callbacks != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        callbacks = null;
    }

    /** Keeps the app's started activities; locks when none is left, asks for the PIN on resume. */
    private class Callbacks implements Application.ActivityLifecycleCallbacks {
        // the lock screen that set the PIN stops after the caller is back: only those seen start count
        private final Set<Activity> started = new HashSet<>();

        Callbacks(Activity current) {
            if (current != null) {
                started.add(current);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started.remove(activity);
            if (started.isEmpty() && appLock != null && !activity.isChangingConfigurations()) {
                appLock.unlocked = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (appLock == null || appLock.unlocked || activity instanceof AppLockActivity) {
                return;
            }
            Intent intent = new Intent(activity, appLock.activityClass);
            intent.putExtra(AppLockActivity.EXTRA_TYPE, AppLockActivity.UNLOCK);
            intent.putExtra(AppLockActivity.EXTRA_FROM_MANAGER, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
