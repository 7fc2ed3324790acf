// Stand-in for the Hyphenate (Easemob) chat SDK: the id and name of a public group.
package com.hyphenate.chat;

public class EMGroupInfo {
    private final String groupId;
    private final String groupName;

    public EMGroupInfo(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
