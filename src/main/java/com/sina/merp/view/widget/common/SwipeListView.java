/*
 * Extends ListView with a pull-down refresh gesture, a pull-up "load more" footer and rows that
 * can slide sideways. onScroll watches whether the first or last row is on screen and turns the
 * pull-down or pull-up mode on or off. onTouchEvent moves one shared state field through the pull,
 * release and refreshing steps, redraws the header or footer to match, and calls
 * OnRefreshListener. The caller must end each refresh with DoRefreshComplete or DoRefreshFailed,
 * and must call ShowFooterView before the footer can load more, because that call records the
 * footer's screen position. Each touch is also handed to the touched row's SlideView, when the
 * row's item is a SliderItem.
 */
package com.sina.merp.view.widget.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;
import com.easemob.chatuidemo.adapter.ChatAllHistoryAdapter;
import com.sina.merp.AppManager;
import com.sina.merp.Entrance;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.SliderItem;
import com.sina.merp.utils.DensityUtil;

/**
 * It is its own scroll listener, because the pull modes depend on which rows are visible.
 */
public class SwipeListView extends ListView implements AbsListView.OnScrollListener
{
	// 下拉刷新监听接口
	public interface OnRefreshListener
	{
		/**
		 * Called when a released pull-down passes the header threshold; the list then stays
		 * REFRESHING until DoRefreshComplete or DoRefreshFailed.
		 */
		void onPullDownRefresh();
		/**
		 * Called when the footer has been pulled far enough and released, or when a scroll stops
		 * with the footer far enough up. Both paths need ShowFooterView to have been called.
		 */
		void onPullUpRefresh();
	}

	// 状态定义
	private static final int LISTVIEW_STATE_RELEASE_To_REFRESH = 0;
	/**
	 * The header and footer share one state field, so only one of the two gestures can be in
	 * progress at a time.
	 */
	private static final int LISTVIEW_STATE_PULL_To_REFRESH = 1;
	private static final int LISTVIEW_STATE_RELEASE_To_MORE = 2;
	private static final int LISTVIEW_STATE_PULL_To_MORE = 3;
	private static final int LISTVIEW_STATE_REFRESHING = 4;
	private static final int LISTVIEW_STATE_DONE = 5;

	/**
	 * The pull distance is halved before it is compared with the header height. For a 60px header,
	 * a 119px drag gives 59 with integer division and stays PULL; a 120px drag gives 60 and
	 * switches to RELEASE.
	 */
	private static final int LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO = 2;	
	private static final int LISTVIEW_REFRESHHEIGHT_TO_FOOTERHEIGHT_RATIO = 1;	

	private LinearLayout m_headerLayout = null;				// 头布局
	private TextView m_textHeaderTips = null;				// 头的箭头文字
	private TextView m_textHeaderLastUpdateDate = null;		// 头的最后刷新时间
	private ImageView m_imageViewHeaderArrow = null;		// 头的箭头视图
	private ImageView m_imageViewHeaderRefresh = null;		// 头的刷新图标
	private Animation m_commonRotateAnim = null;			// 刷新图标的动画
	
	private LinearLayout m_footerLayout = null;				// 尾布局
	private TextView m_textFooterTips = null;				// 尾的箭头文字
	private ImageView m_imageViewFooterArrow = null;		// 尾的箭头视图
	private ImageView m_imageViewFooterRefresh = null;		// 尾的刷新图标
	
	private int m_nHeaderContentHeight = 0;					// 头布局的高度
	private int m_nFooterContentHeight = 0;					// 尾布局的高度
	/**
	 * Screen Y that ShowFooterView sets. A load-more is due once the footer's top has risen far
	 * enough above this value.
	 */
	private int m_nFooterViewTopOffset = 0;					// 尾视图顶点距离listview顶点的距离
	private boolean m_bShowFooterView = false;				// 是否显示尾部加载更多
	private boolean m_bShowHeaderView = true;				// 是否显示头部下拉刷新
	/**
	 * Set by HideFooterView, so that ShowFooterView knows it must add the footer view back to the
	 * list.
	 */
	private boolean m_bFooterRemoved = false;				// 尾布局是否已从列表移除
	
	private int m_nPaddingBottom = 0;						// 底部的padding
	
	/**
	 * Starts as a dp count and is turned into pixels once in init. The footer may stop this many
	 * pixels short of its full height and still count as fully pulled.
	 */
	private int m_nFooterEdge = 6;
	
	private RotateAnimation m_arrowRotateAnim = null;		// 箭头向上返回动画
	private RotateAnimation m_arrowReverseRotateAnim = null;	// 箭头向下提示动画
	
	/**
	 * Y where the current pull started, relative to this view. It is valid only while
	 * m_bIsRecoredStartY is true, and it is cleared on ACTION_UP.
	 */
	private int m_nPullStartYPos = 0;						// 下拉时刷新图片的初始Y坐标
	private int m_curListViewState = LISTVIEW_STATE_DONE;	// 当前List的状态
	private boolean m_bIsHeaderArrowNeedBack = false;		// 头部箭头旋转复位变量
	private boolean m_bIsFooterArrowNeedBack = false;		// 底部箭头旋转复位变量
	private boolean m_bShowRefreshDate = true;				// 是否显示刷新时间
	/**
	 * When true, a scroll that stops with the footer lifted far enough starts a load-more on its
	 * own. When false, stopping only makes the footer visible.
	 */
	private boolean m_bFlingTriggerRefresh = true;			// 惯性滑动是否触发Footer刷新
	private boolean m_bIsRecoredStartY = false;				// 是否已经标记了初始Y坐标值
	
	private OnRefreshListener m_refreshListener = null;		// 下拉刷新接口回调
	private boolean m_bIsNeedPullDownRefresh = false;		// 列表是否可以下拉刷新 
	private boolean m_bIsNeedPullUpRefresh = false;		// 列表是否可以上拉加载更多
	
	private String m_strPullRefresh = null;
	private String m_strReleaseRefresh = null;
	private String m_strRefreshing = null;
	
	private String m_strPullLoadMore = null;
	private String m_strReleaseLoadMore = null;
	private String m_strLoadingMore = null;
	private int lastY = 0;
	private int lastX;
	/**
	 * Slide view of the row touched at the last ACTION_DOWN, or null. It decides whether later
	 * move events go to the row or to the list.
	 */
	private SlideView mFocusedItemView;

	/** 标志是否需要处理ListView的触摸事件 */
	private boolean bTriggerClick = true;

	public SwipeListView(Context context)
	{
		super(context);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * position is an index among the child views now on screen (getChildAt), not an adapter
	 * position. A child that is not a SlideView only prints a stack trace.
	 */
	public void shrinkListItem(int position)
	{
		View item = getChildAt(position);

		if (item != null)
		{
			try
			{
				((SlideView)item).shrink();
			}
			catch (ClassCastException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean getTriggerClick()
	{
		return bTriggerClick;
	}

	public void setTriggerClick(boolean bClicked)
	{
		bTriggerClick = bClicked;
	}
		
	/**
	 * The pull text is also the idle header text, so it is applied right away. The release and
	 * refreshing texts are only stored and are applied by changeHeaderViewByState.
	 */
	public void setPullRefresh(String strPullRefresh)
	{
		m_strPullRefresh = strPullRefresh;		
		if (m_textHeaderTips != null)
		{
			m_textHeaderTips.setText(m_strPullRefresh);
		}
	}
	
	public void setReleaseRefresh(String strReleaseRefresh)
	{
		m_strReleaseRefresh = strReleaseRefresh;
	}
	
	public void setRefreshing(String strRefreshing)
	{
		m_strRefreshing = strRefreshing;
	}
	
	/**
	 * Like setPullRefresh, this updates the footer text at once because it is the footer's resting
	 * text.
	 */
	public void setPullLoadMore(String strPullLoadMore)
	{
		m_strPullLoadMore = strPullLoadMore;
		if (m_textFooterTips != null)
		{
			m_textFooterTips.setText(m_strPullLoadMore);
		}
	}
	
	public void setReleaseLoadMore (String strReleaseLoadMore)
	{
		m_strReleaseLoadMore = strReleaseLoadMore;
	}
	
	public void setLoadingMore(String strLoadingMore)
	{
		m_strLoadingMore = strLoadingMore;
	}
	
	/**
	 * The stored value is also subtracted in ShowFooterView when it computes the footer's
	 * reference position, so set it before calling ShowFooterView.
	 */
	public void setPaddingBottom(int nPaddingBottom)
	{
		//setPadding(left, top, right, bottom)
		m_nPaddingBottom = nPaddingBottom;
		if (m_footerLayout != null)
		{
			m_footerLayout.setPadding(
					m_footerLayout.getPaddingLeft(), 
					m_footerLayout.getPaddingTop(), 
					m_footerLayout.getPaddingRight(), 
					m_footerLayout.getPaddingBottom()+nPaddingBottom);
		}
	}
	
	public void setFlingTriggerRefresh(boolean bRefresh)
	{
		m_bFlingTriggerRefresh = bRefresh;
	}
	
	/**
	 * Builds the header and footer once, measures their heights for the pull thresholds, and sets
	 * up the shared animations. Only the footer texts are loaded from resources here.
	 */
	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		
		m_strPullLoadMore = context.getResources().getString(R.string.str_pull_more);
		m_strReleaseLoadMore = context.getResources().getString(R.string.str_release_more);
		m_strLoadingMore = context.getResources().getString(R.string.str_loading_more);

		// 头布局
		m_headerLayout = (LinearLayout)inflater.inflate( R.layout.layout_common_list_header_view, null);
		// 头部的提示文字
		m_textHeaderTips = (TextView)m_headerLayout.findViewById(R.id.list_header_txt_tip);
		// 头部lastUpdateDate文字
		m_textHeaderLastUpdateDate = (TextView)m_headerLayout.findViewById(R.id.list_header_txtdate);
		// 头部的箭头视图
		m_imageViewHeaderArrow = (ImageView)m_headerLayout.findViewById(R.id.list_header_arrow_imgview);
		// 设置向下的箭头
		m_imageViewHeaderArrow.setBackgroundResource(R.mipmap.list_refresh_arrow);
		// 刷新的状态图片视图
		m_imageViewHeaderRefresh = (ImageView)m_headerLayout.findViewById(R.id.list_header_refresh_imgview);
		// 设置刷新图标
		m_imageViewHeaderRefresh.setBackgroundResource(R.mipmap.list_refresh);
		// 头布局高度
		measureView(m_headerLayout);
		// Measured with measureView because the header is not attached yet, so a normal layout
		// pass has not sized it.
		m_nHeaderContentHeight = m_headerLayout.getMeasuredHeight();	// 得到头布局的高度
		// 初始化刷新状态图片的旋转动画
		m_commonRotateAnim = AnimationUtils.loadAnimation(MerpApplication.getContext(), R.anim.common_rotate_anim);
		// topPadding设置负的头布局高度，也就是隐藏了头布局
		m_headerLayout.setPadding(0, -1 * m_nHeaderContentHeight, 0, 0);
		m_headerLayout.invalidate();		
		m_headerLayout.setVisibility(View.GONE);

		// 尾布局
		m_footerLayout = (LinearLayout)inflater.inflate( R.layout.layout_common_list_footer_view, null);
		// 尾部的提示文字
		m_textFooterTips = (TextView)m_footerLayout.findViewById(R.id.list_footer_txt_tip);
		// 尾部的箭头视图
		m_imageViewFooterArrow = (ImageView)m_footerLayout.findViewById(R.id.list_footer_arrow_imgview);
		// 尾部的刷新图标
		m_imageViewFooterRefresh = (ImageView) m_footerLayout.findViewById(R.id.list_footer_refresh_imgview);
		ProgressBar pb = (ProgressBar) m_footerLayout.findViewById(R.id.pb_load);
		// 尾布局高度
		measureView(m_footerLayout);
		// This height minus m_nFooterEdge is how far the footer must rise above
		// m_nFooterViewTopOffset to trigger a load. For example, a 50px footer with a 12px edge
		// must rise 38px.
		m_nFooterContentHeight = m_footerLayout.getMeasuredHeight();	// 得到尾布局高度
		m_nFooterEdge = (int) (DensityUtil.dip2px(context, m_nFooterEdge) + 0.5f);
		// 将尾布局加入listView的底部
		addFooterView(m_footerLayout, null, false);
		m_footerLayout.setVisibility(View.GONE);

		// 注册滚动接口
		setOnScrollListener(this);

		// 初始化箭头的动画
		m_arrowRotateAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		m_arrowRotateAnim.setInterpolator(new LinearInterpolator());
		m_arrowRotateAnim.setDuration(200);
		// setFillAfter keeps the arrow flipped after the 200ms turn, until the reverse animation
		// or clearAnimation resets it.
		m_arrowRotateAnim.setFillAfter(true);

		m_arrowReverseRotateAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		m_arrowReverseRotateAnim.setInterpolator(new LinearInterpolator());
		m_arrowReverseRotateAnim.setDuration(200);
		m_arrowReverseRotateAnim.setFillAfter(true);

		m_curListViewState = LISTVIEW_STATE_DONE;
		m_bIsNeedPullDownRefresh = false;
		m_bIsNeedPullUpRefresh = false;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Runs only when the list has settled at the bottom with the footer enabled. The footer's
		// screen position decides whether the fling pulled it far enough.
		if (m_bShowFooterView && m_bIsNeedPullUpRefresh &&
			scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// 计算尾布局Top距离列表顶点的距离
			int[] tmpLocation = new int[2];
			m_footerLayout.getLocationOnScreen(tmpLocation);
			if (m_bFlingTriggerRefresh)
			{

				 //加载更多
				int nDiff = m_nFooterViewTopOffset - tmpLocation[1]; 
				// The REFRESHING check stops a second onPullUpRefresh while one load is still
				// waiting for DoRefreshComplete.
				if (nDiff >= m_nFooterContentHeight - m_nFooterEdge && m_curListViewState != LISTVIEW_STATE_REFRESHING)
				{	
					m_footerLayout.setVisibility(View.VISIBLE);
					m_curListViewState = LISTVIEW_STATE_REFRESHING;
					DoListPullUpRefresh();
				}
			}
			else
			{
				m_footerLayout.setVisibility(View.VISIBLE);
			}
		}

    	// bscrolling is true only while the user drags the list. onTouchEvent then stops
    	// forwarding events to the focused row, so the row does not slide during a vertical
    	// scroll.
    	if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
    		bscrolling=true;
    		scrolling = false;
    	}else{
    		bscrolling=false;
    		scrolling =false;
    	}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// 是否需要下拉刷新
		if (m_bShowHeaderView)
		{
			// firstVisibleItem 0 means the top row is showing, which allows a pull-down. Scrolling
			// away resets the state to DONE so that a half-done pull is dropped.
			if (firstVisibleItem == 0)
			{
				m_bIsNeedPullDownRefresh = true;
			}
			else
			{
				if (m_bIsNeedPullDownRefresh)
				{
					m_bIsNeedPullDownRefresh = false;
					m_curListViewState = LISTVIEW_STATE_DONE;
				}
			}
		}

		// 是否需要上拉加载更多
		if (m_bShowFooterView)
		{
			// The last row is visible. For example, first 10 plus 8 visible is 18, which is >= 18
			// total. Leaving the bottom drops a half-done pull-up.
			if (firstVisibleItem + visibleItemCount >= totalItemCount) 
			{
				m_bIsNeedPullUpRefresh = true;
			}
			else
			{
				if (m_bIsNeedPullUpRefresh)
				{
					m_bIsNeedPullUpRefresh = false;
					m_curListViewState = LISTVIEW_STATE_DONE;
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The header gesture comes first. The footer branch runs only when a pull-down is not
		// possible, and both branches fall through to the row-sliding code below.
		if (m_bShowHeaderView && m_bIsNeedPullDownRefresh)
		{
			// 在此统一处理
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
						// 记录起始Y坐标
						if (m_bIsRecoredStartY == false)
						{
							m_bIsRecoredStartY = true;
							m_nPullStartYPos = (int)ev.getY();
						}			
					break;
				case MotionEvent.ACTION_UP:
					{
						if (m_curListViewState != LISTVIEW_STATE_REFRESHING)
						{
							// A release before the threshold cancels the pull. Only
							// RELEASE_To_REFRESH moves to REFRESHING and calls the listener.
							if (m_curListViewState == LISTVIEW_STATE_PULL_To_REFRESH)
							{
								m_curListViewState = LISTVIEW_STATE_DONE;
							}

							if (m_curListViewState == LISTVIEW_STATE_RELEASE_To_REFRESH)
							{
								m_curListViewState = LISTVIEW_STATE_REFRESHING;
								DoListPullDownRefresh();
							}
						}
						m_bIsRecoredStartY = false;
						m_bIsHeaderArrowNeedBack = false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					{
						// While a row is sliding sideways, moves are not counted as a vertical
						// pull.
						if (mFocusedItemView != null && mFocusedItemView.getSlidingStatus())
						{
							break;
						}
						int tempY = (int)ev.getY();
						if (m_bIsRecoredStartY == false)
						{
							m_bIsRecoredStartY = true;
							m_nPullStartYPos = tempY;
						}

						if (m_curListViewState == LISTVIEW_STATE_REFRESHING)
						{
							break;
						}

						// These checks run one after another, so a state set by one block is
						// tested by the next in the same event. The conditions are chosen so that
						// one event does not move through two of them.
						if(m_bIsRecoredStartY)
						{
							if(m_curListViewState == LISTVIEW_STATE_RELEASE_To_REFRESH)
							{
								// Keeps the list pinned to its first row while the pull is in
								// progress.
								setSelection(0);

								// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
								if((tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO < m_nHeaderContentHeight
									&& (tempY - m_nPullStartYPos) > 0)
								{
									m_curListViewState = LISTVIEW_STATE_PULL_To_REFRESH;
									changeHeaderViewByState();
								}
								// 一下子推到顶了
								else if(tempY - m_nPullStartYPos <= 0)
								{
									m_curListViewState = LISTVIEW_STATE_DONE;
									changeHeaderViewByState();
								}
							}
							if(m_curListViewState == LISTVIEW_STATE_PULL_To_REFRESH)
							{
								setSelection(0);

								if((tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO >= m_nHeaderContentHeight)
								{
									m_curListViewState = LISTVIEW_STATE_RELEASE_To_REFRESH;
									m_bIsHeaderArrowNeedBack = true;
									changeHeaderViewByState();
								}
								// 一下子推到顶了
								else if(tempY - m_nPullStartYPos <= 0)
								{
									m_curListViewState = LISTVIEW_STATE_DONE;
									changeHeaderViewByState();
								}
							}
							// Any downward move from the recorded start begins a pull.
							if (m_curListViewState == LISTVIEW_STATE_DONE)
							{
								if (tempY - m_nPullStartYPos > 0)
								{
									m_curListViewState = LISTVIEW_STATE_PULL_To_REFRESH;
									changeHeaderViewByState();
								}
							}
						}
					}
					break;
				}				
		}
		else if (m_bIsNeedPullUpRefresh)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Same start-position rule as the header branch.
					if (m_bIsRecoredStartY == false)
					{
						m_bIsRecoredStartY = true;
						m_nPullStartYPos = (int)ev.getY();
					}			
				break;
			case MotionEvent.ACTION_UP:
				{
					if (m_curListViewState != LISTVIEW_STATE_REFRESHING)
					{
						if (m_curListViewState == LISTVIEW_STATE_PULL_To_MORE)
						{
							m_curListViewState = LISTVIEW_STATE_DONE;
							changeFooterViewByState();
						}
						else if (m_curListViewState == LISTVIEW_STATE_RELEASE_To_MORE)
						{
							m_curListViewState = LISTVIEW_STATE_REFRESHING;
							changeFooterViewByState();
							DoListPullUpRefresh();
						}
					}
					m_bIsRecoredStartY = false;
					m_bIsFooterArrowNeedBack = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				{
					if (mFocusedItemView != null && mFocusedItemView.getSlidingStatus())
					{
						break;
					}
					// 向上滑动刷新
					int tempY = (int)ev.getY();
					if (m_bIsRecoredStartY == false)
					{
						m_bIsRecoredStartY = true;
						m_nPullStartYPos = tempY;
					}

					if (m_curListViewState == LISTVIEW_STATE_REFRESHING)
					{
						break;
					}

					if(m_bIsRecoredStartY)
					{
						// Footer thresholds use the footer's real screen position instead of the
						// finger distance, so that ListView's own scrolling sets the pull amount.
						if(m_curListViewState == LISTVIEW_STATE_RELEASE_To_MORE)
						{
							// 计算尾布局Top距离列表顶点的距离
							int[] tmpLocation = new int[2];
							m_footerLayout.getLocationOnScreen(tmpLocation);
							
							int nDiff = m_nFooterViewTopOffset - tmpLocation[1];
							if (nDiff < m_nFooterContentHeight - m_nFooterEdge)	// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
							{
								m_curListViewState = LISTVIEW_STATE_PULL_To_MORE;
								changeFooterViewByState();
							}
							else if(tmpLocation[1] >= m_nFooterViewTopOffset)	// 一下子推到顶了
							{
								m_curListViewState = LISTVIEW_STATE_DONE;
								changeFooterViewByState();
							}
						}

						if(m_curListViewState == LISTVIEW_STATE_PULL_To_MORE)
						{
							// 计算尾布局Top距离列表顶点的距离
							int[] tmpLocation = new int[2];
							m_footerLayout.getLocationOnScreen(tmpLocation);
														
							int nDiff = m_nFooterViewTopOffset - tmpLocation[1]; 
							if (nDiff >= m_nFooterContentHeight - m_nFooterEdge) 	//加载更多
							{	
								m_curListViewState = LISTVIEW_STATE_RELEASE_To_MORE;
								m_bIsFooterArrowNeedBack = true;
								changeFooterViewByState();
							}
							else if(tmpLocation[1] >= m_nFooterViewTopOffset)		// 一下子推到顶了
							{
								m_curListViewState = LISTVIEW_STATE_DONE;
								changeFooterViewByState();
							}
						}

						if (m_curListViewState == LISTVIEW_STATE_DONE)
						{
							// 计算尾布局Top距离列表顶点的距离
							int[] tmpLocation = new int[2];
							m_footerLayout.getLocationOnScreen(tmpLocation);

							// The footer has risen above its reference position, which starts a
							// pull-up and shows the footer.
							if (tmpLocation[1] < m_nFooterViewTopOffset)
							{
								m_footerLayout.setVisibility(View.VISIBLE);
								m_curListViewState = LISTVIEW_STATE_PULL_To_MORE;
								changeFooterViewByState();
							}
						}
					}
				}
			}
		}

		 switch(ev.getAction()){
		 	case MotionEvent.ACTION_DOWN:
                lastX = (int)ev.getX();
                lastY = (int)ev.getY();

                // INVALID_POSITION means the touch is not on any row; no slide view is focused
                // then.
                int position=pointToPosition(lastX, lastY);
                Log.i("info","pos="+ position);
                if(position!=android.widget.AdapterView.INVALID_POSITION){
                	mFocusedItemView=null;
                	// In the chat history fragment the item comes from the adapter's static list,
                	// indexed directly by the touched position, not through getItemAtPosition; rows
                	// past that list (the footer, conversations it holds no row for) have none.
                	Activity aty = AppManager.create().topActivity();
                	if(aty instanceof Entrance){
						if(((Entrance)aty).getCurrentFragment()instanceof ChatAllHistoryFragment){
							// The size check stops the lookup from running past the static list,
							// for example when the touch is on the footer row.
							if(position<ChatAllHistoryAdapter.getChatUserList().size()&&ChatAllHistoryAdapter.getChatUserList().get(position) instanceof SliderItem){
								SliderItem data=(SliderItem)ChatAllHistoryAdapter.getChatUserList().get(position);
								mFocusedItemView=data.getSlideView();
							}
						}else{
							if(getItemAtPosition(position) instanceof SliderItem){
		                	SliderItem data=(SliderItem)getItemAtPosition(position);
		                    mFocusedItemView=data.getSlideView();
							}
						}
                	}else{
                		if(getItemAtPosition(position) instanceof SliderItem){
	                	SliderItem data=(SliderItem)getItemAtPosition(position);
	                    mFocusedItemView=data.getSlideView();
                		}
                	}
                    
                }else{
                    mFocusedItemView=null;
                }

                // A row already in the middle of a slide takes the DOWN event, and the list
                // consumes it without scrolling.
                if(mFocusedItemView!=null&&mFocusedItemView.getSlidingStatus()){
                    Log.i("info","swipe="+ bscrolling);
                    mFocusedItemView.onRequireTouchEvent(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
               int x = (int)ev.getX();
                int y = (int)ev.getY();
                
                // A horizontal move of more than 1px while the row was sliding, or a row left in
                // its slid state, counts as a swipe and not a click.
                if(mFocusedItemView!=null&&((x-lastX>1||x-lastX<-1)&&mFocusedItemView.getSlidingStatus()||mFocusedItemView.getSlideStatus())){
                    setTriggerClick(false);
                }
                break;
            
            case  MotionEvent.ACTION_MOVE:
            	// There is no break after this if: a move the row does not take falls into the
            	// default case and then on to the forwarding below.
            	if(mFocusedItemView!=null&&mFocusedItemView.getSlidingStatus()){
                    Log.i("info","swipe="+ bscrolling);
                    mFocusedItemView.onRequireTouchEvent(ev);
                    return true;
                  } 
            default:
            	break;
		 }

		// Each event that was not consumed above reaches the focused row unless the list is being
		// drag-scrolled. It then still goes to ListView's normal handling.
		if (mFocusedItemView != null && !bscrolling)
		{
			mFocusedItemView.onRequireTouchEvent(ev);
		}
		return super.onTouchEvent(ev);	
	}
	
	/**  
     * 根据列表滚动的状态，切换头布局下拉刷新的图标状态
     */
    private void changeHeaderViewByState()
    {
        // Only the two pull states change the header. Other states leave the header as it is.
        switch (m_curListViewState)
        {
	        case LISTVIEW_STATE_RELEASE_To_REFRESH:
	        {
	        	// 停止动画
	        	m_commonRotateAnim.cancel();
	        	m_imageViewHeaderRefresh.clearAnimation();
	        	
	        	// 显示箭头
	            m_imageViewHeaderArrow.setVisibility(View.VISIBLE);
	            m_imageViewHeaderRefresh.setVisibility(View.GONE);
	            m_textHeaderTips.setVisibility(View.VISIBLE);
	           	if (m_bShowRefreshDate)
	           	{
	           		m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
	           	}
	            m_imageViewHeaderArrow.clearAnimation();
	            
	        	// 旋转箭头
	            m_imageViewHeaderArrow.startAnimation(m_arrowRotateAnim);
	            
	            m_textHeaderTips.setText(m_strReleaseRefresh);

	            break;
	        }
	        case LISTVIEW_STATE_PULL_To_REFRESH:
	        {
	        	m_commonRotateAnim.cancel();
	        	m_imageViewHeaderRefresh.clearAnimation();
	            m_imageViewHeaderRefresh.setVisibility(View.GONE);
	            m_textHeaderTips.setVisibility(View.VISIBLE);
	           	if (m_bShowRefreshDate)
	           	{
	           		m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
	           	}
	            m_imageViewHeaderArrow.clearAnimation();
	            m_imageViewHeaderArrow.setVisibility(View.VISIBLE);
	            // The flag is set when the pull passed the release threshold. Dropping back below
	            // it plays the reverse turn so the arrow points down again.
	            if (m_bIsHeaderArrowNeedBack)
	            {
	            	// 箭头向下返回
	            	m_bIsHeaderArrowNeedBack = false;
	            	m_imageViewHeaderArrow.clearAnimation();
	            	// 向下返回箭头动画
		            m_imageViewHeaderArrow.startAnimation(m_arrowReverseRotateAnim);
	                
	                m_textHeaderTips.setText(m_strPullRefresh);
	            }
	            else
	            {
	                m_textHeaderTips.setText(m_strPullRefresh);
	            }
	            
	            break;
	        }
        }
    }
    
    /**
     * 根据滚动的状态，切换尾布局上拉加载的图标状态
     */
    private void changeFooterViewByState()
    {
        // DONE resets the footer and hides it. REFRESHING swaps the arrow for the spinning refresh
        // icon until the next state change.
        switch (m_curListViewState)
        {
			case LISTVIEW_STATE_DONE:
			{
				// 停止动画
				m_commonRotateAnim.cancel();
				
				m_imageViewFooterRefresh.clearAnimation();
				m_imageViewFooterRefresh.setVisibility(View.GONE);
				
				m_imageViewFooterArrow.clearAnimation();
				// 显示箭头
				m_imageViewFooterArrow.setVisibility(View.VISIBLE);
				
				//默认为上拉更多状态
				m_textFooterTips.setText(m_strPullLoadMore);
				
				m_footerLayout.setVisibility(View.GONE);
				break;
			}
        	case LISTVIEW_STATE_PULL_To_MORE:
            {
            	m_commonRotateAnim.cancel();
            	m_imageViewFooterRefresh.clearAnimation();
            	
                m_imageViewFooterRefresh.setVisibility(View.GONE);
                m_textFooterTips.setVisibility(View.VISIBLE);
                
                m_imageViewFooterArrow.clearAnimation();
                m_imageViewFooterArrow.setVisibility(View.VISIBLE);
                // Same rule as the header: the arrow turns back only if the pull had reached the
                // release state first.
                if (m_bIsFooterArrowNeedBack)
                {
	            	// 箭头向下返回
                	m_bIsFooterArrowNeedBack = false;
                	m_imageViewFooterArrow.clearAnimation();
		            // 向下返回箭头动画
		            m_imageViewFooterArrow.startAnimation(m_arrowReverseRotateAnim);
                    
                    m_textFooterTips.setText(m_strPullLoadMore);
                }
                else
                {
                    m_textFooterTips.setText(m_strPullLoadMore);
                }
            	
                break;
            }
        	case LISTVIEW_STATE_RELEASE_To_MORE:
            {
            	m_commonRotateAnim.cancel();
            	m_imageViewFooterRefresh.clearAnimation();
            	
                m_imageViewFooterArrow.setVisibility(View.VISIBLE);
                m_imageViewFooterRefresh.setVisibility(View.GONE);
                m_textFooterTips.setVisibility(View.VISIBLE);
                
                // 旋转箭头
                m_imageViewFooterArrow.clearAnimation();
                m_imageViewFooterArrow.startAnimation(m_arrowRotateAnim);

                m_textFooterTips.setText(m_strReleaseLoadMore);

                break;
            }
        	case LISTVIEW_STATE_REFRESHING:
            {
        		m_imageViewFooterRefresh.setVisibility(View.VISIBLE);
        		m_imageViewFooterRefresh.clearAnimation();
        		// The shared rotate animation is set on the view and started now, so the spinner
        		// runs without waiting for the next draw.
        		m_imageViewFooterRefresh.setAnimation(m_commonRotateAnim);
        		m_commonRotateAnim.startNow();// 开始动画
                m_imageViewFooterArrow.clearAnimation();
                m_imageViewFooterArrow.setVisibility(View.GONE);
                m_textFooterTips.setText(m_strLoadingMore);

                break;
            }
			default:
				break;
        }
    }
    
    /**
     * Measures a view that is not attached. If it has no layout params, it is treated as full
     * width and wrap content. The width spec comes from an unspecified zero-size parent, so the
     * width is not limited. A positive fixed height is measured exactly; otherwise the content
     * sets the height.
     */
    private void measureView(View child)
    {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null)
        {
            p = new ViewGroup.LayoutParams(
			            			LayoutParams.FILL_PARENT, 
			            			LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0)
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        }
        else
        {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
    
    /**
     * 设置刷新接听器
     */
    public void setonRefreshListener(OnRefreshListener refreshListener)
    {
    	// Pull-down is turned on here as well, so a pull works even before the first onScroll
    	// report.
    	m_refreshListener = refreshListener;
    	m_bIsNeedPullDownRefresh = true;
    }
    
    /**
     * 刷新完成后还原listview状态及图标
     */
    public void DoRefreshComplete()
    {
    	// Returning to DONE lets the REFRESHING guards allow a new refresh. Both views are redrawn
    	// because either gesture could have started the refresh.
    	m_curListViewState = LISTVIEW_STATE_DONE;
    	
    	// 刷新完成后还原listview状态及图标
    	changeHeaderViewByState();
    	// The DONE branch also hides the footer again.
    	changeFooterViewByState();
    	
    	// 若是一页数据请求不了，去掉上拉加载更多
    	m_bIsNeedPullUpRefresh = false;
    }

    /**
     * 刷新失败后还原listview状态及图标
     */
    public void DoRefreshFailed()
    {
    	// Resets the state and views exactly as DoRefreshComplete does.
    	m_curListViewState = LISTVIEW_STATE_DONE;
    	
    	// 刷新失败后还原listview状态及图标
    	changeHeaderViewByState();
    	changeFooterViewByState();
    	
    	// 若是一页数据请求不了，去掉上拉加载更多
    	m_bIsNeedPullUpRefresh = false;
    }
    
    /**
     * 下拉刷新回调
     */
    private void DoListPullDownRefresh()
    {
    	if (m_refreshListener != null)
    	{
    		m_refreshListener.onPullDownRefresh();
    	}
    }
    
    /**
     * 上托加载更多回调
     */
    private void DoListPullUpRefresh()
    {
    	if (m_refreshListener != null)
    	{
    		m_refreshListener.onPullUpRefresh();
    	}
    }
    
    /**
     * Only forwards to ListView.setAdapter. The footer was already added in init.
     */
    public void setAdapter(BaseAdapter adapter)
    {
    	super.setAdapter(adapter);	
    }

    /**
     * 设置是否要显示头部下拉刷新
     */
    public void ShowHeaderView(boolean bShow)
    {
    	m_bShowHeaderView = bShow;
    }

    /**
     * 设置是否要显示尾部加载更多
     */
    public void ShowFooterView(int nYOffset)
    {
    	// The reference position is computed only when the footer goes from hidden to shown, so
    	// repeat calls keep the first value.
    	if (m_bShowFooterView)
    	{
    		// 已经显示了
    	}
    	else
    	{
    		int[] tmpLocation = new int[2];
    		// The list's own screen Y is added, so that nYOffset, which is measured from the
    		// list's top, becomes a screen Y. For example, offset 800, padding 20 and list top 100
    		// give 880.
    		getLocationOnScreen(tmpLocation);
    		
    		// listView左上角距离屏幕的距离
    		m_nFooterViewTopOffset = nYOffset - m_nPaddingBottom + tmpLocation[1];
    		
    		if (m_bFooterRemoved)
    		{
    			addFooterView(m_footerLayout, null, false);
    			m_bFooterRemoved = false;
    		}
    		
    		m_bShowFooterView = true;
    	}
    }
    
    public boolean isShowingFooterView()
    {
    	return m_bShowFooterView;
    }

    /**
     * 设置隐藏底部加载更多
     */
    public void HideFooterView()
    {
    	// Taking the footer view out of the list means the bottom rows no longer show it. The flag
    	// tells ShowFooterView to add it back.
    	if (m_bShowFooterView)
    	{
    		m_bShowFooterView = false;
    		removeFooterView(m_footerLayout);
    		m_bFooterRemoved = true;
    	}
    	else
    	{
    		// 已经隐藏
    	}
    }
    
    public void SetShowRefreshData(boolean bShowRefreshDate)
    {
    	
    }

	/**
	 * Read in onTouchEvent to decide whether the focused row gets each event. Written by
	 * onScrollStateChanged.
	 */
	boolean bscrolling=false;
	boolean scrolling=true;
	
}
