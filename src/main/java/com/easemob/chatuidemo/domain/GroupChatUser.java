package com.easemob.chatuidemo.domain;

/**
 * One member of a group shown in the member grid: a ChatUser whose letter holds the member's sort key (its row
 * number as text).
 */
public class GroupChatUser extends ChatUser {

    public GroupChatUser(String ssn, String headUrl, String nickName, String directUrl, String content,
                         String letter, boolean hasNewIm, int chatType) {
        super(ssn, headUrl, nickName, directUrl, content, letter, hasNewIm, chatType);
    }
}
