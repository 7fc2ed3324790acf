/*
 * Runs a combined search screen. It sends a keyword to a search endpoint and turns the JSON reply
 * into one flat list of contact, app, article and file rows, shown in a swipe list, with a search
 * history panel in place of results while the box is empty. A search starts from the keyboard's
 * search action, a history tap or a pull-up for the next page, and each path calls Search, whose
 * network callbacks post SEARCH_SUCCESS or SEARCH_FAILED to mHandle so the list is rebuilt on the
 * handler's thread. Adding or removing a contact from a slid row goes through addContact or
 * removeContact and comes back to mHandle, which updates that row's order flag. The keyword is
 * kept in shared preferences by Search and read back by the text watcher, the no-result message
 * and highlight.
 */
package com.sina.merp.sub_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.mapapi.SDKInitializer;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.SearchAllAdapter;
import com.sina.merp.adapter.SearchHistoryAdapter;
import com.sina.merp.basicactivity.MerpActivity;
import com.sina.merp.config.Url;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.entities.SearchAll;
import com.sina.merp.entities.SearchAllDB;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.vdun.controller.VDunController;
import com.sina.merp.vdun.controller.VDunNetController;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vpn.VpnActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for result rows, so onItemClick below handles taps on every row
 * the adapter shows.
 */
public class SearchAllActivity extends MerpActivity implements AdapterView.OnItemClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout rl_select;
    /**
     * Static so the static setSearchList can hide the history panel; it holds the view bound by
     * the most recent onCreate.
     */
    private static RelativeLayout rl_search_history;
    private TextView titlebar_text_cancel, tv_clear, tv_no_result, tv_app, tv_contact, tv_article, tv_file;
    private ListView list_history;
    /**
     * Static and public, and replaced on every onCreate; the next-page case in mHandle, the
     * category buttons and showTextSoftInput all read this field.
     */
    public static EditText query;
    private ImageView clear_img;
    /**
     * Message codes for mHandle. A code that has no case in the switch, such as
     * MSG_VIEW_LOADPREVPAGE, passes through and does nothing.
     */
    private static final int GET_SEARCH_DATA_SUCCESS = 1;
    private static final int GET_SEARCH_DATA_FAIL = 2;
    private MaterialDialog materialDialog;
    /**
     * Flat row list shared with searchAppAdapter. It is cleared and rebuilt when mCurIndex is 1
     * and appended to on later pages, and the add/remove callbacks index it by row position.
     */
    private ArrayList<HomeInfo> m_listInfoData = new ArrayList<HomeInfo>();
    /**
     * Latest history list, reloaded by getSearchHistory and replaced from outside through
     * setSearchList.
     */
    public static List<SearchAll> searchAllList;
    private InputMethodManager inputMethodManager;
    private SearchAllAdapter searchAppAdapter;
    private SearchHistoryAdapter searchHistoryAdapter;
    private SwipeListView list_search;
    private ArrayList<SearchPersonItem> mDataUsualInfo = new ArrayList<SearchPersonItem>();
    /**
     * Row last reported open by the slide listener; it is shrunk when a different row opens, so at
     * most one row stays open.
     */
    private SlideView mLastSlideViewWithStatusOn;
    private static final int ADD_CONTACT_DATA_SUCCESS = 3;
    private static final int ADD_CONTACT_DATA_FAIL = 4;
    private static final int REMOVE_DATA_SUCCESS = 5;
    private static final int REMOVE_DATA_FAIL = 6;
    private static final int SEARCH_SUCCESS = 7;
    private static final int SEARCH_FAILED = 8;
    private static final int MSG_VIEW_LOADPREVPAGE = 9;
    private static final int MSG_VIEW_LOADNEXTPAGE = 10;
    /**
     * Static flag: typing or a search sets it true, and clicking a result row sets it false.
     * onResume reloads history only while it is true and the row list is empty.
     */
    public static boolean refresh = true;
    /**
     * One-based page index sent as __pageIndex. A new search action or a change away from the
     * stored keyword resets it to 1, and each pull-up increments it before the request.
     */
    private int mCurIndex = 1;
    /**
     * Total-count strings from the last reply, defaulting to "0". appNum is then overwritten with
     * the length of appList whenever that array is present.
     */
    private String appNum;
    private String peronNum;
    private String articleNum;
    private String fileNum;

    /**
     * Built in a field initializer, so it runs on the thread that constructs the activity; network
     * callbacks post here so view updates happen on that thread. Returning false lets
     * Handler.handleMessage run as well, and it does nothing by default.
     */
    Handler mHandle = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Integer pos;
            int position;
            switch (msg.what) {
                case MSG_VIEW_LOADNEXTPAGE:
                    // Reuses the trimmed text in the box and asks for the page after the current one.
                    Search(query.getText().toString().trim(), ++mCurIndex);
                    break;
                case GET_SEARCH_DATA_SUCCESS:
                    // This case only rebinds the current rows to the adapter; the payload is
                    // checked for null but never parsed.
                    String info = (String) msg.obj;
                    if (info == null) {
                        break;
                    }
                    searchAppAdapter.setChannnelLst(m_listInfoData);
                    searchAppAdapter.notifyDataSetChanged();
                    break;
                case ADD_CONTACT_DATA_SUCCESS:
                    // A failed add leaves the row as it was (not a usual contact).
                    pos = (Integer) msg.obj;
                    position = pos;
                    operateSearchingPage(position, 1);
                    break;
                case ADD_CONTACT_DATA_FAIL:
                    pos = (Integer) msg.obj;
                    position = pos;

                    operateSearchingPage(position, 0);
                    break;
                case REMOVE_DATA_SUCCESS:
                    pos = (Integer) msg.obj;
                    position = pos;

                    // operateUsualPage sets the row's order to 0; a failed removal keeps it 1.
                    operateUsualPage(position, 0);
                    break;
                case REMOVE_DATA_FAIL:
                    pos = (Integer) msg.obj;
                    position = pos;
                    operateSearchingPage(position, 1);
                    break;
                case SEARCH_SUCCESS:
                    info = (String) msg.obj;
                    try {
                        // Page 1 starts a new result set, so the old rows are dropped; later pages
                        // keep them and append.
                        if (m_listInfoData != null && mCurIndex == 1)
                            m_listInfoData.clear();

                        // A reply that is not a JSON object throws JSONException, which skips the
                        // list update but still reaches the dialog dismissal below.
                        JSONObject jsonObject = new JSONObject(info);
                        JSONArray appjson = jsonObject.optJSONArray("appList");
                        JSONArray contactjson = jsonObject.optJSONArray("personList");
                        JSONArray articlejson = jsonObject.optJSONArray("articleList");
                        JSONArray filejson = jsonObject.optJSONArray("fileList");
                        // The totals are later read with Integer.parseInt, so they must be decimal
                        // strings; a NumberFormatException from parseInt is not caught by the
                        // JSONException handler here.
                        appNum = jsonObject.optString("appTotalNum", "0");
                        peronNum = jsonObject.optString("personTotalNum", "0");
                        articleNum = jsonObject.optString("articleTotalNum", "0");
                        fileNum = jsonObject.optString("fileTotalNum", "0");
                        // nNumbersTotal counts how many of the four arrays are non-empty. Each
                        // size is first capped for the mixed view: 3 rows for apps, articles and
                        // files, and 5 for contacts.
                        int nFileArraySize = 0, nNumbersTotal = 0;
                        int nAppArraySize = 0;
                        int nContactArraySize = 0;
                        int nArticleArraySize = 0;
                        if (appjson != null) {
                            nAppArraySize = appjson.length();
                            // From here appNum is the returned array length, not appTotalNum, so
                            // the app more-row test below compares the returned count with 3.
                            appNum = String.valueOf(nAppArraySize);
                            nNumbersTotal += (nAppArraySize > 0 ? 1 : 0);
                            nAppArraySize = (nAppArraySize > 3 ? 3 : nAppArraySize);
                        }
                        if (contactjson != null) {
                            nContactArraySize = contactjson.length();
                            nNumbersTotal += (nContactArraySize > 0 ? 1 : 0);
                            nContactArraySize = (nContactArraySize > 5 ? 5 : nContactArraySize);
                        }
                        if (articlejson != null) {
                            nArticleArraySize = articlejson.length();
                            nNumbersTotal += (nArticleArraySize > 0 ? 1 : 0);
                            nArticleArraySize = (nArticleArraySize > 3 ? 3 : nArticleArraySize);
                        }
                        if (filejson != null) {
                            nFileArraySize = filejson.length();
                            nNumbersTotal += (nFileArraySize > 0 ? 1 : 0);
                            nFileArraySize = (nFileArraySize > 3 ? 3 : nFileArraySize);
                        }
                        // Example: an appList of 7 and a personList of 2 give nNumbersTotal 2, so
                        // bSarchAll is false and apps show 3 rows. An appList of 15 alone gives 1
                        // and switches to the single-category branch.
                        boolean bSarchAll = (nNumbersTotal == 1 ? true : false);
                        // moreThan stays 0 in the mixed view. In the single-category view it
                        // becomes 10 when that category was cut to 10 rows and -1 when all of it
                        // fits; the more-row tests below read it.
                        int moreThan = 0;
                        // only one category matched: show up to 10 of its items
                        if (bSarchAll) {
                            // Sizes are recomputed from the full lengths to undo the mixed-view
                            // caps. Empty arrays leave moreThan untouched, so the one non-empty
                            // category decides it: an articleList of 15 gives 10 rows and moreThan
                            // 10, while one of 8 gives 8 rows and moreThan -1, so no more-row
                            // appears even if articleTotalNum is larger.
                            nAppArraySize = (appjson != null ? appjson.length() : 0);
                            nContactArraySize = (contactjson != null ? contactjson.length() : 0);
                            nArticleArraySize = (articlejson != null ? articlejson.length() : 0);
                            nFileArraySize = (filejson != null ? filejson.length() : 0);

                            if (nAppArraySize > 10) {
                                nAppArraySize = 10;
                                moreThan = 10;
                            } else if (nAppArraySize <= 10 && nAppArraySize > 0) {
                                moreThan = -1;
                            }
                            if (nContactArraySize > 10) {
                                nContactArraySize = 10;
                                moreThan = 10;
                            } else if (nContactArraySize <= 10 && nContactArraySize > 0) {
                                moreThan = -1;
                            }
                            if (nArticleArraySize > 10) {
                                nArticleArraySize = 10;
                                moreThan = 10;
                            } else if (nArticleArraySize <= 10 && nArticleArraySize > 0) {
                                moreThan = -1;
                            }
                            if (nFileArraySize > 10) {
                                nFileArraySize = 10;
                                moreThan = 10;
                            } else if (nFileArraySize <= 10 && nFileArraySize > 0) {
                                moreThan = -1;
                            }
                        }

                        // Contacts go first. This is also the only block not limited to page 1, so
                        // later pages append contact rows only.
                        if (nContactArraySize > 0) {
                            SearchAllAdapter.hasContact = true;

                            // The row with isNew 12345 is placed ahead of the contact rows once
                            // per result set, on page 1 only.
                            if (mCurIndex == 1) {
                                HomeInfo Info = new HomeInfo();
                                Info.setIsNew(12345);
                                m_listInfoData.add(Info);
                            }
                            // Each contact reuses HomeInfo fields. The URL is the converted
                            // address plus EMPLOYEE_ID, and order carries isMyContact, which the
                            // add/remove handlers later overwrite.
                            for (int index = 0; index < nContactArraySize; index++) {
                                JSONObject jsonEach = (JSONObject) contactjson.get(index);
                                HomeInfo homeInfo = new HomeInfo();
                                homeInfo.setId(jsonEach.optString("EMPLOYEE_ID"));
                                homeInfo.setName(jsonEach.optString("USERNAME"));
                                homeInfo.setImg_ur(jsonEach.optString("EMAIL"));
                                homeInfo.setUrl(ConfigHelper.convertUrl(Url.ADDR) + jsonEach.optString("EMPLOYEE_ID"));
                                homeInfo.setIsNew(123);
                                homeInfo.setType_id(jsonEach.optString("deptname"));
                                homeInfo.setType_name(jsonEach.optString("im_account"));
                                homeInfo.setApp_type(jsonEach.optString("work_position"));
                                homeInfo.setType((jsonEach.optString("uw_weibo_head_img")));
                                homeInfo.setOrder(jsonEach.optInt("isMyContact"));
                                m_listInfoData.add(homeInfo);
                            }

                            // In the mixed view a more-row follows when personTotalNum exceeds 5,
                            // so "8" gives one and "4" does not. In the single view a more-row
                            // follows only when the contacts were cut to 10.
                            if ((Integer.parseInt(peronNum) > 5 && moreThan == 0) || moreThan == 10) {
                                HomeInfo searchInfo = new HomeInfo();
                                searchInfo.setIsNew(12333);// search_more
                                m_listInfoData.add(searchInfo);
                            }
                        } else {
                            SearchAllAdapter.hasContact = false;
                        }


                        // Runs on page 1 only. On later pages the else branch sets hasApp false
                        // while the page-1 app rows stay in the list.
                        if (nAppArraySize > 0 && mCurIndex == 1) {
                            SearchAllAdapter.hasApp = true;
                            if (mCurIndex == 1) {
                                HomeInfo Info = new HomeInfo();
                                Info.setIsNew(1234);
                                m_listInfoData.add(Info);
                            }
                            for (int index = 0; index < nAppArraySize; index++) {
                                JSONObject jsonEach = (JSONObject) appjson.get(index);
                                String Id = jsonEach.optString("tal_id");
                                String Name = jsonEach.optString("tal_name");
                                String Img_Url = jsonEach.optString("tal_picurl");
                                String Url = jsonEach.optString("tal_url");
                                String Type_Id = jsonEach.optString("type_id");
                                String Type_Name = jsonEach.optString("type_name");
                                // The null default keeps a missing right_menu as null rather than
                                // an empty string; onItemClick passes this value on as menuList.
                                String Menu_List = jsonEach.optString("right_menu", null);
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
                            // Same more-row rule as for contacts but with a cap of 3; appNum here
                            // is the appList length set earlier.
                            if ((Integer.parseInt(appNum) > 3 && moreThan == 0) || moreThan == 10) {
                                HomeInfo searchInfo = new HomeInfo();
                                searchInfo.setIsNew(116666);// search_more
                                m_listInfoData.add(searchInfo);
                            }
                        } else
                            SearchAllAdapter.hasApp = false;

                        // Article rows store the abstract in type_id and the time in type. Like
                        // apps, this block runs on page 1 only and clears hasArticle otherwise.
                        if (nArticleArraySize > 0 && mCurIndex == 1) {
                            SearchAllAdapter.hasArticle = true;
                            HomeInfo Info = new HomeInfo();
                            Info.setIsNew(1122);
                            m_listInfoData.add(Info);
                            for (int index = 0; index < nArticleArraySize; index++) {
                                JSONObject jsonEach = (JSONObject) articlejson.get(index);
                                HomeInfo homeInfo = new HomeInfo();
                                homeInfo.setType_id(jsonEach.optString("abstract"));
                                homeInfo.setName(jsonEach.optString("title"));
                                homeInfo.setUrl(jsonEach.optString("url"));
                                homeInfo.setIsNew(1133);
                                homeInfo.setType(jsonEach.optString("time"));
                                m_listInfoData.add(homeInfo);
                            }
                            // Uses the server's articleTotalNum, so a mixed view returning 3
                            // articles of 12 in total still gets a more-row.
                            if ((Integer.parseInt(articleNum) > 3 && moreThan == 0) || moreThan == 10) {
                                HomeInfo searchInfo = new HomeInfo();
                                searchInfo.setIsNew(113333);// search_more
                                m_listInfoData.add(searchInfo);
                            }
                        } else
                            SearchAllAdapter.hasArticle = false;


                        // File rows store is_delete in id, remoteUrl in img_ur, secret in type_id,
                        // is_share in type_name, time in type and size in url. onItemClick reads
                        // them back from those fields for isNew 1155.
                        if (nFileArraySize > 0 && mCurIndex == 1) {
                            SearchAllAdapter.hasFile = true;
                            HomeInfo Info = new HomeInfo();
                            Info.setIsNew(1144);
                            m_listInfoData.add(Info);
                            for (int index = 0; index < nFileArraySize; index++) {
                                JSONObject jsonEach = (JSONObject) filejson.get(index);
                                HomeInfo homeInfo = new HomeInfo();
                                homeInfo.setId(jsonEach.optString("is_delete"));
                                homeInfo.setName(jsonEach.optString("name"));
                                homeInfo.setImg_ur(jsonEach.optString("remoteUrl"));
                                homeInfo.setIsNew(1155);
                                homeInfo.setType_id(jsonEach.optString("secret"));
                                homeInfo.setType_name(jsonEach.optString("is_share"));
                                homeInfo.setType((jsonEach.optString("time")));
                                homeInfo.setUrl((jsonEach.optString("size")));
                                m_listInfoData.add(homeInfo);
                            }
                            if ((Integer.parseInt(fileNum) > 3 && moreThan == 0) || moreThan == 10) {
                                HomeInfo searchInfo = new HomeInfo();
                                searchInfo.setIsNew(115555);// search_more
                                m_listInfoData.add(searchInfo);
                            }
                        } else
                            SearchAllAdapter.hasFile = false;


                        // With rows present, the adapter is reattached and the pull-up labels are
                        // set on every reply. preSize records the row count, and DoRefreshComplete
                        // ends a pending pull-up load.
                        if (m_listInfoData.size() > 0) {
                            tv_no_result.setVisibility(View.GONE);
                            SearchAllAdapter.haspre = true;
                            SearchAllAdapter.preSize = m_listInfoData.size();
                            searchAppAdapter.setChannnelLst(m_listInfoData);
                            list_search.setAdapter(searchAppAdapter);
                            list_search.setPullLoadMore(getResources().getString(R.string.str_pull_load_nextpage));
                            list_search.setReleaseLoadMore(getResources().getString(R.string.str_release_load_nextpage));
                            list_search.setLoadingMore(getResources().getString(R.string.str_loading_nextpage));
                            list_search.setFlingTriggerRefresh(true);
                            searchAppAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            list_search.setVisibility(View.VISIBLE);
                            list_search.DoRefreshComplete();
                        } else {
                            // Uses the stored keyword, not the box text. A keyword longer than 6
                            // characters is cut to its first 5 plus an ellipsis, so abcdefg
                            // becomes abcde..., while a 6-character keyword stays whole.
                            String searchMessage = CommonUtils.getShareSearchName(MerpApplication.getContext());
                            if (searchMessage.length() > 6)
                                searchMessage = searchMessage.substring(0, 5) + "...";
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
                    // Reached after both success and a parse failure; a dialog exists only if a
                    // page-1 search created one.
                    if (materialDialog != null)
                        materialDialog.dismiss();
                    break;
                case SEARCH_FAILED:
                    // On failure the callback's message is shown as a toast, and the current rows
                    // stay as they were.
                    if (materialDialog != null)
                        materialDialog.dismiss();
                    info = (String) msg.obj;
                    ToastUtils.show(MerpApplication.getContext(), info);
                    break;
            }
            return false;
        }
    });

    /**
     * Binds the views, shows the stored history and wires every listener. The results, history
     * list and clear icon start hidden until typing or the history load decides what to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        rl_select = (RelativeLayout) findViewById(R.id.rl_select);
        rl_search_history = (RelativeLayout) findViewById(R.id.rl_search_history);
        titlebar_text_cancel = (TextView) findViewById(R.id.titlebar_text_cancel);
        list_search = (SwipeListView) findViewById(R.id.search_list);
        tv_no_result = (TextView) findViewById(R.id.tv_no_result);
        tv_clear = (TextView) findViewById(R.id.tv_clear);
        tv_app = (TextView) findViewById(R.id.tv_app);
        tv_contact = (TextView) findViewById(R.id.tv_contact);
        tv_article = (TextView) findViewById(R.id.tv_article);
        tv_file = (TextView) findViewById(R.id.tv_file);
        query = (EditText) findViewById(R.id.query);
        clear_img = (ImageView) findViewById(R.id.search_clear);
        list_history = (ListView) findViewById(R.id.list_history);
        clear_img.setVisibility(View.INVISIBLE);
        list_search.setVisibility(View.INVISIBLE);
        list_history.setVisibility(View.INVISIBLE);
        list_search.setOnItemClickListener(this);


        // Must run after list_history and the panels are bound, since it sets their adapter and
        // visibility.
        getSearchHistory();
        // Each category button opens its own search screen. The article and file buttons pass the
        // trimmed box text as query, or an empty string when the box is blank; the app button
        // passes back "1", and the contact button passes no extra.
        tv_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("back", "1");
                intent.setClass(SearchAllActivity.this, SearchAppActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        tv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchAllActivity.this, SearchingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        tv_article.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String search = query.getText().toString().trim();
                if (search.equals("")){
                    intent.putExtra("query", "");
                }else{
                    intent.putExtra("query", search);
                }
                intent.setClass(SearchAllActivity.this, SearchArticleActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        tv_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchAllActivity.this, SearchFileActivity.class);
                String search = query.getText().toString().trim();
                if (search.equals("")){
                    intent.putExtra("query", "");
                }else{
                    intent.putExtra("query", search);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        list_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the SearchAll entries supplied by the adapter that getSearchHistory
                // attaches.
                SearchAll item = (SearchAll) parent.getAdapter().getItem(position);
                String name = item.getName();
                list_search.setVisibility(View.VISIBLE);
                clear_img.setVisibility(View.VISIBLE);
                rl_select.setVisibility(View.INVISIBLE);
                rl_search_history.setVisibility(View.GONE);
                // setText fires the TextWatcher first, which hides the history panel and resets
                // mCurIndex to 1 when the name differs from the stored keyword; Search below then
                // uses that page.
                query.setText(name);
                // Deleting by name before adding keeps one entry per name. The (int) cast keeps
                // the low 32 bits of the time, so the id can be negative.
                SearchAllDB.DeleteSearchByName(name);
                SearchAll searchAll = new SearchAll();
                searchAll.setId((int) System.currentTimeMillis());
                searchAll.setName(name);
                SearchAllDB.AddSearchAll(searchAll);
                Search(name, mCurIndex);
                refresh = true;
            }
        });

        mCurIndex = 1;
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        // This outer layout's refresh only spins for 1500 ms and reloads nothing; paging comes
        // from the list's pull-up instead.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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

        // Pull-down does nothing. Pull-up posts MSG_VIEW_LOADNEXTPAGE, so the next page is
        // requested from the handler rather than from the list's own callback.
        list_search.setonRefreshListener(new SwipeListView.OnRefreshListener() {
            @Override
            public void onPullDownRefresh() {
            }

            @Override
            public void onPullUpRefresh() {
                mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);
            }
        });


        // The adapter shares the same m_listInfoData list. It also gets a slide listener that
        // keeps one row open, and add/remove callbacks that carry the contact's ssn and its row
        // position.
        searchAppAdapter = new SearchAllAdapter(this, 1, m_listInfoData, new SlideView.OnSlideListener() {
            @Override
            public void onSlide(View view, int status) {
                // When a different row slides, the previously open row is shrunk; the same row
                // sliding again is left alone.
                if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                    mLastSlideViewWithStatusOn.shrink();
                }

                // 2: slide view opened
                if (status == 2) {
                    mLastSlideViewWithStatusOn = (SlideView) view;
                }
            }
        }, new SearchAllAdapter.onClickSliderListen() {
            @Override
            public void onRemoveListener(String ssn, int removePosition) {
                removeContact(ssn, removePosition);
            }

            @Override
            public void onAddListener(String ssn, int addPosition) {
                addContact(ssn, addPosition);
            }
        });

        searchAppAdapter.setListView(list_search);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit sets refresh. mCurIndex goes back to 1 only when the text differs from
                // the last searched keyword, so editing back to that keyword keeps the current
                // page.
                refresh = true;
                if (!CommonUtils.getShareSearchName(MerpApplication.getContext()).equals(s.toString()))
                    mCurIndex = 1;
                if (s.length() > 0) {
                    clear_img.setVisibility(View.VISIBLE);
                    rl_select.setVisibility(View.INVISIBLE);
                    rl_search_history.setVisibility(View.GONE);
                } else {
                    // Empty box: history is reloaded and shown, the results and the no-result text
                    // are hidden, and the keyboard is raised again.
                    getSearchHistory();
                    tv_no_result.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                    list_search.setVisibility(View.INVISIBLE);
                    clear_img.setVisibility(View.INVISIBLE);
                    rl_select.setVisibility(View.VISIBLE);
                    showTextSoftInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // This local query shadows the static EditText field inside this block.
                    String query = v.getText().toString().trim();
                    if (query != null && !query.equals("")) {
                        // Rows are cleared and the page reset before Search, so the reply starts a
                        // fresh set. The history entry is replaced the same way as in the history
                        // click handler.
                        if (m_listInfoData != null)
                            m_listInfoData.clear();
                        mCurIndex = 1;
                        refresh = true;
                        SearchAll searchAll = new SearchAll();
                        searchAll.setId((int) System.currentTimeMillis());
                        searchAll.setName(query);
                        SearchAllDB.DeleteSearchByName(query);
                        SearchAllDB.AddSearchAll(searchAll);
                        Search(query, mCurIndex);
                    } else
                        ToastUtils.show(MerpApplication.getContext(), "请输入搜索内容");
                    // A blank or all-space entry only shows a prompt toast; either way the search
                    // action counts as handled, and other editor actions return false.
                    handled = true;
                }
                return handled;
            }
        });
        clear_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers the TextWatcher's empty-box branch, which restores
                // the history view and keyboard.
                query.getText().clear();
            }
        });
        titlebar_text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard for query's window, then finishes with a fade transition.
                hideSoftKeyboard(query);
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
    }

    /**
     * Reads the stored searches and shows the history panel only when there is at least one. The
     * clear button is wired each time a non-empty list is shown; after a successful delete it only
     * hides the panel and leaves searchAllList and the adapter unchanged.
     */
    private void getSearchHistory() {
        searchAllList = SearchAllDB.getSearchAllOrderList();
        if (searchAllList != null) {
            if (searchAllList.size() > 0) {
                rl_select.setVisibility(View.VISIBLE);
                searchHistoryAdapter = new SearchHistoryAdapter(this, 0, (ArrayList<SearchAll>) searchAllList);
                list_history.setAdapter(searchHistoryAdapter);
                list_history.setVisibility(View.VISIBLE);
                rl_search_history.setVisibility(View.VISIBLE);
                tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean delete = SearchAllDB.DeleteSearchAll();
                        if (delete) {
                            rl_search_history.setVisibility(View.GONE);
                            ToastUtils.show(MerpApplication.getContext(), "搜索历史已清除");
                        }
                    }
                });
            } else {
                rl_search_history.setVisibility(View.GONE);
            }
        } else {
            rl_search_history.setVisibility(View.GONE);
        }
    }

    /**
     * Static entry point that replaces the history list, and hides the panel with a toast when the
     * new list is empty. Any exception, such as one from a null list or an unbound panel, is
     * swallowed.
     */
    public static void setSearchList(List<SearchAll> list) {
        searchAllList = list;
        try {
            if (list.size() == 0) {
                rl_search_history.setVisibility(View.GONE);
                ToastUtils.show(MerpApplication.getContext(), "搜索历史已清除");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null or empty messages only get a prompt toast. Otherwise the keyword is stored for later
     * text comparisons and highlighting, a non-cancelable progress dialog is shown for page 1
     * only, and the reply or error is posted to mHandle. The parameter shadows the field, so the
     * caller picks the page.
     */
    public void Search(String message, final int mCurIndex) {
        if (message != null && !message.equals("")) {
            CommonUtils.setShareSearchName(MerpApplication.getContext(), message);
            if (mCurIndex == 1)
                materialDialog = new MaterialDialog.Builder(this)
                        .backgroundColor(getResources().getColor(R.color.white))
                        .contentColor(getResources().getColor(R.color.lt_setting_text_bk_color))
                        .widgetColor(getResources().getColor(R.color.lt_homeview_paint_bk_color))
                        .content("搜索中...")
                        .progress(true, 100, false)
                        .progressIndeterminateStyle(false)
                        .cancelable(false)
                        .show();
            // Request fields go into a TreeMap and are therefore held in key order. The page size
            // is fixed at 20 rows.
            TreeMap<String, String> map = new TreeMap<String, String>();
            map.put("username", VDunController.getEmail(MerpApplication.getContext()));
            map.put("ssn", CommonUtils.getShareNumId(MerpApplication.getContext()));
            map.put("__pageIndex", String.valueOf(mCurIndex));
            map.put("__pageSize", "20");
            // The keyword is sent as Base64 of its default-charset bytes. The DEFAULT flag wraps
            // long output and ends it with a newline.
            map.put("keyword", Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
            new VDunNetController(MerpApplication.getContext()).sendRequest("merp/searchMyPocket", map, new VDunNetController.Callback() {
                @Override
                public void call(String data) {
                    // The raw reply is saved to shared preferences before it is handed to the
                    // handler.
                    CommonUtils.setShareSearchAllInfo(MerpApplication.getContext(), data);
                    mHandle.obtainMessage(SEARCH_SUCCESS, data).sendToTarget();
                }

                @Override
                public void callFailed(int nStatus, String msg) {
                    mHandle.obtainMessage(SEARCH_FAILED, msg).sendToTarget();
                }

                @Override
                public void calFinally() {
                }
            });
        } else
            ToastUtils.show(MerpApplication.getContext(), "请输入搜索内容");
    }

    /**
     * Asks the proxy to remove the contact identified by ssn, then posts REMOVE_DATA_SUCCESS or
     * REMOVE_DATA_FAIL with the row position. callError posts nothing, so the row is left as it is
     * on that path.
     */
    private void removeContact(String ssn, int removePosition) {
        String url = String.format("https://proxy-test.example/erp.example/my_m4/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s&type=%s", ssn, "remove", "");
        // Boxed once, so the same Integer goes into either message; mHandle unboxes it to index
        // m_listInfoData.
        final Integer pos = removePosition;
        HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
            @Override
            public void call(JSONObject data) {
                mHandle.obtainMessage(REMOVE_DATA_SUCCESS, pos).sendToTarget();
            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(REMOVE_DATA_FAIL, pos).sendToTarget();
            }

            @Override
            public void getProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void callError(String code, String msg) {

            }

            @Override
            public void callFinally() {

            }
        }, true);
    }

    /**
     * Same flow as removeContact but with dealFlg add, posting ADD_CONTACT_DATA_SUCCESS or
     * ADD_CONTACT_DATA_FAIL with the row position.
     */
    private void addContact(String ssn, int addPostion) {
        String url = String.format("https://proxy.example/erp.example/my_m2/index.php/se/save_contact4app_ajax?contactSsn=%s&dealFlg=%s", ssn, "add");
        final Integer pos = addPostion;
        HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
            @Override
            public void call(JSONObject data) {
                mHandle.obtainMessage(ADD_CONTACT_DATA_SUCCESS, pos).sendToTarget();
            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(ADD_CONTACT_DATA_FAIL, pos).sendToTarget();
            }

            @Override
            public void getProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void callError(String code, String msg) {

            }

            @Override
            public void callFinally() {

            }
        }, true);
    }

    /**
     * Called only when the activity handles orientation changes itself. rl_select is hidden in
     * landscape and shown in portrait, whatever the box holds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // checks the orientation of the screen
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                rl_select.setVisibility(View.INVISIBLE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                rl_select.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * position must be a valid index of m_listInfoData, or get throws IndexOutOfBoundsException;
     * the bAdd argument does not change the result.
     */
    private void operateUsualPage(int position, int bAdd) {

        m_listInfoData.get(position).setOrder(0);
        searchAppAdapter.setChannnelLst(m_listInfoData);
        searchAppAdapter.notifyDataSetChanged();

    }

    /**
     * Writes bAdd into the row's order, 1 after a successful add and 0 after a failed one, then
     * redraws. position was captured when the request was sent, so it must still point at the same
     * row when the reply arrives.
     */
    private void operateSearchingPage(int position, int bAdd) {

        HomeInfo item = m_listInfoData.get(position);
        if (item != null)
            item.setOrder(bAdd);
        searchAppAdapter.setChannnelLst(m_listInfoData);
        searchAppAdapter.notifyDataSetChanged();
    }

    /**
     * With no rows the keyboard is raised. History is reloaded only while refresh is true, so
     * coming back after opening a result (refresh false) skips the reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (m_listInfoData.size() == 0) {
            showTextSoftInput();
        }
        if (refresh == true && m_listInfoData.size() == 0) {
            getSearchHistory();
        }

    }

    /**
     * Requests focus at once. Unless the window's soft input mode is already
     * SOFT_INPUT_STATE_VISIBLE, the keyboard is requested from a background thread 500 ms later.
     */
    public void showTextSoftInput() {
        query.requestFocus();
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
                    InputMethodManager imm = (InputMethodManager) MerpApplication.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(query,
                            InputMethodManager.SHOW_IMPLICIT);
                }
            }).start();
        }
    }

    /**
     * Rebuilds the rows from the appMoreInfo preference, an array of groups that each hold a list
     * of apps, and skips every entry of the first group. The default string is not valid JSON, so
     * a missing key ends in the caught JSONException with the list left empty; otherwise recent
     * contacts are appended through jsonUsualData.
     */
    private void loadStorageInfo(SharedPreferences data) {
        if (m_listInfoData != null)
            m_listInfoData.clear();
        // A new list replaces the field, so the adapter only sees it after setChannnelLst below.
        m_listInfoData = new ArrayList<HomeInfo>();
        JSONArray jsonArr = null;
        String strlist = data.getString("appMoreInfo", "default");
        try {
            jsonArr = new JSONArray(strlist);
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
                    int IsNew = jsonEach1.optInt("isnew");
                    HomeInfo homeInfo = new HomeInfo();
                    homeInfo.setId(Id);
                    homeInfo.setName(Name);
                    homeInfo.setImg_ur(Img_Url);
                    homeInfo.setUrl(Url);
                    homeInfo.setIsNew(IsNew);
                    homeInfo.setType_id(Type_Id);
                    homeInfo.setType_name(Type_Name);
                    homeInfo.setType("0");
                    // index > 0 drops the first group's apps. isnew comes from the stored data
                    // here instead of a fixed code.
                    if (index > 0)
                        m_listInfoData.add(homeInfo);
                }
            }
            searchAppAdapter.setChannnelLst(m_listInfoData);
            list_search.setAdapter(searchAppAdapter);
            searchAppAdapter.notifyDataSetChanged();
            String info = CommonUtils.getShareRecentPersonInfo(MerpApplication.getContext());
            if (info != null && !info.equals("")) {
                jsonUsualData(info);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Appends contacts from myContactList, a string that holds JSON array text inside the object,
     * using the same field mapping as search contacts, then rebinds the adapter. A parse error
     * skips the rebind.
     */
    private void jsonUsualData(String strData) {
        try {
            JSONObject jsonObject = new JSONObject(strData);
            String strContact = jsonObject.optString("myContactList");
            if (strContact != null && !strContact.equals("")) {
                JSONArray jsonArr = new JSONArray(strContact);
                if (jsonArr.length() > 0) {
                    for (int index = 0; index < jsonArr.length(); index++) {
                        JSONObject jsonEach = (JSONObject) jsonArr.get(index);
                        HomeInfo homeInfo = new HomeInfo();
                        homeInfo.setId(jsonEach.optString("EMPLOYEE_ID"));
                        homeInfo.setName(jsonEach.optString("USERNAME"));
                        homeInfo.setImg_ur(jsonEach.optString("EMAIL"));
                        homeInfo.setUrl(ConfigHelper.convertUrl(Url.ADDR) + jsonEach.optString("EMPLOYEE_ID"));
                        homeInfo.setIsNew(123);
                        homeInfo.setType_id(jsonEach.optString("deptname"));
                        homeInfo.setType_name(jsonEach.optString("im_account"));
                        homeInfo.setApp_type(jsonEach.optString("work_position"));
                        homeInfo.setType((jsonEach.optString("uw_weibo_head_img")));
                        homeInfo.setOrder(jsonEach.optInt("isMyContact"));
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
     * Hides the keyboard for the top activity's focused view using the cached inputMethodManager,
     * which only hideSoftKeyboard(View) assigns.
     */
    public void hideSoftKeyboard() {
        Activity aty = AppManager.create().topActivity();

        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(aty.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Acts on the top activity from AppManager, which is not necessarily this one. Nothing happens
     * when its soft input mode is SOFT_INPUT_STATE_HIDDEN or it has no focused view; otherwise the
     * manager is fetched once and the keyboard is hidden for view's window.
     */
    public void hideSoftKeyboard(View view) {
        Activity aty = AppManager.create().topActivity();

        if (aty.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (aty.getCurrentFocus() != null) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) MerpApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * The first back press hides the keyboard and finishes with a slide-right transition. Repeats
     * from a held key and all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    hideSoftKeyboard(query);
                    consumed = true;
                    this.finish();
                    this.overridePendingTransition(R.anim.in_from_left_normal, R.anim.out_to_right_normal);
                }
                break;

            default:
                break;
        }

        return consumed ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Sets refresh false so onResume keeps the results, then routes by row. File rows (isNew 1155)
     * send a download message to ViewHandler; other rows with a URL open the VPN screen or send a
     * browser message. Any exception, including one from a row that is not a HomeInfo, is
     * swallowed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            refresh = false;
            final HomeInfo info = (HomeInfo) parent.getAdapter().getItem(position);

            String url = info.getUrl();
            int typeId = info.getIsNew();
            String menuList = info.getMenu_list();
            if (typeId == 1155) {//file
                // When getTriggerClick() is false, this click is dropped and the flag is set back
                // to true, so only the next click acts.
                if (list_search.getTriggerClick()) {
                    list_search.setTriggerClick(true);
                    // type_name holds the file's is_share value. "1" sends readOnly true; "true"
                    // shows a load-failure toast yet still sends the message without readOnly;
                    // anything else sends false.
                    String readOnly = info.getType_name();
                    info.getId();
                    String fileName = info.getName();
                    String secret = info.getType_id();
                    // remoteUrl and secret are read back from img_ur and type_id, where the file
                    // block in handleMessage stored them.
                    String remoteUrl = info.getImg_ur();
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("remoteUrl", remoteUrl);
                    data.putString("secret", secret);
                    data.putString("fileName", fileName);
                    if (readOnly.equals("1")) {
                        data.putBoolean("readOnly", true);
                    } else if (readOnly.equals("true")) {
                        AppManager.create().topActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(MerpApplication.getContext(), "文件加载失败");
                            }
                        });

                    } else {
                        data.putBoolean("readOnly", false);
                    }
                    msg.setData(data);
                    // download file
                    msg.what = ViewHandler.GROUP_FILE_DOWNLOAD;
                    ViewHandler.getInstance().sendMessage(msg);


                } else
                    list_search.setTriggerClick(true);
            } else {
                // Rows without a URL return without doing anything.
                if (url == null)
                    return;
                else if (url.contains("globalVpn")) {
                    Intent intent = new Intent(this, VpnActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right_normal, R.anim.out_to_left_normal);
                } else {
                    // URLs containing bus initialize the map SDK before the page is opened.
                    if (url.contains("bus"))
                        SDKInitializer.initialize(MerpApplication.getContext());
                    // The URL opens only when getTriggerClick() is true and SlideView.bSlideOn is
                    // false; the trigger flag is reset to true either way.
                    if (list_search.getTriggerClick() && !SlideView.bSlideOn) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        bundle.putString("menuList", menuList);
                        message.setData(bundle);
                        // open url
                        message.what = ViewHandler.BROWSER_URL_MEMU;
                        ViewHandler.getInstance().sendMessage(message);
                    }
                    list_search.setTriggerClick(true);
                }
            }


        } catch (Exception e) {
        }

    }

    /**
     * Colors every case-insensitive occurrence of the stored keyword in text. Pattern.quote makes
     * symbols in the keyword match literally, so a.b matches a.b but not axb. A null stored
     * keyword becomes the literal text null through String.valueOf.
     */
    public static SpannableStringBuilder highlight(String text) {
        String target = CommonUtils.getShareSearchName(MerpApplication.getContext());
        // ignore case
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        Pattern p = Pattern.compile("(?i)" + Pattern.quote(String.valueOf(target)));
        Matcher m = p.matcher(text);
        while (m.find()) {
            CharacterStyle span = new ForegroundColorSpan(Color.parseColor("#4C92FC"));
            spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;

    }
}
