package com.sina.merp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.sina.merp.basicactivity.TitleBarActivity;
import com.sina.merp.intent.ActivitySwitcher;
import com.sina.merp.sub_activity.CheckStaticPwdActivity;
import com.sina.merp.sub_activity.file.FileActivity;
import com.sina.merp.sub_activity.notification.NotificationActivity;
import com.sina.merp.sub_activity.protocol.ProtocolActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.fragment.HomeFragment;
import com.sina.merp.view.fragment.MessageFragment;
import com.sina.merp.view.fragment.SearchFragment;
import com.sina.merp.view.fragment.SettingFragment;
import com.sina.merp.view.fragment.TitleBarFragment;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.lock.LockController;

import org.kymjs.kjframe.ui.BindView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 登录后的主界面：底部五个标签，依次为首页、会话、通讯录、消息、设置。
 * The tab shown is the static atyIndicator, so setAtyIndicator before starting this activity picks
 * the tab it opens on (ViewHandler uses 3 for the message list). Only the message tab uses this
 * activity's title bar; the other tabs' layouts carry their own.
 */
public class Entrance extends TitleBarActivity {

	public static final int TAB_HOME = 0;
	public static final int TAB_CHAT = 1;
	public static final int TAB_CONTACTS = 2;
	public static final int TAB_MESSAGE = 3;
	public static final int TAB_SETTING = 4;

	/** VpnService.prepare 的请求码，与 VpnController 和 VpnActivity 相同 */
	private static final int REQUEST_VPN = 28259;

	private static int atyIndicator = TAB_HOME;

	public static boolean scan = false;

	@BindView(id = R.id.entrance_tab_home, click = true)
	private TextView tabHome;
	@BindView(id = R.id.entrance_tab_chat, click = true)
	private TextView tabChat;
	@BindView(id = R.id.entrance_tab_contacts, click = true)
	private TextView tabContacts;
	@BindView(id = R.id.entrance_tab_message, click = true)
	private TextView tabMessage;
	@BindView(id = R.id.entrance_tab_setting, click = true)
	private TextView tabSetting;
	@BindView(id = R.id.entrance_unread)
	private TextView tvUnread;

	private TextView[] tabs;
	private int currentIndex = -1;
	private TitleBarFragment currentFragment;

	private final EMMessageListener messageListener = new EMMessageListener() {
		@Override
		public void onMessageReceived(List<EMMessage> messages) {
			refreshUI();
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> messages) {
		}

		@Override
		public void onMessageRead(List<EMMessage> messages) {
			refreshUI();
		}

		@Override
		public void onMessageDelivered(List<EMMessage> messages) {
		}

		@Override
		public void onMessageChanged(EMMessage message, Object change) {
		}
	};

	/**
	 * 切换标签。A live Entrance switches when it next resumes, which the startActivity that follows
	 * this call in ViewHandler brings about; a new one opens on this tab.
	 */
	public static void setAtyIndicator(int index) {
		atyIndicator = index;
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_entrance);
	}

	@Override
	public void initData() {
		super.initData();
		EMClient.getInstance().chatManager().addMessageListener(messageListener);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		tabs = new TextView[] { tabHome, tabChat, tabContacts, tabMessage, tabSetting };
		changeTab(atyIndicator);
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		for (int i = 0; i < tabs.length; i++) {
			if (v == tabs[i]) {
				atyIndicator = i;
				changeTab(i);
				break;
			}
		}
	}

	private void changeTab(int index) {
		if (index < TAB_HOME || index > TAB_SETTING) {
			index = TAB_HOME;
		}
		if (index == currentIndex) {
			return;
		}
		currentIndex = index;
		TitleBarFragment fragment;
		switch (index) {
		case TAB_CHAT:
			fragment = new ChatAllHistoryFragment();
			break;
		case TAB_CONTACTS:
			fragment = new SearchFragment();
			break;
		case TAB_MESSAGE:
			fragment = new MessageFragment();
			break;
		case TAB_SETTING:
			fragment = new SettingFragment();
			break;
		default:
			fragment = new HomeFragment();
			break;
		}
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
			tabs[i].setTextColor(getResources().getColor(
					i == index ? R.color.lt_bottom_active_text : R.color.lt_bottom_text));
		}
		if (mRlTitleBar != null) {
			mRlTitleBar.setVisibility(index == TAB_MESSAGE ? View.VISIBLE : View.GONE);
		}
		currentFragment = fragment;
		changeFragment(R.id.main_content, fragment);
		updateUnread();
	}

	public TitleBarFragment getCurrentFragment() {
		return currentFragment;
	}

	/**
	 * Refreshes the unread count on the conversation tab and, when it is shown, the conversation
	 * list. It works on the live Entrance that AppManager holds, so it may be called on any
	 * instance and from any thread.
	 */
	public void refreshUI() {
		final Activity live = AppManager.create().findActivity(Entrance.class);
		if (live == null) {
			return;
		}
		live.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Entrance entrance = (Entrance) live;
				entrance.updateUnread();
				TitleBarFragment fragment = entrance.currentFragment;
				if (fragment instanceof ChatAllHistoryFragment && fragment.getView() != null) {
					((ChatAllHistoryFragment) fragment).refresh();
				}
			}
		});
	}

	private void updateUnread() {
		if (tvUnread == null) {
			return;
		}
		int count = 0;
		Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
		List<EMConversation> list;
		synchronized (conversations) {
			list = new ArrayList<EMConversation>(conversations.values());
		}
		for (EMConversation conversation : list) {
			count += conversation.getUnreadMsgCount();
		}
		if (count > 0) {
			tvUnread.setText(count > 99 ? "99+" : String.valueOf(count));
			tvUnread.setVisibility(View.VISIBLE);
		} else {
			tvUnread.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		changeTab(atyIndicator);
		updateUnread();
		// 静态密码已在别处修改（启动时的检查置为"1"），先重新验证
		if ("1".equals(CommonUtils.getShareStaticPwdChanged(MerpApplication.getContext()))) {
			startActivity(new Intent(this, CheckStaticPwdActivity.class));
		}
		/*判断是否显示手势密码锁*/
		LockController.markResume();
		if (!LockController.isLocking()) {
			LockController.showLock();
		}
		// 通知、分享的文件和外部链接留下的待办，在解锁之后执行
		if ("1".equals(CommonUtils.getShareLockFinish(MerpApplication.getContext()))) {
			NotificationActivity.handle();
			FileActivity.handle();
			new ProtocolActivity().handle();
			if (!TextUtils.isEmpty(CommonUtils.getLocalWeiboUrl(MerpApplication.getContext()))) {
				ViewHandler.getInstance().sendEmptyMessage(ViewHandler.WEI_BO);
			}
		}
	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		if (currentFragment != null) {
			currentFragment.onBackClick();
		}
	}

	@Override
	protected void onMenuClick() {
		super.onMenuClick();
		if (currentFragment != null) {
			currentFragment.onMenuClick();
		}
	}

	/**
	 * Public, as VpnController hands the VPN permission result here. Every other result goes to
	 * the callback registered in ActivitySwitcher under its request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VPN) {
			if (resultCode == RESULT_OK) {
				// 启动NC服务
				SPNCServiceManagement.startOrStopNC(MerpApplication.getContext(), true, false, false, 1);
			}
			return;
		}
		ActivitySwitcher.handleResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		EMClient.getInstance().chatManager().removeMessageListener(messageListener);
		super.onDestroy();
	}
}
