/*
 * Turns a list of HomeInfo entries into grid cells, inflating layout_gridview per entry to show
 * the name, a Picasso-loaded image and either a new tip or an add control. The static
 * MoreActivity.Modify flag selects the mode, and membership of the entry's id in MoreActivity's
 * user list marks it as added. The add control's click passes the entry to
 * MoreActivity.addmUserList and the hosting activity's addMyFromAdminOffice, then redraws the
 * grid.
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

public class OtherAdapter4 extends BaseAdapter {

    boolean isVisible = true;

    public ArrayList<HomeInfo> channelList;

    /**
     * Pending position from setRemove, or -1 for none; remove() restores -1 immediately after.
     */
    public int remove_position = -1;


    /**
     * Cast to MoreActivity in setRemove, so a different Context throws ClassCastException there.
     */
    private Context context;
    private boolean isUser = false;

    /**
     * Hold the last bound cell's views; overwritten on every getView call.
     */
    private RelativeLayout rl_add;
    private TextView item_text,item_new;
    private ImageView item_img,choose_img;
    public OtherAdapter4(Context context, ArrayList<HomeInfo> channelList, boolean isUser) {
        this.context = context;
        this.channelList = channelList;

        this.isUser = isUser;
    }

    @Override
    public int getCount() {
        // Null list means no cells.
        return (channelList == null) ? 0 : channelList.size();
    }

    @Override
    public HomeInfo getItem(int position) {
        // Null for a null or empty list; on a non-empty list a bad index throws
        // IndexOutOfBoundsException.
        if (channelList != null && channelList.size() != 0) {
            return channelList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and shift along with the entries.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell per call, ignoring convertView, so recycled views carry nothing over.
        convertView = LayoutInflater.from(context).inflate(R.layout.layout_gridview, null);
        rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add);
        item_text = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
        item_new = (TextView) convertView.findViewById(R.id.tip_item);
        item_img = (ImageView) convertView.findViewById(R.id.new_item);
        choose_img = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
        final HomeInfo info = getItem(position);
        item_text.setText(info.getName());
        if (MoreActivity.Modify){
            // Already added: show the added icon and skip the handler.
            if (checkSelState(info.getId())){
                item_img.setBackgroundResource(R.mipmap.app_icon_added);
            }else {
                rl_add.setVisibility(View.VISIBLE);
                item_img.setBackgroundResource(R.mipmap.app_icon_add);
                // remove() refreshes only after addmUserList has run, so checkSelState on redraw
                // sees that call's effect.
                rl_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item_img.setBackgroundResource(R.mipmap.app_icon_added);
                        MoreActivity.addmUserList(info);
                        setRemove(position);
                        remove();
                    }
                });
            }
        }else {
            rl_add.setVisibility(View.INVISIBLE);
        }
        // Visible only with getIsNew() == 1 and modify mode off.
        if (info.getIsNew() == 1 && !MoreActivity.Modify){
            item_new.setBackgroundResource(R.mipmap.home_new_tip);
            item_new.setVisibility(View.VISIBLE);
        }else {
            item_new.setVisibility(View.INVISIBLE);
        }
        // The menu icon covers both loading and failure.
        Picasso.with(context).load(info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center).error(R.mipmap.lt_sidebar_menu_center).into(choose_img);
        return convertView;
    }
    /**
     * Scans MoreActivity's user list, matching ids with equals; ids "m","n" with Id "z" check both
     * and return false, while Id "m" returns true at index 0.
     */
    private boolean checkSelState(String Id){
        boolean state = false;
        for (int i = 0;i<MoreActivity.getmUserList().size();i++){
            if (MoreActivity.getmUserList().get(i).getId().equals(Id)){
                state = true;
                break;
            }
        }
        return state;
    }

    public ArrayList<HomeInfo> getChannnelLst() {
        return channelList;
    }

    /**
     * List must not be null; adds at the end and redraws.
     */
    public void addItem(HomeInfo homeInfo) {
        channelList.add(homeInfo);
        notifyDataSetChanged();
    }

    /**
     * Keeps the position, then reports the entry at it and the position to the hosting activity.
     */
    public void setRemove(int position) {
        remove_position = position;
        ((MoreActivity) context).addMyFromAdminOffice(channelList.get(position),position);
    }

    /**
     * Clears the pending position and refreshes; the item itself stays in channelList.
     */
    public void remove() {
        remove_position = -1;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list without redrawing; follow with notifyDataSetChanged.
     */
    public void setListDate(ArrayList<HomeInfo> list) {
        channelList = list;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

}
