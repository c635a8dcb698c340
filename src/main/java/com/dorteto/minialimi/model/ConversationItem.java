package com.dorteto.minialimi.model;

/**
 * One conversation of the main list, built from a MINI_MSG_GROUP row. Avatars are cached by
 * sender key plus app key, app icons by app key alone.
 */
public class ConversationItem {

    private int groupId;
    private String title;
    private String message;
    private long time;
    private String senderKey;
    private String appKey;
    private int newCount;
    private int titleCount;
    private boolean blocked;

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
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

    public long getTime() {
        return this.time;
    }

    public void setSenderKey(String senderKey) {
        this.senderKey = senderKey;
    }

    public String getSenderKey() {
        return this.senderKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getNewCount() {
        return this.newCount;
    }

    public boolean hasNew() {
        return this.newCount > 0;
    }

    public void setTitleCount(int titleCount) {
        this.titleCount = titleCount;
    }

    public int getTitleCount() {
        return this.titleCount;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return this.blocked;
    }
}
