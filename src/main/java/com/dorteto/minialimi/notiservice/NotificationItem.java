/*
 * Mutable holder for one notification's display data: its title and message text, app and large
 * icons, source package, the raw StatusBarNotification, a read flag, preformatted time text, an
 * image path, a group id and name, and an int view type. Every field is set and read only through
 * its plain setter and getter, and nothing here derives one field from another.
 */
package com.dorteto.minialimi.notiservice;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

public class NotificationItem {

    private String groupName;
    private String message;
    private String title;

    private Drawable appIcon;
    private Drawable largeIcon;

    private boolean unread;
    private String packageName;
    /**
     * The setter keeps the exact StatusBarNotification reference it is given, so matching this
     * object's extracted fields to it is up to the caller.
     */
    private StatusBarNotification notification;
    /**
     * Stored as ready-made display text beside postTime; this class never formats one from the
     * other.
     */
    private String timeText;
    private String imagePath;
    /**
     * postTime and viewType are 0 until set.
     */
    private long postTime = 0;
    /**
     * groupId has no initializer, so it also reads 0 until setGroupId is called.
     */
    private int groupId;
    private int viewType = 0;

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return this.viewType;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public Drawable getAppIcon() {
        return this.appIcon;
    }

    public void setAppIcon(Drawable icon) {
        this.appIcon = icon;
    }

    public StatusBarNotification getNotification() {
        return this.notification;
    }

    public void setNotification(StatusBarNotification notification) {
        this.notification = notification;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Drawable getLargeIcon() {
        return this.largeIcon;
    }

    public void setLargeIcon(Drawable icon) {
        this.largeIcon = icon;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return this.groupName;
    }

}
