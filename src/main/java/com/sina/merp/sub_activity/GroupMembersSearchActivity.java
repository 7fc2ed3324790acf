/*
 * Searches the members of one chat group. On creation it loads the group from the chat server on a
 * background thread and posts to `handler`, which sends the member ids to an employee-info
 * request. `handler1` then turns the JSON reply into sorted `AtGroupItem` rows for a
 * `GroupMembersAdapter`. Typing in the query box filters that adapter, and the list is hidden
 * whenever the box is empty. A row can be tapped to open a member page, or swiped and confirmed to
 * remove the member through a proxy request, which then posts a notice message to the group and
 * closes the screen.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.adapter.GroupMembersAdapter;
import com.easemob.chatuidemo.domain.User;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.HanziToPinyin;
import com.hyphenate.util.NetUtils;
import com.loopj.android.http.RequestParams;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.AtGroupItem;
import com.sina.merp.entities.Hxuser;
import com.sina.merp.entities.UserDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索群成员
 */
public class GroupMembersSearchActivity extends MerpActivity implements
		SlideView.OnSlideListener{

	private EditText query;
	private ImageView clearSearch;
	/**
	 * Rows built by `handler1` from the employee-info reply; cleared and refilled on each reply
	 * and handed to the adapter, which filters it.
	 */
	private List<AtGroupItem> chatUserList = new ArrayList<AtGroupItem>();
	/**
	 * Set by the background thread in `getContactList` before `handler` is messaged, so `handler`
	 * and `deleteMembersFromGroup` can read it afterwards.
	 */
	private EMGroup group;
	private String groupId;
	protected GroupMembersAdapter contactAdapter;
	private TextView titlebar_text_cancel;
	private RelativeLayout rl_search_on;
	private InputMethodManager inputMethodManager;  //控制输入法的开启与关闭
	private EditText mEditText;
	private LinearLayout rl_root; //键盘监听跟布局
	private ImageView mSearchImg;  //搜索框中的放大镜
	/**
	 * Cleared when text is typed or the keyboard is hidden; the layout listener hides the keyboard
	 * only while this is true and the box is empty.
	 */
	private boolean openSoft=false;  //键盘关闭标识
	/**
	 * Static, like `listView`, so the static `noResult` can switch between the empty-result text
	 * and the list.
	 */
	private static TextView error_tv;  //没有结果时显示的文字
	private List<User> contactList; //联系人列表
	/**
	 * The row currently swiped open; `onSlide` keeps it so that opening another row closes this
	 * one.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private static SwipeListView listView;
	private String flag;
	/**
	 * Scratch flag rewritten for every parsed member in `handler1`; true only while building the
	 * owner's row.
	 */
	private boolean owner = false;  //群主的标识
	private String groupOwner;
	/**
	 * Member ids from the group, kept so `handler1` can walk the reply in member order after
	 * `handler` sent the request.
	 */
	private List<String>members;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_search_members);
		inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		titlebar_text_cancel = (TextView)findViewById(R.id.titlebar_text_cancel);
		rl_root = (LinearLayout) findViewById(R.id.rl_root);
		// `mSearchImg` and `clearSearch` are both bound to the same `search_clear` view, so
		// showing or hiding one affects the other.
		mSearchImg = (ImageView) findViewById(R.id.search_clear);
		query = (EditText) findViewById(R.id.query);
		query.setHint("姓名/邮箱前缀");
		clearSearch = (ImageView) findViewById(R.id.search_clear);
		error_tv = (TextView) findViewById(R.id.error_tv);
		clearSearch.setVisibility(View.INVISIBLE);

		addKeyboardListener();  //键盘监听

		// 搜索框
		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering is skipped until `handler1` has built the adapter; `handler1` then
				// reapplies the current query so text typed earlier still takes effect.
				if (!TextUtils.isEmpty(s)) {
					if (contactAdapter != null) {
						contactAdapter.getFilter().filter(s);
					}
				} else {
					listView.setVisibility(View.GONE);
				}
				// An empty box hides the clear icon, the keyboard and the list, so the list is
				// shown only for a non-empty query.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
					openSoft = false;
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
					hideSoftKeyboard();
					listView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the empty-text handling after the edit is applied, for example after
				// `clearSearch` empties the box.
				if (s.length() == 0) {
					listView.setVisibility(View.GONE);
					hideSoftKeyboard();
				}
			}
		});
		
		//点击标识
		query.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					query.setCursorVisible(true);
				}
				// Returning false lets the `EditText` still handle the touch normally (focus,
				// cursor placement).
				return false;
			}
		});
		// 删除文字
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query.getText().clear();
				hideSoftKeyboard();
			}
		});

		//取消查询
		titlebar_text_cancel
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Hides the keyboard before finishing so it does not stay open over the
						// previous screen.
						hideSoftKeyboard(query);
						GroupMembersSearchActivity.this.finish();
						overridePendingTransition(R.anim.in_from_left_normal,
								R.anim.out_to_right_normal);

					}
				});

		//拿值
		groupId = getIntent().getStringExtra("groupId");
		listView = (SwipeListView) findViewById(R.id.list);
		listView.setVisibility(View.GONE);
		contactList = new ArrayList<User>();  //新建联系人list
		// Starts the load chain: `getContactList`, then `handler`, then the network request, then
		// `handler1`.
		getContactList();   //获取联系人
		//点击item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(position); 
			}
		});
	}
	
	/**
	 * Created on the main thread with the activity, so this callback runs on the UI thread after
	 * `getContactList` has stored `group`. It reads members and owner, then requests employee info
	 * for all ids at once.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			members = group.getMembers(); //获取群成员
			groupOwner = group.getOwner();	//获得群主id
			RequestParams params = new RequestParams();
			// Joins the id list into a comma list, e.g. [a1, b2] becomes "[a1, b2]" from toString
			// and then "a1,b2" after the brackets and spaces are removed.
			String ssn_id = members.toString().replace("[", "")
							.replace("]", "").replaceAll(" ", "");
			// A `TreeMap` keeps the request parameters in key order: `group_id`, `ssn_id`,
			// `username`.
			TreeMap<String,String> map = new TreeMap<String, String>();
			map.put("username", VDunController.getEmail(MerpApplication.getContext()));
			map.put("ssn_id", ssn_id);
			map.put("group_id", "");
			new VDunNetController(MerpApplication.getContext()).sendRequest(
					"merp/getEmployeeInfoForHuanxin",map, new VDunNetController.Callback() {
						@Override
						public void call(String data) {
							try {
								String info = data.toString();
								// The network callback hands the raw reply to `handler1` in a
								// `Bundle` so the parsing and UI work happen on the main thread.
								Message mess = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("message", info);
								mess.setData(bundle);
								handler1.sendMessage(mess);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						@Override
						public void callFailed(int nStatus, String msg) {
							runOnUiThread(new Runnable() {
								public void run() {
									ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
								}
							});
						}
						@Override
						public void calFinally() {
						}
					});
			return false;
		}
	});

	/**
	 * Parses the reply, which is looked up by member id. Each member with an entry becomes one
	 * row; members missing from the reply are skipped. It then sorts the rows, installs the
	 * adapter and caches the members locally.
	 */
	private Handler handler1 = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			try {
				String info1 = msg.getData().getString("message");
				JSONObject jsonData=new JSONObject(info1);
				if (chatUserList.size() > 0) chatUserList.clear();
				int length_data = members.size();
				for (int i =0; i<length_data; i++) {
					String id = members.get(i);
					JSONObject jsonObject = jsonData.optJSONObject(id);
					if(null != jsonObject){
						String ssn =  jsonObject.optString("ssn");
						String nickName = jsonObject.optString("name");
						String headUrl = jsonObject.optString("head_img");
						String email = jsonObject.optString("email");
						String dept = jsonObject.optString("organization_name");
						String letter;
						// The owner and names starting with a digit go to "#". Otherwise the first
						// character is converted to pinyin and its first letter uppercased, e.g. a
						// name starting with 王 gives "W". A result outside a–z also becomes "#".
						if(!Character.isDigit(nickName.charAt(0)) && !ssn.equals(groupOwner)) {
							letter = HanziToPinyin.getInstance().get(nickName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
							char header = letter.toLowerCase().charAt(0);
							if (header < 'a' || header > 'z') {
								letter = "#";
							}
						} else {
							letter = "#";
						}
						if(ssn.equals(groupOwner)) {
							owner = true;
						} else {
							owner = false;
						}
						AtGroupItem item = new AtGroupItem();
						item.setEmployId(ssn);
						item.setImgUrl(headUrl);
						item.setEmployName(nickName);
						item.setEmail(email);
						item.setEmployDept(dept);
						item.setLetter(letter);
						item.setOwner(owner);
						chatUserList.add(item);
					}
				}
				//进行排序
				Collections.sort(chatUserList, new Comparator<AtGroupItem>() {
					@Override
					public int compare(AtGroupItem o1, AtGroupItem o2) {
						if(o1.getLetter().equals(o2.getLetter())) {
							return o1.getEmployName().compareTo(o2.getEmployName());
						} else {
							if ("#".equals(o1.getLetter())) {
								return 1;
							} else if ("#".equals(o2.getLetter())) {
								return -1;
							}
							return o1.getLetter().compareTo(o2.getLetter());
						}
					}
				});
				//展开listView
				contactAdapter = new GroupMembersAdapter(GroupMembersSearchActivity.this,
						R.layout.row_search_group_member, chatUserList,groupOwner, GroupMembersSearchActivity.this,new GroupMembersAdapter.onClickSliderListen() {
					@Override
					public void onRemoveListener(String ssn, String nickname,int removePosition) {
						// A user cannot remove themselves: swiping their own row does nothing.
						// Without a network connection a toast is shown instead of the
						// confirmation dialog.
						if (!EMClient.getInstance().getCurrentUser().equals(ssn)) {
							if (!NetUtils.hasNetwork(getApplicationContext())) {
								Toast.makeText(getApplicationContext(),
										getString(R.string.network_unavailable),
										Toast.LENGTH_SHORT).show();
							}
							else {
								new MaterialDialog.Builder(GroupMembersSearchActivity.this)
										.backgroundColor(getResources().getColor(R.color.white))
										.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
										.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
										.content(nickname + "移出群聊?")
										.positiveText("确定")
										.negativeText("取消")
										.onPositive(new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
												// Runs only after the user confirms; cancelling just
												// dismisses the dialog.
												deleteMembersFromGroup(ssn, nickname);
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
						}
					}
				});
				//设置listView
				listView.setAdapter(contactAdapter);
				listView.setFlingTriggerRefresh(true);
				contactAdapter.notifyDataSetChanged();
				// Reapplies any text typed while the data was still loading, since the
				// `TextWatcher` could not filter before the adapter existed.
				if (!TextUtils.isEmpty(query.getText())) {
					contactAdapter.getFilter().filter(query.getText());
				}

				// Writes each row's id, name and avatar URL into `UserDB` off the UI thread,
				// reading the freshly built `chatUserList`.
				new Thread(new Runnable() {
					public void run() {
						int length = chatUserList.size();
						Map<String, User> users = new HashMap<String, User>();
						for (int i = 0; i <length; i++) {
							//根据id获取username
							String ssn = chatUserList.get(i).getEmployId();
							String nickName = chatUserList.get(i).getEmployName();
							String headUrl = chatUserList.get(i).getImgUrl();
							User user1 = new User(ssn);
							user1.setUsername(ssn);
							user1.setNick(nickName);
							user1.setAvatar(headUrl);
							Hxuser hxUser = new Hxuser();
							hxUser.setId(ssn);
							hxUser.setNickName(nickName);
							hxUser.setUrl(headUrl);
							UserDB.AddUser(hxUser);
						}
					}
				}).start();

			} catch(JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
	});
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the search box regains focus and the keyboard each time the
		// screen returns to the front.
		showTextSoftInput();  //显示键盘，光标自动出现在搜索的输入框中
	}
		
	 /**
     *  引导界面输入框弹出
     */
    public void showTextSoftInput() {
        query.requestFocus();
        WindowManager.LayoutParams params = aty.getWindow().getAttributes();
        // The keyboard is requested only when the window is not already set to show it. The 500 ms
        // sleep on a worker thread gives the view time to be ready before `showSoftInput` is
        // called.
        if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);// 延迟后再弹出输入法
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    InputMethodManager inputManager = (InputMethodManager) MerpApplication
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(query, 1);
                }
            }).start();
        }
    }

    /**
     * 隐藏输入法
     */
    public void hideSoftKeyboard(View view) {
    		// Works on whichever activity `AppManager` reports as top, not necessarily this one.
    		// The keyboard is hidden only if that activity has a focused view and its window is
    		// not set to keep the keyboard hidden.
    		Activity aty = AppManager.create().topActivity();
        WindowManager.LayoutParams params = aty.getWindow().getAttributes();
        if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null) {
                // Lazily obtains the service when called before `onCreate` has set the field.
                if (inputMethodManager == null)
                    inputMethodManager = (InputMethodManager) MerpApplication
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                        0);
            }
        }
    }

	//键盘落下隐藏搜索图片
	private void addKeyboardListener() {
		// 监听键盘
		rl_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if(!query.getText().toString().trim().equals("")){
				}
				if (inputMethodManager.isFullscreenMode()) {

				}
				if (inputMethodManager.isActive()) {
				}

				if (query.getText().toString().trim().equals("") && openSoft) {
					mSearchImg.setVisibility(View.INVISIBLE);
					hideSoftKeyboard();
				}

			}
		});
	}
	
	/*隐藏键盘*/
	void hideSoftKeyboard() {
		// Skipped entirely when the window mode keeps the keyboard hidden; otherwise it always
		// hides the IME for the query box and the list, and clears `openSoft` if something has
		// focus.
		if(this.getWindow().getAttributes().softInputMode!= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if(this.getCurrentFocus() != null) {
				openSoft = false;
			}
			inputMethodManager.hideSoftInputFromWindow(query.getWindowToken(), 0);
			listView.setVisibility(View.GONE);
		}
	}
	
	/*当通讯录为空的时候显示*/
	public static void noResult(boolean hasprefix) {
			if(!hasprefix) {
				error_tv.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else {
				error_tv.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			
	}

	//点击查看群组成员的详细信息
	protected void onListItemClick(int position) {
		// `SwipeListView` can veto a tap, presumably after a swipe. The flag is reset to true
		// afterwards so only the vetoed tap is dropped. An allowed tap opens the profile page by
		// appending the employee id to the converted address.
		if(listView.getTriggerClick()) {
			String personUrl = ConfigHelper.convertUrl(Url.ADDR);
			// `getItem` uses the adapter's position, so after filtering it resolves to the
			// filtered row, not `chatUserList`.
			ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,personUrl+contactAdapter.getItem(position).getEmployId()).sendToTarget();
		}
		listView.setTriggerClick(true);
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
	}
	
	
	/**
	 * `contactList` is only cleared here. The group is fetched from the server on a worker thread
	 * because the call blocks; on failure a toast runs on the UI thread and `handler` is never
	 * messaged, so the list stays empty.
	 */
	private void getContactList() {
		contactList.clear();
		new Thread(new Runnable() {
			public void run() {
				try {
					group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
					handler.sendEmptyMessage(0);
				} catch (HyphenateException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 删除群成员
	 * @param username
	 */
	protected void deleteMembersFromGroup(final String username, final String nickname) {
		// Asks the proxy endpoint to remove one member id from this group. Removal happens only
		// through that request; the local list is not edited.
		RequestParams params = new RequestParams();
		params.put("groupid", groupId);
		params.put("action", "RemoveMember");
		params.put("member", username);
		String url = "https://proxy.example/erp.example/my_m4/index.php/api/api4unlogin/editGroupInfoForHuanxin";
		HttpController.sendMerpProxyRequest(url, params, new HttpController.Callback() {
			@Override
			public void getProgress(long bytesWritten, long totalSize) {}
			@Override
			public void callFinally() {}
			@Override
			public void callFailed() {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(GroupMembersSearchActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void callError(String code, String msg) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(GroupMembersSearchActivity.this.getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void call(JSONObject data) {
				// After a successful removal, it sends a group text message marked with `msg_type`
				// "notice" and the group name as title, then closes the screen. An exception here
				// shows its message in the failure toast.
				try {
					// 向群里发送一条成员被移出的文本通知
					EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
					message.setChatType(EMMessage.ChatType.GroupChat);
					String txt = "\"" + nickname + "\"被移出了群聊";
					EMTextMessageBody txtBody = new EMTextMessageBody(txt);
					message.addBody(txtBody);
					message.setAttribute("title", group.getGroupName());
					message.setAttribute("msg_type", "notice"); // 表示这是一条通知消息
					message.setTo(groupId);
					EMClient.getInstance().chatManager().sendMessage(message);
					GroupMembersSearchActivity.this.finish();
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(GroupMembersSearchActivity.this.getApplicationContext(), "删除失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}, true);
	}

	@Override
	public void onSlide(View view, int status) {
		// Collapses the previously opened row when a different row reports a slide, so at most one
		// row stays expanded.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// 2: 滑动展开
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
}
