/*
 * Runs an in-app search screen. A typed keyword goes out as a "merp/searchMyPocket" request, and
 * each reply comes back through mHandle. mHandle parses the JSON into HomeInfo rows in
 * m_listInfoData, which SearchAllAdapter shows in list_search. The same list is first filled from
 * cached shared-preference entries when "haveCache" is "yes", and a "query" extra replays a saved
 * search-all reply instead of asking the server. Tapping a row either opens VpnActivity or
 * forwards the row's url and menu list to ViewHandler.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchAllAdapter;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.data.DataController;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAppActivity extends MerpActivity implements AdapterView.OnItemClickListener {

	/**
	 * Cancel text in the title bar; besides closing this screen it also finishes any
	 * SearchAllActivity that AppManager still tracks.
	 */
	private TextView titlebar_text_cancel;
	// 针对搜索列表

	private ListView list_search;
	/**
	 * Built with m_listInfoData; loadStorageInfo and the success handler later hand it a list
	 * again through setChannnelLst.
	 */
	private SearchAllAdapter searchAppAdapter;
	/**
	 * Message code for a failed request; msg.obj then carries the server's text, which is shown as
	 * a toast.
	 */
	private static final int SEARCH_FAILED = 2;

	private TextView tv_no_result;
	private EditText query;
	private ImageView back_img;
	private ImageView clear_img;
	private InputMethodManager inputMethodManager;

	/**
	 * Message code for a reply to parse; msg.obj is the JSON string, either from the server or
	 * from the saved search-all data.
	 */
	private static final int GET_SEARCH_DATA_SUCCESS = 1;
	/**
	 * Rows backing the adapter; after a successful search that found apps, the first row is an
	 * extra marker row with no url.
	 */
	private ArrayList<HomeInfo> m_listInfoData = new ArrayList<HomeInfo>();
	/**
	 * Page number of the current reply; it stays 1 in this class, so every successful reply
	 * replaces the list instead of appending.
	 */
	private int mCurIndex = 1;
	/**
	 * Progress dialog shown only for page 1 searches; it can still be null when a reply comes from
	 * saved data, hence the null checks before dismiss.
	 */
	private MaterialDialog materialDialog;
	public static String target;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_app);
		titlebar_text_cancel = (TextView) findViewById(R.id.titlebar_text_cancel);

		list_search = (ListView) findViewById(R.id.search_list);
		tv_no_result = (TextView) findViewById(R.id.tv_no_result);
		query = (EditText) findViewById(R.id.query);
		back_img = (ImageView) findViewById(R.id.img_back);
		clear_img = (ImageView) findViewById(R.id.search_clear);
		// The clear icon and the results stay hidden until there is text and a non-empty result.
		clear_img.setVisibility(View.INVISIBLE);
		list_search.setVisibility(View.INVISIBLE);
		Bundle bundle = getIntent().getExtras();
		String isBack = bundle.getString("back");
		String message = bundle.getString("query");
		
		// A "back" extra of "1" shows the back arrow, which hides the keyboard and closes the
		// screen with a fade.
		if (isBack != null && isBack.equals("1")) {
			back_img.setVisibility(View.VISIBLE);
			back_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideSoftKeyboard(query);
					finish();
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			});
		}
		
		// A non-empty "query" extra fills the box without focus, so the keyboard stays down, and
		// queues the saved search-all reply to mHandle. The message is handled only after onCreate
		// returns, so searchAppAdapter, created below, exists by then.
		if (message != null) {
			if (!message.equals("")) {
				back_img.setVisibility(View.VISIBLE);
				back_img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideSoftKeyboard(query);
						finish();
						overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				});
				query.setText(message);
				query.setFocusable(false);
				query.setFocusableInTouchMode(false);
				mHandle.obtainMessage(GET_SEARCH_DATA_SUCCESS, CommonUtils.getShareSearchAllInfo(MerpApplication.getContext())).sendToTarget();

			} else {
				showTextSoftInput();
			}
		} else {
			showTextSoftInput();
		}

		// Touching the box restores the focusability removed on the query-extra path; returning
		// false lets the EditText still handle the touch itself.
		query.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		list_search.setOnItemClickListener(this);
		// This screen does nothing in the slide and add/remove callbacks it passes to the adapter.
		searchAppAdapter = new SearchAllAdapter(this, 1, m_listInfoData, new SlideView.OnSlideListener() {
			@Override
			public void onSlide(View view, int status) {

			}
		}, new SearchAllAdapter.onClickSliderListen() {
			@Override
			public void onRemoveListener(String ssn, int removePosition) {
			}

			@Override
			public void onAddListener(String ssn, int addPosition) {

			}
		});

		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query: the list is emptied first and
				// the trimmed text requests page 1. Returning false leaves default editor handling
				// in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					if (m_listInfoData != null && m_listInfoData.size() > 0) {
						m_listInfoData.clear();
					}

					String keyword = query.getText().toString().trim();
					Search(keyword, 1);

				}
				return false;
			}
		});

		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the text, by typing or through clear_img, hides the results and reopens
				// the keyboard.
				if (s.length() > 0) {
					clear_img.setVisibility(View.VISIBLE);
				} else {
					list_search.setVisibility(View.INVISIBLE);
					clear_img.setVisibility(View.INVISIBLE);
					showTextSoftInput();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		clear_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				query.getText().clear();
			}
		});

		titlebar_text_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Activity aty = AppManager.create().findActivity(SearchAllActivity.class);
				if (aty != null) {
					aty.finish();
				}

				hideSoftKeyboard(query);
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});

		// Cached rows load last, after the adapter exists; list_search stays invisible until a
		// search result makes it visible.
		SharedPreferences data = DataController.getSharedPreferences(MerpApplication.getContext());
		String haveCache = data.getString("haveCache", "no");
		if (haveCache.equals("yes")) {
			loadStorageInfo(data);
		}
	}

	/**
	 * 接收消息
	 */
	Handler mHandle = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread, where mHandle was created with the activity, so list and
			// view changes happen there even if a network callback arrives from another thread.
			switch (msg.what) {
			case GET_SEARCH_DATA_SUCCESS:
				String info = (String) msg.obj;
				try {
					// Page 1 starts from an empty list. For example, a reply with three apps ends
					// as one marker row plus three app rows, a size of 4.
					if (m_listInfoData != null && mCurIndex == 1) {
						m_listInfoData.clear();
					}
					JSONObject jsonObject = new JSONObject(info);
					JSONArray appjson = jsonObject.optJSONArray("appList");
					int appSize = 0;
					if (appjson != null) {
						appSize = appjson.length();
					}
					// The marker row is set only through setIsNew(1234) and app rows through
					// setIsNew(1166); the static SearchAllAdapter.hasApp tells the adapter whether
					// apps were found.
					if (appSize > 0 && mCurIndex == 1) {
						SearchAllAdapter.hasApp = true;
						if (mCurIndex == 1) {

							HomeInfo allInfo = new HomeInfo();
							allInfo.setIsNew(1234);
							m_listInfoData.add(allInfo);
						}

						for (int index = 0; index < appSize; index++) {
							JSONObject jsonEach1 = (JSONObject) appjson.get(index);
							String Id = jsonEach1.optString("tal_id");
							String Name = jsonEach1.optString("tal_name");
							String Img_Url = jsonEach1.optString("tal_picurl");
							String Url = jsonEach1.optString("tal_url");
							String Type_Id = jsonEach1.optString("type_id");
							String Type_Name = jsonEach1.optString("type_name");
							// The null fallback leaves Menu_List null when "right_menu" is absent.
							String Menu_List = jsonEach1.optString("right_menu", null);

							HomeInfo homeInfo = new HomeInfo();
							homeInfo.setId(Id);
							homeInfo.setName(Name);
							homeInfo.setImg_ur(Img_Url);
							homeInfo.setUrl(Url);
							homeInfo.setIsNew(1166);
							homeInfo.setType_id(Type_Id);
							homeInfo.setType_name(Type_Name);
							homeInfo.setMenu_list(Menu_List);
							homeInfo.setType("0");
							m_listInfoData.add(homeInfo);
						}
					} else {
						SearchAllAdapter.hasApp = false;
					}

					// haspre and preSize are static adapter flags taken from the final list, e.g.
					// preSize 4 in the case above; with no results preSize becomes 1 and the list
					// is emptied.
					if (m_listInfoData.size() > 0) {
						tv_no_result.setVisibility(View.GONE);
						SearchAllAdapter.haspre = true;
						SearchAllAdapter.preSize = m_listInfoData.size();
						searchAppAdapter.setChannnelLst(m_listInfoData);
						list_search.setAdapter(searchAppAdapter);
						searchAppAdapter.notifyDataSetChanged();
						list_search.setVisibility(View.VISIBLE);
					} else {
						String searchMessage = CommonUtils.getShareSearchName(MerpApplication.getContext());
						// The saved keyword is shortened for the message: "abcdefgh" (8 chars)
						// becomes "abcde...", while a 6-char keyword is shown whole.
						if (searchMessage.length() > 6) {
							searchMessage = searchMessage.substring(0, 5) + "...";
						}
						tv_no_result.setText("没有关于\"" + searchMessage + "\"的内容，换个条件试试？");
						tv_no_result.setVisibility(View.VISIBLE);
						SearchAllAdapter.haspre = false;
						SearchAllAdapter.preSize = 1;
						m_listInfoData.clear();
						list_search.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is dismissed after the try, so it also goes away when parsing throws.
				if (materialDialog != null) {
					materialDialog.dismiss();
				}
				break;
			case SEARCH_FAILED:

				if (materialDialog != null) {
					materialDialog.dismiss();
				}
				info = (String) msg.obj;
				ToastUtils.show(MerpApplication.getContext(), info);

				break;

			}
			return false;
		}
	});

	/**
	 * An empty or null keyword only shows a prompt toast. Otherwise the keyword is saved first,
	 * because the no-result text reads it back, and page 1 shows a spinner that cannot be
	 * cancelled.
	 */
	public void Search(String keyword, int index) {
		if (keyword == null || keyword.equals("")) {
			ToastUtils.show(MerpApplication.getContext(), "请输入搜索内容");
		} else {
			CommonUtils.setShareSearchName(MerpApplication.getContext(), keyword);
			if (index == 1) {
				materialDialog = new MaterialDialog.Builder(SearchAppActivity.this).backgroundColor(getResources().getColor(R.color.white))
						.contentColor(getResources().getColor(R.color.lt_setting_text_bk_color)).widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
						.content("搜索中...").progress(true, 100, false).progressIndeterminateStyle(false).cancelable(false).show();
			}
			// TreeMap keeps the request parameters sorted by key; each page asks for 20 items.
			TreeMap<String, String> map = new TreeMap<String, String>();
			map.put("username", VDunController.getEmail(MerpApplication.getContext()));
			map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
			map.put("__pageIndex", String.valueOf(index));
			map.put("__pageSize", "20");
			// The keyword is sent as Base64 of its bytes in the platform default charset, UTF-8 on
			// Android; e.g. "abc" becomes "YWJj" followed by the line break that DEFAULT appends.
			keyword = Base64.encodeToString(keyword.getBytes(), Base64.DEFAULT);
			map.put("keyword", keyword);
			VDunNetController controller = new VDunNetController(MerpApplication.getContext());
			// Both outcomes are posted to mHandle instead of touching views here; calFinally does
			// nothing.
			controller.sendRequest("merp/searchMyPocket", map, new VDunNetController.Callback() {

				@Override
				public void call(String data) {
					mHandle.obtainMessage(GET_SEARCH_DATA_SUCCESS, data).sendToTarget();
				}

				@Override
				public void callFailed(int nStatus, String msg) {
					mHandle.obtainMessage(SEARCH_FAILED, msg).sendToTarget();
				}

				@Override
				public void calFinally() {

				}

			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to an empty box reopens the keyboard; a filled box is left as it is.
		if (query.getText().toString().equals("")) {
			showTextSoftInput();
		}
	}

	/**
	 * 弹出软键盘
	 */
	public void showTextSoftInput() {
		// The box takes focus first. Unless the soft input mode of aty's window is already
		// SOFT_INPUT_STATE_VISIBLE, a short-lived thread waits 500 ms and then asks for the
		// keyboard on query, so the wait never blocks the UI thread.
		query.requestFocus();
		WindowManager.LayoutParams params = aty.getWindow().getAttributes();
		if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					InputMethodManager imm = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
				}
			}).start();
		}
	}

	/**
	 * 读取缓存信息
	 */
	private void loadStorageInfo(SharedPreferences data) {
		// Clears and then replaces m_listInfoData, so the adapter is given the new list below. If
		// the stored value is missing, the "default" fallback is not a JSON array: parsing throws,
		// the error is caught, and the rows stay empty.
		if (m_listInfoData != null) {
			m_listInfoData.clear();
		}
		m_listInfoData = new ArrayList<HomeInfo>();
		String strlist = data.getString("appMoreInfo", "default");
		try {
			JSONArray jsonArr = new JSONArray(strlist);
			// Each outer entry holds a "list" array. Rows under entry 0 are parsed but never
			// added, so outer entries with 2, 3 and 4 items yield 7 rows.
			for (int index = 0; index < jsonArr.length(); index++) {
				JSONObject jsonEach = (JSONObject) jsonArr.get(index);
				JSONArray list = jsonEach.optJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject jsonEach1 = (JSONObject) list.get(i);
					String Id = jsonEach1.optString("tal_id");
					String Name = jsonEach1.optString("tal_name");
					String Img_Url = jsonEach1.optString("tal_picurl");
					String Url = jsonEach1.optString("tal_url");
					String Type_Id = jsonEach1.optString("type_id");
					String Type_Name = jsonEach1.optString("type_name");
					String Menu_List = jsonEach1.optString("right_menu", null);
					// isnew falls back to 0 when missing.
					int IsNew = jsonEach1.optInt("isnew");

					HomeInfo homeInfo = new HomeInfo();
					homeInfo.setId(Id);
					homeInfo.setName(Name);
					homeInfo.setImg_ur(Img_Url);
					homeInfo.setUrl(Url);
					homeInfo.setIsNew(IsNew);
					homeInfo.setType_id(Type_Id);
					homeInfo.setType_name(Type_Name);
					homeInfo.setMenu_list(Menu_List);
					homeInfo.setType("0");
					if (index > 0) {
						m_listInfoData.add(homeInfo);
					}
				}
			}

			searchAppAdapter.setChannnelLst(m_listInfoData);
			list_search.setAdapter(searchAppAdapter);
			searchAppAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideSoftKeyboard() {
		// Acts on the focused view of AppManager's top activity, and only when that window's mode
		// is not SOFT_INPUT_STATE_HIDDEN and some view has focus.
		Activity aty = AppManager.create().topActivity();
		if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && aty.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(aty.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideSoftKeyboard(View view) {
		// Same check on the top activity, but the input method manager is fetched once and reused,
		// and the window token comes from the given view.
		Activity aty = AppManager.create().topActivity();
		if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && aty.getCurrentFocus() != null) {
			if (inputMethodManager == null) {
				inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			}
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A first back press hides the keyboard, closes with a slide-right animation and consumes
		// the key; repeats from a held key and all other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			hideSoftKeyboard(query);
			finish();
			overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without a url, such as the extra first row, do nothing on click.
		HomeInfo info = (HomeInfo) parent.getAdapter().getItem(position);
		String url = info.getUrl();
		String menuList = info.getMenu_list();
		// Matching is by substring and in order: a url containing "globalVpn" opens VpnActivity
		// even if it also contains "bus".
		if (url != null) {
			if(url.contains("globalVpn")){
				 Intent intent = new Intent(this, VpnActivity.class);
				 startActivity(intent);
				 overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
			} else if (url.contains("bus")) {
				// Only "bus" urls initialize the Baidu map SDK before handing off. Otherwise both
				// branches send the same BROWSER_URL_MEMU message with url and menuList, and
				// menuList is null when the row had no "right_menu".
				SDKInitializer.initialize(MerpApplication.getContext());
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("menuList", menuList);
				message.setData(bundle);
				message.what = ViewHandler.BROWSER_URL_MEMU;
				ViewHandler.getInstance().sendMessage(message);
			} else {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("menuList", menuList);
				message.setData(bundle);
				message.what = ViewHandler.BROWSER_URL_MEMU;
				ViewHandler.getInstance().sendMessage(message);
			}
		}
	}
}
