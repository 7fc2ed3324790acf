package com.easemob.chatuidemo.activity;

import com.sina.merp.sub_activity.GroupMembersActivity;

/**
 * The group details screen, shown by GroupMembersActivity. details stays true while a shared file
 * is opened from a details screen, so the file is shown rather than sent to the chat; the chat
 * screen clears it when it picks a file to send.
 */
public class GroupDetailsActivity extends GroupMembersActivity {
    public static boolean details = true;
}
