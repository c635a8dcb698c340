/*
 * Receives every notification posted or removed on the device and keeps only those from packages
 * in the JSON array stored under the selectedApp preference. onNotificationPosted filters by
 * package and registers the notification with the application under packageName_key. It then drops
 * repeats, meaning text that contains the previous text from the same package, and on M and above
 * it also drops some generic notices. Each notification that survives goes to showNotification,
 * which saves it through MessageStore, posts a ChatMessage2, a HistoryItem and a type-1 BusEvent
 * on EventBus, and refreshes the launcher badge. onNotificationRemoved clears the unread count and
 * posts a type-2 BusEvent, while a screen on/off receiver starts and stops the floating UI
 * services and records this in floatingState.
 */
package com.dorteto.minialimi.notiservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.activities.GuideActivity;
import com.dorteto.minialimi.activities.GuideMessageActivity;
import com.dorteto.minialimi.activities.MainActivity;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.HistoryItem;
import com.dorteto.minialimi.utils.GroupFilter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Listens for notifications from the packages in the "selectedApp" preference, stores each
 * accepted one and posts events on EventBus.
 */
@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService {

    /**
     * When true, the next accepted notification skips the repeat filters, becomes the new baseline
     * and is shown; the flag is reset after that one use.
     */
    private boolean skipNext = false;

    private SharedPreferences prefs;
    private PackageManager packageManager;
    private MiniApplication app;
    /**
     * Baseline for the repeat filter; it moves to every accepted notification, including skipped
     * repeats, so a chain of growing texts is compared one step at a time.
     */
    private StatusBarNotification lastNotification;
    private Tracker tracker;
    /**
     * Stays null until loadSelectedApps parses successfully, which is why both callbacks retry the
     * load while it is null.
     */
    private JSONArray selectedApps = null;
    /**
     * This app's own icon, loaded once in onCreate; showNotification declares a local variable of
     * the same name that hides this field.
     */
    Drawable appIcon;

    /**
     * 1 after the floating UI services are started and 0 after they are stopped; showNotification
     * counts unread messages only while it is 0.
     */
    public int floatingState = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate() {
        super.onCreate();
        app = ((MiniApplication) getApplication());
        tracker = app.getTracker();
        packageManager = getPackageManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // init floating button
        if (prefs.getBoolean("floating", true)) {
            // Only the portrait or the landscape floating service runs at a time, so the other one
            // is stopped before the matching one is started.
            if (isPortrait()) {
                stopService(new Intent(NotificationService.this, NotificationUILand.class));
                startService(new Intent(NotificationService.this, NotificationUI.class));
            } else {
                stopService(new Intent(NotificationService.this, NotificationUI.class));
                startService(new Intent(NotificationService.this, NotificationUILand.class));
            }
            floatingState = 1;
            // show popup as first run
            if (prefs.getBoolean("isFirstServiceStart", false) == false) {
                // store first start
                SharedPreferences.Editor editor = prefs.edit();
                // The flag is committed before the activities launch, so the intro screens open
                // only while it is still false.
                editor.putBoolean("isFirstServiceStart", true);
                editor.commit();

                // run intro
                Intent main = new Intent(NotificationService.this, MainActivity.class);
                // A service has no task of its own, so every activity started here needs
                // FLAG_ACTIVITY_NEW_TASK; they are launched in the order main, guide message,
                // guide.
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(main);

                Intent guideMessage = new Intent(NotificationService.this, GuideMessageActivity.class);
                guideMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(guideMessage);

                Intent guide = new Intent(NotificationService.this, GuideActivity.class);
                guide.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(guide);
            }
        }

        // load selectedApp list
        loadSelectedApps();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The receiver is registered dynamically for screen on/off, which lets the floating UI
        // follow the screen state; onDestroy unregisters it.
        registerReceiver(screenReceiver, filter);

        getPackageManager();
        try {
            // If the lookup fails, appIcon stays null.
            appIcon = packageManager.getApplicationIcon(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onDestroy() {
        // Logs the service shutdown as an analytics event before any cleanup.
        tracker.send(new HitBuilders.EventBuilder().setCategory("NotificationService").setAction("onDestroy").build());
        // The floating services are stopped only when the floating option is on, which mirrors the
        // condition under which onCreate started them.
        if (prefs.getBoolean("floating", true)) {
            stopService(new Intent(NotificationService.this, NotificationUILand.class));
            stopService(new Intent(NotificationService.this, NotificationUI.class));
            floatingState = 0;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The change flag is cleared right after the reload, so the list is parsed again once per
        // change and not on every callback.
        if (selectedApps == null ||
                prefs.getBoolean("isStoredPackageNameChanged", false) == true) {
            loadSelectedApps();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isStoredPackageNameChanged", false);
            editor.commit();
        }

        if (selectedApps != null) {
            if (selectedApps.length() > 0) {
                boolean hasMatched = false;
                for (int i = 0; i < selectedApps.length(); i++) {
                    try {
                        String packageName = selectedApps.getString(i);
                        if (packageName == null) continue;

                        if (sbn.getPackageName() != null && sbn.getPackageName().equals(packageName)) {
                            hasMatched = true;
                        }
                    } catch (JSONException e) {
                        // One malformed entry ends the whole callback without posting anything.
                        return;
                    }
                }

                if (!hasMatched) return;

                if (hasMatched) {

                    // notify removal to activities
                    MiniApplication.unreadCount = 0;

                    BusEvent removalEvent = new BusEvent();
                    // Type 2 with value -1 and no item marks a removal; showNotification uses type
                    // 1 with the NotificationItem for new messages.
                    removalEvent.setType(2);
                    removalEvent.setValue(-1);
                    removalEvent.setItem(null);
                    EventBus.getInstance().post(removalEvent);
                }
            }
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        Notification notification = sbn.getNotification();
        String packageName = sbn.getPackageName();

        // update selected app list
        if (selectedApps == null ||
                prefs.getBoolean("isStoredPackageNameChanged", false) == true) {
            loadSelectedApps();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isStoredPackageNameChanged", false);
            editor.commit();
        }

        boolean hasMatched = false;
        if (selectedApps != null) {
            if (selectedApps.length() > 0) {
                hasMatched = false;
                for (int i = 0; i < selectedApps.length(); i++) {
                    try {
                        String selecteApp = selectedApps.getString(i);
                        if (selecteApp == null || packageName == null) continue;
                        if (packageName.equals(selecteApp)) {
                            hasMatched = true;
                        }
                    } catch (JSONException e) {
                        // A malformed entry drops this notification entirely.
                        return; // skip message
                    }
                }
            }

            // An empty list also ends here, because hasMatched stays false; a list that failed to
            // parse skips the whole block.
            if (hasMatched == false) return;

            String title = extras.getString(Notification.EXTRA_TITLE);

            String key = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
            // The group key is the summary text, falling back to the title; for example, no
            // summary and the title "Ann" give the key "Ann".
            if (key == null || "".equals(key)) key = title;

            // special case for telegram, Title(###) -> Title
            if (packageName != null && packageName.equals("org.telegram.messenger") &&
                    title != null &&
                    !title.equals("") &&
                    title.contains("(\uc0c8 \uba54\uc2dc\uc9c0")) {
                // The title is cut at its first '(' and trimmed, so "Group (marker..." becomes
                // "Group", and the key and title both take that name.
                String[] ts = title.split("\\(");
                String tmp = ts[0].trim();
                key = tmp;
                title = tmp;
            }

            // Registered before any repeat filter, so even a notification that is skipped below
            // replaces the entry under packageName_key.
            app.putNotification(packageName + "_" + key, sbn);

            if (skipNext) {
                lastNotification = sbn;
                skipNext = false;
            } else {
                // skip a repeated notification whose text contains the previous one
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (sbn.getPackageName().equals("org.telegram.messenger") || notification == null) {
                        // skip telegram's generic new message notice
                        if (extras.getString(Notification.EXTRA_TEXT) != null &&
                                extras.getString(Notification.EXTRA_TEXT).contains("\uc0c8 \uba54\uc2dc\uc9c0")) {
                            return; // skip message
                        }
                    } else {
                        // For the other packages, a notification missing either icon, or whose
                        // large icon equals its small icon, is dropped before the repeat check.
                        if (notification.getLargeIcon() == null || notification.getSmallIcon() == null) {
                            return;
                        }

                        if (notification.getLargeIcon().equals(notification.getSmallIcon())) {
                            return; // skip message
                        }
                    }

                    if (lastNotification != null &&
                            extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                        String lastMsg;
                        String currentMsg = extras.getString(Notification.EXTRA_TEXT);
                        // Messages that GroupFilter classes as wear messages bypass the repeat
                        // check and are always shown.
                        if (!GroupFilter.isWearMessage(sbn.getPackageName(), currentMsg)) {
                            Bundle lastExtras = lastNotification.getNotification().extras;
                            if (lastExtras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                                lastMsg = lastExtras.getCharSequence(Notification.EXTRA_TEXT).toString();

                                if (sbn.getPackageName().equals(lastNotification.getPackageName())) {
                                    // Repeat rule: same package and the new text contains the
                                    // previous text; for example, previous "hi" and current "hi
                                    // there" is skipped, and the baseline moves to "hi there".
                                    if (currentMsg != null && !"".equals(currentMsg) && currentMsg.contains(lastMsg)) {
                                        lastNotification = sbn;
                                        return; // skip message
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // skip a repeated notification whose text contains the previous one
                    if (lastNotification != null) {
                        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                            String currentMsg;
                            if (extras.getCharSequence(Notification.EXTRA_TEXT) == null) {
                                currentMsg = "";
                            } else {
                                currentMsg = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                            }

                            if (!GroupFilter.isWearMessage(sbn.getPackageName(), currentMsg)) {
                                Bundle lastExtras = lastNotification.getNotification().extras;
                                if (lastExtras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                                    String lastMsg;
                                    lastMsg = lastExtras.getCharSequence(Notification.EXTRA_TEXT).toString();

                                    if (sbn.getPackageName().equals(lastNotification.getPackageName())) {
                                        if (currentMsg != null && !"".equals(currentMsg) && currentMsg.contains(lastMsg)) {
                                            lastNotification = sbn;
                                            return; // skip message
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An accepted notification becomes the baseline before it is displayed, so the next
            // notification is compared against it.
            lastNotification = sbn;
            showNotification(sbn);
        }
    }

    /**
     * Converts one accepted notification into a saved message and UI events, unless its group is
     * muted or it has no text or title.
     */
    private void showNotification(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        Bundle extras = sbn.getNotification().extras;
        String title = extras.getString(Notification.EXTRA_TITLE);

        String key = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
        if (key == null || "".equals(key)) key = title;

        // A true boolean preference stored under the group key itself mutes that group, so nothing
        // is saved or posted for it.
        if (prefs.getBoolean(key, false) == false) {
            // get msg
            if (extras.getCharSequence(Notification.EXTRA_TEXT) == null) return;
            String msg = extras.getCharSequence(Notification.EXTRA_TEXT).toString();

            if (title == null) return;

            // Single quotes are removed from the title, text and key before they are stored or
            // used as the group name.
            title = title.replaceAll("'", "");
            msg = msg.replaceAll("'", "");
            key = key.replaceAll("'", "");

            Drawable icon = null;
            Drawable appIcon = null;
            try {
                // The notification's own large bitmap is used when present, otherwise the posting
                // app's icon; a failed lookup leaves icon and/or appIcon null and is only logged.
                if (sbn.getNotification().largeIcon != null) {
                    icon = new BitmapDrawable(this.getResources(), sbn.getNotification().largeIcon);
                } else {
                    icon = packageManager.getApplicationIcon(packageName);
                }

                appIcon = packageManager.getApplicationIcon(packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One timestamp is shared by the item, the stored message and both posted models, so
            // they sort consistently.
            long time = System.currentTimeMillis();

            NotificationItem n = new NotificationItem();

            // to support android wear, check attached picture
            String wearImage = "";
            // The picture is saved only if the Wear companion package is installed. Otherwise the
            // text is replaced by need_android_wear. saveWearPicture returns null when no picture
            // is attached; wearImage then stays "" (no image).
            if (GroupFilter.isWearMessage(packageName, msg)) {
                try {
                    packageManager.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                    String saved = saveWearPicture(sbn);
                    wearImage = saved != null ? saved : "";
                    n.setViewType(1);
                } catch (PackageManager.NameNotFoundException e) {
                    msg = getString(R.string.need_android_wear);
                    n.setViewType(0);
                    wearImage = "";
                }
            } else {
                // View type 0 is plain text; type 1 above marks a message whose picture was saved.
                n.setViewType(0);
            }

            // to support telegram
            if (sbn.getPackageName().equals("org.telegram.messenger") &&
                    title != null &&
                    !title.equals("") &&
                    title.contains("(\uc0c8 \uba54\uc2dc\uc9c0")) {
                // The title trimming from onNotificationPosted is repeated because title and key
                // were read fresh from the extras here.
                String[] ts = title.split("\\(");
                String tmp = ts[0].trim();
                key = tmp;
                title = tmp;
            }

            n.setNotification(sbn);
            n.setTitle(title); // name
            // Text equal to the new_message string is shown as new_message_but_cannot_read only in
            // this item; the stored message and the chat and history posts keep the original text.
            if (msg.equals(getString(R.string.new_message)))  {
                n.setMessage(getString(R.string.new_message_but_cannot_read));
            } else {
                n.setMessage(msg);
            }
            n.setGroupName(key); // group name
            n.setLargeIcon(icon);
            // A formatted clock string such as "PM 02:05", not a full date.
            n.setTimeText(formatCurrentTime());
            n.setUnread(true);

            // app input
            n.setPackageName(packageName);
            n.setAppIcon(appIcon);
            n.setPostTime(time);
            n.setImagePath(wearImage);

            // save message
            long groupId = MessageStore.getInstance().saveMessage(title, msg, formatCurrentTime(), false,
                    packageName, "", "", time, key, 1, wearImage, false);

            // Both icons are stored under the title followed by the package name.
            MessageStore.getInstance().saveImage(title + packageName, icon, appIcon, true);

            // The stored group ID is narrowed to int. IDs above Integer.MAX_VALUE would wrap.
            n.setGroupId((int) groupId);

            // Registered under the same packageName_key that onNotificationPosted used for
            // putNotification, so the notification and its group id can be matched.
            app.putGroupId(packageName + "_" + key, (int) groupId);

            // event log - message enable
            tracker.setScreenName("MessageEnable");
            // Analytics screen view recorded once for each message that is shown.
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            // pass data to chat display
            ChatMessage2 chatMessage = new ChatMessage2();
            chatMessage.setGroupId((int) groupId); // group id
            chatMessage.setGroupName(key); // group name
            chatMessage.setIncoming(true);
            chatMessage.setText(msg);
            chatMessage.setTimestamp(time);
            chatMessage.setPackageName(packageName);
            chatMessage.setTitle(title);
            chatMessage.setImagePath(wearImage);
            chatMessage.setLargeIcon(icon);
            chatMessage.setAppIcon(appIcon);

            // Three posts go out in order: ChatMessage2 for the chat view, HistoryItem for
            // history, then a type-1 BusEvent that carries the NotificationItem.
            EventBus.getInstance().post(chatMessage);

            // notify to history activity
            HistoryItem historyItem = new HistoryItem();
            historyItem.setGroupId((int) groupId); // group id
            historyItem.setGroupName(key); // group name
            historyItem.setIncoming(true);
            historyItem.setMessage(msg);
            historyItem.setTime(time);
            historyItem.setPackageName(packageName);
            historyItem.setTitle(title);
            historyItem.setImagePath(wearImage);
            historyItem.setIcon(icon);
            historyItem.setAppIcon(appIcon);

            EventBus.getInstance().post(historyItem);

            // notify to other activities
            BusEvent busEvent = new BusEvent();
            busEvent.setType(1);
            busEvent.setValue(-1);
            busEvent.setItem(n);

            EventBus.getInstance().post(busEvent);

            // The unread count rises only while the floating UI is stopped, for example after
            // screen off, and the floating option is on.
            if (floatingState == 0 && prefs.getBoolean("floating", true)) {
                MiniApplication.unreadCount++;
            }
            MiniApplication.startHidden = false;

            // The launcher badge shows the unread total of all groups (column 6 of MINI_MSG_GROUP).
            int unreadMessageCnt = 0;
            // The cursor may be null; each row's unread value is summed before the cursor is
            // closed.
            Cursor groups = MessageStore.getInstance().getAllGroups();
            while (groups != null && groups.moveToNext()) unreadMessageCnt += groups.getInt(6);
            if (groups != null) groups.close();
            ShortcutBadger.applyCount(app, unreadMessageCnt);
        }
    }

    /**
     * Formats the current time as the AM/PM marker followed by a 12-hour time, for example 14:05
     * becomes "PM 02:05" in the US locale. Devices set to Korean use the Korean AM/PM marker;
     * every other language uses US.
     */
    private String formatCurrentTime() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = null;
        String language = Locale.getDefault().getLanguage();
        switch (language) {
            case "ko":
                sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
                break;

            default:
                sdf = new SimpleDateFormat("a hh:mm", Locale.US);
                break;
        }

        return sdf.format(date);
    }

    /**
     * Screen off stops every floating and sending service and sets floatingState to 0; screen on
     * restarts the floating service that matches the orientation and sets it to 1. Does nothing
     * while the floating preference is off.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefs.getBoolean("floating", true)) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stopService(new Intent(NotificationService.this, NotificationUIInternet.class));
                    stopService(new Intent(NotificationService.this, NotificationUIInternetLand.class));
                    stopService(new Intent(NotificationService.this, NotificationUILand.class));
                    stopService(new Intent(NotificationService.this, NotificationUI.class));
                    stopService(new Intent(NotificationService.this, SendService.class));
                    floatingState = 0;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (isPortrait()) {
                        stopService(new Intent(NotificationService.this, NotificationUILand.class));
                        startService(new Intent(NotificationService.this, NotificationUI.class));
                    } else {
                        stopService(new Intent(NotificationService.this, NotificationUI.class));
                        startService(new Intent(NotificationService.this, NotificationUILand.class));
                    }
                    floatingState = 1;
                }
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns the path of a saved PNG, or null when nothing is found. With a pages array, the
     * first page that carries EXTRA_PICTURE is saved; without one, the extender's background
     * bitmap is used instead.
     */
    private String saveWearPicture(StatusBarNotification sbn) {
        Bitmap bitmap = null;
        Bundle wearBundle = sbn.getNotification().extras
                .getBundle("android.wearable.EXTENSIONS");
        if (wearBundle != null) {
            Parcelable[] mPages = wearBundle.getParcelableArray("pages");

            if (mPages != null) {
                for (Parcelable p : mPages) {
                    if (p instanceof Notification) {
                        Notification mPageNotification = (Notification) p;
                        bitmap = (Bitmap) mPageNotification.extras
                                .get(Notification.EXTRA_PICTURE);
                        if (bitmap != null) {
                            // save
                            String filePath = getFilesDir()
                                    .getAbsolutePath()
                                    + "/.SecretTalk";
                            File file = new File(filePath);
                            // The hidden folder under internal files is created only when it is
                            // missing.
                            if (file != null && !file.exists()) {
                                file.mkdirs();
                            }

                            // Each file is named by the current millisecond count with a .png
                            // suffix.
                            filePath += "/" + System.currentTimeMillis() + ".png";

                            OutputStream out = null;
                            File file2 = new File(filePath);
                            try {
                                file2.createNewFile();
                                out = new FileOutputStream(file2);
                                // The quality argument has no effect for PNG, which is lossless.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The path is returned even if writing failed, because exceptions here
                            // are only logged.
                            return filePath == null ? "" : filePath;
                        }
                    }
                }
            } else {
                // With no pages, the background parcelable is read directly as a Bitmap.
                bitmap = (Bitmap) wearBundle.getParcelable("background");
                if (bitmap != null) {
                    // save
                    String filePath = getFilesDir()
                            .getAbsolutePath()
                            + "/.SecretTalk";
                    File file = new File(filePath);
                    if (file != null && !file.exists()) {
                        file.mkdirs();
                    }

                    filePath += "/" + System.currentTimeMillis() + ".png";

                    OutputStream out = null;
                    File file2 = new File(filePath);
                    try {
                        file2.createNewFile();
                        out = new FileOutputStream(file2);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return filePath == null ? "" : filePath;
                }
            }
        }

        return null;
    }

    /**
     * Parses the JSON array under selectedApp and falls back to a built-in list of messaging
     * package names when the preference is absent. On a parse error, selectedApps keeps its
     * previous value, which is null on the first load.
     */
    private void loadSelectedApps() {
        try {
            String selectedAppString = prefs.getString("selectedApp", "[\"kr.co.vcnc.android.couple\", \"com.kakao.talk\", \"com.wonderabbit.couplete\", \"jp.naver.line.android\", \"com.android.mms\", \"com.kakao.story\", \"org.telegram.messenger\", \"com.facebook.orca\", \"com.google.android.talk\", \"Uxpp.UC\", \"com.whatsapp\", \"com.nhn.android.band\", \"com.twitter.android\"]");
            selectedApps = new JSONArray(selectedAppString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any orientation other than portrait, including undefined, counts as landscape when choosing
     * the floating service.
     */
    private boolean isPortrait() {
        Configuration mConfiguration = this.getResources().getConfiguration();
        int ori = mConfiguration.orientation;

        return ori == Configuration.ORIENTATION_PORTRAIT;
    }

}
