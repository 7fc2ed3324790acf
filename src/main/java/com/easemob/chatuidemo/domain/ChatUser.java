package com.easemob.chatuidemo.domain;

import com.sina.merp.data.SliderItem;

/**
 * One row of the conversation lists: a notice (chatType 0, ssn holding its date), a single chat
 * (1) or a group chat (2). As a SliderItem it also carries the SlideView that shows it.
 */
public class ChatUser extends SliderItem {
    private String ssn;
    private String headUrl;
    private String nickName;
    private String directUrl;
    private String content;
    private String letter;
    private boolean hasNewIm;
    private int chatType;

    public ChatUser(String ssn, String headUrl, String nickName, String directUrl, String content,
                    String letter, boolean hasNewIm, int chatType) {
        this.ssn = ssn;
        this.headUrl = headUrl;
        this.nickName = nickName;
        this.directUrl = directUrl;
        this.content = content;
        this.letter = letter;
        this.hasNewIm = hasNewIm;
        this.chatType = chatType;
    }

    public String getSsn() {
        return ssn;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getContent() {
        return content;
    }

    public String getLetter() {
        return letter;
    }

    public boolean isHasNewIm() {
        return hasNewIm;
    }

    public void setHasNewIm(boolean hasNewIm) {
        this.hasNewIm = hasNewIm;
    }

    public int getChatType() {
        return chatType;
    }
}
