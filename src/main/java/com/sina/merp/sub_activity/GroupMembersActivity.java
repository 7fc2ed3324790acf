/*
 * Shows one chat group's members in a grid and lets permitted users add or remove them. onCreate
 * reads the group named by the "groupId" extra and calls updateGroup. updateGroup fetches the
 * group from the server on a worker thread, sets the title, and through refreshMembers and
 * getUserInfo requests each member's name and avatar. handler1 receives that reply on the main
 * thread, rebuilds and sorts chatUserList, installs a new GridAdapter and stores each member in
 * UserDB. Add and remove tiles lead to addMembersToGroup or deleteMembersFromGroup, which post to
 * an endpoint, send a group notice and refresh.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.BaseActivity;
import com.easemob.chatuidemo.domain.GroupChatUser;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.UserUtils;
import com.easemob.chatuidemo.widget.ExpandGridView;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.NetUtils;
import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "GroupDetailsActivity";
    private static final int REQUEST_CODE_ADD_USER = 0;
    /**
     * Static reference to the live activity. It is set only after the group is found in onCreate
     * and is cleared in onDestroy, so it is null whenever no usable instance exists.
     */
    public static GroupMembersActivity instance;

    private ExpandGridView userGridview;
    private String groupId;
    private ProgressBar loadingPB;
    private GridAdapter adapter;
    private Button exitBtn;
    private Button deleteBtn;
    private RelativeLayout blacklistLayout;
    private static boolean connDelete = true;
    private EMGroup group;
    private MaterialDialog materialDialog;
    private RelativeLayout changeGroupNameLayout;
    private EMMessageListener messageListener;
    private RelativeLayout clearAllHistory;
    private RelativeLayout top_bar;
    private RelativeLayout rl_search_on;
    /**
     * Set to true whenever membership may have changed: after an add, a delete, or a message
     * arriving for this group. back and onBackPressed read it to decide whether the caller gets
     * RESULT_OK.
     */
    private boolean exChange = false;
    /**
     * Localized unit text appended after each member count in the title, for example "群成员(" + 5 +
     * peopleLabel.
     */
    String peopleLabel = "";

    /**
     * This list is the same object the GridAdapter wraps and that handler1 sorts in place, so
     * clearing or reordering it changes what the grid shows.
     */
    private List<GroupChatUser> chatUserList = new ArrayList<GroupChatUser>();

    /**
     * Snapshot of the group's member ids taken in getUserInfo. handler1 walks it in order to look
     * up each id in the reply, so it must be the same list the request was built from.
     */
    private List<String> members = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes from the launching Intent and is only looked up in the local cache here.
        // The server copy is loaded later by updateGroup.
        groupId = getIntent().getStringExtra("groupId");
        group = EMClient.getInstance().groupManager().getGroup(groupId);
        // When the group is not cached locally, the activity closes before any layout is set, so
        // none of the view fields below are assigned.
        if (group == null) {
            finish();
        } else {
            // The layout is shared with other group screens. The rows hidden below (name change,
            // group id, message switches, blacklist, exit and delete buttons, clear history) are
            // not used on this member list.
            setContentView(R.layout.activity_group_all_members);

            instance = this;
            peopleLabel = getResources().getString(R.string.people);
            rl_search_on = (RelativeLayout) findViewById(R.id.rl_search_on);
            clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
            clearAllHistory.setVisibility(View.GONE);
            userGridview = (ExpandGridView) findViewById(R.id.gridview);
            // The grid stays hidden until handler1 has built the first adapter from the server
            // reply.
            userGridview.setVisibility(View.GONE);
            loadingPB = (ProgressBar) findViewById(R.id.progressBar);
            exitBtn = (Button) findViewById(R.id.btn_exit_grp);
            deleteBtn = (Button) findViewById(R.id.btn_exitdel_grp);
            blacklistLayout = (RelativeLayout) findViewById(R.id.rl_blacklist);
            changeGroupNameLayout = (RelativeLayout) findViewById(R.id.rl_change_group_name);
            changeGroupNameLayout.setVisibility(View.GONE);
            findViewById(R.id.rl_group_id).setVisibility(View.GONE);
            findViewById(R.id.rl_switch_block_groupmsg).setVisibility(View.GONE);
            findViewById(R.id.rl_switch_groupmsg).setVisibility(View.GONE);
            findViewById(R.id.rl_switch_top_groupmsg).setVisibility(View.GONE);
            exitBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
            blacklistLayout.setVisibility(View.GONE);
            changeGroupNameLayout.setVisibility(View.GONE);

            // 切换主题
            top_bar = (RelativeLayout) findViewById(R.id.top_bar);

            // Picks the title bar colour from the theme flag: "1" gives red, "2" gives green, and
            // anything else gives the default title colour.
            String flag = CommonUtils.ThemeChange();
            if (flag != null && top_bar != null) {
                try {
                    CommonUtils.getShareThemeCode(MerpApplication.getContext());
                    if (flag != null) {
                        if (flag.equals("1")) {
                            top_bar.setBackgroundResource(R.color.theme_red);


                        } else if (flag.equals("2")) {
                            top_bar.setBackgroundResource(R.color.theme_green);
                        } else {
                            top_bar.setBackgroundResource(R.color.lt_title_bg);
                        }
                    } else {
                        top_bar.setBackgroundResource(R.color.lt_title_bg);
                    }
                } catch (Exception e) {
                    top_bar.setBackgroundResource(R.color.lt_title_bg);
                }
            }

            // Starts the first load. It is asynchronous, so adapter is still null when the touch
            // listener below is installed.
            updateGroup();

            rl_search_on.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到群成员查询界面

                    Intent intent = new Intent();
                    // The search screen only gets the group id and loads its own data from it.
                    intent.putExtra("groupId", groupId);
                    intent.setClass(GroupMembersActivity.this, GroupMembersSearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                }
            });

            // 进入群成员界面，默认状态下，不能删除，隐藏删除按钮
            // 点击gridview的空白位置，退出删除模式
            userGridview.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch that starts while delete mode is on turns delete mode off
                            // and redraws, so the delete badges and the remove tile return to
                            // normal.
                            if (adapter.isInDeleteMode) {
                                adapter.isInDeleteMode = false;
                                adapter.notifyDataSetChanged();
                                // Returning true consumes this touch, so it only leaves delete
                                // mode and does nothing else.
                                return true;
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    public static final int ADD_MEMBER = 1;
    public static final int REMOVE_MEMBER = 2;

    /**
     * 获取群成员信息
     */
    private void getUserInfo() {
        // A fresh list is created rather than cleared, and it is filled from the cached group,
        // which updateGroup has just refreshed from the server.
        members = new ArrayList<String>();
        members.addAll(group.getMembers());
        // Turns the list's string form into a comma-separated id string. For example, [a, b, c]
        // becomes "[a, b, c]" and then "a,b,c". Every space is removed, including any inside an
        // id.
        String ssn_id = members.toString()
                .replace("[", "")
                .replace("]", "")
                .replaceAll(" ", "");

        // The requesting user is identified by the email stored by VDunController.
        String user = VDunController.getEmail(MerpApplication.getContext());
        // A TreeMap keeps the request parameters in key order: group_id, ssn_id, username.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("username", user);
        map.put("ssn_id", ssn_id);
        map.put("group_id", groupId);

        String url = "merp/getEmployeeInfoForHuanxin";

        VDunNetController controller = new VDunNetController(MerpApplication.getContext());
        // On success the raw reply text is wrapped in a Bundle under "message" and passed to
        // handler1, so parsing and all view updates run on handler1's thread, not the callback's.
        controller.sendRequest(url, map, new VDunNetController.Callback() {
            @Override
            public void call(String data) {
                try {
                    String info = data.toString();
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", info);
                    message.setData(bundle);
                    handler1.sendMessage(message);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callFailed(int nStatus, String msg) {
                // On failure the loading dialog opened by updateGroup is closed on the UI thread
                // and a toast reports that the data could not be fetched.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                materialDialog.dismiss();
                                ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
                            }
                        });
            }

            @Override
            public void calFinally() {
            }
        });
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity, the main thread. Everything in handleMessage can therefore touch views.
     */
    private Handler handler1 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // The reply is expected to be a JSON object keyed by member id, each value holding
                // "ssn", "name", "head_img" and "row".
                JSONObject jsonData = new JSONObject(msg.getData().getString("message"));

                // A reload replaces the previous content. chatUserList and the old adapter share
                // one backing list, so both are emptied before refilling.
                if (chatUserList.size() > 0) {
                    chatUserList.clear();
                    adapter.clear();
                }

                String ssn, nickName, headUrl, row;
                int length_data = members.size();
                // Iterating members keeps the list in the order returned by group.getMembers(),
                // which the private-group sort below depends on for its first element.
                for (int i = 0; i < length_data; i++) {
                    String id = members.get(i);
                    JSONObject jsonObject = jsonData.optJSONObject(id);

                    // Ids with no entry in the reply are skipped, so the grid can hold fewer
                    // people than the title count.
                    if (jsonObject == null) {
                        continue;
                    }

                    ssn = jsonObject.optString("ssn");
                    nickName = jsonObject.optString("name");
                    headUrl = jsonObject.optString("head_img");
                    row = jsonObject.optString("row");// 通过row排序来区分同名的用户
                    // Entries whose ssn is "sa" are never shown or stored.
                    if (!ssn.equals("sa")) {
                        chatUserList.add(new GroupChatUser(ssn, headUrl, nickName, "", "", row, false, 0));
                    }
                }
                // This cast does not copy anything: list and chatUserList are the same ArrayList,
                // so sorting a subList reorders chatUserList itself.
                ArrayList<GroupChatUser> list = (ArrayList) chatUserList;
                // For public groups the whole list is sorted. The comparison is numeric, so "2"
                // sorts before "10", while a plain string comparison would put "10" first.
                if (group.isPublic()) {//公用群，没有群拥有者标志，所以在进行排序的时候不比排除第一个
                    Collections.sort(list.subList(0, chatUserList.size()), new Comparator<GroupChatUser>() {
                        @Override
                        public int compare(final GroupChatUser object1, final GroupChatUser object2) {
                            return new Double(object1.getLetter()).compareTo(new Double(object2.getLetter()));
                        }
                    });
                } else if (!chatUserList.isEmpty()) {//一般的群组根据字母排序的时候，需要排除第一个群拥有者标志
                    // For non-public groups, index 0 stays fixed and only the rest is sorted. For
                    // example, [first, x(3), y(1)] becomes [first, y, x]. The isEmpty guard avoids
                    // subList(1, 0), which would throw.
                    Collections.sort(list.subList(1, chatUserList.size()), new Comparator<GroupChatUser>() {
                        @Override
                        public int compare(final GroupChatUser object1, final GroupChatUser object2) {
                            return new Double(object1.getLetter()).compareTo(new Double(object2.getLetter()));
                        }
                    });
                }

                // A new adapter is created on every load, so isInDeleteMode always starts false
                // after a refresh.
                adapter = new GridAdapter(GroupMembersActivity.this, R.layout.grid, list);
                if (adapter != null) {
                    userGridview.setVisibility(View.VISIBLE);
                    userGridview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // The loading dialog is closed one second after the grid is shown, not
                    // immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    materialDialog.dismiss();
                                }
                            });
                        }
                    }, 1000);
                }

                // 将群聊成员添加到通讯录
                String nick, avatar;
                // Every displayed member is also written to local storage as an Hxuser (id,
                // nickname, avatar URL), so other screens can resolve names and avatars for these
                // ids.
                int length = chatUserList.size();
                Map<String, User> localUsers = new HashMap<String, User>();
                User user;
                for (int i = 0; i < length; i++) {
                    ssn = chatUserList.get(i).getSsn();
                    nick = chatUserList.get(i).getNickName();
                    avatar = chatUserList.get(i).getHeadUrl();

                    // A User is built from the same three fields, but only the Hxuser reaches
                    // UserDB.
                    user = new User(ssn);
                    user.setUsername(ssn);
                    user.setNick(nick);
                    user.setAvatar(avatar);

                    Hxuser hxuser = new Hxuser();
                    hxuser.setId(ssn);
                    hxuser.setNickName(nick);
                    hxuser.setUrl(avatar);

                    UserDB.AddUser(hxuser);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                materialDialog.dismiss();
                ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
            }

            // Returning true marks the message as handled by this callback.
            return true;
        }
    });

    /**
     * Sends the ids chosen in the contact picker to the server in a single AddMember request.
     * membersName is only used in the invitation notice sent after success.
     */
    private void addMembersToGroup(final String[] newmembers, final String membersName) {
        exChange = true;
        final String addFailMsg = getResources().getString(R.string.Add_group_members_fail);

        // 群主邀请多人进入群聊
        StringBuffer sb = new StringBuffer();

        // Joins the ids with commas and no trailing comma. For example, {"u1","u2"} becomes
        // "u1,u2", and an empty array produces an empty member value.
        for (int i = 0; i < newmembers.length; i++) {
            sb.append(newmembers[i]);
            if (i < newmembers.length - 1) {
                sb.append(",");
            }
        }

        RequestParams params = new RequestParams();
        params.put("groupid", groupId);
        params.put("action", "AddMember");
        params.put("member", sb);

        String url = "https://proxy.example/erp.example/my_m4/index.php/api/api4unlogin/editGroupInfoForHuanxin";

        HttpController.sendMerpProxyRequest(url, params, new HttpController.Callback() {
            @Override
            public void call(JSONObject data) {
                // On success the member data is reloaded first. The title is then set on the UI
                // thread from the locally cached group, which updateGroup may not have refreshed
                // yet.
                updateGroup();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.group_name)).setText("群组信息(" + group.getMembers().size() + peopleLabel);
                    }
                });
                // what = 1 is the only case changeGroupHandler acts on. It sends the invitation
                // notice to the group.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("membersName", membersName);
                message.setData(bundle);
                message.what = 1;
                changeGroupHandler.sendMessage(message);
            }

            // Server-side errors and transport failures give the same "add failed" toast. No
            // refresh or notice happens in either case.
            @Override
            public void callError(String code, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupMembersActivity.this.getApplicationContext(), addFailMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupMembersActivity.this.getApplicationContext(), addFailMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void getProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void callFinally() {
            }
        }, true);
    }

    /**
     * 发送邀请成员加入的群通知
     */
    private Handler changeGroupHandler = new Handler(new Handler.Callback() {

        // Bound to the main thread like handler1. It turns a successful add into a group text
        // message announcing who invited whom.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String membersName = msg.getData().getString("membersName");
                    // The inviter's display name comes from shared preferences, or "default" when
                    // none is stored.
                    String currentName = DataController.getSharedPreferences(MerpApplication.getContext())
                            .getString("userName", "default");
                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    // Builds text of the form "A"邀请"B"加入了群聊, where A is the current user's name
                    // and B is the membersName from the picker.
                    EMTextMessageBody txtBody = new EMTextMessageBody("\"" + currentName + "\"" + "邀请" + "\"" + membersName + "\"" + "加入了群聊");
                    message.addBody(txtBody);
                    // The extra attributes let receivers recognise this text as a notice about
                    // added members, carrying the group name as its title.
                    message.setAttribute("notice_addmember", true);
                    message.setAttribute("title", group.getGroupName());
                    message.setAttribute("msg_type", "notice");
                    message.setTo(groupId);
                    EMClient.getInstance().chatManager().sendMessage(message);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    protected void onResume() {
        // The listener is registered on every resume and removed in onStop, so it only refreshes
        // while the screen is in the foreground.
        super.onResume();
        // 注册消息监听
        ChatMessageListener();
    }

    /**
     * 聊天消息监听事件
     */
    private void ChatMessageListener() {
        // 在onStop里还需要取消这个listen
        if (messageListener != null)
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        // Any previous listener was removed just above, so repeated resumes never leave two
        // listeners attached.
        messageListener = new EMMessageListener() {

            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // 循环遍历当前收到的消息
                for (EMMessage message : messages) {
                    // Only group messages addressed to this group's id trigger a reload. Single
                    // chats and other groups are ignored.
                    if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                        String username = message.getTo();
                        // 如果是当前群组的消息，刷新群成员
                        if (username.equals(groupId)) {
                            // An incoming message may signal a membership change, so exChange is
                            // set before the full reload.
                            exChange = true;
                            updateGroup();
                        }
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
            public void onMessageDelivered(List<EMMessage> message) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        };
        // The listener is kept in messageListener so onStop and the next call can remove this
        // exact instance.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Reloads the group from the server on a new thread, because getGroupFromServer blocks. Every
     * view change is posted back with runOnUiThread.
     */
    protected void updateGroup() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The dialog is created on the UI thread. That runnable is queued before the
                    // fetch starts, so it always runs before the success or error runnables below,
                    // which dismiss it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An earlier dialog still showing is closed first, so materialDialog
                            // only ever refers to one dialog.
                            if (materialDialog != null && materialDialog.isShowing()) {
                                materialDialog.dismiss();
                            }
                            materialDialog = new MaterialDialog.Builder(GroupMembersActivity.this)
                                    .backgroundColor(getResources().getColor(R.color.white))
                                    .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                                    .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                                    .content("加载中...")
                                    .progress(true, 0, true)
                                    .progressIndeterminateStyle(false)
                                    .show();
                        }
                    });


                    // Blocking network call. Any exception from it, or from anything before the UI
                    // post, lands in the catch below.
                    final EMGroup returnGroup = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    // 刷新ui

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Public groups show one fewer than the server's member count. For
                            // example, 10 members give "群成员(9" followed by peopleLabel, while
                            // other groups show all 10.
                            if (returnGroup.isPublic()) {
                                ((TextView) findViewById(R.id.group_name)).setText("群成员(" + (returnGroup.getMembers().size() - 1) + peopleLabel);
                            } else {
                                ((TextView) findViewById(R.id.group_name)).setText("群成员(" + (returnGroup.getMembers().size()) + peopleLabel);
                            }

                            // The inline progress bar is hidden once the server answers. The
                            // dialog stays open until handler1 or a failure closes it.
                            loadingPB.setVisibility(View.INVISIBLE);

                            // 群聊参与人
                            refreshMembers();
                        }
                    });
                } catch (Exception e) {
                    // If the server fetch fails, the screen stops loading and keeps whatever grid
                    // it already has.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingPB.setVisibility(View.INVISIBLE);
                            materialDialog.dismiss();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * 刷新群成员显示
     */
    private void refreshMembers() {
        // Member display data comes only from the backend request in getUserInfo, whose reply is
        // handled by handler1.
        getUserInfo();
    }

    /**
     * 点击确定后执行删除群成员的方法
     *
     * @param username
     * @param nickname
     */
    protected void deleteMembersFromGroup(final String username, final String nickname) {
        // Removes one member through the same endpoint as adding, with action RemoveMember. It is
        // called only after the confirmation dialog in the grid.
        exChange = true;
        RequestParams params = new RequestParams();
        params.put("groupid", groupId);
        params.put("action", "RemoveMember");
        params.put("member", username);
        String url = "https://proxy.example/erp.example/my_m4/index.php/api/api4unlogin/editGroupInfoForHuanxin";
        ConfigHelper.convertUrl(url);
        HttpController.sendMerpProxyRequest(url, params, new HttpController.Callback() {
            @Override
            public void call(JSONObject data) {
                try {
                    // 刷新ui
                    adapter.isInDeleteMode = false;
                    // After the server confirms, a notice naming the removed member is sent to the
                    // group and then the member data is reloaded. The reload also builds a new
                    // adapter, so delete mode ends visually.
                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    EMTextMessageBody txtBody = new EMTextMessageBody("\"" + nickname + "\"被移出了群聊");
                    message.addBody(txtBody);
                    message.setAttribute("title", group.getGroupName());
                    message.setAttribute("msg_type", "notice");
                    message.setTo(groupId);
                    EMClient.getInstance().chatManager().sendMessage(message);
                    connDelete = true;
                    updateGroup();
                } catch (Exception e) {
                    // If building or sending the notice throws, the server-side removal has
                    // already happened. Only a toast with the exception text is shown, and no
                    // reload follows.
                    connDelete = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "删除失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // Both server errors and transport failures show the plain "删除失败" toast and change
            // nothing locally.
            @Override
            public void callError(String code, String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupMembersActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GroupMembersActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void getProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void callFinally() {
            }
        }, true);
    }

    @Override
    public void back(View view) {
        // Tells the caller, with RESULT_OK, that membership may have changed so it can refresh,
        // then closes this screen.
        if (exChange) {
            setResult(RESULT_OK);
        }
        exChange = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same result handling as back, so the system back key and the title-bar button behave
        // identically.
        if (exChange) {
            setResult(RESULT_OK);
        }
        exChange = false;
        finish();
    }

    /**
     * Grid adapter over the member list. getCount adds up to two trailing tiles (add and remove)
     * after the members, depending on the current user's role and whether the group is public.
     */
    private class GridAdapter extends ArrayAdapter<GroupChatUser> {

        private int res;
        /**
         * Shared by all cells. When true, members other than the current user show a delete badge
         * and tapping one asks to remove them.
         */
        public boolean isInDeleteMode;
        /**
         * The same list passed to ArrayAdapter, so objects.size() is the number of real members
         * while getCount() may be larger.
         */
        private List<GroupChatUser> objects;

        public GridAdapter(Context context, int textViewResourceId, List<GroupChatUser> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            res = textViewResourceId;
            isInDeleteMode = false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the ViewHolder stored in the tag of a recycled cell, so findViewById runs
            // only when a cell is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(res,
                        null);
                holder.llAvatar = (LinearLayout) convertView.findViewById(R.id.button_avatar);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.badgeDeleteView = (ImageView) convertView.findViewById(R.id.badge_delete);
                holder.ownerView = (ImageView) convertView.findViewById(R.id.badge_owner);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The gap between getCount() and objects.size() tells which tiles exist. For an owner
            // with 5 members, count is 7: positions 0–4 are members, 5 is the add tile and 6 is
            // the remove tile.
            int count = getCount();
            // Last tile when there are two extras: the remove button.
            if ((count - objects.size()) == 2 && position == count - 1) {// 如果是群主，显示删除按钮
                holder.textView.setText("");
                holder.imageView.setImageResource(R.drawable.smiley_minus_btn);
                if (!group.getOwner().equals(EMClient.getInstance().getCurrentUser())) {// 如果不是创建者或没有相应权限，不提供加减人按钮
                    convertView.setVisibility(View.GONE);
                } else {
                    // 正常情况下不设置删除按钮为可见
                    if (isInDeleteMode) {
                        // In delete mode the remove tile becomes INVISIBLE rather than GONE, so it
                        // keeps its place in the grid.
                        convertView.setVisibility(View.INVISIBLE);
                    } else {
                        convertView.setVisibility(View.VISIBLE);
                        holder.badgeDeleteView.setVisibility(View.GONE);
                    }

                    final String deleteClickLog = getResources().getString(R.string.The_delete_button_is_clicked);

                    holder.llAvatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EMLog.d(TAG, deleteClickLog);
                            // Tapping the remove tile enters delete mode and redraws every cell so
                            // the delete badges appear. The title switches to the locally cached
                            // member count.
                            isInDeleteMode = true;
                            notifyDataSetChanged();

                            ((TextView) findViewById(R.id.group_name)).setText("群组信息(" + group.getMembers().size() + peopleLabel);
                        }
                    });

                }
            } else if ((count - objects.size()) == 1 && position == count - 1) {
                // The only extra tile for a non-owner, in which case the group is not public. It
                // is an add button that opens the contact picker.
                holder.textView.setText("");
                holder.imageView.setImageResource(R.drawable.smiley_add_btn);
                // 公用群不提供加人按钮
                if (group.isPublic()) {
                    convertView.setVisibility(View.GONE);
                } else {
                    // 正常情况下不设置添加按钮为可见
                    if (isInDeleteMode) {
                        // Add tiles disappear while delete mode is on and come back on the next
                        // redraw after it ends.
                        convertView.setVisibility(View.GONE);
                    } else {
                        convertView.setVisibility(View.VISIBLE);
                        holder.badgeDeleteView.setVisibility(View.GONE);
                    }
                    final String addClickLog = getResources().getString(R.string.Add_a_button_was_clicked);
                    holder.llAvatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EMLog.d(TAG, addClickLog);
                            // The picker's selection comes back through onActivityResult under
                            // REQUEST_CODE_ADD_USER.
                            startActivityForResult(new Intent(GroupMembersActivity.this, GroupPickContactsActivity.class)
                                    .putExtra("groupId", groupId), REQUEST_CODE_ADD_USER);

                        }
                    });
                }
            } else if ((count - objects.size()) == 2 && position == count - 2) {
                // Second-to-last tile when there are two extras: the owner's add button. It is
                // shown unless the group forbids invites and the current user is not the owner.
                holder.textView.setText("");
                holder.imageView.setImageResource(R.drawable.smiley_add_btn);
                // 如果不是创建者或没有相应权限
                if (!group.isAllowInvites() && !group.getOwner().equals(EMClient.getInstance().getCurrentUser())) {
                    convertView.setVisibility(View.GONE);
                } else {
                    // 正常情况下不设置添加按钮为可见
                    if (isInDeleteMode) {
                        convertView.setVisibility(View.GONE);
                    } else {
                        convertView.setVisibility(View.VISIBLE);
                        holder.badgeDeleteView.setVisibility(View.GONE);
                    }
                    final String addClickLog = getResources().getString(R.string.Add_a_button_was_clicked);
                    holder.llAvatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EMLog.d(TAG, addClickLog);
                            startActivityForResult(
                                    new Intent(GroupMembersActivity.this, GroupPickContactsActivity.class).putExtra(
                                            "groupId", groupId), REQUEST_CODE_ADD_USER);

                        }
                    });
                }
            } else {// 普通item，显示群成员
                // A real member. position is always below objects.size() here, because every extra
                // tile is handled by the branches above.
                final String username = objects.get(position).getSsn();
                final String nickname = objects.get(position).getNickName();
                convertView.setVisibility(View.VISIBLE);
                holder.llAvatar.setVisibility(View.VISIBLE);
                // The name text view is handed to UserUtils.setUserNick with the member id. The
                // nickname from the reply is only used in the removal dialog.
                UserUtils.setUserNick(username, holder.textView);

                // Picasso loads the avatar URL from the reply, resized to 70×70 and drawn through
                // the circular transform.
                Picasso.with(getContext())
                        .load(objects.get(position).getHeadUrl())
                        .resize(70, 70)
                        .transform(new CircleTranformHelp())
                        .into(holder.imageView);

                // The current user never gets a delete badge, even in delete mode.
                if (isInDeleteMode && !EMClient.getInstance().getCurrentUser().equals(username)) {
                    holder.badgeDeleteView.setVisibility(View.VISIBLE);
                } else {

                    holder.badgeDeleteView.setVisibility(View.GONE);
                }
                // 是群主，显示群主标识
                if (group.getOwner().equals(username) && !group.isPublic()) {
                    // The owner badge appears only in non-public groups, for the member whose id
                    // equals the group owner.
                    holder.ownerView.setVisibility(View.VISIBLE);
                } else {
                    holder.ownerView.setVisibility(View.GONE);
                }

                holder.llAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same tap does two things: in delete mode it starts removal,
                        // otherwise it opens the member's profile.
                        if (isInDeleteMode) {// 如果是删除自己，return
                            if (EMClient.getInstance().getCurrentUser().equals(username)) {
                                return;
                            }
                            // Without a network connection the removal is refused before the
                            // dialog opens.
                            if (!NetUtils.hasNetwork(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(), getString(R.string.network_unavailable),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 删除群成员
                            EMLog.d("group", "remove user from group:" + username);
                            // The removal asks for confirmation first. Only the positive button
                            // calls deleteMembersFromGroup, and cancelling just closes the dialog.
                            if (connDelete) {
                                connDelete = true;

                                new MaterialDialog.Builder(GroupMembersActivity.this)
                                        .backgroundColor(getResources().getColor(R.color.white))
                                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                                        .buttonRippleColor(Color.parseColor("#FFF0F0F0"))
                                        .content(nickname + "移出群聊?")
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                deleteMembersFromGroup(username, nickname);
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        } else {// 正常情况下点击user，进入用户详情页面
                            //点击群号用户弹出用户详细信息
                            String personUrl = ConfigHelper.convertUrl(Url.ADDR);
                            // The profile page address is the converted base address with the
                            // member id appended. It is posted to ViewHandler to open a web view
                            // without a bottom bar.
                            ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, personUrl + username).sendToTarget();
                        }
                    }
                });
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Owner: members plus 2 tiles. Non-owner in a private group: members plus 1 tile.
            // Non-owner in a public group: only members. With 5 members these give 7, 6 and 5.
            if (group.getOwner().equals(EMClient.getInstance().getCurrentUser())) {// 当前用户是群主或是相应权限
                return super.getCount() + 2;
            } else if (!group.getOwner().equals(EMClient.getInstance().getCurrentUser()) && !group.isPublic()) {
                return super.getCount() + 1;
            }
            return super.getCount();
        }
    }

    /**
     * Holds a grid cell's child views so recycled cells in getView skip repeated lookups.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
        ImageView badgeDeleteView;
        ImageView ownerView;
        LinearLayout llAvatar;
    }

    @Override
    protected void onStop() {
        // Removes the listener added in onResume, so a stopped screen no longer reloads on
        // incoming messages.
        super.onStop();
        if (messageListener != null)
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static reference so other code cannot reach a destroyed activity through it.
        instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers return something other than RESULT_OK, so nothing is sent to the
        // server.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_USER:// 添加群成员
                    // The picker returns the chosen ids as "newmembers" and a display string as
                    // "membersName". Both are passed straight to addMembersToGroup.
                    final String[] newmembers = data.getStringArrayExtra("newmembers");
                    String membersName = data.getStringExtra("membersName");
                    addMembersToGroup(newmembers, membersName);
                    break;
                default:
                    break;
            }
        }
    }
}
