package com.dorteto.minialimi.event;

import com.dorteto.minialimi.notiservice.NotificationItem;

/**
 * An event for the floating list, posted on EventBus. The type doubles as the handler message code
 * of the receivers: 1 new notification (item), 2 clear unread, 10 list colour, 11 icon type,
 * 12 magnetic edge, 13 icon size (value).
 */
public class BusEvent {

    private int type;
    private int value;
    private NotificationItem item;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public void setItem(NotificationItem item) {
        this.item = item;
    }

    public NotificationItem getItem() {
        return this.item;
    }
}
