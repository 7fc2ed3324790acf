/*
 * Shows a paged list of message groups fetched with HttpController's proxy request, and lets the
 * user hide a group or pin and unpin it. Every request first sets the busy flag m_bIsRefreshing.
 * Its callback only posts a message to mHandle, so list changes happen in handleMessage on the
 * Handler's looper thread. Each result case acts only while the flag is still set and then clears
 * it, and the page-load messages start nothing while it is set. showData, run on every resume,
 * requests a proxy token once per process and then reloads page 1.
 */
package com.sina.merp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.adapter.MessageAdapter;
import com.sina.merp.config.Url;
import com.sina.merp.data.MessageItem;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.helper.ResourceHelper;
import com.sina.merp.sub_activity.UseTipActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.EmptyLayout;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.merp.view.widget.tip.UseTipWidgetController;
import com.sina.merp.view.widget.web.logical.HttpController;
import com.sina.merp.view.widget.web.logical.ProxyController;
import com.sina.vdun.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.BindView;

public class MessageFragment extends TitleBarFragment implements
		AdapterView.OnItemClickListener, SlideView.OnSlideListener {

    /**
     * Values of Message.what for mHandle: the SUCCESS/FAIL pairs report request results, and the
     * two LOAD codes ask for a fetch.
     */
    private final static int GET_DATA_SUCCESS         = 1;
    private final static int GET_DATA_FAIL            = 2;
    private final static int MSG_VIEW_LOADPREVPAGE    = 3;
    private final static int MSG_VIEW_LOADNEXTPAGE    = 4;
    private final static int REMOVE_DATA_SUCCESS      = 5;
    private final static int REMOVE_DATA_FAIL         = 6;
    private final static int TOP_DATA_SUCCESS         = 7;
    private final static int TOP_DATA_FAIL            = 8;

	/**
	 * Threshold for the load-more footer: a reply with at least this many kept items is treated as
	 * a full page.
	 */
	private static final int PAGE_COUNT = 20;

    private MessageAdapter  mAdapter;

    @BindView(id = R.id.imview_list)

    private SwipeListView  	mListview;

    @BindView(click = true, id = R.id.error_layout)
    protected EmptyLayout        mErrorLayout;
    
    @BindView(id = R.id.im_refreshlayout)
    
    private  SwipeRefreshLayout  swipeRefreshLayout;
    
    
    /**
     * Last SlideView that onSlide saw with status 2; it is shrunk when a different view slides.
     */
    private  SlideView   mLastSlideViewWithStatusOn;

    /**
     * Items of the last parsed page, in display order. json clears and refills it, and the remove
     * and pin cases edit it by position, handing it to the adapter after each change.
     */
    ArrayList<MessageItem>    mDataInfo = new ArrayList<MessageItem>();

    /**
     * Page of the last non-empty reply, 0 until one arrives; it gives the next page number and
     * decides how an empty reply is treated.
     */
    private int              mCurIndex = 0;
    
    
    /**
     * Busy gate shared by page fetches, removal and pinning; it is read and written only under
     * m_lockRefreshState.
     */
    private boolean                           m_bIsRefreshing = false;
    private ReentrantLock                     m_lockRefreshState = new ReentrantLock(); // 刷新状态所有权

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		return View.inflate(getActivity(), R.layout.layout_im, null);
	}

	@Override
	protected void setActionBarRes(ActionBarRes actionBarRes) {
		actionBarRes.title = getString(R.string.title_message);
        actionBarRes.menuImageId = R.mipmap.lt_button_more;
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.error_layout:
			// Sets the busy flag before the fetch so that the GET_DATA result cases will act on
			// its reply.
			setRefreshState(true);
            getData(1, true);
            break;
        default:
            break;
		}

	}

	@Override
    protected void initWidget(View parentView) {
    	super.initWidget(parentView);
    	// Both adapter callbacks mark the fragment busy before their request, otherwise their
    	// SUCCESS/FAIL cases in mHandle would ignore the reply.
    	mAdapter = new MessageAdapter(getActivity(),
                null, this, new MessageAdapter.onRemoveItemListener() {
            @Override
            public void onRemove(String id, int position) {
                setRefreshState(true);
                removeData(id, position);
            }
        }, new MessageAdapter.onTopItemListener() {
            @Override
            public void onOpenTop(String groupId, int position) {
                setRefreshState(true);
                topData(groupId, true, position);
            }

            @Override
            public void onCloseTop(String groupId, int position) {
                setRefreshState(true);
                topData(groupId, false, position);
            }
        });
    	mListview.setAdapter(mAdapter);
        mListview.setPullLoadMore(getActivity().getResources().getString(R.string.str_pull_load_nextpage));
        mListview.setReleaseLoadMore(getActivity().getResources().getString(R.string.str_release_load_nextpage));
        mListview.setLoadingMore(getActivity().getResources().getString(R.string.str_loading_nextpage));
        mListview.setFlingTriggerRefresh(true);
        mListview.setOnItemClickListener(this);


        // Pull-up at the bottom asks mHandle for page mCurIndex + 1; pull-down on this list does
        // nothing, because reloads come from the SwipeRefreshLayout.
        mListview.setonRefreshListener(new SwipeListView.OnRefreshListener() {		
			public void onPullUpRefresh() {
				mHandle.sendEmptyMessage(MSG_VIEW_LOADNEXTPAGE);			
			}
			public void onPullDownRefresh() {				
			}
		});
        
        
        
        
        
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue_600));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Waits 1500 ms before asking for page 1; if a request is still running by then,
				// the LOADPREVPAGE case only stops the spinner.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandle.sendEmptyMessage(MSG_VIEW_LOADPREVPAGE);
					}
				}, 1500);
			}
		});
        
        
        
        
        
        
        
        // Resets paging so that an empty first reply for page 1 takes the "past the current page"
        // branch (0 < 1).
        mCurIndex   =   0;
        
        // Opens the use-tip screen with type 4 when UseTipWidgetController reports it is due for
        // this activity.
        if (UseTipWidgetController.needTip(outsideAty, 4)){
        	Intent intent = new Intent(outsideAty, UseTipActivity.class);
        	intent.putExtra("nType", 4);
        	outsideAty.startActivity(intent);
        	outsideAty.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		showData();
	}
	
	@Override
    public void showData() {
        if (mErrorLayout != null) {
            // Switches the error layout to type 2 when it is already visible or no items are
            // loaded; a failed fetch sets type 1.
            if (mErrorLayout.getVisibility() == View.VISIBLE || mDataInfo == null || mDataInfo.isEmpty()) {
                mErrorLayout.setErrorType(2);
            }


            // Url.bRequestToken is static, so the token request repeats on each resume until one
            // succeeds; a failure posts GET_DATA_FAIL, which acts because the busy flag was just
            // set.
            if (!Url.bRequestToken)
            {
                setRefreshState(true);
                ProxyController.requestToken(new ProxyController.Callback() {
                    @Override
                    public void call() {
                        Url.bRequestToken = true;
                        getInfoData(true);
                    }

                    @Override
                    public void callFailed() {
                        mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
                    }
                });

            }
            else
            {
                getInfoData(true);
            }
        }

    }
	
	/**
	 * Marks the fragment busy and fetches page 1; only used once a token is known.
	 */
	private void getInfoData(boolean bAsync) {
		setRefreshState(true);
		getData(1, bAsync);
    }
	
	/**
	 * Shared by all page fetches; only callFailed, callError and call reach the handler, because
	 * callFinally does nothing.
	 */
	HttpController.Callback callback = new HttpController.Callback()
    {
        @Override
        public void getProgress(long bytesWritten, long totalSize) {
        }

        @Override
        public void callFailed() {
            mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
        }

        @Override
        public void callError(final String code, final String msg) {
            mHandle.obtainMessage(GET_DATA_FAIL, null).sendToTarget();
        }

        @Override
        public void callFinally() {
        }

        @Override
        public void call(JSONObject data) {
            // Sends the reply as text with mReqIndex as arg1; the field is read when the reply
            // arrives, so it holds the page of the latest getData call.
            String info = data.toString();
            mHandle.obtainMessage(GET_DATA_SUCCESS, mReqIndex, 0, info).sendToTarget();
        }
    };
	
	
	/**
	 * Page index: 1 on first show, retry and pull-down, mCurIndex + 1 for the next page.
	 */
	private int mReqIndex;
	/**
	 * nIndex goes both into the pageIndex parameter and into mReqIndex, which the shared callback
	 * uses to tag the reply with its page.
	 */
	private void getData(int nIndex, boolean bAsync) {
		mReqIndex = nIndex;
		RequestParams  params    =  new  RequestParams();
		params.put("pageIndex", nIndex);

        HttpController.sendMerpProxyRequest("https://erpproxy.example/my_m4/index.php/msg/get_msg4app_ajax", params, callback, bAsync);
    }

    /**
     * Asks the server to stop showing the group; on success mHandle removes the item at position,
     * so position must still match mDataInfo when the reply arrives.
     */
    public void removeData(String groupid, final int position) {
        String url = String.format("https://erpproxy.example/my_m4/index.php/msg/set_notshow_im_ajax?gid=%s", groupid);

        // Boxed so it can travel as Message.obj.
        final Integer pos = position;

        HttpController.sendMerpProxyRequest(url, null, new HttpController.Callback() {
            @Override
            public void getProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void callFailed() {
                mHandle.obtainMessage(REMOVE_DATA_FAIL, null).sendToTarget();
            }

            @Override
            public void callError(String code, String msg) {
                mHandle.obtainMessage(REMOVE_DATA_FAIL, null).sendToTarget();
            }

            @Override
            public void callFinally() {

            }

            @Override
            public void call(final JSONObject data) {
                mHandle.obtainMessage(REMOVE_DATA_SUCCESS, pos).sendToTarget();

            }
        },true);
    }

    /**
     * Pins or unpins a group; the two URLs differ only in flag=open, which is sent for pinning. On
     * success mHandle moves the item at position, with the new pin state carried as obj.
     */
    public void topData(String groupid, boolean bTop, final int position) {
        String url = "";
        if(bTop) {
            url = String.format("https://erpproxy.example/my_m4/index.php/msg/set_grp2top4app_ajax?gid=%s&flag=open&cat=top", groupid);
        } else {
            url = String.format("https://erpproxy.example/my_m4/index.php/msg/set_grp2top4app_ajax?gid=%s&cat=top", groupid);
        }

        final int pos = position;

        final Boolean Btop = bTop;

        HttpController.sendMerpProxyRequest(url, null,new HttpController.Callback() {
            @Override
            public void getProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void callFailed() {
                Log.i("info", "callfailed");
                mHandle.obtainMessage(TOP_DATA_FAIL, null).sendToTarget();
            }

            @Override
            public void callError(String code, String msg) {
                mHandle.obtainMessage(TOP_DATA_FAIL, null).sendToTarget();
            }

            @Override
            public void callFinally() {

            }

            @Override
            public void call(final JSONObject data) {
                mHandle.obtainMessage(TOP_DATA_SUCCESS, pos, 0, Btop).sendToTarget();

            }
        },true);
    }


	/**
	 * Built with a Callback and no Looper argument, so it runs on the looper of the thread that
	 * constructs the fragment; every list and view change caused by a request result happens here.
	 */
	Handler               mHandle =   new   Handler(
	        new Handler.Callback() {
            // Unread flag from the last parsed page, sent to ViewHandler after each successful
            // fetch.
            boolean    bIsHasNewImMessage = false;
			@Override
			public boolean handleMessage(Message msg) {
				boolean bHandled = false;
				switch (msg.what)
				{
					case GET_DATA_SUCCESS:
						if(IsRefreshing())
						{
							setRefreshState(false);
							String info   = (String)msg.obj;
							// A null reply leaves the list as it is and marks the pull as failed.
							if(info == null) {
                                mListview.DoRefreshFailed();
                                break;
                            }

                            mErrorLayout.dismiss();
                            // json replaces mDataInfo with this page's items only, so the adapter
                            // is refilled from scratch below.
                            bIsHasNewImMessage = json(info);
							Log.i("info","mess="+bIsHasNewImMessage);
							ViewHandler.getInstance().obtainMessage(ViewHandler.CHANGE_IM_MSG_ONLY, bIsHasNewImMessage).sendToTarget();
							// Empty reply: if the requested page is past the current one (page 1
							// with mCurIndex 0, or page 3 after page 2), the pull ends normally,
							// the footer hides and mCurIndex keeps its value. If mCurIndex is not
							// 0 and the page is not higher (a page-1 reload after page 2), the
							// pull is marked failed. Both leave mDataInfo empty.
							if(mDataInfo.size() <= 0)
							{
								swipeRefreshLayout.setRefreshing(false);
								if(mCurIndex < msg.arg1)
								{
									mListview.DoRefreshComplete();
							    	mListview.HideFooterView();
									// Returning true marks the message as consumed, which skips
									// Handler.handleMessage; this Handler does not override it.
									bHandled = true;
									break;
								}
								else if(mCurIndex != 0)
								{
									//failed
									mListview.DoRefreshFailed();
									break;
								}
							}

                            //刷新界面
                            mAdapter.setDate(mDataInfo);
							mAdapter.notifyDataSetChanged();
							
							mListview.DoRefreshComplete();
							
							
							int count = 0;
							if(mDataInfo != null) 
								count = mDataInfo.size();
							
							// Example: 20 items form a full page, so the footer is shown with
							// height screenHeight − ratio × screenWidth, rounded by adding 0.5
							// before the int cast. With 19 items the footer is hidden.
							if(count >= PAGE_COUNT) {
								float fBottomRatio = ResourceHelper.getFloat(MerpApplication.getContext().getResources(), R.string.float_bottom_height_ratio);
								mListview.ShowFooterView((int)(PixelHelper.getScreenHeight() - fBottomRatio * PixelHelper.getScreenWidth() + 0.5f));
							} else {
                                mListview.HideFooterView();
							}
							
							// Records the page just shown, so the next pull-up requests arg1 + 1.
							mCurIndex 	=  	 msg.arg1;
							swipeRefreshLayout.setRefreshing(false);
						}

						break;
					case GET_DATA_FAIL:
						if(IsRefreshing())
						{
							setRefreshState(false);
							swipeRefreshLayout.setRefreshing(false);
							mListview.DoRefreshFailed();
							ToastUtils.show(MerpApplication.getContext(), "获取数据失败");
							// Type 1 marks a failed fetch; showData sets type 2 on the next resume
							// while the layout is still visible.
							mErrorLayout.setErrorType(1);
						}
						break;
					case MSG_VIEW_LOADPREVPAGE:
						// Page-1 reload from the swipe gesture; while busy nothing is fetched and
						// only the spinner stops.
						if(!IsRefreshing())
						{
							setRefreshState(true);
							getData(1, true);
						}
						else
						{
							swipeRefreshLayout.setRefreshing(false);
						}
						break;
					case MSG_VIEW_LOADNEXTPAGE:
						// Next-page request from pull-up; ignored while another request is
						// running.
						if(!IsRefreshing())
						{
							setRefreshState(true);
							getData(mCurIndex + 1, true);
						}			
						break;
                    case REMOVE_DATA_SUCCESS:
                        if(IsRefreshing())
                        {
                            setRefreshState(false);

                            Integer pos  =   (Integer)msg.obj;
                            // intValue() selects List.remove(int index); passing the Integer
                            // itself would call remove(Object), which searches for an equal
                            // element instead.
                            mDataInfo.remove(pos.intValue());
                            //刷新界面
                            mAdapter.setDate(mDataInfo);
                            mAdapter.notifyDataSetChanged();
						}
                        break;
                    case TOP_DATA_FAIL:
                        if(IsRefreshing()) {
                            setRefreshState(false);
                            ToastUtils.show(MerpApplication.getContext(), "数据更新失败");
                        }
                        break;
                    case REMOVE_DATA_FAIL:
                        if(IsRefreshing()) {
                            setRefreshState(false);
                            ToastUtils.show(MerpApplication.getContext(), "服务端删除失败");
                        }
                        break;
                    case TOP_DATA_SUCCESS:
                        if(IsRefreshing()) {
                            setRefreshState(false);
                            // The item leaves its old position first, so the indexes used below
                            // refer to the list without it.
                            Boolean bTop = (Boolean) msg.obj;
                            int position = msg.arg1;
                            MessageItem item = mDataInfo.remove(position);
                            item.setbTop(bTop);

                            // 把它添加到数据队列中
                            if(!bTop) {
                                // 如果不是已经（取消）置顶的，那么所处于的位置是在 置顶 通知类数据之后
                                boolean bInserted = false;
                                // Example for unpinning: [notice, pinned A, B, C] becomes [notice,
                                // B, C] after the removal. The loop skips index 0 and stops at B,
                                // so A is inserted at 1, giving [notice, A, B, C]. If every item
                                // is a notice or pinned, A goes to the end.
                                for(int i = 0;i < mDataInfo.size(); i++) {
                                    MessageItem tmpitem = mDataInfo.get(i);
                                    if(tmpitem.isbNotice() || tmpitem.isbTop()) {
                                        continue;
                                    } else {
                                        mDataInfo.add(i, item);
                                        bInserted = true;
                                        break;
                                    }
                                }
                                if(!bInserted) {
                                    mDataInfo.add(item);
                                }
                            } else {
                                // 如果发生的是置顶项，那么放到索引 1 的位置（列表为空时放到开头）
                                mDataInfo.add(Math.min(1, mDataInfo.size()), item);
                            }

                            //刷新界面
                            mAdapter.setDate(mDataInfo);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
				}
				return bHandled;
			}
		}
	);

    /**
     * Rebuilds mDataInfo from the reply text, after clearing the adapter's data, and returns
     * whether any kept entry has hasNewIm set. Only entries flagged bNotice or bShowIm are kept.
     * If messageInfo is missing, optString yields an empty string, whose parse throws
     * JSONException; the exception is caught, leaving the list empty and the result false. A parse
     * error partway through keeps the items added so far.
     */
    private boolean json(String jsonData) {

        if (mDataInfo != null) {
            mAdapter.setDate(null);
            mDataInfo.clear();
        }

        boolean hasUnreadNew = false;

        try {
            JSONObject jsonAll = new JSONObject(jsonData);
            String strInfo = jsonAll.optString("messageInfo");
            if (strInfo != null) {
                JSONArray   jsonArr = new JSONArray(strInfo);
                if (jsonArr.length() > 0) {
                    for (int index = 0; index < jsonArr.length(); index++) {

                        JSONObject jsonEach =  (JSONObject) jsonArr.get(index);

                        if (jsonEach.optBoolean("bNotice")
                                || jsonEach.optBoolean("bShowIm")) {
                            MessageItem item = new MessageItem();

                            item.setContent(jsonEach.optString("content"));
                            item.setImTitle(jsonEach.optString("title"));
                            item.setDate(jsonEach.optLong("date"));
                            item.setDirectUrl(jsonEach.optString("directUrl"));
                            item.setImgUrl(jsonEach.optString("imgUrl"));
                            item.setHasNewIm(jsonEach.optBoolean("hasNewIm"));
                            // groupId is read as a long and stored as its decimal text, so a
                            // missing or non-numeric value becomes "0".
                            item.setGroupId(String.valueOf(jsonEach.optLong("groupId")));
                            item.setbNotice(jsonEach.optBoolean("bNotice"));
                            item.setbShowIm(jsonEach.optBoolean("bShowIm"));

                            item.setbTop(jsonEach.optBoolean("bTop"));

                            // 如果保证已经是确定为true了，那么保持这个结果
                            if (!hasUnreadNew && jsonEach.optBoolean("hasNewIm")) {
                                hasUnreadNew = true;
                            }
                            mDataInfo.add(item);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasUnreadNew;
    }
	
	
    /**
     * Callers set the flag to true before each request, and the result cases in mHandle set it
     * back to false.
     */
    private void setRefreshState(boolean bIsRefreshing) {
        m_lockRefreshState.lock();
        m_bIsRefreshing = bIsRefreshing;
        m_lockRefreshState.unlock();
    }

    private boolean IsRefreshing() {
        m_lockRefreshState.lock();
        boolean bIsRefreshing = m_bIsRefreshing;
        m_lockRefreshState.unlock();

        return bIsRefreshing;
    }
    
    
    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

    	 // A false trigger flag swallows exactly one click, because the flag is set back to true
    	 // after every click.
    	 if(mListview.getTriggerClick())
		 {
    		 MessageItem item = (MessageItem)parent.getAdapter().getItem(position);
	    	 if(item != null)
	    	 {
	    		String  strUrl  =  item.getDirectUrl();
	    		// Only items with a non-null directUrl react: the group id is stored locally, then
	    		// the URL is posted to ViewHandler as WEB_VIEW_SHOW_WITHOUT_BOTTOM.
	    		if(strUrl != null)
	    		{
	    	        CommonUtils.setLocalGroupId(outsideAty, item.getGroupId());
		    	 	 
		 
		    		ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, strUrl).sendToTarget();
	    		}
	    	 } 
		 }
    	 mListview.setTriggerClick(true);
	}

}
