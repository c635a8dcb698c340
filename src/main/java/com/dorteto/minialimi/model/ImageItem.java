package com.dorteto.minialimi.model;

/**
 * One received image of a conversation, by its file path.
 */
public class ImageItem {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
