/*
 * Lets the user pick a contact as the target for forwarding a message, a file, a share link or a
 * contact card. A paged contact list, or keyword search results, is fetched over HTTP; the
 * callbacks post the JSON text to mHandle, which parses it into SponsorGroupItem rows for
 * SponsorGroupAdapter. A lock-guarded refreshing flag is set before each request, and replies are
 * dropped once it is cleared. Tapping a contact either returns card data through setResult or
 * opens ChatActivity with the forwarding extras. The static fields share, uploadUri,
 * forward_msg_id and forward_file_info carry those extras and are shared across instances.
 */
package com.sina.merp.sub_activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.GroupsActivity;
import com.easemob.chatuidemo.domain.User;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SponsorGroupAdapter;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.data.SponsorGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class ForwardMessageActivity extends TitleBarActivity {
	/**
	 * Set true 300 ms after the search placeholder is tapped. While true and the field is empty,
	 * the global layout listener folds the search back into the placeholder. Typing clears it, and
	 * hideSoftKeyboard clears it when a view has focus.
	 */
	private boolean openSoft = false;
	private InputMethodManager inputMethodManager;
	/**
	 * Message codes handled by mHandle. The HTTP callbacks post GET_DATA_SUCCESS and
	 * GET_DATA_FAIL, and the list gestures post the two page-load codes.
	 */
	private final static int GET_DATA_SUCCESS = 1;
	private final static int GET_DATA_FAIL = 2;
	private final static int MSG_VIEW_LOADPREVPAGE = 3;
	private final static int MSG_VIEW_LOADNEXTPAGE = 4;
	private final static int GROUP_ADD_OR_CREATE_SUCCESS = 5;
	private final static int GROUP_ADD_OR_CREATE_FAIL = 6;
	private final static int HTTP_FAIL = 7;
	/**
	 * Chooses the branch taken in GROUP_ADD_OR_CREATE_SUCCESS: create opens SimpleBackActivity,
	 * and add finishes this screen.
	 */
	private final static int OPERATE_CREATE = 0;
	private final static int OPERATE_ADD = 1;
	/**
	 * The state decides which endpoint getData calls and which parser reads the reply:
	 * "myContactList" in the usual state, "total" while searching.
	 */
	private final static String STATE_USUAL = "usual";
	private final static String STATE_SEARCHING = "searching";
	private final static String BTN_ADD = "添加";
	private final static String BTN_CHAT = "聊天";
	private String strSearch = "";
	private int nOperateType = OPERATE_CREATE;
	/**
	 * Sent as the page size. A parsed page with at least this many rows shows the load-more
	 * footer; a shorter page hides it.
	 */
	private final static int PAGE_COUNT = 20;
	private SwipeListView mSelList;
	/**
	 * The last page that was parsed. A pull-up asks for mCurIndex + 1, and each parser sets it to
	 * the page it just handled.
	 */
	private int mCurIndex = 1;
	/**
	 * Stays null until showDataInfo first runs, and retry uses that null as the "never loaded"
	 * test. The parsers add to it directly, so it must exist before any GET_DATA_SUCCESS is
	 * handled.
	 */
	private ArrayList<SponsorGroupItem> mListInfo;
	@BindView(id = R.id.no_result_text)
	private TextView mNoResultText;
	private SponsorGroupAdapter mAdapter;
	/**
	 * True makes the next parse clear the list first (page 1 or a new search). False appends the
	 * page to the rows already shown.
	 */
	private boolean bReload = true;
	private boolean m_bIsRefreshing = false;
	private boolean btn_confirm = false;
	private String strState = STATE_USUAL;
	/**
	 * Guards m_bIsRefreshing. Each request path sets the flag true before sending, and the handler
	 * clears it when the first matching reply or failure arrives.
	 */
	private ReentrantLock m_lockRefreshState = new ReentrantLock();
	@BindView(id = R.id.swipeRefreshLayout)
	private SwipeRefreshLayout swipeRefreshLayout;
	@BindView(id = R.id.entrance_root)
	protected RelativeLayout rl_root;
	@BindView(click = true, id = R.id.query)
	private EditText mEditText;
	@BindView(click = true, id = R.id.search_clear)
	private ImageView mSearchImg;
	@BindView(click = true, id = R.id.layout_selected_img)
	private LinearLayout mSelImgLayout;
	@BindView(click = true, id = R.id.btn_chat)
	private Button mBtnChat;
	private User selectUser;
	/**
	 * Static, so these values outlive the instance and are seen by any later
	 * ForwardMessageActivity; initWidget overwrites all but uploadUri from the intent.
	 */
	private static boolean share;
	private static Uri uploadUri = null;
	private static String forward_msg_id;
	private static String forward_file_info;
	@BindView(click = true, id = R.id.select_group_layout)
	private LinearLayout mSelGroupLayout;
	private String groupName;
	@BindView(id = R.id.select_group_img)
	private ImageView mSelectGroupImg;
	@BindView(click = true, id = R.id.titlebar_img_back)
	private ImageView imgBack;
	@BindView(click = false, id = R.id.titlebar_img_menu)
	private ImageView imgMenu;
	@BindView(click = true, id = R.id.titlebar_text_title)
	private TextView textTitle;
	private MaterialDialog materialDialog;
	private String mGroupid = "";
	private ArrayList userIdList = new ArrayList();
	private ArrayList userNameList = new ArrayList();
	private ArrayList groupNameList = new ArrayList();
	@BindView(click = true,id = R.id.error_layout)
	protected EmptyLayout mErrorLayout;
	@BindView(click = true,id = R.id.rl_search_on)
	private RelativeLayout rl_search_on;
	private String shareLink;
	/**
	 * Writes the static uploadUri, so a call on any instance, even a throwaway one, changes the
	 * value every instance reads.
	 */
	public void setUri(Uri uri) {
		uploadUri = uri;
	}

	/**
	 * Created at field init without a Looper, so messages are handled on the thread that built the
	 * activity. The network callbacks post here instead of touching views directly.
	 */
	Handler mHandle = new Handler(new Handler.Callback() {

		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUCCESS:
				// A reply that arrives after the flag was already cleared, for example a second
				// reply to the same load, is ignored.
				if (!IsRefreshing()) {
					return false;
				}
				// A reply whose source (arg2 == 1 for search) does not match the current state is dropped.
				if ((msg.arg2 == 1) != strState.equals(STATE_SEARCHING)) {
					return false;
				}
				setRefreshState(false);

				String strData = (String) msg.obj;
				if (null == strData) {
					mSelList.DoRefreshFailed();
					return false;
				}else{
					if(mErrorLayout!=null){
						mErrorLayout.dismiss();
					}
				}

				// An empty body for a page past the current one means the list has no more pages.
				// For example, mCurIndex 2 with a request for page 3 hides the footer and leaves
				// pages 1 and 2 shown.
				if (strData.equals("")) {
					if (mCurIndex < msg.arg1) {
						mSelList.DoRefreshComplete();
						mSelList.HideFooterView();

						return true;
					} else if (mCurIndex != 0) {
						mSelList.DoRefreshFailed();
						return false;
					}

				}
				// Stops the pull-to-refresh spinner only once the reply has passed the checks
				// above.
				swipeRefreshLayout.setRefreshing(false);
				try {
					JSONObject jo = new JSONObject(strData);
					// A count of "0" shows the no-result text and hides the list. The break skips
					// parsing, so the adapter keeps its old rows hidden behind the message.
					if (jo.optString("totalNum").equals("0")) {
						mNoResultText.setVisibility(View.VISIBLE);
						mSelList.setVisibility(View.INVISIBLE);
						break;
					} else {
						mNoResultText.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (strState.equals(STATE_USUAL)) {
					mSelList.setVisibility(View.VISIBLE);
					jsonUsualData(strData, msg.arg1);
				} else {
					mSelList.setVisibility(View.VISIBLE);
					jsonData(strData, msg.arg1);
				}
				break;
			case GET_DATA_FAIL:
				if (!IsRefreshing()) {
					return false;
				}
				setRefreshState(false);
				swipeRefreshLayout.setRefreshing(false);
				mSelList.DoRefreshFailed();
				ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
				break;
			// Swipe-to-refresh reloads page 1 and replaces the list in the current state; the
			// request is skipped while another load is outstanding.
			case MSG_VIEW_LOADPREVPAGE:
				if (!IsRefreshing()) {
					setRefreshState(true);
					bReload = true;
					getData(1);
				}
				break;
			// Pull-up appends the next page in the current state; the request is skipped while
			// another load is outstanding.
			case MSG_VIEW_LOADNEXTPAGE:
				if (!IsRefreshing()) {
					setRefreshState(true);
					bReload = false;
					getData(mCurIndex + 1);
				}
				break;
			// On create, the "gid" field is read from the reply before SimpleBackActivity opens;
			// otherwise the screen closes with a reverse slide animation.
			case GROUP_ADD_OR_CREATE_SUCCESS:
				if (!IsRefreshing()) {
					return false;
				}
				setRefreshState(false);
				String strResult = (String) msg.obj;	
				if (nOperateType == OPERATE_CREATE) {
					try {
						JSONObject obj = new JSONObject(strResult);
						obj.optString("gid");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(ForwardMessageActivity.this, SimpleBackActivity.class);
					intent.putExtra("sba_datat_key", "");

					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right_normal,
							R.anim.out_to_left_normal);

				} else {
					finish();
					overridePendingTransition(R.anim.in_from_left_normal,
							R.anim.out_to_right_normal);
				}

				break;
			case GROUP_ADD_OR_CREATE_FAIL:
				if (!IsRefreshing()) {
					return false;
				}
				setRefreshState(false);
				ToastUtils.show(MerpApplication.getContext(),
						(String) msg.obj);
				Log.i("info", "fail");
				break;
			case HTTP_FAIL:
				ToastUtils.show(MerpApplication.getContext(), "网络请求异常");
			default:
				break;

			}
			return false;
		}
	});

	/**
	 * Reports whether any child of mSelImgLayout has a tag equal to employId. Each child must
	 * carry a non-null tag, since getTag().equals is called on it. With no layout or no children
	 * it returns false.
	 */
	private boolean checkSelState(String employId) {
		boolean bSel = false;

		if (null != mSelImgLayout) {
			for (int index = 0; index < mSelImgLayout.getChildCount(); index++) {
				View imgLayout = mSelImgLayout.getChildAt(index);
				if (imgLayout.getTag().equals(employId)) {
					bSel = true;
					break;
				}
			}
		}

		return bSel;
	}
		
	/**
	 * Parses the "myContactList" array of a usual-state reply into rows, marks each row selected
	 * through checkSelState, then hands the list to the adapter. A missing or empty array adds
	 * nothing, but the adapter, footer and mCurIndex are still updated.
	 */
	private void jsonUsualData(String strData, int nPageIndex) {

		// Only a reload clears the old rows; a next-page parse keeps them and appends.
		if (mListInfo != null && bReload) {
			mAdapter.setDate(null);
			mListInfo.clear();
		}
		int dataCount = 0;
		try{
		JSONObject obj = new JSONObject(strData);
		String strContact = obj.optString("myContactList");
		if (null == strContact || strContact.equals("")) {
			
		} else {
			JSONArray jsonArr = new JSONArray(strContact);
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArr.get(i);
					SponsorGroupItem item = new SponsorGroupItem();
					item.setEmployName(jsonObj.optString("USERNAME"));
					item.setEmployDept(jsonObj.optString("deptname"));
					item.setEmail(jsonObj.optString("EMAIL"));
					String employId = jsonObj.optString("EMPLOYEE_ID");
					item.setEmployId(employId);
					item.setImgUrl(jsonObj.optString("uw_weibo_head_img"));
					boolean bSel = checkSelState(employId);
					item.setbSel(bSel);
					mListInfo.add(item);
				}
				// Counts only this page's rows, so the footer decision depends on the page size
				// and not on the list total.
				dataCount += jsonArr.length();
			}
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
		mAdapter.setDate(mListInfo);
		mAdapter.notifyDataSetChanged();
		mSelList.DoRefreshComplete();
		if (dataCount >= PAGE_COUNT) {
			float bottomRatio = ResourceHelper.getFloat(
					MerpApplication.getContext().getResources(),
					R.string.float_bottom_height_ratio);
			// The footer height is the screen height minus the screen width times the ratio from
			// resources, rounded. For example, a 1920x1080 screen with a ratio of 0.5 gives 1920 -
			// 540 + 0.5 = 1380.5, which becomes 1380.
			int nHeight = (int) (PixelHelper.getScreenHeight() - PixelHelper
					.getScreenWidth() * bottomRatio + 0.5f);
			mSelList.ShowFooterView(nHeight);
		} else {
			mSelList.HideFooterView();
		}
		// A fresh first page scrolls back to the top; appended pages keep the scroll position.
		if (nPageIndex == 1) {
			mSelList.setSelection(0);
		}
		mCurIndex = nPageIndex;
	
	}
	
	/**
	 * Same flow as jsonUsualData but for search replies, whose rows sit under "total". An empty
	 * array simply skips the loop.
	 */
	private void jsonData(String strData, int nPageIndex) {

		if (mListInfo != null && bReload) {
			mAdapter.setDate(null);
			mListInfo.clear();
		}
		int dataCount = 0;
		try{
		JSONObject obj = new JSONObject(strData);
		String strContact = obj.optString("total");
		if (null == strContact || strContact.equals("")) {
			
		} else {
			JSONArray jsonArr = new JSONArray(strContact);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = (JSONObject) jsonArr.get(i);
				SponsorGroupItem item = new SponsorGroupItem();
				item.setEmployName(jsonObj.optString("USERNAME"));
				item.setEmployDept(jsonObj.optString("deptname"));
				item.setEmail(jsonObj.optString("EMAIL"));
				String employId = jsonObj.optString("EMPLOYEE_ID");
				item.setEmployId(employId);
				item.setImgUrl(jsonObj.optString("uw_weibo_head_img"));
				boolean bSel = checkSelState(employId);
				item.setbSel(bSel);
				mListInfo.add(item);
			}
			dataCount += jsonArr.length();
		}
		}catch(JSONException e){
			e.printStackTrace();
		}
		mAdapter.setDate(mListInfo);
		mAdapter.notifyDataSetChanged();
		mSelList.DoRefreshComplete();
		if (dataCount >= PAGE_COUNT) {
			float bottomRatio = ResourceHelper.getFloat(
					MerpApplication.getContext().getResources(),
					R.string.float_bottom_height_ratio);
			int nHeight = (int) (PixelHelper.getScreenHeight() - PixelHelper
					.getScreenWidth() * bottomRatio + 0.5f);
			mSelList.ShowFooterView(nHeight);
		} else {
			mSelList.HideFooterView();
		}
		if (nPageIndex == 1) {
			mSelList.setSelection(0);
		}
		mCurIndex = nPageIndex;
	
	}

	
	/**
	 * Only the flag write happens between lock and unlock, so no exception can leave the lock
	 * held.
	 */
	private void setRefreshState(boolean bIsRefreshing) {
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}

	private boolean IsRefreshing() {
		m_lockRefreshState.lock();
		boolean retObj = m_bIsRefreshing;
		m_lockRefreshState.unlock();

		return retObj;
	}

	@Override
	public void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_forward_message);
	}

	/**
	 * Clicks on widgets bound with click = true arrive here, after the base class handles them.
	 */
	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.titlebar_img_back:
			InputMethodManager imm = (InputMethodManager) MerpApplication
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = aty.getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// The finish is delayed 100 ms so it runs after the request to hide the keyboard has
			// been issued.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					ForwardMessageActivity.this.finish();
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			}, 100);
			break;
		// Retry: if nothing was ever loaded, showDataInfo creates the list and fetches page 1;
		// otherwise page 1 is fetched again in the current state.
		case R.id.error_layout:	
			bReload = true;
			setRefreshState(true);
			if (null == mListInfo) {
				showDataInfo();
			} else {
				getData(1);
			}
			break;
		case R.id.select_group_layout:
			GroupsActivity temp = new GroupsActivity();
			// The upload uri goes to the group screen through setUri on a new GroupsActivity
			// object, not through the intent. The other forwarding values travel as extras.
			temp.setUri(uploadUri);
			Intent intent = new Intent();
			intent.putExtra("checkView", false);
			intent.putExtra("share", share);
			intent.putExtra("forward_msg_id", forward_msg_id);
			intent.putExtra("forward_file_info", forward_file_info);
			intent.putExtra("shareLink", shareLink);
			intent.setClass(ForwardMessageActivity.this, GroupsActivity.class);
			// Started for a result, so onActivityResult can close this screen when the group
			// screen reports success.
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.in_from_right_normal,
					R.anim.out_to_left_normal);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		// Clears the static uri so a later visit does not forward a stale file.
		setUri(null);
		finish();
		overridePendingTransition(R.anim.in_from_left_normal,
				R.anim.out_to_right_normal);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mSearchImg = (ImageView) findViewById(R.id.search_clear);
		imgMenu = (ImageView) findViewById(R.id.titlebar_img_menu);
		imgMenu.setVisibility(View.GONE);
		textTitle.setText("选择联系人");
		// The intent must carry forward_msg_id, because the check below calls equals on it.
		forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		forward_file_info = getIntent().getStringExtra("forward_file_info");
		shareLink = getIntent().getStringExtra("shareLink");
		share = getIntent().getBooleanExtra("share", false);
		// "-1" with no uri and no share link is the contact-card mode. The group option and its
		// divider are hidden, and a tap on a contact returns card data instead of opening a chat.
		if(forward_msg_id.equals("-1")&&uploadUri==null&&shareLink==null){
			findViewById(R.id.select_group_layout).setVisibility(View.GONE);
			findViewById(R.id.tv_line).setVisibility(View.GONE);
		}
		addKeyboardListener();
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Returning false leaves the default editor action handling in place after the search
		// starts.
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 switch (actionId) {
	                case EditorInfo.IME_ACTION_SEARCH:
	                    searchDate();
	                    break;
				 }
				return false;
			}
		});
		rl_search_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the placeholder and raises the keyboard. openSoft is set only after 300
				// ms, so the layout passes caused by the keyboard opening are not taken as a
				// dismissal.
				rl_search_on.setVisibility(View.INVISIBLE);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(mEditText, 1);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						openSoft = true;
					}
				}, 300);
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text shows the clear icon; emptying the field brings back the placeholder
				// and hides the keyboard.
				if (s.length() > 0) {
					mSearchImg.setVisibility(View.VISIBLE);
					openSoft = false;
				} else {
					mSearchImg.setVisibility(View.INVISIBLE);
					rl_search_on.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
				}
				mNoResultText.setVisibility(View.INVISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the field leaves search mode and reloads page 1 of the usual list. A
				// search reply still in flight is then dropped by the arg2 check.
				if (s.toString().equals("")) {
					strState = STATE_USUAL;
					bReload = true;
					setRefreshState(true);
					getUsualData(1);
					rl_search_on.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
				}
			}

		});
		mEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mEditText.setCursorVisible(true);
				}
				return false;
			}
		});
		mSearchImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which performs the reload above.
				mEditText.getText().clear();
				hideSoftKeyboard();
			}
		});
		mAdapter = new SponsorGroupAdapter(this, new SponsorGroupAdapter.SelItemListener() {
			@Override
			public void onCheck(final String id, final String url, final String name,
					final String dept, ImageView v, boolean bAdd, final int position) {
				// Only an add check acts; a bAdd of false does nothing here.
				if (bAdd) {
					if(forward_msg_id.equals("-1")&&uploadUri==null&&shareLink==null){
						new MaterialDialog.Builder(ForwardMessageActivity.this)
								.backgroundColor(ForwardMessageActivity.this.getResources().getColor(R.color.white))
								.contentColor(ForwardMessageActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
								.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
								.content("确定发送\"" + name + "\"的名片?")
								.positiveText("确定")
								.negativeText("取消")
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										// Result code -1 is Activity.RESULT_OK. The caller
										// receives the contact's id, name, avatar url and
										// department.
										setResult(-1,
												new Intent().putExtra("id", id)
														.putExtra("name", name)
														.putExtra("url", url)
														.putExtra("dept", dept));
										finish();
									}
								})
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										dialog.dismiss();
									}
								}).show();
					}else{
						// The user's id is also used as the user name; the value put in the chat
						// intent's userId comes from getUsername.
						selectUser = new User(id);
						selectUser.setUsername(id);
						//判断是不是转发给自己，是自己则禁止操作
						if(id.equals(CommonUtils.getShareNumId(MerpApplication.getContext()))){
							ToastUtils.show(MerpApplication.getContext(), "不能转发给自己");
						}else{
							new MaterialDialog.Builder(ForwardMessageActivity.this)
									.backgroundColor(ForwardMessageActivity.this.getResources().getColor(R.color.white))
									.contentColor(ForwardMessageActivity.this.getResources().getColor(R.color.lt_setting_text_bk_color))
									.buttonRippleColor(Color.parseColor("#FFF0F0F0"))
									.content(getString(R.string.confirm_forward_to, name))
									.positiveText("确定")
									.negativeText("取消")
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											try {
												// Closes any open chat screen first. The catch also
												// absorbs the case where no chat instance exists.
												ChatActivity.activityInstance.finish();
											} catch (Exception e) {
											}
											Intent intent = new Intent(ForwardMessageActivity.this, ChatActivity.class);
											if(selectUser!=null){
												// The uri reaches ChatActivity through setUri on a
												// new object and is then cleared here, so only the
												// chat side keeps it.
												ChatActivity temp = new ChatActivity();
												temp.setUri(uploadUri);
												setUri(null);	
												intent.putExtra("share", share);
												intent.putExtra("userId", selectUser.getUsername());
												intent.putExtra("shareLink", shareLink);
												intent.putExtra("forward_msg_id", forward_msg_id);
												intent.putExtra("forward_file_info", forward_file_info);
												startActivity(intent);
												finish();
											}
										}
									})
									.onNegative(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
											dialog.dismiss();
										}
									}).show();
						}
					}
				}
			}
		});

		mSelList = (SwipeListView) findViewById(R.id.search_chat_view_list);
		mSelList.setAdapter(mAdapter);

		mSelList.setPullLoadMore(getResources().getString(
				R.string.str_pull_load_nextpage));
		mSelList.setReleaseLoadMore(getResources().getString(
				R.string.str_release_load_nextpage));
		mSelList.setLoadingMore(getResources().getString(
				R.string.str_loading_nextpage));

		// Only pull-up loading is handled by the list; pull-down refresh comes from
		// swipeRefreshLayout.
		mSelList.setonRefreshListener(new SwipeListView.OnRefreshListener() {
			public void onPullDownRefresh() {
			}

			public void onPullUpRefresh() {
				mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
			}
		});
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Page 1 is requested 1500 ms after the swipe gesture; the spinner stays on until
				// the reply is handled.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
					}
				}, 1500);
			}
		});

		// Starts in the usual state at page 1; the first load itself is done by showDataInfo in
		// onResume.
		mEditText.clearFocus();
		mCurIndex = 1;
		strState = STATE_USUAL;

	}
	/**
	 * Runs on every layout pass of the root view. When the keyboard was opened from the
	 * placeholder (openSoft) and the field is still empty, it restores the placeholder and hides
	 * the keyboard.
	 */
	private void addKeyboardListener() {
		rl_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
            String mEtContent = mEditText.getText().toString().trim();
           boolean isFullScreen =  inputMethodManager.isFullscreenMode();
		   boolean isActive = inputMethodManager.isActive();
		    
			if (mEditText.getText().toString().trim().equals("") && openSoft) {
				mSearchImg.setVisibility(View.INVISIBLE);
				rl_search_on.setVisibility(View.VISIBLE);
				hideSoftKeyboard();
			}
		}
		});
	}
	/**
	 * Loads data only on the first resume, since showDataInfo returns when the list exists. The
	 * search placeholder is restored each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showDataInfo();
		if (rl_search_on.getVisibility() == View.INVISIBLE) {
			rl_search_on.setVisibility(View.VISIBLE);
			hideSoftKeyboard();
		}
	}

	/**
	 * Does nothing when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN. openSoft is
	 * cleared only when some view has focus, and the hide request uses the search field's window
	 * token.
	 */
	void hideSoftKeyboard() {
		if (getWindow().getAttributes().softInputMode != 
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				openSoft = false;
			}
			inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Blank text starts no request. A search always replaces the list with page 1, and its keyword
	 * is kept in strSearch for later next-page loads.
	 */
	private void searchDate(){	
		InputMethodManager imm = (InputMethodManager) MerpApplication
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String txt = mEditText.getText().toString();
		if (!txt.equals("")) {
			setRefreshState(true);
			strState = STATE_SEARCHING;
			strSearch = txt;
			bReload = true;
			getSearchData(1, strSearch);
		}
	}
	
	/**
	 * First-call setup: loads the group icon into a circle, creates the row list and requests page
	 * 1 of the usual list. Later calls do nothing.
	 */
	private void showDataInfo() {

		if (null == mListInfo) {
			Picasso.with(this).load(R.mipmap.chat_select_img)
					.transform(new CircleTranformHelp()).into(mSelectGroupImg);
			mListInfo = new ArrayList<SponsorGroupItem>();
			setRefreshState(true);
			getUsualData(1);
		}

	}

	private void getUsualData(int nPageIndex) {
		final int nIndex = nPageIndex;
		String im = "1";
		// im is "0" in contact-card mode and "1" otherwise; a null forward_msg_id counts as "1".
		if(forward_msg_id!=null&&forward_msg_id.equals("-1")){
			im = "0";
		}
		String url = String
				.format("https://proxy-test.example/erp.example/my_m4/index.php/se/get_mycontact4app_ajax"
								+ "?__pageIndex=%d&__pageSize=%d&type=%s&im="+im,
						nPageIndex, PAGE_COUNT, STATE_USUAL);

		HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
			@Override
			public void getProgress(long bytesWritten, long totalSize) {

			}

			@Override
			public void callFinally() {

			}

			@Override
			public void callFailed() {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void callError(String code, String msg) {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void call(JSONObject data) {
				String strJson = data.toString();
				// arg1 carries the requested page for the handler's end-of-list test and parsers;
				// arg2 of 0 marks a usual-list reply.
				mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 0, strJson)
						.sendToTarget();
			}
		}, true);

	}

	private void getSearchData(int nPageIndex, String txt) {
		final int nIndex = nPageIndex;
		String url = String
				.format("https://proxy.example/erp.example/my_m2/index.php/se/find_someone4app_ajax"
								+ "?__pageIndex=%d&__pageSize=%d&keywords=%s",
						nPageIndex, PAGE_COUNT, Uri.encode(txt));
		HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
			@Override
			public void getProgress(long bytesWritten, long totalSize) {
			}

			@Override
			public void callFinally() {
			}

			@Override
			public void callFailed() {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void callError(String code, String msg) {
				mHandle.obtainMessage(GET_DATA_FAIL).sendToTarget();
			}

			@Override
			public void call(JSONObject data) {
				String strJson = data.toString();
				// As with the usual list, arg1 carries the requested page; arg2 of 1 marks a search reply.
				mHandle.obtainMessage(GET_DATA_SUCCESS, nIndex, 1, strJson)
						.sendToTarget();
			}
		}, true);
	}

	/**
	 * Sends a page request in the current state. Searches reuse the stored strSearch, not the live
	 * text, so next-page loads keep the original keyword.
	 */
	private void getData(int nPageIndex) {

		if (strState.equals(STATE_USUAL)) {
			getUsualData(nPageIndex);
		} else {
			getSearchData(nPageIndex, strSearch);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of -1 (RESULT_OK) from the screen started here, such as the group screen,
		// closes this picker as well; other results keep it open.
		if (resultCode == -1) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
