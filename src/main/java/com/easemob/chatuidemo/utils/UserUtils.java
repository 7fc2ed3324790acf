/*
 * Finds a chat user's nickname and avatar, from the local UserDB table when it can and from a
 * server request otherwise, and shows the result in views. getUserInfoNew chooses the source and
 * reports through UserCallback. getUser sends the request, calls back with a new User, then posts
 * the raw reply to handler1. handler1 parses the reply again and stores the user in the in-memory
 * contact list, UserDao and UserDB, so later lookups are served from the local table. The static
 * fields user and chatUserList are shared by every call, and each lookup replaces their contents.
 */
package com.easemob.chatuidemo.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.ChatUser;
import com.easemob.chatuidemo.domain.User;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {
    /**
     * Rebuilt for each reply: it is cleared, then given at most one entry, for the requested user.
     */
    private static List<ChatUser> chatUserList = new ArrayList<ChatUser>();
    /**
     * The User most recently created by getUserInfo or getUserInfoNew. handler1 updates it when a
     * reply's username matches it, ignoring case.
     */
    private static User user;
    private static Callback callback;
    private static UserCallback userCallback;

    /**
     * 根据username获取相应user
     */
    public static User getUserInfo(String username) {
        // Reads only the local table and returns at once. With no row, the nick falls back to the
        // username and the avatar stays unset, so "alice" with no row gives nick "alice".
        user = new User(username);
        List<Hxuser> hxUserList = UserDB.getUserById(username);
        // Only the first matching row is used.
        if (hxUserList.size() > 0) {
            user.setAvatar(hxUserList.get(0).getUrl());
            user.setNick(hxUserList.get(0).getNickName());
        } else {
            user.setNick(username);
        }

        return user;
    }

    public static void getUserInfoNew(String username, UserCallback userCallback) {
        // Assigned to the static field because handler1 later writes the server reply into this
        // same object while it is still the current user.
        user = new User(username);
        List<Hxuser> hxUserList = UserDB.getUserById(username);
        if (hxUserList.size() > 0) {
            // A stored row counts only if its nickname is non-empty. Otherwise the server is
            // asked. The callback then runs later, and never runs if the reply lacks this user.
            // If the request fails, it gets a user whose nick is the username.
            if (!hxUserList.get(0).getNickName().equals("")) {
                user.setAvatar(hxUserList.get(0).getUrl());
                user.setNick(hxUserList.get(0).getNickName());
                userCallback.callUser(user);
            } else {
                getUser(username, new Callback() {
                    @Override
                    public void call(User user) {
                        userCallback.callUser(user);
                    }
                });
            }

        } else {
            getUser(username, new Callback() {
                @Override
                public void call(User user) {
                    userCallback.callUser(user);
                }
            });
        }
    }

    /**
     * 设置用户头像
     */
    public static void setUserAvatar(Context context, String username, ImageView imageView) {
        getUserInfoNew(username, new UserCallback() {
            @Override
            public void callUser(User user) {
                // The avatar value only decides whether to try a remote image. The URL is built
                // from the username, and Picasso shows default_avatar if that load fails.
                if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
                    String url = "https://vpn.corp.example/res/my_m2/api/api_for_extranet/headimg.php?ssn=" + username;
                    Picasso.with(context).load(url).error(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(imageView);
                } else {
                    // Both branches crop the image to a circle with CircleTranformHelp.
                    Picasso.with(context).load(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(imageView);
                }
            }
        });

    }

    /**
     * 设置当前用户头像
     */
    public static void setCurrentUserAvatar(Context context, ImageView imageView) {
        User user = ((DemoHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager().getCurrentUserInfo();
        // Unlike setUserAvatar, this loads the current profile's own avatar URL directly and shows
        // default_avatar while the image loads.
        if (user != null && user.getAvatar() != null) {
            Picasso.with(context).load(user.getAvatar())
                    .placeholder(R.drawable.default_avatar)
                    .transform(new CircleTranformHelp()).into(imageView);
        } else {
            Picasso.with(context).load(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(imageView);
        }
    }

    /**
     * 设置用户昵称
     */
    public static void setUserNick(final String username, final TextView textView) {
        getUserInfoNew(username, new UserCallback() {
            @Override
            public void callUser(final User user) {
                // The callback can arrive after a network round trip, so the text is set on the
                // top activity's UI thread. With no top activity, the view is left unchanged.
                Activity aty = AppManager.create().topActivity();
                if (aty != null) {
                    aty.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (user != null) {
                                if (textView != null) {
                                    textView.setText(user.getNick());
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (textView != null) {
                                    textView.setText(username);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 设置当前用户昵称
     */
    public static void setCurrentUserNick(TextView textView) {
        User user = ((DemoHXSDKHelper) HXSDKHelper.getInstance()).getUserProfileManager().getCurrentUserInfo();
        if (textView != null) {
            // Reads the stored profile at once; no server request is made for the current user.
            textView.setText(user.getNick());
        }
    }

    /**
     * 保存或更新某个用户
     */
    public static void saveUserInfo(User newUser) {
        // A user with no username is dropped without saving.
        if (newUser == null || newUser.getUsername() == null) {
            return;
        }
        ((DemoHXSDKHelper) HXSDKHelper.getInstance()).saveContact(newUser);
    }

    public static void getUser(final String userName, final Callback callback) {

        // Request parameters are the signed-in account's email, the looked-up id and an empty
        // group id. The TreeMap keeps the keys in sorted order.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("username", VDunController.getEmail(MerpApplication.getContext()));
        map.put("ssn_id", userName);
        map.put("group_id", "");

        VDunNetController vdun = new VDunNetController(MerpApplication.getContext());
        vdun.sendRequest("merp/getChatInfoForHuanxin", map, new VDunNetController.Callback() {

            @Override
            public void call(String data) {
                try {
                    String info = data.toString();
                    JSONObject jsonData = new JSONObject(info);
                    // If the reply has no chatInfo object, the NullPointerException is caught
                    // below, and neither the callback nor handler1 runs.
                    JSONObject chatinfo = jsonData.optJSONObject("chatInfo");
                    if (chatUserList.size() > 0) {
                        chatUserList.clear();
                    }

                    // chatInfo is keyed by the lowercase username, so "Alice" is looked up as
                    // "alice".
                    JSONObject jsonObject = chatinfo.optJSONObject(userName.toLowerCase());
                    if (jsonObject != null) {
                        String ssn = jsonObject.optString("ssn");
                        String nickName = jsonObject.optString("name");
                        String headUrl = jsonObject.optString("head_img");
                        // Writes into an object created for this request, not the shared static
                        // user.
                        User replyUser = new User(userName);
                        replyUser.setNick(nickName);
                        replyUser.setAvatar(headUrl);
                        callback.call(replyUser);
                        chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, 0));
                    }

                    // The raw reply goes to handler1 even when the user was absent, so storing
                    // happens later on the handler's thread, after the callback has already run.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("username", userName.toLowerCase());
                    bundle.putString("message", info);
                    message.setData(bundle);
                    handler1.sendMessage(message);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void callFailed(int nStatus, String msg) {
                // On failure the caller still gets a user, with the username as nick and no
                // avatar.
                User fallbackUser = new User(userName);
                fallbackUser.setNick(userName);
                callback.call(fallbackUser);
            }

            @Override
            public void calFinally() {

            }
        });
    }

    /**
     * Used by getUser. UserCallback has the same shape for callers of getUserInfoNew.
     */
    public abstract static class Callback {
        public abstract void call(User user);
    }

    public abstract static class UserCallback {
        public abstract void callUser(User user);
    }

    /**
     * Re-parses the reply, rebuilds chatUserList and updates the static user again when it is the
     * same user. It then stores
     * each entry in the in-memory contacts, UserDao and UserDB.
     */
    private static Handler handler1 = new Handler(new Handler.Callback() {
        // The Handler is built without an explicit Looper during class initialization, so
        // handleMessage runs on the looper of the thread that first loads UserUtils.
        @Override
        public boolean handleMessage(Message msg) {
            try {
                JSONObject jsonData = new JSONObject(msg.getData().getString("message"));
                JSONObject chatinfo = jsonData.optJSONObject("chatInfo");
                if (chatUserList.size() > 0) {
                    chatUserList.clear();
                }
                // Uses the same lowercase key that getUser looked up, carried in the bundle.
                JSONObject jsonObject = chatinfo.optJSONObject(msg.getData().getString("username"));
                if (jsonObject != null) {
                    String ssn = jsonObject.optString("ssn");
                    String nickName = jsonObject.optString("name");
                    String headUrl = jsonObject.optString("head_img");
                    // Updates the shared user only if it still belongs to the requested name; a
                    // later lookup for another name may have replaced it by then.
                    if (user != null && msg.getData().getString("username").equalsIgnoreCase(user.getUsername())) {
                        user.setNick(nickName);
                        user.setAvatar(headUrl);
                    }
                    chatUserList.add(new ChatUser(ssn, headUrl, nickName, "", "", "", false, 0));
                }

                //保存到内存，给联系人列表使用
                int length = chatUserList.size();
                // Keyed by the fixed string "item_new_friends", so the map holds only the last
                // user put in. setContactList is called with it once per entry.
                Map<String, User> userlist = new HashMap<String, User>();
                for (int i=0; i<length; i++) {
                    String ssn = chatUserList.get(i).getSsn();
                    String nickName = chatUserList.get(i).getNickName();
                    String headUrl = chatUserList.get(i).getHeadUrl();
                    User user = new User(ssn);
                    user.setUsername(ssn);
                    user.setNick(nickName);
                    user.setAvatar(headUrl);
                    userlist.put("item_new_friends", user);

                    ((DemoHXSDKHelper) DemoHXSDKHelper.getInstance()).setContactList(userlist);
                    //保存到数据库，给聊天记录和聊天页面使用
                    UserDao userDao = new UserDao(MerpApplication.getContext());
                    // Each entry gets its own UserDao, built from the application context.
                    userDao.saveContact(user);
                    //保存到内部数据库
                    Hxuser hxuser = new Hxuser();
                    hxuser.setId(ssn);
                    hxuser.setNickName(nickName);
                    hxuser.setUrl(headUrl);
                    // Once this row exists, the next getUserInfoNew for this id finds it and skips
                    // the request, provided the nickname is non-empty.
                    UserDB.AddUser(hxuser);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returning true tells Handler the message was handled.
            return true;
        }
    });
}
