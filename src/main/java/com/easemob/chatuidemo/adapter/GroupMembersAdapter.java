/*
 * Lists group members in an ArrayAdapter and wraps each row in a SlideView. When the current user
 * is the owner, the rows of other members get a remove action. userList is the list the adapter
 * displays, and copyUserList is a full snapshot that filtering searches. MyFilter writes its
 * matches back into userList and sets notiyfyByFilter around notifyDataSetChanged so the snapshot
 * is not replaced by the filtered subset. Any other notifyDataSetChanged call copies userList into
 * the snapshot, so member changes should be made to userList and then notified while no filter is
 * applied.
 */
package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.sina.merp.R;
import com.sina.merp.data.AtGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.sub_activity.GroupMembersSearchActivity;
import com.sina.merp.view.widget.common.SlideView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersAdapter extends ArrayAdapter<AtGroupItem> {

	private static final String TAG = "ContactAdapter";
	private LayoutInflater layoutInflater;
	private Context context;
	private int res;
	/**
	 * The same list object is passed to super, so the clear and addAll in publishResults change
	 * what the adapter shows.
	 */
	List<AtGroupItem> userList;
	List<String> list;
	/**
	 * Full member snapshot; MyFilter reads it and notifyDataSetChanged refreshes it.
	 */
	List<AtGroupItem> copyUserList;
	private LayoutInflater mInflater;

	private MyFilter myFilter;
	/**
	 * True only during the notifyDataSetChanged call made from publishResults.
	 */
	private boolean notiyfyByFilter;
	private String exitingMembers;
	/**
	 * Compared with each member's employee id for the badge and with the current user's id for the
	 * remove action.
	 */
	private String owner;
	private SlideView.OnSlideListener sliderListener;
	private onClickSliderListen clickListener;
	
	
	public void setExitingMembers(String list)
	{
		exitingMembers=list;
	}

	public GroupMembersAdapter(Context context, int resource, List<AtGroupItem> objects,String owner,final SlideView.OnSlideListener sliderListener,onClickSliderListen clickListener) {
		super(context, resource, objects);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.res = resource;
		this.userList = objects;
		this.owner=owner;
		
		this.sliderListener=sliderListener;
		this.clickListener=clickListener;


		copyUserList = new ArrayList<AtGroupItem>();
		

		// The snapshot starts as a copy of the initial members.
		copyUserList.addAll(objects);

		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SlideView slideView=(SlideView)convertView;
		ViewHolder holder;
		// A new row inflates the layout inside a SlideView, looks up every view once, and stores
		// the holder in the view's tag. Recycled rows read the holder back from the tag.
		if (slideView==null) {
			View itemView = layoutInflater.inflate(res, null);
			slideView=new SlideView(context);
			slideView.setContentView(itemView);
			holder = new ViewHolder();
			holder.avatar = (ImageView) slideView.findViewById(R.id.head_img);
			holder.nameTextview = (TextView) slideView.findViewById(R.id.employ_info);

			holder.deptTxtView=(TextView)slideView.findViewById(R.id.depart_name);
			holder.emailTxtView=(TextView)slideView.findViewById(R.id.email_name);
			holder.badge_owner=(ImageView)slideView.findViewById(R.id.badge_owner);
			holder.sliderHolder = (ViewGroup) slideView.findViewById(R.id.holder);
			holder.sliderTxt = (TextView) slideView.findViewById(R.id.slider);
			holder.topHolder = (ViewGroup) slideView.findViewById(R.id.top_holder);
			holder.topTxt = (TextView) slideView.findViewById(R.id.top_slider);
			holder.frontHolder = (ViewGroup) slideView.findViewById(R.id.front_holder);
			holder.frontTxt = (TextView) slideView.findViewById(R.id.front_slider);
			slideView.setOnSlideListener(sliderListener);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		final SlideView view=slideView;
		final AtGroupItem user = this.getItem(position);
		if (user == null) {
			Log.d(TAG, "" + position);
		}

		final String username = user.getEmployName();
		String header = user.getImgUrl(); 

		final String dept=user.getEmployDept();
		final String ssn=user.getEmployId();



		{
			try
			{
				// The badge shows only on the row whose employee id equals owner. Any exception,
				// such as a null id, is swallowed.
				if(ssn.equals(owner)){
					holder.badge_owner.setVisibility(View.VISIBLE);
				}else{
					holder.badge_owner.setVisibility(View.GONE);
				}
			}catch(Exception ee)
			{}
		}

		if((user.getEmail())!=null)
		{
			try
			{
				// Only the part before '@' is shown, e.g. "abc@def" → "abc". A null email clears
				// the text.
				String email =user.getEmail();
				String[] strs=email.split("@");

				// An email without '@' is shown whole.
				holder.emailTxtView.setText(strs[0]);
			}catch(Exception ee)
			{
				holder.emailTxtView.setText("无");
			}
		}
		else
		{
			holder.emailTxtView.setText("");
		}


		holder.nameTextview.setText(username);
		holder.deptTxtView.setText(dept);
		// The avatar URL is loaded with a circular transform.
		Picasso.with(getContext()).load(header).transform(new CircleTranformHelp()) .into(holder.avatar);

		if (holder.unreadMsgView != null) {
			holder.unreadMsgView.setVisibility(View.INVISIBLE);
		}

		// The item keeps the row's current SlideView, and shrink closes a slide that may have been
		// left open on a recycled row.
		user.setSlideView(slideView);
		user.getSlideView().shrink();
		
		// Only the group owner may remove other members
		if(EMClient.getInstance().getCurrentUser().equals(owner)&&(!(EMClient.getInstance().getCurrentUser().equals(ssn))))
		{
			slideView.setWidth(1);
			holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
			holder.sliderTxt.setText("移出");
			holder.sliderHolder.setVisibility(View.VISIBLE);
			holder.frontHolder.setVisibility(View.GONE);
			holder.topHolder.setVisibility(View.GONE);
			
			holder.sliderHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row scrolls back to its closed position before the member's id, name and
					// position are reported to clickListener.
					view.smoothScrollTo(0, 0);
					clickListener.onRemoveListener(ssn, username,position);
				}
			});
			
		}
			else
		{
			
			// Rows of the owner and of all members, when viewed by a non-owner, hide every slide
			// action.
			slideView.setWidth(0);
			holder.sliderHolder.setVisibility(View.GONE);
			holder.frontHolder.setVisibility(View.GONE);
			holder.topHolder.setVisibility(View.GONE);
		    
		}
		return slideView;
	}

	 
	@Override
	public AtGroupItem getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Filter getFilter(){
		// Created once and kept; its list is used only for the size log.
		if(myFilter==null){
			myFilter=new MyFilter(userList);
		}
		return myFilter;
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Without this flag, a filter showing 2 of 10 members would shrink the snapshot to those
		// 2, and clearing the query could not bring back the other 8.
		if(!notiyfyByFilter){
			copyUserList.clear();
			copyUserList.addAll(userList);
		}
	}

	private static class ViewHolder {
		ImageView avatar;

		TextView unreadMsgView;
		TextView nameTextview;

		TextView deptTxtView;
		TextView emailTxtView;
		ImageView badge_owner;
		ViewGroup sliderHolder;
		TextView sliderTxt;
		ViewGroup topHolder;
		TextView topTxt;
		ViewGroup frontHolder;
		TextView frontTxt;
	}

	private class MyFilter extends Filter {
		List<AtGroupItem> mOriginalList = null;

		public MyFilter(List<AtGroupItem> myList) {
			this.mOriginalList = myList;
		}

		@Override
		protected synchronized FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mOriginalList == null) {
				mOriginalList = new ArrayList<AtGroupItem>();
			}
			EMLog.d(TAG, "contacts original size: " + mOriginalList.size());
			EMLog.d(TAG, "contacts copy size: " + copyUserList.size());

			// An empty query returns the snapshot object itself, and publishResults copies it into
			// userList.
			if (prefix == null || prefix.length() == 0) {
				results.values = copyUserList;
				results.count = copyUserList.size();
			} else {
				String prefixString = prefix.toString();
				final int count = copyUserList.size();
				final ArrayList<AtGroupItem> newValues = new ArrayList<AtGroupItem>();

				for (int i = 0; i < count; i++) {
					final AtGroupItem user = copyUserList.get(i);
					final String username = user.getEmployName();
					final String value = user.getEmail();

					// A member matches when the query is a case-sensitive substring of the name or
					// of the email.
					if (username.contains(prefixString)||(value != null && value.contains(prefixString))) {
						newValues.add(user);
					}else {
						final String[] words = username.split(" ");
						final int wordCount = words.length;

						for (int k = 0; k < wordCount; k++) {
							if (words[k].contains(prefixString)) {
								newValues.add(user);
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			EMLog.d(TAG, "contacts filter results size: " + results.count);
			return results;
		}

		@Override
		protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
			// results.values is never userList itself, so clearing userList first does not empty
			// the results being copied.
			userList.clear();
			userList.addAll((List<AtGroupItem>) results.values);
			EMLog.d(TAG, "publish contacts filter results size: " + results.count);
			if (results.count > 0) {
				GroupMembersSearchActivity.noResult(false);
				notiyfyByFilter = true;
				notifyDataSetChanged();
				notiyfyByFilter = false;
			} else {
				GroupMembersSearchActivity.noResult(true);
				// This does not pass through the overridden notifyDataSetChanged, so the snapshot
				// stays intact when nothing matches.
				notifyDataSetInvalidated();
			}
		}

	}
	/**
	 * Implemented by the screen that removes a member after its remove action is tapped.
	 */
	public interface onClickSliderListen
	{
		public void onRemoveListener(String ssn,String name,int position);
	}


}
