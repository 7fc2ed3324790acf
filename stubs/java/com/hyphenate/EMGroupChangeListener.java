// Stand-in for the Hyphenate (Easemob) chat SDK: listener told of group changes; a listener overrides what it needs.
package com.hyphenate;

public interface EMGroupChangeListener {
    default void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
    }

    default void onRequestToJoinReceived(String groupId, String groupName, String applyer, String reason) {
    }

    default void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
    }

    default void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {
    }

    default void onInvitationAccepted(String groupId, String invitee, String reason) {
    }

    default void onInvitationDeclined(String groupId, String invitee, String reason) {
    }

    default void onUserRemoved(String groupId, String groupName) {
    }

    default void onGroupDestroyed(String groupId, String groupName) {
    }

    default void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
    }
}
