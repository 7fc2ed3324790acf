/*
 * Connects the Hyphenate chat client to local storage and to the screens in use. initListener
 * registers a message listener that posts notices only while activityList is empty, and a group
 * listener that stores invitations through InviteMessgeDao. getContactList loads the contact map
 * lazily from UserDao, and saveContact shares that same map. loginIM stores the credentials and
 * loads local groups and conversations once the server accepts the login or reports it as already
 * done. logout clears the cached contacts and screens before the base logout runs.
 */
package com.easemob.chatuidemo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.db.InviteMessgeDao;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.parse.UserProfileManager;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.sina.merp.MerpApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's chat helper: starts the chat client, keeps the contacts in memory and in UserDao,
 * tracks the chat screens in front, and shows a notice for messages that arrive while none is.
 */
public class DemoHXSDKHelper extends HXSDKHelper {
    /**
     * Null means not loaded yet. getContactList fills it, and logout sets it back to null so the
     * next account reloads from UserDao.
     */
    private Map<String, User> contactList;
    private UserProfileManager userProfileManager;
    /**
     * Guarded by its own monitor, with the newest screen at index 0; a non-empty list suppresses
     * message notices.
     */
    private final List<Activity> activityList = new ArrayList<Activity>();

    @Override
    protected void initListener() {
        // Runs the notifier once for each message in a batch, and only when no activity is
        // registered; otherwise no notice is posted.
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                if (!hasForegroundActivies()) {
                    for (EMMessage message : messages) {
                        getNotifier().onNewMsg(message);
                    }
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        });
        // Both kinds of invitation are saved through InviteMessgeDao. An auto-accepted one has no
        // group name, and its invite message goes in the reason slot.
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
                new InviteMessgeDao(appContext).saveMessage(inviter, groupId, groupName, reason);
            }

            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                new InviteMessgeDao(appContext).saveMessage(inviter, groupId, null, inviteMessage);
            }
        });
    }

    /**
     * Built on the first call, using appContext or, when that is null, the application-wide
     * context.
     */
    public UserProfileManager getUserProfileManager() {
        if (userProfileManager == null) {
            userProfileManager = new UserProfileManager(appContext != null ? appContext : MerpApplication.getContext());
        }
        return userProfileManager;
    }

    /**
     * Synchronized with setContactList on this instance. With no context at all it holds an empty
     * HashMap, and the live map is returned so that saveContact's changes show in it.
     */
    public synchronized Map<String, User> getContactList() {
        if (contactList == null) {
            Context context = appContext != null ? appContext : MerpApplication.getContext();
            contactList = context == null ? new HashMap<String, User>() : new UserDao(context).getContactList();
        }
        return contactList;
    }

    public synchronized void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    /**
     * Loads the map first if needed, then puts the user under its username, replacing any earlier
     * entry with that name, and writes it through UserDao as well.
     */
    public void saveContact(User user) {
        getContactList().put(user.getUsername(), user);
        Context context = appContext != null ? appContext : MerpApplication.getContext();
        new UserDao(context).saveContact(user);
    }

    public void pushActivity(Activity activity) {
        synchronized (activityList) {
            if (!activityList.contains(activity)) {
                // A screen already in the list is not added again, so one popActivity call always
                // removes it.
                activityList.add(0, activity);
            }
        }
    }

    public void popActivity(Activity activity) {
        synchronized (activityList) {
            // Removing a screen that is not in the list does nothing.
            activityList.remove(activity);
        }
    }

    public boolean hasForegroundActivies() {
        synchronized (activityList) {
            return !activityList.isEmpty();
        }
    }

    /**
     * Signs in to the chat service and, once in (or already in), keeps the user and password and
     * loads the groups and conversations, fetching the joined groups on a worker thread.
     */
    public void loginIM(final String userId, final String password) {
        // The USER_ALREADY_LOGIN error is handled like success, so a repeated login still stores
        // credentials and loads local data.
        EMClient.getInstance().login(userId, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                loggedIn();
            }

            @Override
            public void onError(int code, String error) {
                if (code == EMError.USER_ALREADY_LOGIN) {
                    loggedIn();
                } else {
                    Log.e("DemoHXSDKHelper", "login failed, code: " + code + ", error: " + error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            private void loggedIn() {
                HXSDKHelper helper = getInstance();
                helper.setHXId(userId);
                helper.setPassword(password);
                // The server fetch throws HyphenateException, so it runs on its own thread; a
                // failure is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Loads the groups and conversations already stored on the device right away,
                // without waiting for the server fetch above.
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
            }
        });
    }

    @Override
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        // Clears the contacts and screens first, so stale data is gone before the base logout runs
        // and the next getContactList reloads from UserDao.
        setContactList(null);
        synchronized (activityList) {
            activityList.clear();
        }
        super.logout(unbindDeviceToken, callback);
    }
}
