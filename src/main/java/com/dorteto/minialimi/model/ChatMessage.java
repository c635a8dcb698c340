package com.dorteto.minialimi.model;

/**
 * One row of the conversation screen. The view type picks the row layout in ConversationAdapter:
 * 0 sent text, 1 received text, 2 received image, 3 and 4 their continuation rows.
 */
public class ChatMessage {

    private String title;
    private String groupKey;
    private String text;
    private String timeText;
    private String packageName;
    private long timestamp;
    private String imagePath;
    private int viewType;
    private boolean selected;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public String getTimeText() {
        return this.timeText;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The minute of the timestamp, the unit the shown times use. Messages of one sender within the
     * same minute are drawn as one run.
     */
    public long getTimeGroup() {
        return this.timestamp / 60000L;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return this.viewType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
