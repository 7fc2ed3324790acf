/*
 * A ListView that adds a pull-down-to-refresh header and a pull-up-to-load-more footer. Both ends
 * share one state field, which moves through DONE, PULL, RELEASE and REFRESHING. onScroll decides
 * which end is reachable, onTouchEvent moves the state using finger travel (header) or the
 * footer's screen position (footer), and changeHeaderViewByState/changeFooterViewByState draw the
 * current state. Reaching REFRESHING calls the OnRefreshListener, and the state stays there until
 * the caller calls DoRefreshComplete or DoRefreshFailed. The footer logic only runs after
 * ShowFooterView has added the footer and recorded its reference screen offset.
 */
package com.sina.merp.view.widget.common;

import android.content.Context;
import android.util.AttributeSet;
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
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.utils.DensityUtil;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener
{
	/**
	 * Finger travel is divided by this before it moves the header, so the finger must travel twice
	 * the header height to reach the release state; for example, a 60 px header needs a 120 px
	 * drag.
	 */
	private static final int LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO 	= 2;
	/**
	 * Multiplies the footer edge in the pull-up release threshold; at 1 the edge is used
	 * unchanged.
	 */
	private static final int LISTVIEW_REFRESHHEIGHT_TO_FOOTERHEIGHT_RATIO 	= 1;
	
	/**
	 * These states are shared by header and footer. Because there is only one state field, only
	 * one end can be mid-gesture or refreshing at a time.
	 */
	private static final int LISTVIEW_STATE_RELEASE_To_REFRESH = 0;
	private static final int LISTVIEW_STATE_PULL_To_REFRESH = 1;
	private static final int LISTVIEW_STATE_RELEASE_To_MORE = 2;
	private static final int LISTVIEW_STATE_PULL_To_MORE = 3;
	private static final int LISTVIEW_STATE_REFRESHING = 4;
	private static final int LISTVIEW_STATE_DONE = 5;
	
	private LinearLayout m_headerLayout = null;
	private TextView m_textHeaderTips = null;
	private TextView m_textHeaderLastUpdateDate = null;
	private ImageView m_imageViewHeaderArrow = null;
	private ImageView m_imageViewHeaderRefresh = null;
	private Animation m_commonRotateAnim = null;
	
	private LinearLayout m_footerLayout = null;
	private TextView m_textFooterTips = null;
	private ImageView m_imageViewFooterArrow = null;
	private ImageView m_imageViewFooterRefresh = null;	
	
	/**
	 * Measured once in init and used as the pull thresholds; the header height is also the
	 * negative padding that hides the header.
	 */
	private int m_nHeaderContentHeight = 0;
	private int m_nFooterContentHeight = 0;
	
	/**
	 * Screen Y of the list's lower reference line, set in ShowFooterView. When the footer's top is
	 * N pixels above this line, N pixels of the footer have scrolled into view.
	 */
	private int m_nFooterViewTopOffset = 0;
	
	private boolean m_bShowFooterView = false;
	private boolean m_bShowHeaderView = true;
	private int m_nPaddingBottom = 0;
	
	//实际滚到底端时footerview并不能真正显示的高度
	private int m_nFooterEdge = 6;
	
	private RotateAnimation m_arrowRotateAnim = null;
	private RotateAnimation m_arrowReverseRotateAnim = null;
	
	/**
	 * Y of the touch at which the current gesture started; it is only meaningful while
	 * m_bIsRecoredStartY is true.
	 */
	private int m_nPullStartYPos = 0;	
	private int m_curListViewState = LISTVIEW_STATE_DONE;
	/**
	 * Set when the arrow flips to the release direction, so the next PULL render plays the reverse
	 * rotation instead of leaving the arrow flipped.
	 */
	private boolean m_bIsHeaderArrowNeedBack = false;
	private boolean m_bIsFooterArrowNeedBack = false;
	
	// 是否显示刷新时间
	private boolean m_bShowRefreshDate = true;
	// 惯性滑动时，如果滑动到底部后是否自动触发加载新数据
	private boolean m_bFlingTriggerRefresh = true;	
	// 是否记录到列表的屏幕开始位置
	private boolean m_bIsRecoredStartY = false;
	// 刷新的监听回调
	private OnRefreshListener m_refreshListener = null;
	
	// 是否需要下拉刷新
	private boolean m_bIsNeedPullDownRefresh = false;
	// 是否需要上拉刷新
	private boolean m_bIsNeedPullUpRefresh = false;
	
	/**
	 * The header texts stay null until their setters are called; the three footer texts are loaded
	 * from resources in init.
	 */
	private String m_strPullRefresh = null;
	private String m_strReleaseRefresh = null;
	private String m_strRefreshing = null;
	private String m_strPullLoadMore = null;
	private String m_strReleaseLoadMore = null;
	private String m_strLoadingMore = null;
	
	/**
	 * True only while the scroll state is SCROLL_STATE_TOUCH_SCROLL; updated on every scroll-state
	 * change.
	 */
	boolean bscrolling=false;
	
	public RefreshListView(Context context)
	{
		super(context);
		init(context);
	}
	
	public RefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	/**
	 * position indexes the currently attached children (getChildAt), not the adapter. A child that
	 * is not a SlideView throws ClassCastException, whose stack trace is printed and the call then
	 * does nothing.
	 */
	public void shrinkListItem(int position)
	{
		View item = getChildAt(position);

		if (item != null)
		{
			try
			{
				((SlideView) item).shrink();
			}
			catch (ClassCastException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Also updates the header tip at once, because the DONE and PULL states show this text.
	 */
	public void setPullRefresh(String strPullRefresh)
	{
		this.m_strPullRefresh = strPullRefresh;
		
		if (m_textHeaderTips != null)
		{
			m_textHeaderTips.setText(m_strPullRefresh);
		}
	}
	
	public void setReleaseRefresh(String strReleaseRefresh)
	{
		this.m_strReleaseRefresh = strReleaseRefresh;
	}
	
	public void setRefreshing(String strRefreshing)
	{
		this.m_strRefreshing = strRefreshing;
	}
	
	public void setPullLoadMore(String strPullLoadMore)
	{
		this.m_strPullLoadMore = strPullLoadMore;
		
		if (m_textFooterTips != null)
		{
			m_textFooterTips.setText(m_strPullLoadMore);
		}
	}
	
	public void setReleaseLoadMore(String strReleaseLoadMore)
	{
		this.m_strReleaseLoadMore = strReleaseLoadMore;
	}
	
	public void setLoadingMore(String strLoadingMore)
	{
		this.m_strLoadingMore = strLoadingMore;
	}
	
	/**
	 * Adds to the footer's current bottom padding, so repeated calls stack up. The stored value is
	 * only read by ShowFooterView, so a call made after the footer is shown does not move
	 * m_nFooterViewTopOffset.
	 */
	public void setPaddingBottom(int nPaddingBottom)
	{
		this.m_nPaddingBottom = nPaddingBottom;
		
		if (this.m_footerLayout != null)
		{
			m_footerLayout.setPadding(m_footerLayout.getPaddingLeft(), m_footerLayout.getPaddingTop(), 
						m_footerLayout.getPaddingRight(), m_footerLayout.getPaddingBottom() + nPaddingBottom);
		}
	}
	
	/**
	 * When false, a fling that stops at the bottom only makes the footer visible and does not
	 * start a load.
	 */
	public void setFlingTriggerRefresh(boolean bRefresh)
	{
		this.m_bFlingTriggerRefresh = bRefresh;
	}
	
	/**
	 * Inflates and measures the header and footer, hides the header behind negative top padding,
	 * and attaches only the header; the footer is attached later by ShowFooterView.
	 */
	private void init(Context context)
	{		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		this.m_strPullLoadMore = context.getResources().getString(R.string.str_pull_more);
		this.m_strReleaseLoadMore = context.getResources().getString(R.string.str_release_more);
		this.m_strLoadingMore = context.getResources().getString(R.string.str_loading_more);
		
		// Inflating with a null root leaves the layout params null, which is why measureView falls
		// back to MATCH_PARENT/WRAP_CONTENT.
		m_headerLayout = (LinearLayout)inflater.inflate(R.layout.layout_common_list_header_view, null);	
		m_textHeaderTips = (TextView)m_headerLayout.findViewById(R.id.list_header_txt_tip);
		m_textHeaderLastUpdateDate = (TextView)m_headerLayout.findViewById(R.id.list_header_txtdate);
		m_imageViewHeaderArrow = (ImageView)m_headerLayout.findViewById(R.id.list_header_arrow_imgview);
		m_imageViewHeaderArrow.setBackgroundResource(R.mipmap.list_refresh_arrow);
		m_imageViewHeaderRefresh = (ImageView)m_headerLayout.findViewById(R.id.list_header_refresh_imgview);
		m_imageViewHeaderRefresh.setBackgroundResource(R.mipmap.list_refresh);		
		// The view must be measured before it is attached so that its height is known for the
		// hiding padding and the thresholds.
		measureView(m_headerLayout);		
		m_nHeaderContentHeight = m_headerLayout.getMeasuredHeight();
		
		m_commonRotateAnim= AnimationUtils.loadAnimation(
				MerpApplication.getContext(), R.anim.common_rotate_anim);
		
		// A top padding of minus the header height pushes its content above the list top, so the
		// header takes no visible space; pulling shrinks this negative padding.
		m_headerLayout.setPadding(0, -1 * m_nHeaderContentHeight, 0, 0);
		m_headerLayout.invalidate();
		// Added as non-selectable, with no data object, like the footer.
		addHeaderView(m_headerLayout, null, false);
		
		m_footerLayout = (LinearLayout)inflater.inflate(R.layout.layout_common_list_footer_view, null);
		m_textFooterTips = (TextView)m_footerLayout.findViewById(R.id.list_footer_txt_tip);
		m_imageViewFooterArrow = (ImageView)m_footerLayout.findViewById(R.id.list_footer_arrow_imgview);
		m_imageViewFooterRefresh = (ImageView)m_footerLayout.findViewById(R.id.list_footer_refresh_imgview);
		m_imageViewFooterRefresh.setBackgroundResource(R.mipmap.list_refresh);			
		measureView(m_footerLayout);		
		m_nFooterContentHeight = m_footerLayout.getMeasuredHeight();		
		// Converts the 6 dp edge into pixels, rounding to the nearest pixel.
		m_nFooterEdge = (int)(DensityUtil.dip2px(context, m_nFooterEdge) + 0.5f);
		
		// The list listens to its own scroll events. Another call to setOnScrollListener would
		// replace this one and stop onScroll and onScrollStateChanged from updating the pull
		// flags.
		setOnScrollListener(this);
		
		// A 180° flip around the arrow's centre; fill-after keeps the arrow flipped once the
		// animation ends.
		m_arrowRotateAnim = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		m_arrowRotateAnim.setInterpolator(new LinearInterpolator());
		m_arrowRotateAnim.setDuration(200);
		m_arrowRotateAnim.setFillAfter(true);
		
		// Turns the arrow back from -180° to 0°, used when a pull falls back below the release
		// threshold.
		m_arrowReverseRotateAnim = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		m_arrowReverseRotateAnim.setInterpolator(new LinearInterpolator());
		m_arrowReverseRotateAnim.setDuration(200);
		m_arrowReverseRotateAnim.setFillAfter(true);
		
		m_curListViewState = LISTVIEW_STATE_DONE;
		
		m_bIsNeedPullDownRefresh = false;
		m_bIsNeedPullUpRefresh = false;		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Fling-triggered loading is checked only when scrolling settles, the footer is shown, and
		// the list end is reachable.
		if (m_bShowFooterView && m_bIsNeedPullUpRefresh && scrollState==SCROLL_STATE_IDLE)
		{
			//惯性触发功能被关闭则设置footerview可见状态
			//否则只有当footerview超过上边界一定距离时才显示
			if (!m_bFlingTriggerRefresh)
			{
				m_footerLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				int tmpLocation[] = new int[2];
				m_footerLayout.getLocationOnScreen(tmpLocation);
				// nDiff is how far the footer's top sits above the reference line. For example,
				// with an offset of 1800 and a footer top at 1730, nDiff is 70. With an 80 px
				// footer and an 18 px edge the threshold is 62, so the load starts.
				int nDiff = (m_nFooterViewTopOffset - tmpLocation[1]);
				// The REFRESHING check stops a second load from starting while one is still
				// outstanding.
				if (nDiff >= (m_nFooterContentHeight - m_nFooterEdge) && m_curListViewState != LISTVIEW_STATE_REFRESHING)
				{
					m_footerLayout.setVisibility(View.VISIBLE);	
					m_curListViewState = LISTVIEW_STATE_REFRESHING;
					changeFooterViewByState();
					DoListPullUpRefresh();
				}
			}	
		}
		if(scrollState==SCROLL_STATE_TOUCH_SCROLL)
		{
			bscrolling=true;
		}
		else
		{
			bscrolling=false;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		//根据可见位置判断是否可以下拉刷新或上拉加载
		if (m_bShowHeaderView)
		{
			// The header is list position 0, so first item 0 means the header row is attached.
			// Leaving the top resets the state to DONE without redrawing the header.
			if (firstVisibleItem == 0)
			{
				m_bIsNeedPullDownRefresh = true;
			}
			else if (m_bIsNeedPullDownRefresh)
			{
				m_bIsNeedPullDownRefresh = false;
				m_curListViewState = LISTVIEW_STATE_DONE;
			}
		}
		
		if (m_bShowFooterView)
		{
			// totalItemCount includes the header and footer rows, so this holds once the last row
			// is on screen.
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
			{
				m_bIsNeedPullUpRefresh = true;
			}
			else if (m_bIsNeedPullUpRefresh)
			{
				m_bIsNeedPullUpRefresh = false;
				m_curListViewState = LISTVIEW_STATE_DONE;
			}
		}
	}
	
	/**
	 * The pull-down branch takes priority; the pull-up branch runs only when the header branch is
	 * inactive. super is always called, so the list keeps scrolling normally during a pull.
	 */
	@Override	
	public boolean onTouchEvent(MotionEvent ev)
	{
		//下拉刷新
		if (m_bShowHeaderView && m_bIsNeedPullDownRefresh)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// ACTION_DOWN can be missed when the list reaches the top mid-gesture, so
					// ACTION_MOVE also records the start position.
					if (!m_bIsRecoredStartY)
					{
						m_bIsRecoredStartY = true;
						m_nPullStartYPos = (int)ev.getY();	
					}
					
					break;
				case MotionEvent.ACTION_UP:
				{
					// PULL falls back to DONE, which hides the header, and RELEASE becomes
					// REFRESHING and fires the callback. The two checks run in sequence, so a
					// state set by the first never matches the second.
					if (m_curListViewState != LISTVIEW_STATE_REFRESHING)
					{
						if (m_curListViewState == LISTVIEW_STATE_PULL_To_REFRESH)
						{
							m_curListViewState = LISTVIEW_STATE_DONE;
							changeHeaderViewByState();
						}
						if (m_curListViewState == LISTVIEW_STATE_RELEASE_To_REFRESH)
						{
							m_curListViewState = LISTVIEW_STATE_REFRESHING;
							changeHeaderViewByState();
							
							DoListPullDownRefresh();
						}
					}
					
					// Clears the start so the next gesture records a fresh start position.
					m_bIsRecoredStartY = false;
					m_bIsHeaderArrowNeedBack = false;	
					
					break;				
				}
				case MotionEvent.ACTION_MOVE:
				{
					int tempY = (int)ev.getY();
					
					if (!m_bIsRecoredStartY)
					{
						m_bIsRecoredStartY = true;
						m_nPullStartYPos = tempY;						
					}
					
					if (m_curListViewState != LISTVIEW_STATE_REFRESHING && m_bIsRecoredStartY)
					{					
						if (m_curListViewState == LISTVIEW_STATE_RELEASE_To_REFRESH)
						{
							// Keeps the list pinned to its first row while the header is being
							// stretched.
							setSelection(0);
							
							// Returns to PULL while half the travel is positive but below the
							// header height, and to DONE once the finger is back at or above its
							// start.
							if ((tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO < m_nHeaderContentHeight 
										&& (tempY - m_nPullStartYPos) > 0)
							{
								m_curListViewState = LISTVIEW_STATE_PULL_To_REFRESH;
								changeHeaderViewByState();
							}
							else if ((tempY - m_nPullStartYPos) <= 0)
							{
								m_curListViewState = LISTVIEW_STATE_DONE;
								changeHeaderViewByState();
							}
						}
						
						if (m_curListViewState == LISTVIEW_STATE_PULL_To_REFRESH)
						{
							setSelection(0);
							
							// For example, with a 60 px header a 130 px drag gives 65, which is at
							// least 60, so the state becomes RELEASE.
							if (((tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO >= m_nHeaderContentHeight))
							{
								m_curListViewState = LISTVIEW_STATE_RELEASE_To_REFRESH;
								m_bIsHeaderArrowNeedBack = true;
								changeHeaderViewByState();
							}
							else if ((tempY - m_nPullStartYPos) <= 0)
							{
								m_curListViewState = LISTVIEW_STATE_DONE;
								changeHeaderViewByState();
							}
						}
						
						// Because the checks run in order, one move event can go from DONE to PULL
						// and then apply the padding update below in the same pass.
						if (m_curListViewState == LISTVIEW_STATE_DONE && (tempY - m_nPullStartYPos) > 0)
						{
							m_curListViewState = LISTVIEW_STATE_PULL_To_REFRESH;
							changeHeaderViewByState();
						}
						
						if (m_curListViewState == LISTVIEW_STATE_PULL_To_REFRESH)
						{
							// Padding is -h + d/2. For example, with h = 60 and d = 80 it is -20,
							// so 40 px of the header shows.
							m_headerLayout.setPadding(0, -1 * m_nHeaderContentHeight
									+ (tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO, 0, 0);
						}
						if(m_curListViewState==LISTVIEW_STATE_RELEASE_To_REFRESH)
						{
							// Uses the same formula in the release state; the padding is now
							// positive, so the header stretches beyond its own height.
							m_headerLayout.setPadding(0, (tempY - m_nPullStartYPos)/LISTVIEW_REFRESHHEIGHT_TO_HEADERHEIGHT_RATIO-m_nHeaderContentHeight, 0, 0);
						}
					}					
					
					break;
				}
			}	
		}
		//上拉加载
		else if (m_bIsNeedPullUpRefresh)
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (!m_bIsRecoredStartY)
				{
					m_bIsRecoredStartY = true;
					m_nPullStartYPos = (int)ev.getY();	
				}
				
				break;
			// PULL_To_MORE falls back to DONE, and RELEASE_To_MORE becomes REFRESHING and fires
			// onPullUpRefresh.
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
				
				break;			
			}
			case MotionEvent.ACTION_MOVE:
			{
				int tempY = (int)ev.getY();
				
				if (!m_bIsRecoredStartY)
				{
					m_bIsRecoredStartY = true;
					m_nPullStartYPos = tempY;						
				}
				
				if (m_curListViewState != LISTVIEW_STATE_REFRESHING && m_bIsRecoredStartY)
				{					
					// Falls back to PULL once less than the threshold of the footer is showing,
					// and to DONE once the footer's top is at or below the reference line.
					if (m_curListViewState == LISTVIEW_STATE_RELEASE_To_MORE)
					{
						int tmpLocation[] = new int[2];
						m_footerLayout.getLocationOnScreen(tmpLocation);
						int nDiff = (m_nFooterViewTopOffset - tmpLocation[1]);						
						
						if (nDiff
								<(m_nFooterContentHeight - m_nFooterEdge*LISTVIEW_REFRESHHEIGHT_TO_FOOTERHEIGHT_RATIO)							
								)
						{
							m_curListViewState = LISTVIEW_STATE_PULL_To_MORE;
							changeFooterViewByState();
						}
						else if (tmpLocation[1] >= m_nFooterViewTopOffset)
						{
							m_curListViewState = LISTVIEW_STATE_DONE;
							changeFooterViewByState();
						}
					}
					
					if (m_curListViewState == LISTVIEW_STATE_PULL_To_MORE)
					{
						int tmpLocation[] = new int[2];
						m_footerLayout.getLocationOnScreen(tmpLocation);
						int nDiff = (m_nFooterViewTopOffset - tmpLocation[1]);
						
						// Release is reached when the footer shows at least its height minus the
						// edge, which is the same threshold the fling check uses.
						if (nDiff >= (m_nFooterContentHeight - m_nFooterEdge*LISTVIEW_REFRESHHEIGHT_TO_FOOTERHEIGHT_RATIO))
						{
							m_curListViewState = LISTVIEW_STATE_RELEASE_To_MORE;
							m_bIsFooterArrowNeedBack = true;
							changeFooterViewByState();
						}
						else if (tmpLocation[1] >= m_nFooterViewTopOffset)
						{
							m_curListViewState = LISTVIEW_STATE_DONE;
							changeFooterViewByState();
						}						
					}
					
					// Entering the pull-up gesture requires the footer's top to have risen above
					// the reference line; this is also where the footer is made visible.
					if (m_curListViewState == LISTVIEW_STATE_DONE)
					{
						int tmpLocation[] = new int[2];
						m_footerLayout.getLocationOnScreen(tmpLocation);
						
						if ( 
								tmpLocation[1] < m_nFooterViewTopOffset)
						{
							m_footerLayout.setVisibility(View.VISIBLE);
							m_curListViewState = LISTVIEW_STATE_PULL_To_MORE;
							changeFooterViewByState();
						}
					}					
				}					
				
				break;
			}
			}
		}     
		
		// The event is always forwarded, so pulling never blocks the list's own scrolling and
		// click handling.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Draws the header for the shared state; the footer-only states match no case and leave the
	 * header unchanged.
	 */
	private void changeHeaderViewByState()
	{		
		switch (m_curListViewState)
		{
		case LISTVIEW_STATE_PULL_To_REFRESH:
			m_commonRotateAnim.cancel();
			this.m_imageViewHeaderRefresh.clearAnimation();
			m_imageViewHeaderArrow.setVisibility(View.VISIBLE);
			m_imageViewHeaderRefresh.setVisibility(View.GONE);
			m_textHeaderTips.setVisibility(View.VISIBLE);
			if (m_bShowRefreshDate)
			{
				m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
			}
			m_imageViewHeaderArrow.clearAnimation();
			
			// The reverse rotation plays only when the state comes back from RELEASE, which is
			// marked by m_bIsHeaderArrowNeedBack.
			if (m_bIsHeaderArrowNeedBack)
			{
				m_imageViewHeaderArrow.clearAnimation();
				m_imageViewHeaderArrow.startAnimation(m_arrowReverseRotateAnim);
				m_textHeaderTips.setText(m_strPullRefresh);
				m_bIsHeaderArrowNeedBack = false;
			}
			else
			{
				m_textHeaderTips.setText(m_strPullRefresh);
			}
			
			break;
		case LISTVIEW_STATE_RELEASE_To_REFRESH:
			m_commonRotateAnim.cancel();
			this.m_imageViewHeaderRefresh.clearAnimation();
			m_imageViewHeaderArrow.setVisibility(View.VISIBLE);
			m_imageViewHeaderRefresh.setVisibility(View.GONE);
			m_textHeaderTips.setVisibility(View.VISIBLE);
			if (m_bShowRefreshDate)
			{
				m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
			}
			m_imageViewHeaderArrow.clearAnimation();
			m_imageViewHeaderArrow.startAnimation(m_arrowRotateAnim);
			m_textHeaderTips.setText(m_strReleaseRefresh);
			
			break;
			
		case LISTVIEW_STATE_REFRESHING:			
			
			// Zero padding shows the full header while the refresh is running.
			m_headerLayout.setPadding(0, 0, 0, 0);
			
			this.m_imageViewHeaderRefresh.setVisibility(View.VISIBLE);
			this.m_imageViewHeaderRefresh.clearAnimation();
			// The spinning animation object is shared with the footer, so cancelling it in any
			// state stops the spinner wherever it is attached.
			this.m_imageViewHeaderRefresh.setAnimation(this.m_commonRotateAnim);	
			this.m_commonRotateAnim.startNow();;
			m_imageViewHeaderArrow.clearAnimation();
			m_imageViewHeaderArrow.setVisibility(View.GONE);
			m_textHeaderTips.setText(m_strRefreshing);
			if (m_bShowRefreshDate)
			{
				m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
			}
			
			break;
			
		case LISTVIEW_STATE_DONE:
			// Restores the negative padding, hiding the header again once a refresh ends or a pull
			// is abandoned.
			this.m_headerLayout.setPadding(0, -1 * m_nHeaderContentHeight, 0, 0);
			
			this.m_commonRotateAnim.cancel();
			this.m_imageViewHeaderRefresh.clearAnimation();
			this.m_imageViewHeaderRefresh.setVisibility(View.GONE);
			
			m_imageViewHeaderArrow.clearAnimation();
			m_imageViewHeaderArrow.setBackgroundResource(R.mipmap.list_refresh_arrow);
			m_imageViewHeaderArrow.setVisibility(View.VISIBLE);
			m_textHeaderTips.setText(m_strPullRefresh);		
			
			if (m_bShowRefreshDate)
			{
				m_textHeaderLastUpdateDate.setVisibility(View.VISIBLE);
			}
			
			break;
		}
	}
	
	/**
	 * Draws the footer for the shared state. It changes only the icons and text; the footer's
	 * visibility is set by the touch and scroll code.
	 */
	private void changeFooterViewByState()
	{	
		switch (m_curListViewState)
		{
		case LISTVIEW_STATE_PULL_To_MORE:
			m_commonRotateAnim.cancel();
			this.m_imageViewFooterRefresh.clearAnimation();
			m_imageViewFooterArrow.setVisibility(View.VISIBLE);
			m_imageViewFooterRefresh.setVisibility(View.GONE);
			m_textFooterTips.setVisibility(View.VISIBLE);
			m_imageViewFooterArrow.clearAnimation();
			
			if (m_bIsFooterArrowNeedBack)
			{
				m_imageViewFooterArrow.clearAnimation();
				m_imageViewFooterArrow.startAnimation(m_arrowReverseRotateAnim);
				m_textFooterTips.setText(m_strPullLoadMore);
				m_bIsFooterArrowNeedBack = false;
			}
			else
			{
				m_textFooterTips.setText(m_strPullLoadMore);
			}				
			
			break;
		case LISTVIEW_STATE_RELEASE_To_MORE:						
			
			m_commonRotateAnim.cancel();
			this.m_imageViewFooterRefresh.clearAnimation();
			m_imageViewFooterArrow.setVisibility(View.VISIBLE);
			m_imageViewFooterRefresh.setVisibility(View.GONE);
			m_textFooterTips.setVisibility(View.VISIBLE);
			m_imageViewFooterArrow.clearAnimation();
			m_imageViewFooterArrow.startAnimation(m_arrowRotateAnim);
			m_textFooterTips.setText(m_strReleaseLoadMore);
			
			break;
			
		case LISTVIEW_STATE_REFRESHING:	
			
			this.m_imageViewFooterRefresh.setVisibility(View.VISIBLE);
			this.m_imageViewFooterRefresh.clearAnimation();
			this.m_imageViewFooterRefresh.setAnimation(this.m_commonRotateAnim);	
			this.m_commonRotateAnim.startNow();;
			m_imageViewFooterArrow.clearAnimation();
			m_imageViewFooterArrow.setVisibility(View.GONE);
			m_textFooterTips.setText(m_strLoadingMore);			
			
			break;
			
		case LISTVIEW_STATE_DONE:
			this.m_commonRotateAnim.cancel();
			this.m_imageViewFooterRefresh.clearAnimation();
			this.m_imageViewFooterRefresh.setVisibility(View.GONE);
			
			m_imageViewFooterArrow.clearAnimation();
			m_imageViewFooterArrow.setVisibility(View.VISIBLE);
			m_textFooterTips.setText(m_strPullLoadMore);
			
			break;
		}
	}
	
	/**
	 * Measures a detached view: the width spec is derived from an unspecified parent of size 0,
	 * and the height is exact when the params give a positive height, otherwise unspecified so the
	 * content decides.
	 */
	private void measureView(View child)
	{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, params.width);
		int lpHeight = params.height;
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
	
	//监听下拉刷新接口
	public interface OnRefreshListener
	{
		//下拉刷新
		public void onPullDownRefresh();
		//上拉加载更多
		public void onPullUpRefresh();
	}
	/**
	 * Setting the listener also enables pull-down at once, before onScroll has reported the first
	 * row.
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener)
	{
		m_refreshListener = refreshListener;
		m_bIsNeedPullDownRefresh = true;
	}
	
	/**
	 * Returns both ends to DONE and collapses the header. It also clears the pull-up flag, so
	 * another load needs onScroll to see the last row again.
	 */
	public void DoRefreshComplete()
	{
		m_curListViewState = LISTVIEW_STATE_DONE;
		changeHeaderViewByState();
		changeFooterViewByState();
		m_bIsNeedPullUpRefresh = false;
	}
	
	/**
	 * Behaves the same as DoRefreshComplete: both ends return to DONE and the pull-up flag is
	 * cleared.
	 */
	public void DoRefreshFailed()
	{
		m_curListViewState = LISTVIEW_STATE_DONE;
		changeHeaderViewByState();	
		changeFooterViewByState();
		m_bIsNeedPullUpRefresh = false;
	}
	
	/**
	 * With no listener nothing is called, and the state stays REFRESHING until DoRefreshComplete
	 * or DoRefreshFailed is called.
	 */
	private void DoListPullDownRefresh()
	{
		if (m_refreshListener != null)
		{
			m_refreshListener.onPullDownRefresh();
		}
	}
	
	private void DoListPullUpRefresh()
	{
		if (m_refreshListener != null)
		{
			m_refreshListener.onPullUpRefresh();
		}
	}
	
	public void setAdapter(BaseAdapter adapter)
	{	
		super.setAdapter(adapter);
	}
	
	/**
	 * When false, onScroll stops updating the pull-down flag, and the header branch of
	 * onTouchEvent is skipped.
	 */
	public void ShowHeaderView(boolean bShow)
	{
		this.m_bShowHeaderView = bShow;
	}
	
	public void HideFooterView()
	{
	}
	
	/**
	 * Only the first call has an effect. The offset becomes nYOffset minus the stored bottom
	 * padding plus the list's screen Y; for example, with a list top at 200, nYOffset 1500 and
	 * padding 50 it is 1650. The footer is added with no data object and is not selectable.
	 */
	public void ShowFooterView(int nYOffset)
	{
		if (this.m_bShowFooterView == false)
		{			
			int tmpLocation[] = new int[2];
			getLocationOnScreen(tmpLocation);
			m_nFooterViewTopOffset = nYOffset - this.m_nPaddingBottom + tmpLocation[1];
			
			this.m_bShowFooterView = true;
			addFooterView(m_footerLayout,null,false);		
		}	
	}
	public boolean isShowingFooterView()
	{
		return this.m_bShowFooterView;
	}
	

	public void SetShowRefreshData(boolean bShowRefreshDate)
	{
	}

}
