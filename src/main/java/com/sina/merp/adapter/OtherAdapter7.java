/*
 * Fills a grid with HomeInfo entries and, in MoreActivity's Modify mode, offers an add area on
 * each entry whose id is not yet in MoreActivity's static user list. The selection state comes
 * from that shared list on every draw. An add tap puts the entry into the user list, passes it and
 * its position to the hosting MoreActivity through setRemove, then calls remove() to redraw.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.MoreActivity;
import com.sina.merp.R;
import com.sina.merp.data.HomeInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OtherAdapter7 extends BaseAdapter
{
	private Context context;
	public ArrayList<HomeInfo> channelList;
	private TextView item_text,item_new;
	private ImageView item_img,choose_img;
	private RelativeLayout rl_add;
	boolean isVisible = true;
	public int remove_position = -1;
	private boolean isUser=false;

	public OtherAdapter7(Context context,ArrayList<HomeInfo> channelList,boolean isUser) {
		this.context = context;
		this.channelList = channelList;
		this.isUser=isUser;
	}

	public int getCount() {

		return (channelList == null) ? 0 : channelList.size();
	}

	/**
	 * A null or empty list yields null; otherwise get(position) is used as is and throws
	 * IndexOutOfBoundsException when position is out of range.
	 */
	public HomeInfo getItem(int position) {
		return ((channelList == null)||(channelList.size()==0)) ? null : channelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.layout_gridview, null);

		rl_add = (RelativeLayout)view.findViewById(R.id.rl_add);
		item_text = (TextView)view.findViewById(R.id.txt_select_grid_chooseImage);
	    item_new = (TextView)view.findViewById(R.id.tip_item);
    	item_img = (ImageView)view.findViewById(R.id.new_item);
		choose_img = (ImageView)view.findViewById(R.id.image_select_grid_chooseImage);
		final HomeInfo info = getItem(position);
		item_text.setText(info.getName());

		if(MoreActivity.Modify)
		{
			// Already-chosen entries get the added icon and no listener, which keeps the same
			// entry from being added twice.
			if(checkSelState(info.getId()))
			    item_img.setBackgroundResource(R.mipmap.app_icon_added);
			else
			{
				rl_add.setVisibility(View.VISIBLE);
				item_img.setBackgroundResource(R.mipmap.app_icon_add);

				rl_add.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						item_img.setBackgroundResource(R.mipmap.app_icon_added);
						// Adding to the user list comes before the redraw in remove(), so the
						// redrawn row passes checkSelState and shows the added icon.
						MoreActivity.addmUserList(info);
						setRemove(position);
						remove();
					}
				});
			}
		}
		else
		{
			rl_add.setVisibility(View.INVISIBLE);
		}


		// The new-entry tip needs getIsNew() equal to 1 and Modify off; in Modify mode it is
		// always hidden.
		if(info.getIsNew() == 1 && !MoreActivity.Modify )
		{
			item_new.setBackgroundResource(R.mipmap.home_new_tip);
			item_new.setVisibility(View.VISIBLE);
		}
		else
		{
			item_new.setVisibility(View.INVISIBLE);
		}

		Picasso.with(context).load(info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center).error(R.mipmap.lt_sidebar_menu_center).into(choose_img);
		return view;
	}

	private boolean checkSelState(String Id)
	{
		for(int j = 0;j<MoreActivity.getmUserList().size();j++)
		{
			if(MoreActivity.getmUserList().get(j).getId().equals(Id))
				return true;

		}

		return false;
	}


	public ArrayList<HomeInfo> getChannnelLst() {
		return channelList;
	}

	public void addItem(HomeInfo homeInfo) {
		channelList.add(homeInfo);
		notifyDataSetChanged();
	}

	/**
	 * Casts the context to MoreActivity, so the adapter only works inside that activity; position
	 * has to index channelList.
	 */
	public void setRemove(int position) {
		remove_position = position;
		((MoreActivity) context).addMyFromAdminOffice(channelList.get(position),position);
	}

	public void remove() {
		remove_position = -1;
		notifyDataSetChanged();
	}

	/**
	 * Does not redraw; call notifyDataSetChanged after swapping in a new list.
	 */
	public void setListDate(ArrayList<HomeInfo> list) {
		channelList = list;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}
}
