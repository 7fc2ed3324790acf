/*
 * Pairs an emoji's text form with its image address; EMOJI_DELETE_KEY is a shared constant string
 * kept alongside.
 */
package com.sina.merp.data;

public class EmojiItem {

    public static final String EMOJI_DELETE_KEY = "emoji_delete";
    String emojiText;
    String imgUrl;

    public String getEmojiText() {
        return emojiText;
    }

    public void setEmojiText(String emojiText) {
        this.emojiText = emojiText;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

}
