package com.easemob.chatuidemo.parse;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chatuidemo.domain.User;
import com.hyphenate.chat.EMClient;
import com.sina.merp.data.DataController;

/**
 * The signed-in chat user's own profile: the name and picture the app keeps under "userName" and
 * "userImg".
 */
public class UserProfileManager {
    private final Context appContext;

    public UserProfileManager(Context context) {
        appContext = context;
    }

    /**
     * Null while no chat user is signed in.
     */
    public User getCurrentUserInfo() {
        String username = EMClient.getInstance().getCurrentUser();
        if (username == null || appContext == null) {
            return null;
        }
        SharedPreferences preferences = DataController.getSharedPreferences(appContext);
        User user = new User(username);
        user.setNick(preferences.getString("userName", username));
        user.setAvatar(preferences.getString("userImg", null));
        return user;
    }
}
