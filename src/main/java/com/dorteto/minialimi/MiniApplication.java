/*
 * Sets up process-wide services when the app starts and holds state that other components share.
 * onCreate configures crash reporting, opens the message database through MessageStore.init and
 * turns the app lock on or off from the "screenLock" preference; onTerminate closes that database.
 * Status-bar notifications are stored by key through putNotification so that sendReply can later
 * find one, fill the remote inputs of one of its wearable actions with reply text and fire that
 * action's PendingIntent. Both putNotification and getNotification strip single quotes from keys,
 * so entries should be read and written only through these two methods.
 */
package com.dorteto.minialimi;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.dorteto.minialimi.activities.CustomLockActivity;
import com.dorteto.minialimi.db.DatabaseHelper;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.utils.Toaster;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

public class MiniApplication extends Application {
    private Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Written by putNotification with keys that have had single quotes removed; a plain get with
     * the raw key can miss an entry.
     */
    public HashMap<String, StatusBarNotification> notifications = new HashMap<>();
    /**
     * Read through getGroupId, which returns -1 for a key that was never put.
     */
    public HashMap<String, Integer> groupIds = new HashMap<>();

    public static int maxRetries = 19;

    public static int unreadCount = 0;

    public static boolean startHidden = false;

    public static boolean overlapMode = false;

    //GA를 위함
    public synchronized Tracker getTracker() {
        // The method is synchronized, so concurrent first callers still get one shared tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onTerminate() {
        if (MessageStore.getInstance()!=null)
        MessageStore.getInstance().closeDatabase();
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceProvider.registerDefaultIconSets(); //부트스트랩을 위함

        Crashlytics crashlytics = new Crashlytics();
        Fabric.with(new Fabric.Builder(this).kits(crashlytics, new Answers()).debuggable(false).build());

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Must run before any MessageStore.getInstance() use, such as MainListAdapter.formatCount;
        // the database is named "msg" with schema version 6.
        MessageStore.init(new DatabaseHelper(getApplicationContext(), "msg", null, 6));

        // ScreenLock
        LockManager mLPManager = LockManager.getInstance();

        // The preference defaults to false, so the lock is disabled until "screenLock" is set to
        // true.
        if (preferences.getBoolean("screenLock", false)) {

            mLPManager.enableAppLock(this, CustomLockActivity.class);
            if (mLPManager.getAppLock() != null) {
                mLPManager.getAppLock()
                        .setLogoId(R.drawable.ic_launcher);
            }
        } else {
            mLPManager.disableAppLock();
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The result is truncated to int; for example, 150 dp on a density 2.0 screen gives 300
        // px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    public void putGroupId(String key, int value) {
        groupIds.put(key, value);
    }

    public int getGroupId(String key) {
        // A missing key makes groupIds.get return null, so intValue throws NullPointerException;
        // the catch swallows it and -1 is returned.
        int value = -1;
        try {
            value = groupIds.get(key).intValue();
        } catch (Exception e) {
        }
        return value;
    }

    public void putNotification(String key, StatusBarNotification sbn) {
        if (key == null)
            return;

        // Removing quotes makes "a'b" and "ab" share one entry; getNotification applies the same
        // rule so lookups match.
        String reKey = key.replaceAll("'", "");
        notifications.put(reKey, sbn);
    }

    public StatusBarNotification getNotification(String key) {
        if (key == null)
            return null;

        String reKey = key.replaceAll("'", "");
        return notifications.get(reKey);
    }

    public boolean sendReply(String key, String txt) {
        // Replies are only attempted on API levels above KitKat; older devices get a failure toast
        // and false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            StatusBarNotification sbn = getNotification(key);
            if (sbn != null) {
                // The actions come from the notification's wearable extension, not from its
                // regular action list.
                Notification.WearableExtender wearableExtender = new Notification.WearableExtender(sbn.getNotification());

                wearableExtender.setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

                if (wearableExtender.getActions().size() > 0) {
                    List<Notification.Action> actions = wearableExtender.getActions();
                    for (Notification.Action act : actions) {

                        if (act != null) {
                            Intent resultIntent = new Intent();
                            Bundle results = new Bundle();
                            RemoteInput[] remoteInputs = act.getRemoteInputs();
                            // Actions without remote inputs cannot carry a reply and are skipped.
                            if (remoteInputs != null && remoteInputs.length > 0) {
                                int size = remoteInputs.length;
                                for (int i = 0; i < size; i++) {
                                    RemoteInput remoteInput = remoteInputs[i];
                                    // Every remote input of the action receives the same reply
                                    // text under its own result key.
                                    results.putCharSequence(remoteInput.getResultKey(), txt);
                                }

                                // Attaches the results bundle to resultIntent so the receiving app
                                // can read it back with RemoteInput.getResultsFromIntent.
                                RemoteInput.addResultsToIntent(act.getRemoteInputs(), resultIntent, results);
                                try {
                                    // The first action that sends successfully ends the search
                                    // with true; a CanceledException moves on to the next action.
                                    act.actionIntent.send(this, 0, resultIntent);
                                    return true;
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Toaster.showCustomToast(this, getString(R.string.reply_fail), Toast.LENGTH_SHORT);
        }
        // Reached when there is no stored notification for the key, no action has remote inputs,
        // every send was cancelled, or the API level is too low.
        return false;
    }
}
