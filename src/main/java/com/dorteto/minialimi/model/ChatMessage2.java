package com.dorteto.minialimi.model;

import android.graphics.drawable.Drawable;

/**
 * One message of a conversation as posted on EventBus: a received one from NotificationService, or
 * a reply the user sent (title "me", no image path). ConversationActivity shows it when its group
 * is open.
 */
public class ChatMessage2 {

    private int groupId;
    private String groupName;
    private boolean incoming;
    private String text;
    private long timestamp;
    private String packageName;
    private String title;
    private String imagePath;
    private Drawable largeIcon;
    private Drawable appIcon;
    private boolean groupSaved;

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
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

    public String getImagePath() {
        return this.imagePath;
    }

    public void setLargeIcon(Drawable largeIcon) {
        this.largeIcon = largeIcon;
    }

    public Drawable getLargeIcon() {
        return this.largeIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public Drawable getAppIcon() {
        return this.appIcon;
    }

    public void setGroupSaved(boolean groupSaved) {
        this.groupSaved = groupSaved;
    }
}
