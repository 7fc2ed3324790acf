/*
 * Supplies grid cells for a list of HomeInfo items, each showing a name, a Picasso-loaded icon
 * and, depending on MoreActivity's static Modify flag, an add control or a "new" tip. In modify
 * mode, an item whose id is already in MoreActivity's user list shows the added icon. Otherwise,
 * tapping its add area marks it added, appends it to that list and hands it to
 * MoreActivity.addMyFromAdminOffice through setRemove, before remove refreshes the grid. The
 * context must be a MoreActivity for that cast to succeed.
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

public class AdministrationAdapter extends BaseAdapter {
    /**
     * The backing list is public and replaced by setListDate; a null list counts as zero items.
     */
    public ArrayList<HomeInfo> channelList;
    private Context context;
    boolean isVisible = true;
    /**
     * -1 means no pending removal; setRemove sets it and remove resets it.
     */
    public int remove_position = -1;
    private boolean isUser = false;
    /**
     * These view fields are overwritten on every getView call, so they refer only to the most
     * recently built cell.
     */
    private RelativeLayout rl_add;
    private ImageView item_img;
    private TextView  item_text;
    private TextView item_new;
    private ImageView choose_img;

    public AdministrationAdapter(Context context, ArrayList<HomeInfo> channelList, boolean isUser) {
        this.context = context;
        this.channelList = channelList;
        this.isUser = isUser;
    }
    @Override
    public int getCount() {
        return channelList == null ? 0 : channelList.size();
    }

    @Override
    public HomeInfo getItem(int position) {
        // Returns null for a null or empty list; otherwise the position must be in range.
        if(null != channelList && channelList.size() != 0){
            return channelList.get(position);
        }else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call and convertView is not reused, so no view state
        // carries over between rows.
        convertView = LayoutInflater.from(context).inflate(R.layout.layout_gridview,null);
        rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);
        item_text = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
        item_new = (TextView) convertView.findViewById(R.id.tip_item);
        item_img = (ImageView) convertView.findViewById(R.id.new_item);
        choose_img = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
        final HomeInfo info = getItem(position);
        item_text.setText(info.getName());

        if (MoreActivity.Modify) {
            boolean isChecked = checkSelState(info.getId());
            if (isChecked) {
                item_img.setBackgroundResource(R.mipmap.app_icon_added);
            } else {
                rl_add.setVisibility(View.VISIBLE);
                item_img.setBackgroundResource(R.mipmap.app_icon_add);
                // Final local copy: by the time the click happens, the item_img field may point at
                // a later cell, so the listener must hold this cell's image.
                final ImageView addImg = item_img;
                rl_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        addImg.setBackgroundResource(R.mipmap.app_icon_added);
                        // Order matters: add to the user list, pass the item and position to
                        // MoreActivity, then clear remove_position and refresh so this cell
                        // redraws as added.
                        MoreActivity.addmUserList(info);
                        setRemove(position);
                        remove();
                    }
                });
            }
        }else {
            rl_add.setVisibility(View.INVISIBLE);
        }
        // The new tip appears only outside modify mode, and only when isNew is exactly 1.
        if (info.getIsNew() == 1 && !MoreActivity.Modify) {
            item_new.setBackgroundResource(R.mipmap.home_new_tip);
            item_new.setVisibility(View.VISIBLE);
        }else {
            item_new.setVisibility(View.INVISIBLE);
        }

        // The placeholder and error image are the same drawable, so a failed icon looks the same
        // as one still loading.
        Picasso.with(context)
                .load(info.getImg_ur())
                .placeholder(R.mipmap.lt_sidebar_menu_center)
                .error(R.mipmap.lt_sidebar_menu_center)
                .into(choose_img);
        return convertView;
    }

    /**
     * Scans MoreActivity's user list linearly by id equality and stops at the first match; each
     * entry's id must be non-null.
     */
    private boolean checkSelState(String Id) {
        boolean isChecked = false;
        for (int i = 0; i < MoreActivity.getmUserList().size(); i++) {
            if (MoreActivity.getmUserList().get(i).getId().equals(Id)) {
                isChecked = true;
                break;
            }
        }
        return isChecked;
    }

    public ArrayList<HomeInfo> getChannnelLst() {
        return channelList;
    }

    /**
     * Appends and refreshes immediately, unlike setListDate.
     */
    public void addItem(HomeInfo homeInfo) {
        channelList.add(homeInfo);
        notifyDataSetChanged();
    }
    /**
     * Requires the context to be a MoreActivity and the position to be within channelList.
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
     * Replaces the list without notifying; callers must refresh the adapter themselves.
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
