/*
 * Shows the details screen for one chat, keyed by the groupId extra: its name and avatar, a mute
 * toggle, a pin-to-top toggle, and rows that open the member page, add contacts, message search,
 * shared files and history clearing. The mute state lives on the server. A click sends an "add" or
 * "remove" request, and on success posts a NOTICE message to handler. Handler then asks the server
 * again with flag "get", caches the reply in shared settings and switches the icons. The pin state
 * is kept in the conversation's ext field as "1" or "0". The static instance points at the live
 * screen from onCreate until onDestroy.
 */
package com.sina.merp.sub_activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.GroupDetailsActivity;
import com.easemob.chatuidemo.widget.ExpandGridView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.config.Url;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.TreeMap;

public class ChatDetailsActivity extends TitleBarActivity implements View.OnClickListener {
	private static final String TAG = "GroupDetailsActivity";
	/**
	 * Request codes passed to startActivityForResult; in onActivityResult only
	 * REQUEST_CODE_CLEAR_ALL_HISTORY leads to any action, and the two exit codes just break.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_EXIT_DELETE = 2;
	private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
	@SuppressWarnings("unused")
	private static final int REQUEST_CODE_ADD_TO_BALCKLIST = 4;
	@SuppressWarnings("unused")
	private static final int REQUEST_CODE_EDIT_GROUPNAME = 5;
	/**
	 * Set in onCreate and reset to null in onDestroy, so it is non-null only while a details
	 * screen exists.
	 */
	public static ChatDetailsActivity instance;
	/**
	 * Set to true again, together with GroupDetailsActivity.details, just before the shared-files
	 * page opens.
	 */
	public static boolean details=true;
	/**
	 * Bundle key that the mute callbacks hand to handler: "1" means the request muted the chat,
	 * "2" means it unmuted it.
	 */
	private static String NOTICE="NOTICE";
	private static String NOTICE_CLOSE="NOTICE_CLOSE";
	private ExpandGridView userGridview;
	private String groupId;
	private ProgressBar loadingPB;
	
	private LinearLayout addll, userll;
	private String nickName;
	/**
	 * Filled from the intrinsic size of smiley_add_btn in onCreate.
	 */
	private int referenceWidth;
	private int referenceHeight;
	private TextView nameTv;
	private ImageView headImg;
	private RelativeLayout clearAllHistory,rl_search_id,rl_file_id;
	private RelativeLayout rl_switch_block_groupmsg,rl_switch_top_groupmsg;

	/**
	 * Looked up by groupId and may be null; the pin click returns early on null, and onCreate's
	 * try/catch falls back to showing "not pinned".
	 */
	private EMConversation conversation;
	

	String longClickUsername = null;
	String st = "";

	/**
	 * Each block/unblock pair acts as one switch: code always makes one icon VISIBLE and the other
	 * INVISIBLE.
	 */
	private ImageView iv_switch_block_groupmsg;
	private ImageView iv_switch_unblock_groupmsg;
	private ImageView iv_switch_block_top;
	private ImageView iv_switch_unblock_top;
	private ProgressDialog progressDialog;
	private EMGroup group;
	private MaterialDialog materialDialog;
	private Button exitBtn;
	private Button deleteBtn;
	private String headUrl;
	private RelativeLayout top_bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// groupId keys the conversation lookup, the avatar request, every server request and each
		// page that is opened.
		groupId = getIntent().getStringExtra("groupId");
		nickName =getIntent().getStringExtra("nickName");
		headUrl =getIntent().getStringExtra("headUrl");
		
		
		// Fetched before the views exist; the pin icons read it at the end of onCreate.
		conversation= EMClient.getInstance().chatManager().getConversation(groupId);
		setContentView(R.layout.activity_chat_details);
		instance=this;
		clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
		userGridview = (ExpandGridView) findViewById(R.id.gridview);
		loadingPB = (ProgressBar) findViewById(R.id.progressBar);
		rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);
		rl_switch_top_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_top_groupmsg);
		iv_switch_block_groupmsg = (ImageView) findViewById(R.id.iv_switch_block_groupmsg);
		iv_switch_unblock_groupmsg = (ImageView) findViewById(R.id.iv_switch_unblock_groupmsg);
		iv_switch_block_top=(ImageView) findViewById(R.id.iv_switch_block_top);
		iv_switch_unblock_top=(ImageView) findViewById(R.id.iv_switch_unblock_top);
		
		rl_search_id=(RelativeLayout) findViewById(R.id.rl_search_id);
		rl_file_id=(RelativeLayout) findViewById(R.id.rl_file_id);
		rl_file_id.setOnClickListener(this);
		rl_search_id.setOnClickListener(this);
		
		rl_switch_block_groupmsg.setOnClickListener(this);
		rl_switch_top_groupmsg.setOnClickListener(this);

		// Only the intrinsic width and height of this drawable are kept.
		Drawable referenceDrawable = getResources().getDrawable(R.drawable.smiley_add_btn);
		referenceWidth = referenceDrawable.getIntrinsicWidth();
		referenceHeight = referenceDrawable.getIntrinsicHeight();
		
		userll = (LinearLayout) findViewById(R.id.button_user);
		addll = (LinearLayout) findViewById(R.id.button_add);
		headImg = (ImageView) findViewById(R.id.iv_avatar);
		nameTv = (TextView) findViewById(R.id.tv_name);
		nameTv.setText(nickName);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		// Theme flag "1" gives a red title bar and "2" a green one; any other value, or an
		// exception in the block, gives lt_title_bg. Nothing is recolored if the flag or top_bar
		// is null.
		String flag = CommonUtils.ThemeChange();
		if(flag!=null&&top_bar!=null) {
			try {
				// The return value is discarded; because the call sits inside the try, an
				// exception from it also selects the default color.
				CommonUtils.getShareThemeCode(MerpApplication.getContext());
				if(flag!=null) {
					if(flag.equals("1")) {
						top_bar.setBackgroundResource(R.color.theme_red);
					}else if(flag.equals("2")) {
						top_bar.setBackgroundResource(R.color.theme_green);
					}else {
						top_bar.setBackgroundResource(R.color.lt_title_bg);
					}
				}else {
					top_bar.setBackgroundResource(R.color.lt_title_bg);
				}
			} catch (Exception e) {
				top_bar.setBackgroundResource(R.color.lt_title_bg);
			}
		}
		// The avatar is requested by groupId and drawn through the circular transform; on a load
		// error default_avatar is shown instead.
		Picasso.with(this).load("https://vpn.corp.example/res/my_m2/api/api_for_extranet/headimg.php?ssn="+groupId)
		.transform(new CircleTranformHelp()).error(R.drawable.default_avatar).into(headImg);
		
		userll.setOnClickListener(this);
		addll.setOnClickListener(this);
		clearAllHistory.setOnClickListener(this);
		
		
		// The cached mute setting counts as muted when it lists this groupId. If nothing is
		// cached (null or empty), both icons keep their layout defaults.
		String notice=CommonUtils.getShareMessageNotice(ChatDetailsActivity.this);
		if(notice!=null && !notice.equals("")) {
				// Splits on runs of non-word characters and needs an exact element match: with a
				// cached "g1,g2", groupId "g2" counts as muted, but "g" does not.
				if(java.util.Arrays.asList(notice.split("\\W+")).contains(groupId)) {
					iv_switch_block_groupmsg.setVisibility(View.VISIBLE);
					iv_switch_unblock_groupmsg.setVisibility(View.INVISIBLE);
			}else {
				iv_switch_block_groupmsg.setVisibility(View.INVISIBLE);
				iv_switch_unblock_groupmsg.setVisibility(View.VISIBLE);
			}
		}
		// A null conversation or a null ext field throws here, and the catch shows the chat as not
		// pinned.
		try {
			if(conversation.getExtField().equals("1")) {
				iv_switch_block_top.setVisibility(View.VISIBLE);
				iv_switch_unblock_top.setVisibility(View.INVISIBLE);
			}else {
				iv_switch_block_top.setVisibility(View.INVISIBLE);
				iv_switch_unblock_top.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			iv_switch_block_top.setVisibility(View.INVISIBLE);
			iv_switch_unblock_top.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getResources().getString(R.string.being_added);
		getResources().getString(R.string.is_quit_the_group_chat);
		getResources().getString(R.string.chatting_is_dissolution);
		getResources().getString(R.string.are_empty_group_of_news);
		getResources().getString(R.string.is_modify_the_group_name);
		getResources().getString(R.string.Modify_the_group_name_successful);
		getResources().getString(R.string.change_the_group_name_failed_please);
		getResources().getString(R.string.Are_moving_to_blacklist);
		getResources().getString(R.string.failed_to_move_into);
		getResources().getString(R.string.Move_into_blacklist_success);

		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			if (progressDialog == null) {
			}

			switch (requestCode) {
			case REQUEST_CODE_EXIT:
				break;
			case REQUEST_CODE_EXIT_DELETE:
				break;

			case REQUEST_CODE_CLEAR_ALL_HISTORY:
				// 清空此会话的聊天记录
				
				clearGroupHistory();

				break;
			default:
				break;
			}
		}

	}

	/**
	 * The true argument asks the chat SDK to delete the stored messages as well as the
	 * conversation.
	 */
	public void clearGroupHistory() {
		EMClient.getInstance().chatManager().deleteConversation(groupId,true);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; unknown ids fall to default.
		switch (v.getId()) {
		case R.id.button_user:
		{
			// The member page URL is the converted base address with groupId appended, and it is
			// opened through a ViewHandler message.
			String url= ConfigHelper.convertUrl(Url.ADDR);
			ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url + groupId).sendToTarget();
		
			break;
		}
		case R.id.button_add: {// 添加成员

			// REQUEST_CODE_ADD_USER is not handled by onActivityResult.
			// The owner id is read from shared settings.
			startActivityForResult((new Intent(this, GroupPickContactsActivity.class).putExtra("groupId", groupId).putExtra("owenUser",CommonUtils.getShareNumId(MerpApplication.getContext())).putExtra("toChatName", nickName)), REQUEST_CODE_ADD_USER);
			break;
		}
		

	
		case R.id.rl_switch_block_groupmsg: {// 消息免打扰开关
			
			// A visible block icon means the chat is muted now, so this branch sends "remove"; the
			// else branch sends "add" with the same parameters.
			if(iv_switch_block_groupmsg.getVisibility()==View.VISIBLE) {
				
				String ssn=CommonUtils.getShareNumId(MerpApplication.getContext());
				// TreeMap keeps the parameters sorted by key, so they go out as flag, ssn, to,
				// username.
				TreeMap<String, String> namePres = new TreeMap<String, String>();
				namePres.put("username", VDunController.getEmail(MerpApplication.getContext()));
				namePres.put("ssn", ssn);
				namePres.put("to", groupId);
				namePres.put("flag", "remove");
				(new VDunNetController(MerpApplication.getContext())).sendRequest("merp/getNoticeInfoForHuanxin",
						namePres, new VDunNetController.Callback() {
							@Override
							public void call(String s) {
									// The reply text is not used; success only posts NOTICE "2",
									// and handler then re-reads the real state from the server.
									Message msg=new Message();
									Bundle data=new Bundle();
									data.putString(NOTICE, "2");
									msg.setData(data);
									handler.sendMessage(msg);
							}

							@Override
							public void callFailed(int statusCode, String msg) {
								// On failure only a toast appears; icons and the cached setting
								// stay as they were.
								runOnUiThread(new Runnable() {
        								

                                    @Override
                                    public void run() {
                                    	ToastUtils.show(MerpApplication.getContext(), "设置失败");
                                        }

                                    });
								
							}

							@Override
							public void calFinally() {
							}
						});
			
			}else {
				String ssn=CommonUtils.getShareNumId(MerpApplication.getContext());
				TreeMap<String, String> namePres = new TreeMap<String, String>();
				namePres.put("username", VDunController.getEmail(MerpApplication.getContext()));
				namePres.put("ssn", ssn);
				namePres.put("to", groupId);
				namePres.put("flag", "add");
				(new VDunNetController(MerpApplication.getContext())).sendRequest("merp/getNoticeInfoForHuanxin",
						namePres, new VDunNetController.Callback() {
							@Override
							public void call(String s) {
									Message msg=new Message();
									Bundle data=new Bundle();
									// NOTICE "1" tells handler that this request muted the chat.
									data.putString(NOTICE, "1");
									msg.setData(data);
									handler.sendMessage(msg);
							}

							@Override
							public void callFailed(int statusCode, String msg) {
								runOnUiThread(new Runnable() {
								

                                    @Override
                                    public void run() {
                                    	ToastUtils.show(MerpApplication.getContext(), "设置失败");
                                        }

                                    });
								
							}

							@Override
							public void calFinally() {
							}
						});
			
			}
			break;
		}
		
		case R.id.rl_switch_top_groupmsg: {// 会话置顶
			// Without a conversation there is nowhere to store the pin flag, so the click does
			// nothing.
			if(conversation==null) {
				break;
			}
			// Only "1" counts as pinned, so a null or empty ext field means the first tap pins.
			// Each tap swaps the icons and writes the opposite value.
			if("1".equals(conversation.getExtField())) {
				iv_switch_block_top.setVisibility(View.INVISIBLE);
				iv_switch_unblock_top.setVisibility(View.VISIBLE);
				conversation.setExtField("0");
			}else {
				iv_switch_block_top.setVisibility(View.VISIBLE);
				iv_switch_unblock_top.setVisibility(View.INVISIBLE);
				conversation.setExtField("1");
			}
			
		
			break;
		}
		case R.id.rl_file_id: {// 共享文件
			// Both static details flags are set before the shared-files page for this groupId
			// opens.
			GroupDetailsActivity.details=true;
			ChatDetailsActivity.details=true;
			String url = "https://proxy.corp.example/erp.corp.example/my_m6/app/index.php/b/home-cloudShare?stype=recent&to="
					+ groupId;
			ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
			
			break;
		}
		case R.id.rl_search_id: {// 消息搜索
			
			
			// Search receives the same groupId and nickName, with chat type Chat.
			startActivity(new Intent(this, GroupSearchMessageActivity.class).putExtra("groupId", groupId).putExtra("nickName", nickName).putExtra("chatType", EMMessage.ChatType.Chat));
			break;
		}
		case R.id.clear_all_history: {// 清除聊天记录
			
			 // Asks for confirmation first; the positive button deletes the conversation and its
			 // messages, and the negative one only dismisses.
			 new MaterialDialog.Builder(this)
			 	.backgroundColor(getResources().getColor(R.color.white))
			 	.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
			 	.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
				.content("确定清空与\""+nickName+"\"的聊天记录吗？")
				.positiveText("确定").negativeText("取消")
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Same delete as clearGroupHistory, but the returned boolean decides
						// between the success and the failure toast.
						boolean flag= EMClient.getInstance().chatManager().deleteConversation(groupId,true);
						if(flag) {
							ToastUtils.show(MerpApplication.getContext(), "清除成功");
						}else {
							ToastUtils.show(MerpApplication.getContext(), "清除失败");
						}
						
					}
				}).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).show();

			break;
		}
	

		default:
			break;
		}

	}

	/**
	 * Both the back view and the system back key finish with RESULT_OK, so the caller sees success
	 * whichever one is used.
	 */
	public void back(View view) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the finished screen is no longer reachable through
		// instance.
		instance=null;
	}

	// 重新获取免打扰设置并按结果刷新开关状态
	Handler handler=new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
		
			// Final so the async callback can still read the NOTICE value after the reply arrives.
			final Bundle data=msg.getData();
		
			final String ssn=CommonUtils.getShareNumId(MerpApplication.getContext());
			TreeMap<String, String> namePres = new TreeMap<String, String>();
			namePres.put("username", VDunController.getEmail(MerpApplication.getContext()));
			namePres.put("ssn", ssn);
			namePres.put("to", groupId);
			namePres.put("flag", "get");
			(new VDunNetController(MerpApplication.getContext())).sendRequest("merp/getNoticeInfoForHuanxin",
					namePres, new VDunNetController.Callback() {
						@Override
						public void call(String s) {
							// The server reply is cached before the icons change, so the next
							// onCreate reads the same state through its groupId check.
							CommonUtils.setShareMessageNotice(ChatDetailsActivity.this, s.toString());
							
							// "1" shows the muted icon and "2" the unmuted one. The change goes
							// through runOnUiThread, so it runs on the main thread whichever
							// thread delivers the reply.
							if(data.getString(NOTICE).equals("1")) {
								
								runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                    	iv_switch_block_groupmsg.setVisibility(View.VISIBLE);
										iv_switch_unblock_groupmsg.setVisibility(View.INVISIBLE);
                                        }

                                    });
								
							}else if(data.getString(NOTICE).equals("2")) {
								
								runOnUiThread(new Runnable() {
							

									@Override
									public void run() {
										
										iv_switch_block_groupmsg.setVisibility(View.INVISIBLE);
										iv_switch_unblock_groupmsg.setVisibility(View.VISIBLE);
									}

                                    });
								
							}
							
							
						}

						@Override
						public void callFailed(int statusCode, String msg) {
							// If the "get" request fails, only a toast is shown; the cache and the
							// icons keep their earlier state, even though the add or remove may
							// have succeeded.
							runOnUiThread(new Runnable() {
							

                                @Override
                                public void run() {
                                	ToastUtils.show(MerpApplication.getContext(), "设置失败");
                                    }

                                });
							
						}

						@Override
						public void calFinally() {
						}
					});
			    
		}
	};

}
