/*
 * Matches a message text against a fixed list of photo notices, and only a match of the whole text
 * counts.
 */
package com.dorteto.minialimi.utils;

/**
 * Tells the messages that stand for a picture: a messenger's photo notice ("사진",
 * "사진을 보냈습니다.", the texts MessageStore.getImagePaths looks for), whose picture rides in the
 * notification's wearable extension. Such messages are kept even when they repeat, get their
 * picture saved, and show as image rows.
 */
public class GroupFilter {

    /**
     * Compared with equals, so surrounding spaces, extra words or a different form of either
     * notice make the match fail.
     */
    private static final String[] PICTURE_TEXTS = { "사진", "사진을 보냈습니다." };

    /**
     * The text decides; any watched package's photo notice counts, so packageName only has to be
     * present.
     */
    public static boolean isWearMessage(String packageName, String text) {
        // A null package or a null text always gives false.
        if (packageName == null || text == null) {
            return false;
        }
        for (String pictureText : PICTURE_TEXTS) {
            if (pictureText.equals(text)) {
                return true;
            }
        }
        return false;
    }
}
