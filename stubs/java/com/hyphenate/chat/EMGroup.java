// Stand-in for the Hyphenate (Easemob) chat SDK: a chat group (id, name, owner, members).
package com.hyphenate.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private String groupId;
    private String groupName;
    private String owner;
    private String description = "";
    private boolean isPublic;
    private boolean allowInvites = true;
    private final List<String> members = new ArrayList<String>();

    EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isAllowInvites() {
        return allowInvites;
    }

    /**
     * The members, the owner first.
     */
    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("groupId", groupId).put("groupName", groupName).put("owner", owner)
                .put("description", description).put("public", isPublic).put("allowInvites", allowInvites)
                .put("members", new JSONArray(members));
    }

    static EMGroup fromJson(JSONObject json) {
        EMGroup group = new EMGroup(json.optString("groupId"));
        group.groupName = json.optString("groupName", group.groupId);
        group.owner = json.optString("owner", "");
        group.description = json.optString("description", "");
        group.isPublic = json.optBoolean("public", false);
        group.allowInvites = json.optBoolean("allowInvites", true);
        if (group.owner.length() > 0) {
            group.members.add(group.owner);
        }
        JSONArray array = json.optJSONArray("members");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String member = array.optString(i);
                if (member.length() > 0 && !group.members.contains(member)) {
                    group.members.add(member);
                }
            }
        }
        return group;
    }

    /** Takes in what the server holds now: the app keeps the group object it was given. */
    void update(EMGroup fresh) {
        groupName = fresh.groupName;
        owner = fresh.owner;
        description = fresh.description;
        isPublic = fresh.isPublic;
        allowInvites = fresh.allowInvites;
        members.clear();
        members.addAll(fresh.members);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
