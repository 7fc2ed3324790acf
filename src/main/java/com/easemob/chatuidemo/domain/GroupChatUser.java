package com.easemob.chatuidemo.domain;

/**
 * One member of a group shown in the member grid. letter holds the member's sort key (its row
 * number as text).
 */
public class GroupChatUser {
    private String ssn;
    private String headUrl;
    private String nickName;
    private String directUrl;
    private String content;
    private String letter;
    private boolean hasNewIm;
    private int chatType;

    public GroupChatUser(String ssn, String headUrl, String nickName, String directUrl, String content,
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

    public int getChatType() {
        return chatType;
    }
}
