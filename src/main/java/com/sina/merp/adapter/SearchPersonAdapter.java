/*
 * Binds SearchPersonItem rows into swipeable SlideView list rows, and chooses which swipe buttons
 * appear and what they do from operateType (TYPE_RECENT, TYPE_USUAL or TYPE_SEARCH). Add and
 * remove actions are not done here: they go to the onClickSliderListen passed to the constructor.
 * The phone icon starts a voice call through EMClient, and the location icon posts a page URL to
 * ViewHandler. In TYPE_USUAL, removal takes two taps: the first marks the item's delete flag "1"
 * and redraws, the second clears it and calls onRemoveListener. Touching or scrolling the list
 * clears a pending mark through the static updatePosition. Scroll state pauses or resumes Picasso
 * requests tagged with the context.
 */
package com.sina.merp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.imageLoader.ImageLoader_srcoll_better;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SlideView.OnSlideListener;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SearchPersonAdapter extends BaseAdapter implements OnScrollListener{
	private SwipeListView mListview;
	private int operateType = -1;//1 联系人列表  2 常用联系人  3 搜索列表
    public static final int TYPE_RECENT = 1;
    public static final int TYPE_USUAL = 2;
    public static final int TYPE_SEARCH = 3;
    /**
     * Static, so every adapter instance shares it. getView sets it only when it binds a TYPE_USUAL
     * row whose delete flag is "1". It starts at 0.
     */
    private static int updatePosition;
    public static List<String> URLS = new ArrayList<String>();
	private int first_flag = 1;
	private static int ImgStart,ImgEnd;
	  /**
	   * Static scratch value. getView overwrites it with the delete flag of the row being bound,
	   * and the slider click overwrites it with the re-read flag of the tapped row.
	   */
	  private static String delete = "";
	  private  ImageLoader_srcoll_better loader_scroll;
	  /**
	   * Static and public. Each constructor call replaces it, so it holds the context of the most
	   * recently built adapter, and all Picasso calls here use it.
	   */
	  public static Context mContext;
	    private ArrayList<SearchPersonItem> mListData;
	    private LayoutInflater mInflater;
	    private onClickSliderListen clickListener;
	    private OnSlideListener sliderListener;
	   
	/**
	 * Keeps the caller's list by reference, so removals through removeItem change the caller's
	 * list too.
	 */
	public  SearchPersonAdapter(Context context,ArrayList<SearchPersonItem>  pData,int pOperateType,OnSlideListener sLis,onClickSliderListen clickListen){
		mListData = pData;
		mInflater = LayoutInflater.from(context);
		sliderListener = sLis;
		clickListener = clickListen;
		operateType = pOperateType;
		mContext = context;
	}
	@SuppressLint("NewApi")
	public void setListView(final SwipeListView pListView){
		mListview = pListView;
		// Any touch on the list cancels a pending removal at updatePosition and redraws. Returning
		// false lets the list handle the touch as usual. If the lookup throws, consumed stays false
		// and the touch still reaches the list.
		pListView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    boolean consumed = false;
				try {
					String txt = mListData.get(updatePosition).getDelete();
					if(txt != null){
						mListData.get(updatePosition).setDelete(null);
						notifyDataSetChanged();
					}
					consumed = false;
				} catch (Exception e) {}
				return consumed;
			}
		});
	}
	/**
	 * Only swaps the list reference. The caller must call notifyDataSetChanged for the list to
	 * show the new data.
	 */
	public void setDate(ArrayList<SearchPersonItem>  pdata){
		mListData = pdata;
	}
	@Override
	public int getCount() {
		return mListData == null ? 0 : mListData.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns null for an out-of-range position or a missing list, while getView casts and
		// dereferences the result directly.
		return mListData!=null&&position >= 0 && position<mListData.size() ? mListData.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Does not redraw, and out-of-range positions are ignored. Row listeners captured delPosition
	 * when the row was bound, so positions after the removed one point one row too far until the
	 * list rebinds.
	 */
	public void removeItem(int position){
		if(mListData!=null&&position >= 0 && position<getCount())
		mListData.remove(position);
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		ViewHolder  viewHolder = null;
		// Recycled views are always the SlideView this method returned before, so the cast holds
		// for rows built here.
		SlideView slideView = (SlideView)convertView;
		if(slideView == null){

			// The row layout is inflated with no parent and wrapped as the content of a new
			// SlideView, which supplies the swipe-to-reveal buttons.
			View itemView = mInflater.inflate(R.layout.listview_search_item,null);
			SlideView view = new SlideView(mContext);
			view.setContentView(itemView);

			viewHolder =new ViewHolder();
			viewHolder.name =(TextView)view.findViewById(R.id.name);
			viewHolder.depart_name = (TextView)view.findViewById(R.id.depart_name);
			viewHolder.headImg = (ImageView)view.findViewById(R.id.head_img);
			viewHolder.telImg = (ImageView)view.findViewById(R.id.tel_img);
			viewHolder.email = (TextView)view.findViewById(R.id.email_name);
			viewHolder.sliderHolder = (ViewGroup)view.findViewById(R.id.holder);
			viewHolder.sliderTxt = (TextView)view.findViewById(R.id.slider);
			viewHolder.topHolder = (ViewGroup)view.findViewById(R.id.top_holder);
			viewHolder.topTxt = (TextView)view.findViewById(R.id.top_slider);
			viewHolder.frontHolder = (ViewGroup)view.findViewById(R.id.front_holder);
			viewHolder.frontTxt = (TextView)view.findViewById(R.id.front_slider);
			viewHolder.locationImg = (ImageView)view.findViewById(R.id.location_img);
			viewHolder.usualImg  = (ImageView)view.findViewById(R.id.usual_img);
			view.setOnSlideListener(sliderListener);
			view.setTag(viewHolder);
			slideView = view;
		}else{
			viewHolder =  (ViewHolder)slideView.getTag();
		}
		final SearchPersonItem item = (SearchPersonItem)getItem(position);
		final	String   telNum =  item.getTelNumber();
		final	String   ssn =  item.getEmployID();
		final	String   name =  item.getPersonName();
		String isPosition = item.getIsPosition();
		final int delPosition = position;
		final int bContact =  item.isMyContact();
		delete = item.getDelete();
		try {
			viewHolder.email.setText(item.getEmail().split("@")[0]);
		} catch (Exception e) {
			viewHolder.email.setText(item.getEmail());
		}
		viewHolder.name.setText(item.getPersonName());
		viewHolder.depart_name.setText(item.getDepartName());	
		// The call icon is active only when the number is neither empty nor the literal text
		// "null". Otherwise tapping shows a no-permission toast.
		if(!telNum.equals("null")&& !telNum.equals("")){		
			Picasso.with(mContext)
			 .load(R.mipmap.map_phone)
			 .config(Bitmap.Config.RGB_565)
			  .into(viewHolder.telImg);
			 viewHolder.telImg.setVisibility(View.VISIBLE);
			 viewHolder.telImg.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				 	
					 if(!telNum.equals(""))
					 if(!telNum.equals("null")){
						 CommonUtils.simaEvent("voice_call");
					 Activity aty = AppManager.create().topActivity();
					 // Calling yourself is refused when the row's employee ID equals the ID stored
					 // for the signed-in user. A call also needs a live EMClient connection.
					 if(ssn.equals(CommonUtils.getShareNumId(aty))){
						 ToastUtils.show(aty, "不能和自己通话");
						 return;
					 }else if (!EMClient.getInstance().isConnected())
					  	Toast.makeText(aty, aty.getResources().getString(R.string.not_connect_to_server), Toast.LENGTH_SHORT).show();
					 else{
						 // Opens the voice call screen as an outgoing call, passing the employee
						 // ID as the chat username and the display name.
						 aty.startActivity(new Intent(aty, com.easemob.chatuidemo.activity.VoiceCallActivity.class)
						 .putExtra("username", ssn)
						 .putExtra("isComingCall", false).putExtra("toChatUserNickName", name).putExtra("searchPerson", true));
					 }
				 }
				 }
			 });
		 }else{
			 viewHolder.telImg.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				 	 ToastUtils.show(MerpApplication.getContext(),name + "无聊天权限");
				 }
			 });
			 Picasso.with(mContext)
					 .load(R.mipmap.map_no_phone)
					 .config(Bitmap.Config.RGB_565)
					 .into(viewHolder.telImg);
		 }
		// A non-empty isPosition means a location exists. Tapping then opens the position page for
		// this employee, or shows a not-found toast when it is empty.
		if(!isPosition.equals("")){
			Picasso.with(mContext)
					 .load(R.mipmap.map_location)
					 .config(Bitmap.Config.RGB_565)
					 .into(viewHolder.locationImg);
			 viewHolder.locationImg.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 if(!ssn.equals("")){
						 if(!ssn.equals("null")){
						  	// The ssn and name are URI-encoded before they go into the query, and
						  	// the whole URL then passes through ConfigHelper.convertUrl.
						  	String Url = ConfigHelper.convertUrl("https://proxy.example/erp.example/my_m7/app/index.php/r/biz/json/se-position?ssn="+Uri.encode(ssn) + "&name="+Uri.encode(name)  + "&landscape=true");
							 // message 30 opens the location page
							 ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM,Url).sendToTarget();				 }
					 }				 
				 }
			 });
         }else{
			 viewHolder.locationImg.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 ToastUtils.show(MerpApplication.getContext(), "未找到" + name + "的位置");
				 }
             });
			 Picasso.with(mContext)
					 .load(R.mipmap.map_no_location)
					 .config(Bitmap.Config.RGB_565)
					 .into(viewHolder.locationImg);
		} 
	 // The item remembers the row that now shows it. shrink() closes any swipe left open on a
	 // recycled view so a reused row does not appear pre-opened.
	 item.setSlideView(slideView);
	 item.getSlideView().shrink();
	 // The final copy lets the click listeners below scroll this exact row closed.
	 final SlideView view = slideView;
	 // TYPE_RECENT shows only the front button. bContact == 1 shows the added state, and any other
	 // value offers to set the person as usual.
	 if(this.operateType == SearchPersonAdapter.TYPE_RECENT){
			slideView.setWidth(1);
			if(bContact == 1){
				viewHolder.frontTxt.setText("已添加");
				viewHolder.frontHolder.setBackgroundResource(R.drawable.add_holder_bg);
			}else{
				viewHolder.frontTxt.setText("设为常用");
				viewHolder.frontHolder.setBackgroundResource(R.drawable.usual_person_bg);
			}
		    viewHolder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
		    viewHolder.sliderHolder.setVisibility(View.GONE);
		    viewHolder.topHolder.setVisibility(View.GONE);
		    viewHolder.frontHolder.setVisibility(View.VISIBLE);	
		}else if(this.operateType == SearchPersonAdapter.TYPE_USUAL){
			slideView.setWidth(1);	
				// TYPE_USUAL: a null flag shows the plain remove button. A flag of "1" means the
				// first tap already happened, so the row records updatePosition, scrolls open and
				// shows the confirm text.
				if(delete == null){
					viewHolder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
					viewHolder.sliderTxt.setText("移出");
					viewHolder.frontHolder.setVisibility(View.GONE);
					viewHolder.topHolder.setVisibility(View.GONE);
					viewHolder.sliderHolder.setVisibility(View.VISIBLE);
				}else if(delete.equals("1")){
					updatePosition = delPosition;
					slideView.smoothScrollDel();	
				    viewHolder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
					viewHolder.sliderTxt.setText("确认移出");	
					viewHolder.frontHolder.setVisibility(View.GONE);
					viewHolder.topHolder.setVisibility(View.GONE);
					viewHolder.sliderHolder.setVisibility(View.VISIBLE);
				}
		}else if(this.operateType == SearchPersonAdapter.TYPE_SEARCH){
			// TYPE_SEARCH: existing contacts (bContact == 1) get the usual badge and a remove
			// button, and others get a set-as-usual front button with the badge hidden.
			slideView.setWidth(1);
		    if(bContact == 1){
	    		Picasso.with(mContext)
	    		.load(R.mipmap.person_usual)
	    		.config(Bitmap.Config.RGB_565)
	    		  .into(viewHolder.usualImg);
				viewHolder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
				viewHolder.sliderTxt.setText("移出");	
				viewHolder.usualImg.setVisibility(View.VISIBLE);
				viewHolder.frontHolder.setVisibility(View.GONE);
				viewHolder.topHolder.setVisibility(View.GONE);
				viewHolder.sliderHolder.setVisibility(View.VISIBLE);
			}else{
				viewHolder.frontTxt.setText("设为常用");
				viewHolder.frontHolder.setBackgroundResource(R.drawable.usual_person_bg);
				viewHolder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
				viewHolder.usualImg.setVisibility(View.INVISIBLE);
				viewHolder.sliderHolder.setVisibility(View.GONE);
				viewHolder.topHolder.setVisibility(View.GONE);
				viewHolder.frontHolder.setVisibility(View.VISIBLE);	
			}	
	    }else{
			 viewHolder.sliderHolder.setVisibility(View.GONE);
			 viewHolder.frontHolder.setVisibility(View.GONE);
			 viewHolder.topHolder.setVisibility(View.GONE);
			 // Any other operateType hides all three button holders.
			 slideView.setWidth(0);
	     }
	     // The click is dispatched on operateType. TYPE_RECENT removes at once, TYPE_USUAL uses
	     // the two-tap confirm, and TYPE_SEARCH adds or removes according to bContact captured at
	     // bind time.
	     viewHolder.sliderHolder.setOnClickListener(new View.OnClickListener() {	
		 @Override
		public void onClick(View v) {
		  if(operateType == SearchPersonAdapter.TYPE_RECENT)
	        {
			  clickListener.onRemoveListener(ssn,delPosition);
	        }else if(operateType == SearchPersonAdapter.TYPE_USUAL)
	        {
	    		// The item is re-read at click time because its delete flag may have been cleared
	    		// by a touch or a scroll since the row was bound.
	    		SearchPersonItem pitem = (SearchPersonItem)getItem(delPosition);
	    		delete = pitem.getDelete();
				// Second tap: clear the mark, close the row and report removal. First tap: set "1"
				// and redraw, so getView rebinds the row into its confirm state.
				if(delete != null){
					pitem.setDelete(null);
					view.smoothScrollTo(0, 0);
					clickListener.onRemoveListener(ssn,delPosition);
				}else{
					pitem.setDelete("1");
					notifyDataSetChanged();
				}
	        }else if(operateType == SearchPersonAdapter.TYPE_SEARCH)
	        {
	        	if(bContact !=  1)
	        	 clickListener.onAddListener(ssn,delPosition);
	        	else
	        	 clickListener.onRemoveListener(ssn,delPosition);
	        }
		}
	  });
	 // Always closes the row, and reports an add only when the person is not yet a contact
	 // (bContact != 1). So in TYPE_RECENT an already-added row just closes.
	 viewHolder.frontHolder.setOnClickListener(new View.OnClickListener() {
		 @Override
		public void onClick(View v) {
			 view.smoothScrollTo(0, 0);
			 if(bContact !=  1)
			 clickListener.onAddListener(ssn,delPosition);
		}
	 });
	final 	ImageView headImg = viewHolder.headImg;
	headImg.setTag(position + "");	
	if(headImg.getTag().equals(position + "")) {
		// Loads the avatar resized to 70×70 and cropped round by CircleTranformHelp, with the
		// default avatar shown while loading and on error.
		Picasso.with(mContext)
				.load(item.getImgUrl())
				.resize(70, 70)
				.placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar)
				.transform(new CircleTranformHelp()).into(viewHolder.headImg);	
	   }
	return slideView;
  }
   /**
    * Callbacks receive the employee ID and the row position. The adapter itself does not change
    * its list when they fire.
    */
   public interface onClickSliderListen{
	void onAddListener(String sSsn,int position);
	void onRemoveListener(String sSsn,int position);
  }
@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
	 Picasso picasso = Picasso.with(mContext);
     // IDLE and TOUCH_SCROLL resume requests tagged with mContext, and any other state (a fling)
     // pauses them, so image loading waits while the list flings.
     switch (scrollState) {
         case OnScrollListener.SCROLL_STATE_IDLE:
         case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
             picasso.resumeTag(mContext);
             break;
         default:
             picasso.pauseTag(mContext);
             break;
     }

}
@Override
public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
	// Clears a pending removal mark when the list scrolls. The size check covers updatePosition
	// going past the end after rows were removed. No redraw happens here, so the next slider tap
	// on that row reads null and takes the first-tap path.
	if(mListData != null && updatePosition < mListData.size() && mListData.get(updatePosition).getDelete() != null){
	     mListData.get(updatePosition).setDelete(null);
	}
}

/**
 * Caches the child views of each row so a recycled row skips findViewById. topHolder is hidden in
 * every mode.
 */
private static class ViewHolder{
	TextView email;
	TextView name;
	TextView depart_name;
	ImageView headImg;
	ImageView telImg;
	ImageView locationImg;
	ImageView usualImg;
	ViewGroup sliderHolder;
	TextView sliderTxt;
	ViewGroup topHolder;
	TextView topTxt;
	ViewGroup frontHolder;
	TextView frontTxt;
}
}
