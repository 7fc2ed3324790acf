// Stand-in for the Hyphenate (Easemob) chat SDK: the groups of the signed-in user. Groups are made
// by the app's server; the server bridge hands each one in through EMClient.deliver, and the
// "server" calls fetch the waiting events, then answer from what was handed in.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    private final EMClient client;
    private final Map<String, EMGroup> groups = new ConcurrentHashMap<String, EMGroup>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    public void loadAllGroups() {
        EMChatStore store = client.store();
        groups.clear();
        if (store == null) {
            return;
        }
        for (EMGroup group : store.loadGroups()) {
            groups.put(group.getGroupId(), group);
        }
    }

    public List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public EMGroup getGroup(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    /**
     * Unlike the SDK, which asks the Hyphenate server for the joined groups, this stub only pulls
     * waiting events and then reads the locally saved groups, keeping those whose members include
     * the current user.
     */
    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        EMChatStore store = requireStore();
        client.fetchEvents();
        List<EMGroup> joined = new ArrayList<EMGroup>();
        String user = client.getCurrentUser();
        for (EMGroup group : store.loadGroups()) {
            if (group.getMembers().contains(user)) {
                joined.add(keep(group));
            }
        }
        return joined;
    }

    /**
     * Unlike the SDK, which fetches the group from the Hyphenate server, this stub answers from
     * the local store after pulling events, and throws GROUP_INVALID_ID for any id not stored
     * there.
     */
    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        EMChatStore store = requireStore();
        client.fetchEvents();
        for (EMGroup group : store.loadGroups()) {
            if (group.getGroupId().equals(groupId)) {
                return keep(group);
            }
        }
        throw new HyphenateException(EMError.GROUP_INVALID_ID, "group " + groupId + " not found");
    }

    private EMChatStore requireStore() throws HyphenateException {
        EMChatStore store = client.store();
        if (store == null) {
            throw new HyphenateException(EMError.USER_NOT_LOGIN, "not logged in");
        }
        return store;
    }

    /**
     * A group made or changed on the server. A member who is no longer in it is told through
     * onUserRemoved.
     */
    void onGroupFromServer(final EMGroup group) {
        EMChatStore store = client.store();
        if (store == null) {
            return;
        }
        EMGroup old = groups.get(group.getGroupId());
        String user = client.getCurrentUser();
        if (!group.getMembers().contains(user)) {
            store.deleteGroup(group.getGroupId());
            groups.remove(group.getGroupId());
            if (old != null) {
                client.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EMGroupChangeListener listener : listeners) {
                            listener.onUserRemoved(group.getGroupId(), group.getGroupName());
                        }
                    }
                });
            }
            return;
        }
        store.saveGroup(group);
        keep(group);
    }

    /** The group object the app already holds, brought up to date, or the fresh one. */
    private EMGroup keep(EMGroup fresh) {
        EMGroup known = groups.get(fresh.getGroupId());
        if (known == null) {
            groups.put(fresh.getGroupId(), fresh);
            return fresh;
        }
        known.update(fresh);
        return known;
    }

    void onGroupDestroyed(final String groupId) {
        EMChatStore store = client.store();
        if (store == null) {
            return;
        }
        store.deleteGroup(groupId);
        EMGroup old = groups.remove(groupId);
        final String name = old != null ? old.getGroupName() : groupId;
        client.post(new Runnable() {
            @Override
            public void run() {
                for (EMGroupChangeListener listener : listeners) {
                    listener.onGroupDestroyed(groupId, name);
                }
            }
        });
    }

    void resetListeners() {
        listeners.clear();
        reset();
    }

    void reset() {
        groups.clear();
    }
}
