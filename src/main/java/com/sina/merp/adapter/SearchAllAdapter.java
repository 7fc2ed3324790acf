/*
 * Shows one mixed list of search hits (apps, contacts, notices and files) with a header row and a
 * "more" row per section, inside a SwipeListView. Each HomeInfo carries an integer code from
 * getIsNew that getItemViewType maps to one of twelve row types. getView inflates that type's
 * layout into a SlideView, caches its child views in a per-type holder stored as the tag, and
 * binds the item's fields. ConversationFilter narrows the list by the typed text, swaps the shown
 * list in publishResults and raises the static hasApp, hasContact, hasArticle and hasFile flags,
 * which header rows read once and clear. setChannnelLst must be called before the list asks for
 * rows; contact rows report remove and add taps through onClickSliderListen.
 */
package com.sina.merp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.hyphenate.chat.EMClient;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.helper.OpenFileHelper;
import com.sina.merp.sub_activity.SearchAllActivity;
import com.sina.merp.sub_activity.SearchAppActivity;
import com.sina.merp.sub_activity.SearchArticleActivity;
import com.sina.merp.sub_activity.SearchFileActivity;
import com.sina.merp.sub_activity.SearchingActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Also serves as the list's scroll listener so Picasso requests can be paused during a fling.
 * Whoever owns the list must register this adapter for onScrollStateChanged to run.
 */
@SuppressLint("InflateParams")
public class SearchAllAdapter extends ArrayAdapter<HomeInfo> implements
		AbsListView.OnScrollListener {
    
    /** 列表项类型 */
    public static final int TYPE_APP_HEADER = 0; 
    /**
     * getItemViewType returns these values and both switches in getView key on them, so they must
     * stay distinct and below the 12 that getViewTypeCount reports.
     */
    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_APP = 2;
    public static final int TYPE_CONTACT_HEADER = 3;
    public static final int TYPE_NOTICE_HEADER = 4;
    public static final int TYPE_NOTICE = 5;
    public static final int TYPE_FILE_HEADER = 6;
    public static final int TYPE_FILE = 7;
    public static final int TYPE_MORE_NOTICES = 8;
    public static final int TYPE_MORE_FILES = 9;
    public static final int TYPE_MORE_CONTACTS = 10;
    public static final int TYPE_MORE_APPS = 11;
	
	/** 判断是否有应用*/
    public static boolean hasApp = false;
    /** 判断是否有联系人*/
    public static boolean hasContact = false;
    /** 判断是否有公告通知*/
    public static boolean hasArticle = false;
    /** 判断是否有文件*/
    public static boolean hasFile = false;
    /** 判断是否有关键字 */
	public static boolean haspre;
	/** 过滤结果的数量 */
	public static int preSize;
	/**
	 * Index of the contact row last drawn in the "确认移出" state; the touch listener from setListView
	 * clears that row's delete mark. Being static, it is shared by every instance of this adapter.
	 */
	private static int updatePosition;
	/**
	 * Scratch copy of the current contact row's delete mark, rewritten on each contact bind: "1"
	 * means the removal awaits confirmation, and an empty string means no mark.
	 */
	private static String delete = "";
	
	/**
	 * Backs getCount, getItem and getItemViewType; set by setChannnelLst and replaced by
	 * conversationList in publishResults, so after filtering it points at the filtered list.
	 */
	private ArrayList<HomeInfo> channelList;
	private Context context;
	private SlideView.OnSlideListener sliderListener;
	private TextView error_item_text;
	/**
	 * Built on the first getFilter call and then reused, so it keeps the list reference it was
	 * first given.
	 */
	private ConversationFilter conversationFilter;
	/** 关键词查询到的会话结果 */
	private ArrayList<HomeInfo> conversationList = new ArrayList<HomeInfo>();
	private int operateType = 2;
	
	
	
	/**
	 * Receives the remove and add requests raised from the slide buttons on contact rows.
	 */
	private onClickSliderListen clickListener;
    private SwipeListView mListview;

	/**
	 * Callbacks from contact rows: onRemoveListener fires when "确认移出" is tapped and onAddListener
	 * when "设为常用" is tapped, each with the row's ssn (the item's id) and its list position.
	 */
	public interface onClickSliderListen {

		public void onRemoveListener(String ssn, int position);

		public void onAddListener(String ssn, int position);

	}
	

	/**
	 * ms goes only to ArrayAdapter; the reads in this class use channelList, which stays null
	 * until setChannnelLst is called.
	 */
	public SearchAllAdapter(Context context, int textViewResourceId,
 ArrayList<HomeInfo> ms,
			SlideView.OnSlideListener sliderListener, onClickSliderListen clickListener) {
		super(context, textViewResourceId, ms);
		this.context = context;
		this.sliderListener = sliderListener;
		this.clickListener = clickListener;
		
	}

	/**
	 * Keeps the list and hooks its touches; the listener returns false, so the list's own
	 * scrolling and clicks still get every event.
	 */
	@SuppressLint("NewApi")
	public void setListView(SwipeListView mListview) {
		this.mListview = mListview;
		mListview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list cancels a pending "确认移出" on the row at updatePosition
				// and redraws. Exceptions, such as no row at that index or no list set, are
				// ignored.
				try { //触摸时取消待确认的删除状态
					
					if(channelList.get(updatePosition).getDelete() !=null) {
						channelList.get(updatePosition).setDelete(null);
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					
				}
				return false;
			}
		});
	}

	@Override
	public int getCount() {
		// Reads channelList with no null check, so it needs setChannnelLst to have run first.
		return channelList.size();
		
	}

	@Override
	public HomeInfo getItem(int position) {
		// Returns null for a null or empty list; for a non-empty list an index past the end
		// throws, e.g. position 5 on a 3-item list.
		return channelList != null && channelList.size() != 0 ? channelList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Stores the reference without copying and without notifyDataSetChanged, so the caller must
	 * notify. A filter already built keeps reading the list it was built with.
	 */
	public void setChannnelLst(ArrayList<HomeInfo> chList){
		channelList = chList;
	}
	
	@Override
	public int getViewTypeCount() {
		// Every value getItemViewType returns must lie in 0..11, one slot per TYPE_ constant. Views
		// are only recycled within a type.
		return 12;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Checks each code in turn; for example, 1166 gives TYPE_APP (2) and 1155 gives TYPE_FILE
		// (7). Any other code falls to the base adapter, which in BaseAdapter returns 0, the same
		// value as TYPE_APP_HEADER.
		return channelList.get(position).getIsNew() == 1234 ? TYPE_APP_HEADER : //应用
			channelList.get(position).getIsNew() == 123 ? TYPE_CONTACT : 
				channelList.get(position).getIsNew() == 12345 ? TYPE_CONTACT_HEADER : //联系人
				channelList.get(position).getIsNew() ==1122 ? TYPE_NOTICE_HEADER : //公告通知
				channelList.get(position).getIsNew() ==1133 ? TYPE_NOTICE : 
					channelList.get(position).getIsNew() ==1144 ? TYPE_FILE_HEADER : //文件
					channelList.get(position).getIsNew() ==1155 ? TYPE_FILE : 
						channelList.get(position).getIsNew() ==113333 ? TYPE_MORE_NOTICES : 
							channelList.get(position).getIsNew() ==115555 ? TYPE_MORE_FILES : 
								channelList.get(position).getIsNew() ==12333 ? TYPE_MORE_CONTACTS : 
									channelList.get(position).getIsNew() ==116666 ? TYPE_MORE_APPS : 
									channelList.get(position).getIsNew() ==1166 ? TYPE_APP :super.getItemViewType(position);
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the holder for this row's type becomes non-null after the two switches below; the
		// binding switch reads just that one.
		ViewHolder mholder = null; //应用
		ViewHolder1 mholder1 = null;//联系人
		ViewHolder2 mholder2 = null; //explain
		ViewHolder3 mholder3 = null; //联系人explain
		ViewHolder4 mholder4 = null; //公告通知explain
		ViewHolder5 mholder5 = null; //公告通知
		ViewHolder6 mholder6 = null; //文件explain
		ViewHolder7 mholder7 = null; //文件
		ViewHolder8 mholder8 = null; //更多公告
		ViewHolder9 mholder9 = null; //更多文件
		ViewHolder10 mholder10 = null; //更多联系人
		ViewHolder11 mholder11 = null; //更多应用
		// Every view this method returns is a SlideView, and views are recycled only within a
		// type, so a recycled view's tag holds this type's holder.
		SlideView slideView = (SlideView) convertView;
		
		int type = getItemViewType(position);

		// New row: the type's layout is inflated without a parent, wrapped as a SlideView's
		// content, and its child views are looked up once and kept in the tag.
		if (slideView == null) {
			switch (type) {
				case TYPE_APP_HEADER:
					mholder2 = new ViewHolder2();
					View viewa = LayoutInflater.from(context).inflate(
							R.layout.search_explain_item, null);
					slideView = new SlideView(context);
					slideView.setContentView(viewa);
					mholder2.tv_top = (TextView) slideView.findViewById(R.id.tv_top);
					mholder2.tv_explain = (TextView) slideView
							.findViewById(R.id.tv_search_explain);
					slideView.setTag(mholder2);
					break;
	
				case TYPE_CONTACT:
					mholder1 = new ViewHolder1();
					View view1 = LayoutInflater.from(context).inflate(
							R.layout.listview_search_usual_item, null);
					slideView = new SlideView(context);
					slideView.setContentView(view1);
					mholder1.name = (TextView) slideView.findViewById(R.id.name);
					mholder1.depart_name = (TextView) slideView.findViewById(R.id.depart_name);	
					mholder1.headImg = (ImageView) slideView.findViewById(R.id.head_img);
					mholder1.telImg = (ImageView) slideView.findViewById(R.id.tel_img);
					mholder1.email = (TextView) slideView.findViewById(R.id.email_name);
					mholder1.sliderHolder = (ViewGroup) slideView.findViewById(R.id.holder);
					mholder1.sliderTxt = (TextView) slideView.findViewById(R.id.slider);
					mholder1.topHolder = (ViewGroup) slideView.findViewById(R.id.top_holder);
					mholder1.topTxt = (TextView) slideView.findViewById(R.id.top_slider);
					mholder1.frontHolder = (ViewGroup) slideView.findViewById(R.id.front_holder);
					mholder1.frontTxt = (TextView) slideView.findViewById(R.id.front_slider);
					mholder1.locationImg = (ImageView) slideView.findViewById(R.id.location_img);
					mholder1.usualImg = (ImageView) slideView.findViewById(R.id.usual_img);
					// Only contact rows get the slide listener, so only they respond to it.
					slideView.setOnSlideListener(sliderListener);
					slideView.setTag(mholder1);
					break;

				case TYPE_APP:
					mholder = new ViewHolder();
					View view2 = LayoutInflater.from(context).inflate(
							R.layout.search_app_all_item, null);
					slideView = new SlideView(context);
					slideView.setContentView(view2);
					mholder.item_text = (TextView) slideView.findViewById(R.id.name);
					mholder.item_img = (ImageView) slideView.findViewById(R.id.img_app);
					slideView.setTag(mholder);
					break;

				case TYPE_CONTACT_HEADER:
					mholder3 = new ViewHolder3();
					View view3 = LayoutInflater.from(context).inflate(
							R.layout.search_contact_explain, null);
					slideView = new SlideView(context);
					slideView.setContentView(view3);
					mholder3.tv_contact = (TextView) slideView
							.findViewById(R.id.tv_search_contact);
					mholder3.tv_top = (TextView) slideView.findViewById(R.id.tv_top);
					slideView.setTag(mholder3);
					break;
					
				case TYPE_NOTICE_HEADER:
					mholder4 = new ViewHolder4();
					View view4 = LayoutInflater.from(context).inflate(
							R.layout.search_article_explain, null);
					slideView = new SlideView(context);
					slideView.setContentView(view4);
					mholder4.tv_article = (TextView) slideView
							.findViewById(R.id.tv_search_article);
					mholder4.article_tv_top = (TextView) slideView.findViewById(R.id.tv_top);
					slideView.setTag(mholder4);
					break;
					
				case TYPE_NOTICE:
					mholder5 = new ViewHolder5();
					View view5 = LayoutInflater.from(context).inflate(
							R.layout.search_article_item, null);
					slideView = new SlideView(context);
					slideView.setContentView(view5);
					mholder5.title_article = (TextView) slideView
							.findViewById(R.id.name);
					mholder5.message_article= (TextView) slideView.findViewById(R.id.message);
					mholder5.time_article =  (TextView) slideView.findViewById(R.id.time);
					slideView.setTag(mholder5);
					break;
					
				case TYPE_FILE_HEADER:
					mholder6 = new ViewHolder6();
					View view6 = LayoutInflater.from(context).inflate(
							R.layout.search_file_explain, null);
					slideView = new SlideView(context);
					slideView.setContentView(view6);
					mholder6.tv_file = (TextView) slideView
							.findViewById(R.id.tv_search_file);
					mholder6.file_tv_top = (TextView) slideView.findViewById(R.id.tv_top);
					slideView.setTag(mholder6);
					break;
					
				case TYPE_FILE:
					mholder7 = new ViewHolder7();
					View view7 = LayoutInflater.from(context).inflate(
							R.layout.search_file_item, null);
					slideView = new SlideView(context);
					slideView.setContentView(view7);
					mholder7.img_file = (ImageView) slideView.findViewById(R.id.iv_file_img);
					mholder7.read_only = (ImageView) slideView.findViewById(R.id.iv_file_readonly);
					mholder7.tv_file_name = (TextView) slideView.findViewById(R.id.name);
					mholder7.tv_file_size = (TextView) slideView.findViewById(R.id.unread_msg_number);
					mholder7.tv_file_time = (TextView) slideView.findViewById(R.id.message);
					mholder7.sliderHolder = (ViewGroup) slideView.findViewById(R.id.holder);
					mholder7.sliderTxt = (TextView) slideView.findViewById(R.id.slider);
					mholder7.topHolder = (ViewGroup) slideView.findViewById(R.id.top_holder);
					mholder7.topTxt = (TextView) slideView.findViewById(R.id.top_slider);
					mholder7.frontHolder = (ViewGroup) slideView.findViewById(R.id.front_holder);
					mholder7.frontTxt = (TextView) slideView.findViewById(R.id.front_slider);

					slideView.setTag(mholder7);
					break;
					
				case TYPE_MORE_NOTICES:
					mholder8 = new ViewHolder8();
					View view8 = LayoutInflater.from(context).inflate(R.layout.article_more, null);
					slideView = new SlideView(context);
					slideView.setContentView(view8);
					mholder8.rl_article_more = (RelativeLayout) slideView.findViewById(R.id.rl_article_more);
					mholder8.tv_article_more = (TextView) slideView.findViewById(R.id.tv_article_more);
					slideView.setTag(mholder8);
					break;
					
				case TYPE_MORE_FILES:
					mholder9 = new ViewHolder9();
					View view9 = LayoutInflater.from(context).inflate(R.layout.file_more, null);
					slideView = new SlideView(context);
					slideView.setContentView(view9);
					mholder9.rl_file_more = (RelativeLayout) slideView.findViewById(R.id.rl_file_more);
					mholder9.tv_file_more = (TextView) slideView.findViewById(R.id.tv_file_more);
					slideView.setTag(mholder9);
					break;
					
				case TYPE_MORE_CONTACTS:
					mholder10 = new ViewHolder10();
					View view10 = LayoutInflater.from(context).inflate(R.layout.contact_more, null);
				    slideView = new SlideView(context);
					
					slideView.setContentView(view10);
					mholder10.rl_contact_more = (RelativeLayout) slideView.findViewById(R.id.rl_contact_more);
					mholder10.tv_contact_more = (TextView) slideView.findViewById(R.id.tv_contact_more);
					slideView.setTag(mholder10);
					break;
					
				case TYPE_MORE_APPS:
					mholder11 = new ViewHolder11();
					View view11 = LayoutInflater.from(context).inflate(R.layout.app_more, null);
					slideView = new SlideView(context);
					slideView.setContentView(view11);
					mholder11.rl_app_more = (RelativeLayout) slideView.findViewById(R.id.rl_app_more);
					mholder11.tv_app_more = (TextView) slideView.findViewById(R.id.tv_app_more);
					slideView.setTag(mholder11);
					break;
				default: break;
			}
		} else {
			// Recycled row: its holder comes back from the tag set when it was created.
			switch (type) {
				case TYPE_CONTACT:
					mholder1 = (ViewHolder1) slideView.getTag();
					break;
					
				case TYPE_APP_HEADER:
					mholder2 = (ViewHolder2) slideView.getTag();	
					break;
					
				case TYPE_APP:
					mholder = (ViewHolder) slideView.getTag();	
					break;
				
				case TYPE_CONTACT_HEADER:
					mholder3 = (ViewHolder3) slideView.getTag();
					break;
					
				case TYPE_NOTICE_HEADER:
					mholder4 = (ViewHolder4) slideView.getTag();
					break;
					
				case TYPE_NOTICE:
					mholder5 = (ViewHolder5) slideView.getTag();
					break;
					
				case TYPE_FILE_HEADER:
					mholder6 = (ViewHolder6) slideView.getTag();
					break;
					
				case TYPE_FILE:
					mholder7 = (ViewHolder7) slideView.getTag();
					break;
			
				case TYPE_MORE_NOTICES:
					mholder8 = (ViewHolder8) slideView.getTag();
					break;
					
				case TYPE_MORE_FILES:
					mholder9 = (ViewHolder9) slideView.getTag();
					break;
					
				case TYPE_MORE_CONTACTS:
					mholder10 = (ViewHolder10) slideView.getTag();
					break;
					
				case TYPE_MORE_APPS:
					mholder11 = (ViewHolder11) slideView.getTag();
					break;
				default: break;
			}
		}
	
		switch (type) {
			case TYPE_APP_HEADER:
				// The header text and separator are set only while hasApp is true, and the flag is
				// then cleared, so later binds of an app header before the next filtering leave
				// the view as it was. tv_top is hidden when the header is the first row, e.g. when
				// item 0 has code 1234.
				if(hasApp == true) {
					if(channelList.get(0).getIsNew() != 1234) {
						mholder2.tv_top.setVisibility(View.VISIBLE);
					} else {
						mholder2.tv_top.setVisibility(View.GONE);
					}
					mholder2.tv_explain.setText("应用");
					hasApp = false;
				}
				
				break;
								
			case TYPE_APP:
				HomeInfo item = getItem(position);
				slideView.setWidth(0);
				// The name passes through SearchAllActivity.highlight; the icon is resized to
				// 70x70, with one drawable used both while loading and on error.
				mholder.item_text.setText(SearchAllActivity.highlight(item.getName()));
				Picasso.with(context).load(item.getImg_ur()).resize(70,70)
				.placeholder(R.mipmap.lt_sidebar_menu_center)
				.error(R.mipmap.lt_sidebar_menu_center)
				.into(mholder.item_img);
				break;
								
			case TYPE_CONTACT:
				// Contact rows reuse HomeInfo's generic fields: the phone value comes from
				// type_name, ssn from id, the location flag from app_type, the department from
				// type_id, the email from img_ur, the avatar address from type, and order 1 marks
				// a usual contact.
				final HomeInfo item1 = getItem(position);
				final String telNum = item1.getType_name();
				final String ssn = item1.getId();
				final String name = item1.getName();
				final String isPosition = item1.getApp_type();
				final int delPosition = position;
				final String deptName = item1.getType_id();
				final String email = item1.getImg_ur();
				final String imgUrl = item1.getType();
				final int bContact = item1.getOrder();
				// A null mark becomes "", so the later checks compare strings only.
				delete = item1.getDelete();
				if(delete == null) {
					delete = "";
				}
				
				try {
					// Shows the part before "@", e.g. "li.si@host" shows "li.si"; a value without
					// "@" is shown whole. If splitting throws, the raw value goes to highlight
					// instead.
					mholder1.email.setText(SearchAllActivity.highlight(email.split("@")[0]));
				} catch(Exception e) {
					mholder1.email.setText(SearchAllActivity.highlight(email));
				}

				mholder1.name.setText(SearchAllActivity.highlight(name));
				mholder1.depart_name.setText(SearchAllActivity.highlight(deptName));
				Picasso.with(context)
				.load(imgUrl).resize(70, 70)
				.placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar)
				.transform(new CircleTranformHelp())
				.into(mholder1.headImg);
				
				// An empty phone value, or the literal string "null", gives the no-phone icon and
				// a tap that only shows a toast.
				if (telNum.equals("null") || telNum.equals("")) {
					mholder1.telImg.setOnClickListener(new  View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ToastUtils.show(MerpApplication.getContext(), name
									+ "无聊天权限");
							
						}
					});
					mholder1.telImg.setBackgroundResource(R.mipmap.map_no_phone);
				} else {
					mholder1.telImg.setBackgroundResource(R.mipmap.map_phone);
					mholder1.telImg.setVisibility(View.VISIBLE);
					mholder1.telImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Rechecks the value inside the click so the call path only runs with
							// a usable value.
							if(telNum.equals("") || telNum.equals("null")) return;
							CommonUtils.simaEvent("voice_call");
							// Clears SearchAllActivity.refresh before leaving the screen, as each
							// navigation in this adapter does.
							SearchAllActivity.refresh = false; //取消刷新
							final Activity activity = AppManager.create().topActivity();
							// Calls are refused when the ssn equals the current user's id from
							// CommonUtils.getShareNumId, and shown as a toast when the chat client
							// is not connected. Only otherwise does VoiceCallActivity start as an
							// outgoing call, with searchPerson set.
							if(ssn.equals(CommonUtils.getShareNumId(activity))) {
								ToastUtils.show(activity, "不能和自己通话");
							} else if (!EMClient.getInstance().isConnected())
								Toast.makeText(activity,
										activity.getResources().getString(R.string.not_connect_to_server),
										Toast.LENGTH_SHORT).show();
							else {
								activity.startActivity(new Intent(activity, VoiceCallActivity.class)
										.putExtra("username", ssn).putExtra("isComingCall",
												false).putExtra("toChatUserNickName",
														name).putExtra("searchPerson", true));
							}
						}
					});
				}
				
				// An empty location value gives the no-location icon and a toast naming the
				// person; any other value shows the location icon and opens the position page.
				if (isPosition.equals("")) {
					mholder1.locationImg.setOnClickListener(new  View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ToastUtils.show(MerpApplication.getContext(), "未找到"+ name
									+ "的位置");
							
						}
					});
					mholder1.locationImg.setBackgroundResource(R.mipmap.map_no_location);
				} else {
					mholder1.locationImg.setBackgroundResource(R.mipmap.map_location);
					mholder1.locationImg.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Returns without acting when ssn is empty or the literal string
							// "null", so no address with a blank ssn is built.
							if (ssn.equals("") || ssn.equals("null"))
								return;
							
							SearchAllActivity.refresh = false; //取消刷新
							// ssn and name go into the query URL-encoded, with landscape=true. The
							// URL is passed through ConfigHelper.convertUrl and handed to
							// ViewHandler.
							String m7url = "https://proxy.example/erp.example/my_m7" +
									"/app/index.php/r/biz/json/se-position?ssn="+ Uri.encode(ssn)+ "&name=" + Uri.encode(name)+ "&landscape=true";
							// The address is rewritten by ConfigHelper.convertUrl and posted to
							// ViewHandler as WEB_VIEW_SHOW_WITHOUT_BOTTOM for display.
							String url = ConfigHelper.convertUrl(m7url);
							ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
						}
					});
				}
				// Links the item to the view now showing it and collapses that view, so a recycled
				// view opened for another item does not stay open here.
				item1.setSlideView(slideView);
				item1.getSlideView().shrink();
				slideView.setWidth(1);
				
				// Three states: a usual contact with mark "1" shows "确认移出", a usual contact with
				// no mark shows "移出", and any other contact shows "设为常用". A usual contact with
				// some other mark leaves the slider views as the recycled view had them.
				if(bContact == 1) {
					if(delete != null && !delete.equals("")) {
						
						if(delete.equals("1")) {
							final HomeInfo item3 = getItem(delPosition);
							delete = item3.getDelete();
							// Records this row so the list's touch listener can cancel the pending
							// confirmation on the next touch.
							updatePosition = delPosition;
							slideView.smoothScrollDel();
			            	mholder1.usualImg.setBackgroundResource(R.mipmap.person_usual);
			            	mholder1.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
			            	mholder1.sliderTxt.setText("确认移出");
			            	mholder1.usualImg.setVisibility(View.VISIBLE);
			            	mholder1.frontHolder.setVisibility(View.GONE);
			            	mholder1.topHolder.setVisibility(View.GONE);
			            	mholder1.sliderHolder.setVisibility(View.VISIBLE);
			            	
			            	final SlideView view = slideView;
			            	mholder1.sliderHolder.setOnClickListener(new View.OnClickListener() {
			            		
								@Override
								public void onClick(View v) {
									// Confirming clears the mark, scrolls the row shut and hands
									// ssn and position to onRemoveListener; the owner of the
									// listener changes the data.
									item3.setDelete(null);
									view.smoothScrollTo(0, 0);
									clickListener.onRemoveListener(ssn,
													delPosition);
								} 
							});
						}
					} else {
						final HomeInfo item3 = getItem(delPosition);
						delete = item3.getDelete();
						
		            	mholder1.usualImg.setBackgroundResource(R.mipmap.person_usual);
		            	mholder1.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
		            	mholder1.sliderTxt.setText("移出");
		            	mholder1.usualImg.setVisibility(View.VISIBLE);
		            	mholder1.frontHolder.setVisibility(View.GONE);
		            	mholder1.topHolder.setVisibility(View.GONE);
		            	mholder1.sliderHolder.setVisibility(View.VISIBLE);
	
		            	mholder1.sliderHolder.setOnClickListener(new View.OnClickListener() {
		            		
							@Override 
							public void onClick(View v) {
								// The first tap only marks the item with "1" and redraws, so the
								// next bind of this row shows "确认移出" and a second tap is needed to
								// remove.
								item3.setDelete("1");
								notifyDataSetChanged();
							} 
						});
					} 
					
				} else {
	            	// Non-usual contacts show only the front "设为常用" button; the slider and top
	            	// holders are hidden.
	            	mholder1.frontTxt.setText("设为常用");
	            	mholder1.frontHolder.setBackgroundResource(R.drawable.usual_person_bg);
	            	mholder1.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
	            	mholder1.usualImg.setVisibility(View.INVISIBLE);
	            	mholder1.sliderHolder.setVisibility(View.GONE);
	            	mholder1.topHolder.setVisibility(View.GONE);
	            	mholder1.frontHolder.setVisibility(View.VISIBLE);
	            	
	            	final SlideView view = slideView;
		            
	            	mholder1.frontHolder.setOnClickListener(new View.OnClickListener() {
	            		
						@Override 
						public void onClick(View v) {
							// Scrolls the row shut, then hands ssn and position to onAddListener.
							view.smoothScrollTo(0, 0);
							clickListener.onAddListener(ssn, delPosition);
						} 
					});	
				}
				break;
								
			case TYPE_CONTACT_HEADER:
				if(hasContact == true) {
					// Same rule as the app header: text set once per raised hasContact, with the
					// separator hidden when this header is item 0 (code 12345).
					if(channelList.get(0).getIsNew() != 12345) {
						mholder3.tv_top.setVisibility(View.VISIBLE);
					} else {
						mholder3.tv_top.setVisibility(View.GONE);
					}
					mholder3.tv_contact.setText("联系人");
					hasContact = false;
				}
				break;
								
			case TYPE_NOTICE_HEADER:
				if(hasArticle == true) {
					// Same rule for notices: shown once per raised hasArticle, with the separator
					// hidden when item 0 has code 1122.
					if(channelList.get(0).getIsNew() != 1122) {
						mholder4.article_tv_top.setVisibility(View.VISIBLE);
					} else {
						mholder4.article_tv_top.setVisibility(View.GONE);
					}
					mholder4.tv_article.setText("公告通知");
					hasArticle = false;
				}
				break;
			
				
			case TYPE_NOTICE:
				// Notice rows show the name as title and type_id as body, both highlighted; the
				// time from type is shown as is.
				slideView.setWidth(0);
				final HomeInfo item5 = getItem(position);
				String article = item5.getName();
				String message = item5.getType_id();
				String articleTime = item5.getType();
				mholder5.title_article.setText(SearchAllActivity.highlight(article));
				mholder5.message_article.setText(SearchAllActivity.highlight(message));
				mholder5.time_article.setText(articleTime);
				
				break;
								
			case TYPE_FILE_HEADER:
				if(hasFile == true) {
					// Same rule for files: shown once per raised hasFile, with the separator
					// hidden when item 0 has code 1144.
					if(channelList.get(0).getIsNew() != 1144) {
						mholder6.file_tv_top.setVisibility(View.VISIBLE);
					} else {
						mholder6.file_tv_top.setVisibility(View.GONE);
					}
					mholder6.tv_file.setText("文件");
					hasFile = false;
				}
				break;
				
			case TYPE_FILE:
				slideView.setWidth(0);
				final HomeInfo item7 = getItem(position);
				// A type_name of "1" shows the read-only mark; the size comes from url and the
				// time from type.
				String readOnly = item7.getType_name();
				item7.getId();
				String fileName = item7.getName();
				item7.getType_id();
				item7.getImg_ur();
				String fileTime = item7.getType();
				String fileSize = item7.getUrl();
				mholder7.tv_file_name.setText(SearchAllActivity.highlight(fileName));
				mholder7.tv_file_size.setText(fileSize);
				mholder7.tv_file_time.setText(fileTime);
				
				if (readOnly.equals("1")) {
					mholder7.read_only.setVisibility(View.VISIBLE);
				} else {
					mholder7.read_only.setVisibility(View.GONE);
				}
				
				// The first extension list that matches picks the icon. If none matches, the
				// generic file icon is shown.
				if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingImage))) {
					Picasso.with(context).load(R.drawable.pic).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingWebText))) {
					Picasso.with(context).load(R.drawable.file).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingPackage))) {
					Picasso.with(context).load(R.drawable.zip).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingAudio))) {
					Picasso.with(context).load(R.drawable.audio).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingVideo))) {
					Picasso.with(context).load(R.drawable.video).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingText))) {
					Picasso.with(context).load(R.drawable.txt).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingPdf))) {
					Picasso.with(context).load(R.drawable.pdf).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingWord))) {
					Picasso.with(context).load(R.drawable.doc).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingExcel))) {
					Picasso.with(context).load(R.drawable.xls).into(mholder7.img_file);
				} else if (OpenFileHelper.checkEndsWithInStringArray(fileName,
						context.getResources().getStringArray(R.array.fileEndingPPT))) {
					Picasso.with(context).load(R.drawable.ppt).into(mholder7.img_file);
				} else {
					Picasso.with(context).load(R.drawable.file).into(mholder7.img_file);
				}
				
				// As with contacts, links the item to its current view and collapses it.
				item7.setSlideView(slideView);
				item7.getSlideView().shrink();
				
				break;
				
			case TYPE_MORE_NOTICES:
				// Opens SearchArticleActivity with the trimmed text of SearchAllActivity.query as
				// "query", then fades the screen in and out; this screen stays open.
				mholder8.rl_article_more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SearchAllActivity.refresh = false;
						Activity activity = AppManager.create().topActivity();
						Intent intent = new Intent(activity, SearchArticleActivity.class);
						String search = SearchAllActivity.query.getText().toString().trim();
						if(search.equals("")) {
							intent.putExtra("query", "");
						} else {
							intent.putExtra("query", search);
						}
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				});
				
				break;
				
			case TYPE_MORE_FILES:
				// Opens SearchFileActivity the same way, passing the trimmed query under "query".
				mholder9.rl_file_more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SearchAllActivity.refresh = false;
						Activity activity = AppManager.create().topActivity();
						Intent intent = new Intent(activity, SearchFileActivity.class);
						String search = SearchAllActivity.query.getText().toString().trim();
						if(search.equals("")) {
							intent.putExtra("query", "");
						} else {
							intent.putExtra("query", search);
						}
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				});
				
				break;
				
			case TYPE_MORE_CONTACTS:
				// Unlike the other "more" rows, this one passes its extras in a Bundle with an
				// empty "dept_id", and it finishes the current top activity after starting
				// SearchingActivity.
				mholder10.rl_contact_more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SearchAllActivity.refresh = false;
						Activity activity = AppManager.create().topActivity();
						Intent intent = new Intent(activity, SearchingActivity.class);
						String search = SearchAllActivity.query.getText().toString().trim();
						Bundle bundle = new Bundle();
						if(search.equals("")) {
							bundle.putString("query", "");
						} else {
							bundle.putString("query", search);
						}
						bundle.putString("dept_id", "");
						intent.putExtras(bundle);
						activity.startActivity(intent);
						activity.finish();
						activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				});
				break;
				
			case TYPE_MORE_APPS:
				// Opens SearchAppActivity with the trimmed query under "query", leaving the
				// current screen open.
				mholder11.rl_app_more.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SearchAllActivity.refresh = false;
						Activity activity = AppManager.create().topActivity();
						Intent intent = new Intent(activity, SearchAppActivity.class);
						String search = SearchAllActivity.query.getText().toString().trim();
						if(search.equals("")) {
							intent.putExtra("query", "");
						} else {
							intent.putExtra("query", search);
						}
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}
				});
				
				break;
		}
			
		return slideView;
	}

	@Override
	public Filter getFilter() {
		// Built once; a later setChannnelLst does not change the list the filter reads.
		if (conversationFilter == null) {
			conversationFilter = new ConversationFilter(channelList);
		}
		return conversationFilter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/* Don't allow load images while flinging. */
		Picasso picasso = Picasso.with(this.context);
		// Requests tagged with this context are paused during a fling and resumed once the list is
		// idle or following a finger.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			picasso.resumeTag(context);
			break;
		}
		default: {
			picasso.pauseTag(context);
			break;
		}
		}
	}

	/**
	 * Required by OnScrollListener; nothing is done per scroll step.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	
	/**
	 * Each holder caches one row type's child views so a recycled row needs no findViewById calls;
	 * some fields are never assigned in getView.
	 */
	private final class ViewHolder { //app
		public TextView item_text;
		public TextView item_explian;
        public ImageView item_img;
	}
	
	private final class ViewHolder1 { //person
		TextView name;
		TextView email;
		TextView depart_name;
		TextView explainTxt;
		ImageView headImg;
		ImageView locationImg;
		ImageView telImg;
		ImageView usualImg;
    	ViewGroup frontHolder;
        TextView frontTxt;
        ViewGroup sliderHolder; 
        TextView sliderTxt;  
        ViewGroup topHolder; 
        TextView topTxt;
	}
	
	private final class ViewHolder2 { //app explain
		TextView tv_explain;
		TextView tv_top;
	}
	
	private final class ViewHolder3 { //person explain
		TextView tv_contact;
		TextView tv_top;
	}
	
	private final class ViewHolder4 { //article explain
		TextView tv_article;
		TextView article_tv_top;
	}
	
	private final class ViewHolder5 { //article
		TextView title_article;
		TextView message_article;
		TextView time_article;
		ImageView img_article;
	}
	
	private final class ViewHolder6 { //文件explain
		TextView tv_file;
		TextView file_tv_top;
	}
	
	private final class ViewHolder7 { //文件
		TextView tv_file_name;
		ImageView img_file;
		ImageView read_only;
		TextView tv_file_size;
		TextView tv_file_time;
		ViewGroup frontHolder;
        TextView frontTxt;
        ViewGroup sliderHolder; 
        TextView sliderTxt;
        ViewGroup topHolder; 
        TextView topTxt;
	}
	
	private final class ViewHolder8 { //更多文章
		RelativeLayout rl_article_more;
		TextView tv_article_more;
	}
	
	private final class ViewHolder9 { //更多文件
		RelativeLayout rl_file_more;
		TextView tv_file_more;
	}
	
	private final class ViewHolder10 { //更多联系人
		RelativeLayout rl_contact_more;
		TextView tv_contact_more;
	}
	
	private final class ViewHolder11 { //更多应用
		RelativeLayout rl_app_more;
		TextView tv_app_more;
	}
	
	/**
	 * Property for filter
	 *
	 */
	private class ConversationFilter extends Filter {
		
		/**
		 * Source list for filtering; when null it is taken from channelList at the moment a filter
		 * pass runs.
		 */
		ArrayList<HomeInfo> mOriginalValues = null;
		public ConversationFilter(ArrayList<HomeInfo> mList) {
			mOriginalValues = mList;
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Filter runs this off the UI thread. It reads the source list and sets the static has
			// flags that header binds read and clear.
			FilterResults results = new FilterResults();
			if (mOriginalValues == null) {
				mOriginalValues = channelList;
			}
			// A null or empty prefix returns the whole list the filter was made with. The haspre
			// value set here is overwritten by publishResults.
			if (prefix == null || prefix.length() == 0) {
				
				haspre = false;
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();
			} else {
				String prefixString = prefix.toString();

				final int count = mOriginalValues.size();
				final ArrayList<HomeInfo> newValues = new ArrayList<HomeInfo>();

				// Only codes 123 (contact), 1133 (notice), 1155 (file) and 1166 (app) can be kept;
				// headers and "more" rows are dropped. Matching uses String.contains, so it is
				// case-sensitive: the prefix "王" keeps a contact named "王五" and raises hasContact.
				for (int i = 0; i < count; i++) { //不同类型筛选
					final HomeInfo value = mOriginalValues.get(i);
					final String username = value.getName();
					int id = value.getIsNew();
					
					if (id == 123) { //联系人
						String email = value.getUrl();
						String dept = value.getType_id();
						// A contact matches on name, on url or on type_id; a null in any of these
						// fields throws here.
						if(username.contains(prefixString) || email.contains(prefixString) || dept.contains(prefixString)){
							newValues.add(value);
							hasContact = true;
						} else {
							if(hasContact != true) 
							hasContact = false;
							final String[] words = username.split(" ");
							final int wordCount = words.length;
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						}
					} else if (id == 1133) {//公告通知
						String article_message = value.getUrl();
						// A notice matches on its name or its url; a match keeps it and raises
						// hasArticle.
						if(!username.contains(prefixString)  && !article_message.contains(prefixString)) {
							if(hasArticle != true) 
								hasArticle = false;
							final String[] words = username.split(" ");
							final int wordCount = words.length;
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						} else {
							newValues.add(value);
							hasArticle = true;
						}
					} else if(id == 1155) {//文件
						// Files and apps match on the name alone; a match raises hasFile or
						// hasApp.
						if(!username.contains(prefixString)) {
							if(hasFile != true) 
								hasFile = false;
							final String[] words = username.split(" ");
							final int wordCount = words.length;
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						} else {
							newValues.add(value);
							hasFile = true;
						}
					} else if(id == 1166) {//应用
						if(!username.contains(prefixString)) {
							if(hasApp != true) 
								hasApp = false;
							
							final String[] words = username.split(" ");
							final int wordCount = words.length;
							for (int k = 0; k < wordCount; k++) {
								if (words[k].startsWith(prefixString)) {
									newValues.add(value);
									break;
								}
							}
						} else {
							newValues.add(value);
							hasApp = true;
						}
					}
				}
				// The matches keep the source order, so section rows stay in the order they had.
				results.values = newValues; 
				results.count = newValues.size();
			}
			return results;
		}

		/**
		 * results.values is always the ArrayList<HomeInfo> built in performFiltering or
		 * mOriginalValues itself, so the cast holds.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// This runs on the UI thread. With matches, conversationList is replaced by them and
			// becomes the list shown, preSize becomes their count (3 matches give 3) and haspre is
			// true.
			if (results.count > 0) {
				haspre = true;
				conversationList.clear();
				
				conversationList.addAll((ArrayList<HomeInfo>) results.values);
				
				preSize = conversationList.size();
				channelList = conversationList;

				notifyDataSetChanged();
			} else {
				// With no matches the list shows one placeholder item built with the text "无结果",
				// preSize becomes 1 and haspre false.
				haspre = false;
				preSize = 1;
				conversationList.clear();
				conversationList.add(new HomeInfo("无结果", "", "", "", "", "","","",""));
				channelList = conversationList;
				notifyDataSetChanged();
			}
		}

		
	}
	
	
}
