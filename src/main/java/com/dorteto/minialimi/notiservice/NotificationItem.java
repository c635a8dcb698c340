package com.dorteto.minialimi.notiservice;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

/**
 * Holder for fields taken from one posted notification. Setters store values as given, with no
 * checks, and nulls are kept.
 */
public class NotificationItem {

    private String text;
    private String title;
    private String packageName;

    private Drawable appIcon;
    private Drawable largeIcon;

    private boolean ongoing;
    private String tickerText;
    /**
     * The source notification is kept alongside the copied fields. Setting one does not update the
     * others.
     */
    private StatusBarNotification notification;
    private String subText;
    private String sender;
    /**
     * postTime and count are 0 until set.
     */
    private long postTime = 0;
    private int priority;
    private int count = 0;

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return this.sender;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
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

    public String getTickerText() {
        return this.tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }


    public boolean isOngoing() {
        return ongoing;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getLargeIcon() {
        return this.largeIcon;
    }

    public void setLargeIcon(Drawable icon) {
        this.largeIcon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

}
