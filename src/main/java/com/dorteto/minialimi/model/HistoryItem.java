package com.dorteto.minialimi.model;

import android.graphics.drawable.Drawable;

/**
 * A received message as posted on EventBus for the quick-reply overlay (SendService), which
 * updates its preview and its list of groups from it.
 */
public class HistoryItem {

    private int groupId;
    private String groupName;
    private boolean incoming;
    private String message;
    private long time;
    private String packageName;
    private String title;
    private String imagePath;
    private Drawable icon;
    private Drawable appIcon;

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
