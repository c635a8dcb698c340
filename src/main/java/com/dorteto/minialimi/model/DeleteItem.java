package com.dorteto.minialimi.model;

/**
 * One conversation in the delete list. The selection is kept on the item, so it survives row
 * recycling.
 */
public class DeleteItem {

    private int id;
    private String title;
    private String content;
    private String packageName;
    private long time;
    private String key;
    private boolean selected;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
