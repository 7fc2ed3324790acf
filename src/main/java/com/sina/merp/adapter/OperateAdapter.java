/*
 * Grid adapter for the catalog tiles that a user can add to their own list on MoreActivity. Each
 * getView inflates a fresh tile and keeps its child views in instance fields. In edit mode
 * (MoreActivity.Modify), a tile whose id is already in MoreActivity's static user list gets the
 * added mark. Any other tile shows an add button. A click on that button adds the tile to the user
 * list and then calls setRemove and remove. setRemove records the position and hands the tile to
 * the hosting MoreActivity, and remove clears the mark and refreshes the grid.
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

public class OperateAdapter extends BaseAdapter {

    /**
     * Overwritten on every getView call, so these fields point at the views of the most recently
     * built tile.
     */
    private TextView item_text;
    private ImageView item_img;
    private TextView item_new;
    private RelativeLayout rl_add;
    private ImageView choose_img;
    /**
     * When false, the last tile's text is blanked and marked selected.
     */
    boolean isVisible = true;
    /**
     * -1 means no tile; otherwise the text of the tile at this position is blanked until remove
     * runs.
     */
    public int remove_position = -1;
    /**
     * When true, the text of the first two tiles is disabled.
     */
    private boolean isUser = false;
    public ArrayList<HomeInfo> channelList;
    private Context context;

    public OperateAdapter(Context context, ArrayList<HomeInfo> channelList, boolean isUser) {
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
        // A null or empty list gives null, and any other position goes straight to the list
        // without a bounds check.
        if (channelList != null && channelList.size() != 0) {
            return channelList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call builds a new tile view.
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_gridview, null);

        rl_add = (RelativeLayout) view.findViewById(R.id.rl_add);

        item_text = (TextView) view.findViewById(R.id.txt_select_grid_chooseImage);
        item_img = (ImageView) view.findViewById(R.id.new_item);
        item_new = (TextView) view.findViewById(R.id.tip_item);
        choose_img = (ImageView) view.findViewById(R.id.image_select_grid_chooseImage);

        final HomeInfo info = getItem(position);
        item_text.setText(info.getName());

        if (MoreActivity.Modify) {
            // Tiles already in the user list only get the added mark; the add button stays in the
            // layout's default state and gets no listener.
            if(checkSelState(info.getId())) {
                item_img.setBackgroundResource(R.mipmap.app_icon_added);
            }else{
                rl_add.setVisibility(View.VISIBLE);
                item_img.setBackgroundResource(R.mipmap.app_icon_add);
                rl_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item_img.setBackgroundResource(R.mipmap.app_icon_added);
                        MoreActivity.addmUserList(info);
                        setRemove(position);
                        remove();
                    }
                });
            }
        } else {
            rl_add.setVisibility(View.INVISIBLE);
        }

        Picasso.with(context).load(info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center)
                .error(R.mipmap.lt_sidebar_menu_center).into(choose_img);

        if (info.getIsNew() == 1 && !MoreActivity.Modify) {
            item_new.setBackgroundResource(R.mipmap.home_new_tip);
            item_new.setVisibility(View.VISIBLE);
        } else {
            item_new.setVisibility(View.INVISIBLE);
        }

        // Positions 0 and 1 are the ones locked when isUser is set.
        if (isUser && (position == 0 || position == 1)) {
            item_text.setEnabled(false);
        }
        // Applies only to the last position, for example position 9 in a 10-tile list.
        if (!isVisible && (position == channelList.size() - 1)) {
            item_text.setText("");
            item_text.setSelected(true);
            item_text.setEnabled(true);
        }
        if (remove_position == position) {
            item_text.setText("");
        }
        return view;
    }

    private boolean checkSelState(String Id){
        // Scans the static user list by id with equals and returns true at the first match; an
        // empty list returns false.
        for(int i=0; i<MoreActivity.getmUserList().size(); i++){
            if(MoreActivity.getmUserList().get(i).getId().equals(Id)){
                return true;
            }
        }
        return false;
    }

    public ArrayList<HomeInfo> getChannnelLst() {
        return channelList;
    }

    public void addItem(HomeInfo homeInfo) {
        // Appends to the backing list and refreshes the grid straight away.
        channelList.add(homeInfo);

        notifyDataSetChanged();
    }

    public void setRemove(int position) {
        remove_position = position;
        // The cast requires the adapter's context to be a MoreActivity.
        MoreActivity mmore = (MoreActivity) context;
        mmore.addMyFromAdminOffice(channelList.get(position), position);
    }

    public void remove() {
        // Resetting to -1 and notifying means the blank text only lasts between setRemove and this
        // call.
        remove_position = -1;
        notifyDataSetChanged();
    }

    public void setListDate(ArrayList<HomeInfo> list) {
        // Replaces the list by reference without notifying, so the caller must refresh.
        channelList = list;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }
}
