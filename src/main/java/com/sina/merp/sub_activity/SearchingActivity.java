/*
 * Runs a people search, shows paged results and lets each row be added to or removed from the
 * user's contacts. A search goes from the editor through searchDate to getSearchDate.
 * getSearchDate picks one of two request paths by dept_id, and every network callback posts a
 * message to mHandle on the UI thread. mHandle parses the reply into mDataInfo and redraws the
 * adapter. One refresh flag, behind a lock, marks a request as in flight: each sender sets it, and
 * each handler case checks and clears it before acting. mCurIndex and bReload decide whether a
 * reply starts a new list or appends a page.
 */
package com.sina.merp.sub_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchPersonAdapter;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.DataController;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SlideView.OnSlideListener;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.lock.LockController;
import com.sina.merp.view.widget.lock.LockWidget;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

@SuppressLint("HandlerLeak") public class SearchingActivity extends MerpActivity implements
		OnItemClickListener, OnSlideListener {

	/**
	 * Codes for mHandle messages: success and failure pairs for search, add and remove, plus two
	 * page-load triggers. For search success, arg1 carries the page index that was requested.
	 */
	private final static int GET_SEARCH_DATA_SUCCESS = 1;
	private final static int GET_SEARCH_DATA_FAIL = 2;
	private final static int ADD_CONTACT_DATA_SUCCESS = 3;
	private final static int ADD_CONTACT_DATA_FAIL = 4;
	private final static int REMOVE_DATA_SUCCESS = 5;
	private final static int REMOVE_DATA_FAIL = 6;
	private final static int MSG_VIEW_LOADPREVPAGE = 7;
	private final static int MSG_VIEW_LOADNEXTPAGE = 8;

	@BindView(id = R.id.no_result_text, click = false)
	private TextView mNoResultText;

	@BindView(id = R.id.searching_root, click = false)
	private RelativeLayout ll;

	/**
	 * Clicks on this layout reach widgetClick, which retries the search.
	 */
	@BindView(id = R.id.error_layout, click = true)
	private EmptyLayout mErrorLayout;

	private SearchPersonAdapter mAdapter;

	@BindView(id = R.id.query, click = true)
	private EditText mEditText;

	/**
	 * The one slide row left open, kept so onSlide can shrink it when a different row opens.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	@BindView(id = R.id.search_view_list, click = false)
	private SwipeListView mListview;
	/**
	 * 是否继续刷新
	 */
	private boolean m_bIsRefreshing = false;
	/**
	 * Guards m_bIsRefreshing, which is only read and written through setRefreshState and
	 * IsRefreshing.
	 */
	private ReentrantLock m_lockRefreshState = new ReentrantLock();

	/**
	 * Rows from every loaded page. The parsers clear it only when bReload is true, so next-page
	 * loads append.
	 */
	ArrayList<SearchPersonItem> mDataInfo = new ArrayList<SearchPersonItem>();
	/**
	 * Keyword of the last accepted search, trimmed and with spaces removed; next-page loads reuse
	 * it.
	 */
	private String strSearch = "";

	/**
	 * Page size sent by the department request. The handler compares the parsed row count against
	 * it to decide whether to offer another page; the other request path sends the literal "20".
	 */
	private static final int PAGE_COUNT = 20;
	/* 用于判断是否第一次刷新 */
	private boolean bReload = true;
	@BindView(id = R.id.titlebar_text_cancel, click = true)
	private TextView mCancelText;
	@BindView(id = R.id.img_back, click = true)
	private ImageView img_back;

	@BindView(id = R.id.search_clear, click = true)
	private ImageView mSearchImg;

	/**
	 * Static, so the last accepted keyword is visible through the class rather than one instance.
	 */
	public static String target;
	/**
	 * Department id from the intent extras. Empty selects the pocket-search request and
	 * jsonSearch, otherwise the department request and jsonSearchData.
	 */
	private String dept_id = "";
	@BindView(id = R.id.swipeRefreshLayout, click = false)
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * 1-based index of the last page loaded; a pull-up requests mCurIndex + 1.
	 */
	private int mCurIndex = 1;
	
	@Override
	public void setRootView() {
		super.setRootView();
		setContentView(R.layout.layout_search_view);
	}

	/**
	 * Saves the stop time and LockWidget's remaining milliseconds in shared preferences, then
	 * tells LockController the activity stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences sp = DataController
				.getSharedPreferences(MerpApplication.getContext());
		Editor editor = sp.edit();
		editor.putLong("RUN_TIME", System.currentTimeMillis());
		editor.putLong("REMAIN_TIME", LockWidget.getInstance().getMillsecond());
		editor.commit();
		LockController.markActivityStop();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		/* 函数将交互事件监听responser 改为监听软键盘输入动作 */
		mSearchImg.setVisibility(View.INVISIBLE);
		// If the extras or the "query" key are missing, the call on a null throws, the empty catch
		// swallows it, and setup continues with the listeners below.
		try {
			Bundle bundle = this.getIntent().getExtras();
			dept_id = bundle.getString("dept_id");
			String query = bundle.getString("query");
			if (!query.equals("")) {
				mSearchImg.setVisibility(View.VISIBLE);
				mEditText.setText(query);
				// The normalized keyword drops all spaces, e.g. " Li Ming " becomes "LiMing".
				strSearch = query.trim().replaceAll(" ", "");
				mCurIndex = 1;
				// A prefilled query sends no request: the stored result string from CommonUtils is
				// posted as the page 1 success. The flag is set first so the handler accepts that
				// message.
				setRefreshState(true);
				mHandle.obtainMessage(
						GET_SEARCH_DATA_SUCCESS,
						1,
						0,
						CommonUtils.getShareSearchAllInfo(MerpApplication
								.getContext())).sendToTarget();
				// Focus is removed so the keyboard stays closed over the results; the touch
				// listener below makes the editor focusable again.
				mEditText.setFocusable(false);
				mEditText.setFocusableInTouchMode(false);
			} else {
				showTextSoftInput();
			}
		} catch (Exception e) {
		}

		mEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});

		// The search key discards old rows and runs searchDate. It returns false so default
		// editor-action handling still runs.
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					if (mDataInfo != null) {
						mDataInfo.clear();
					}

					searchDate();
				}
				return false;
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Emptying the text hides the list and clear icon and reopens the keyboard; any
				// edit hides the no-result text.
				if (s.length() > 0) {
					mSearchImg.setVisibility(View.VISIBLE);
				} else {
					mListview.setVisibility(View.INVISIBLE);
					mSearchImg.setVisibility(View.INVISIBLE);
					mEditText.setFocusable(true);
					mEditText.setFocusableInTouchMode(true);
					showTextSoftInput();
				}
				mNoResultText.setVisibility(View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The clear icon is looked up again by id; its click empties the editor, just as the
		// widgetClick case does.
		mSearchImg = (ImageView) findViewById(R.id.search_clear);
		mSearchImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditText.getText().clear();
			}
		});
		// The adapter's slide buttons route to removeContact and addContact with the row's
		// position.
		mAdapter = new SearchPersonAdapter(aty, null, 3, this,
				new SearchPersonAdapter.onClickSliderListen() {

					@Override
					public void onRemoveListener(String ssn,
							final int removePosition) {
						removeContact(ssn, removePosition);
					}

					@Override
					public void onAddListener(String ssn,
							final int addPosition) {
						addContact(ssn, addPosition);
					}

				});

		mListview.setAdapter(mAdapter);
		mAdapter.setListView(mListview);

		mListview.setPullLoadMore(aty.getResources().getString(
				R.string.str_pull_load_nextpage));
		mListview.setReleaseLoadMore(aty.getResources().getString(
				R.string.str_release_load_nextpage));
		mListview.setLoadingMore(aty.getResources().getString(
				R.string.str_loading_nextpage));
		mListview.setOnItemClickListener(this);
		// Only pull-up does work, by posting MSG_VIEW_LOADNEXTPAGE; pull-down is ignored.
		mListview.setonRefreshListener(new SwipeListView.OnRefreshListener() {
			@Override
			public void onPullDownRefresh() {
			}

			@Override
			public void onPullUpRefresh() {
				mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
			}
		});

		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.blue_600));
		// The swipe gesture only shows the spinner for 1500 ms; it reloads nothing.
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								swipeRefreshLayout.setRefreshing(false);
							}
						}, 1500);
					}
				});
		mCurIndex = 1;
	}

	/**
	 * Empties the row list and detaches it from the adapter before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (mDataInfo != null) {
			mDataInfo.clear();
			mAdapter.setDate(null);
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi") @Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		// Retry reruns searchDate with whatever text is in the editor.
		case R.id.error_layout:
			bReload = true;
			setRefreshState(true);
			searchDate();
			break;
		case R.id.search_clear:
			mEditText.getText().clear();
			break;
		// Cancel also finishes SearchAllActivity if AppManager still holds one, so both screens
		// close together.
		case R.id.titlebar_text_cancel:
			Activity aty_search_all = AppManager.create().findActivity(
					SearchAllActivity.class);
			if (aty_search_all != null) {
				aty_search_all.finish();
			}
			HideSoftInput();
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.img_back:
			HideSoftInput();
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
	}

	/**
	 * Hides the keyboard only when some view in the activity has focus, since it needs that view's
	 * window token.
	 */
	private void HideSoftInput() {
		InputMethodManager imm = (InputMethodManager) MerpApplication
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例

		View view = aty.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * After a removal succeeds, marks the row at position as not a contact with setIsMyContact(0)
	 * and redraws the list.
	 */
	private void operateUsualPage(int position, int bAdd) {
		mDataInfo.get(position).setIsMyContact(0);
		mAdapter.setDate(mDataInfo);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the flag so the result message is accepted. The row position travels as msg.obj, and
	 * every callback outcome posts either the success or the failure code.
	 */
	private void removeContact(String ssn, final int removePosition) {
		setRefreshState(true);
		String url = String
				.format("https://proxy-test.example/erp.example/my_m4/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s&type=%s",
						ssn, "remove", "");
		url = ConfigHelper.convertUrl(url);
		final Integer pos = removePosition;
		HttpController.sendMerpProxyRequest(url, null,
				new HttpController.Callback() {
					@Override
					public void getProgress(long current, long count) {

					}

					@Override
					public void callFinally() {

					}

					@Override
					public void callFailed() {
						mHandle.obtainMessage(REMOVE_DATA_FAIL, pos)
								.sendToTarget();
					}

					@Override
					public void callError(String errorType, String error) {
						mHandle.obtainMessage(REMOVE_DATA_FAIL, pos)
								.sendToTarget();
					}

					@Override
					public void call(JSONObject returnData) {
						mHandle.obtainMessage(REMOVE_DATA_SUCCESS, pos)
								.sendToTarget();
					}

				}, true);
	}

	/**
	 * Sets the row's contact mark to bAdd, 1 or 0. A null row is skipped but the list is still
	 * redrawn.
	 */
	private void operateSearchingPage(int position, int bAdd) {
		SearchPersonItem item = mDataInfo.get(position);
		if (item != null) {
			item.setMyContact(bAdd);
		}
		mAdapter.setDate(mDataInfo);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Created while the activity is constructed on the main thread, so network callbacks from any
	 * thread are handled there. Each case acts only if the refresh flag is set and clears it
	 * first; the method always returns false.
	 */
	Handler mHandle = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case GET_SEARCH_DATA_SUCCESS:
				if (IsRefreshing()) {
					setRefreshState(false);
					String info = (String) msg.obj;
					if (info != null) {
						mErrorLayout.dismiss();
						boolean bReachEnd = false;
						int datacount = 0;
						// An empty reply means no rows. If the requested page is past mCurIndex
						// (e.g. page 2 after page 1), the footer is hidden and handling ends.
						// Otherwise, such as an empty page 1 with mCurIndex 1, the refresh is
						// marked failed.
						if (info.equals("")) {
							if (mCurIndex < msg.arg1) {
								bReachEnd = true;
								ToastUtils.show(aty, "没有更多数据");
								mListview.DoRefreshComplete();
								mListview.HideFooterView();
								return true;
							} else if (mCurIndex != 0) {
								bReachEnd = true;
								ToastUtils.show(aty, "没有更多数据");
								mListview.DoRefreshFailed();
								break;
							}
						}
						// Chooses the parser the same way getSearchDate chose the request, by
						// whether dept_id is empty.
						if (dept_id.equals("")) {
							datacount = jsonSearch(info);
						} else {
							datacount = jsonSearchData(info);
						}
						// "No result" text appears only for an empty first page. A keyword over 6
						// characters is cut to 5 plus "...", so "abcdefgh" shows as "abcde...".
						if (!bReachEnd && datacount == 0 && msg.arg1 == 1) {

							mNoResultText.setVisibility(View.VISIBLE);
							String keyWord = mEditText.getText().toString()
									.trim();
							if (keyWord != null) {
								if (keyWord.length() > 6) {
									keyWord = keyWord.substring(0, 5) + "...";
								}
								mNoResultText.setText("没有关于\"" + keyWord
										+ "\"的内容，换个条件试试？");
							}
						} else {

							mListview.setVisibility(View.VISIBLE);
							mNoResultText.setVisibility(View.INVISIBLE);
						}
						mAdapter.setDate(mDataInfo);
						mAdapter.notifyDataSetChanged();
						mListview.DoRefreshComplete();

						// A full page of 20 or more rows suggests more data, so the footer is
						// shown at the screen height rounded to the nearest pixel.
						if (datacount >= PAGE_COUNT) {
							int screenHeight = (int) (PixelHelper
									.getScreenHeight() + 0.5f);
							mListview.ShowFooterView(screenHeight);
							mCurIndex++;
						} else {
							mListview.HideFooterView();
						}
						if (msg.arg1 == 1) {
							mListview.setSelection(0);
						}
						// Records the page just handled; a later pull-up asks for the page after
						// it.
						mCurIndex = msg.arg1;
					} else {
						mListview.DoRefreshFailed();
					}
				}
				break;
			case GET_SEARCH_DATA_FAIL:
				if (IsRefreshing()) {
					setRefreshState(false);
					mListview.DoRefreshFailed();
					// network error state of the empty layout
					mErrorLayout.setErrorType(1);
				}
				break;
			case ADD_CONTACT_DATA_FAIL:
				if (IsRefreshing()) {
					setRefreshState(false);
					// A failed add leaves the row as it was.
					Integer pos = (Integer) msg.obj;
					// Position is unboxed from the Integer put in msg.obj by addContact.
					operateSearchingPage(pos, 0);
				}
				break;
			case ADD_CONTACT_DATA_SUCCESS:
				if (IsRefreshing()) {
					setRefreshState(false);
					Integer pos = (Integer) msg.obj;
					operateSearchingPage(pos, 1);
				}
				break;
			case REMOVE_DATA_FAIL:
				if (IsRefreshing()) {
					setRefreshState(false);
					// A failed removal keeps the row's contact mark.
					Integer pos = (Integer) msg.obj;
					operateSearchingPage(pos, 1);
				}
				break;
			case REMOVE_DATA_SUCCESS:
				if (IsRefreshing()) {
					setRefreshState(false);
					Integer pos = (Integer) msg.obj;
					operateUsualPage(pos, 0);
				}
				break;
			// Reloads page 1 with bReload true when a keyword exists and nothing is in flight;
			// otherwise it just ends the pull animation.
			case MSG_VIEW_LOADPREVPAGE:
				if (!IsRefreshing()) {
					if (strSearch.equals("") == false) {
						setRefreshState(true);
						bReload = true;
						getSearchDate(1, strSearch);
					} else {
						mListview.DoRefreshComplete();
					}
				} else {
					mListview.DoRefreshComplete();
				}
				break;
			// The next page uses the last submitted search. While a request is in flight, the pull is
			// ignored.
			case MSG_VIEW_LOADNEXTPAGE:
				if (!IsRefreshing()) {
					setRefreshState(true);
					bReload = false;
					getSearchDate(mCurIndex + 1, strSearch);
				}
				break;
			}
			return false;
		}
	});

	/**
	 * Parses a department reply. The "total" value is read as a string and parsed again as a JSON
	 * array. Each row becomes a SearchPersonItem whose direct URL is the converted Url.ADDR
	 * followed by EMPLOYEE_ID. The count is added only after the loop, so a JSONException
	 * mid-array keeps the rows added so far but returns 0.
	 */
	private int jsonSearchData(String strData) {
		int datacount = 0;

		// bReload true (new search) starts over; false (next page) appends to the existing rows.
		if (mDataInfo != null && bReload) {
			mAdapter.setDate(null);
			mDataInfo.clear();
		}

		try {
			JSONObject json = new JSONObject(strData);

			String strTotal = json.optString("total");
			// An empty or missing "total" yields no rows and a count of 0.
			if (strTotal == null || strTotal.equals("")) {
			} else {

				JSONArray jsonArr = new JSONArray(strTotal);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonToAdd = (JSONObject) jsonArr.get(i);

					SearchPersonItem data = new SearchPersonItem();

					data.setPersonName(jsonToAdd.optString("USERNAME"));
					data.setDepartName(jsonToAdd.optString("deptname"));
					data.setTelNumber(jsonToAdd.optString("im_account"));
					data.setSimpleTelNumber(jsonToAdd
							.optString("CONTACT_PHONE"));
					data.setEmail(jsonToAdd.optString("EMAIL"));

					data.setMyContact(jsonToAdd.optInt("isMyContact"));
					data.setEmployID(jsonToAdd.optString("EMPLOYEE_ID"));

					StringBuilder directUrlBuilder = new StringBuilder(
							ConfigHelper.convertUrl(Url.ADDR));
					directUrlBuilder.append(jsonToAdd.optString("EMPLOYEE_ID"));
					data.setDirectUrl(directUrlBuilder.toString());

					data.setImgUrl(jsonToAdd.optString("uw_weibo_head_img"));
					data.setIsPosition(jsonToAdd.optString("work_position"));

					mDataInfo.add(data);
				}
				datacount += jsonArr.length();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datacount;
	}

	/**
	 * Parses a pocket-search reply from its "personList" array, with the same field mapping as
	 * jsonSearchData. A missing array returns 0, and a JSONException returns 0 even when some rows
	 * were already added.
	 */
	private int jsonSearch(String strData) {

		int datacount = 0;

		if (mDataInfo != null && bReload) {
			mAdapter.setDate(null);
			mDataInfo.clear();
		}
		try {
			JSONObject json = new JSONObject(strData);

			JSONArray contactjson = json.optJSONArray("personList");

			if (contactjson != null && contactjson.equals("") == false) {
				for (int i = 0; i < contactjson.length(); i++) {
					JSONObject jsonToAdd = (JSONObject) contactjson.get(i);
					SearchPersonItem data = new SearchPersonItem();

					data.setPersonName(jsonToAdd.optString("USERNAME"));
					data.setDepartName(jsonToAdd.optString("deptname"));
					data.setTelNumber(jsonToAdd.optString("im_account"));
					data.setSimpleTelNumber(jsonToAdd
							.optString("CONTACT_PHONE"));
					data.setEmail(jsonToAdd.optString("EMAIL"));

					data.setMyContact(jsonToAdd.optInt("isMyContact"));
					data.setEmployID(jsonToAdd.optString("EMPLOYEE_ID"));

					StringBuilder directUrlBuilder = new StringBuilder(
							ConfigHelper.convertUrl(Url.ADDR));
					directUrlBuilder.append(jsonToAdd.optString("EMPLOYEE_ID"));
					data.setDirectUrl(directUrlBuilder.toString());

					data.setImgUrl(jsonToAdd.optString("uw_weibo_head_img"));
					data.setIsPosition(jsonToAdd.optString("work_position"));
					mDataInfo.add(data);
				}
				datacount += contactjson.length();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datacount;
	}

	/**
	 * Writes the in-flight flag under the lock.
	 */
	private void setRefreshState(boolean bIsRefreshing) {
		m_lockRefreshState.lock();
		m_bIsRefreshing = bIsRefreshing;
		m_lockRefreshState.unlock();
	}

	/**
	 * Reads the in-flight flag under the lock.
	 */
	private boolean IsRefreshing() {
		boolean bIsRefreshing = false;
		m_lockRefreshState.lock();
		bIsRefreshing = m_bIsRefreshing;
		m_lockRefreshState.unlock();
		return bIsRefreshing;
	}

	/**
	 * Mirrors removeContact with the "add" deal flag. The row position comes back in msg.obj so
	 * the handler can set the row's contact mark to 1 on success or 0 on failure.
	 */
	private void addContact(String ssn, int addPostion) {
		setRefreshState(true);
		String url = String
				.format("https://proxy.example/erp.example/my_m2/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s",
						ssn, "add");
		url = ConfigHelper.convertUrl(url);
		final Integer pos = addPostion;
		HttpController.sendMerpProxyRequest(url, null,
				new HttpController.Callback() {
					@Override
					public void getProgress(long current, long count) {

					}

					@Override
					public void callFinally() {

					}

					@Override
					public void callFailed() {
						mHandle.obtainMessage(ADD_CONTACT_DATA_FAIL, pos)
								.sendToTarget();
					}

					@Override
					public void callError(String errorType, String error) {
						mHandle.obtainMessage(ADD_CONTACT_DATA_FAIL, pos)
								.sendToTarget();
					}

					@Override
					public void call(JSONObject returnData) {
						mHandle.obtainMessage(ADD_CONTACT_DATA_SUCCESS, pos)
								.sendToTarget();
					}

				}, true);

	}

	/**
	 * Hides the keyboard and stores the trimmed text before spaces are removed, so "a b" is stored
	 * but "ab" is searched. Empty input or more than 30 characters only shows a toast; otherwise
	 * the state is set and page 1 is requested.
	 */
	private void searchDate() {
		InputMethodManager imm = (InputMethodManager) MerpApplication
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例

		View view = aty.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String txt = mEditText.getText().toString().trim();
		CommonUtils.setShareSearchName(MerpApplication.getContext(), txt);
		txt = txt.replaceAll(" ", "");
		int length = txt.length();
		if (txt.equals("") || txt.contains(" ")) {
			Toast.makeText(this, "请输入搜索条件！", Toast.LENGTH_SHORT).show();
		} else if (length > 30) {
			Toast.makeText(SearchingActivity.this, "搜索条件过长！", Toast.LENGTH_SHORT)
					.show();
		} else {
			setRefreshState(true);
			strSearch = txt;
			SearchingActivity.target = txt;
			bReload = true;
			// bReload was just set true, so the loading state of the error layout is always shown
			// here.
			if (mErrorLayout.getVisibility() == View.VISIBLE || bReload) {
				// loading state of the empty layout
				mErrorLayout.setErrorType(2);
			}
			getSearchDate(1, strSearch);
		}
	}

	/**
	 * nIndex is captured and returned as arg1, so the handler knows which page a reply belongs to.
	 * A non-empty dept_id sends the UTF-8 URL-encoded keyword in a proxied query string, and the
	 * reply object is turned back into a string.
	 */
	private void getSearchDate(int nPageIndex, String txt) {
		final int nIndex = nPageIndex;
		if (!dept_id.equals("")) {
			String keyword = txt;
			try {
				keyword = URLEncoder.encode(txt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = String
					.format("https://proxy-test.example/erp.example/my_m4/index.php/se/find_deptEmp4app_ajax?dept_id=%s&keywords=%s&__pageIndex=%d&__pageSize=%d",
							dept_id, keyword, nPageIndex, PAGE_COUNT);

			String tmpUrl = ConfigHelper.convertUrl(url);
			Log.i("info", "url=" + url);

			HttpController.sendMerpProxyRequest(tmpUrl, null,
					new HttpController.Callback() {
						@Override
						public void getProgress(long current, long count) {

						}

						@Override
						public void callFinally() {

						}

						@Override
						public void callFailed() {
							mHandle.obtainMessage(GET_SEARCH_DATA_FAIL)
									.sendToTarget();
						}

						@Override
						public void callError(String errorType, String error) {
							mHandle.obtainMessage(GET_SEARCH_DATA_FAIL)
									.sendToTarget();
						}

						@Override
						public void call(JSONObject returnData) {
							String info = returnData.toString();
							mHandle.obtainMessage(GET_SEARCH_DATA_SUCCESS,
									nIndex, 0, info).sendToTarget();
						}

					}, true);
		} else {
			// The pocket-search path sends username, ssn, page index, page size and the keyword
			// Base64-encoded from the platform default charset, in a TreeMap sorted by key.
			TreeMap<String, String> singleNetMap = new TreeMap<String, String>();
			singleNetMap.put("username",
					VDunController.getEmail(MerpApplication.getContext()));
			singleNetMap.put("ssn",
					CommonUtils.getShareNumId(MerpApplication.getContext()));
			singleNetMap.put("__pageIndex", String.valueOf(nIndex));
			singleNetMap.put("__pageSize", "20");
			singleNetMap.put("keyword",
					Base64.encodeToString(txt.getBytes(), Base64.DEFAULT));
			VDunNetController.Callback singleNetCallback = new VDunNetController.Callback() {

				@Override
				public void calFinally() {

				}

				@Override
				public void callFailed(int code, String erroInfo) {
					mHandle.obtainMessage(GET_SEARCH_DATA_FAIL).sendToTarget();
				}

				@Override
				public void call(String returnStr) {
					String info = returnStr;
					mHandle.obtainMessage(GET_SEARCH_DATA_SUCCESS, nIndex, 0,
							info).sendToTarget();
				}
			};
			VDunNetController singleNetController = new VDunNetController(
					MerpApplication.getContext());
			singleNetController.sendRequest("merp/searchMyPocket", singleNetMap,
					singleNetCallback);
		}
	}

	/**
	 * Keeps at most one row open: a row reporting any status shrinks the previously open row if it
	 * is a different one.
	 */
	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// status 2: the slide view is fully open
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	/**
	 * Opens the row's direct URL through a ViewHandler message, unless the list says this click
	 * should not trigger or a slide is open. The trigger flag is always reset to true afterward so
	 * the next click counts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (mListview.getTriggerClick() == false) {
		} else {
			if (SlideView.bSlideOn == false) {
				Object object = parent.getAdapter().getItem(position);
				if (object != null && object instanceof SearchPersonItem) {
					SearchPersonItem item = (SearchPersonItem) object;
					String url = item.getDirectUrl();
					if (url != null) {
						ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url)
								.sendToTarget();
					}
				}
			}

		}

		mListview.setTriggerClick(true);
	}

	/**
	 * Reopens the keyboard when there are no rows to show.
	 */
	public void showData() {
		if (mDataInfo == null || mDataInfo.size() == 0) {
			showTextSoftInput();
		}
	}

	/**
	 * Focuses the editor and, unless the window already asks for a visible keyboard, shows it from
	 * a background thread after a 500 ms wait.
	 */
	public void showTextSoftInput() {
		mEditText.requestFocus();
		WindowManager.LayoutParams params = aty.getWindow().getAttributes();

		if (params.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					InputMethodManager imm = (InputMethodManager) MerpApplication
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}).start();
		}
	}

	/**
	 * On the first back press (repeat count 0), hides the keyboard and finishes with a fade; it
	 * always returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				HideSoftInput();
				finish();
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		}
		return false;
	}
}
