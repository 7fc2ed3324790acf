/*
 * Empty activity that takes all its behaviour from MerpActivity.
 */
package com.easemob.chatuidemo.activity;

import com.sina.merp.basicactivity.MerpActivity;

public class GroupMemberSearchActivity extends MerpActivity {
}
