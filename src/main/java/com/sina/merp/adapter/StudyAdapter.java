/*
 * Feeds a grid of HomeInfo entries, inflating one cell per position with a name, an icon loaded
 * through Picasso, a badge and an add target. The add target and the badge depend on the static
 * MoreActivity.Modify flag. In modify mode, an entry not yet in MoreActivity's user list gets a
 * tap target that adds it there and then redraws the grid. isUser, isVisible and remove_position
 * then change the text state of particular cells. The list is held by reference, so later changes
 * show up after notifyDataSetChanged.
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

public class StudyAdapter extends BaseAdapter {
    private Context context; /**上下文引用 */
    private boolean isUser = false;
    boolean isVisible = true; /** 是否可见 */
    public int remove_position = -1; /** 要删除的position */
    /**
     * Shared with the caller and not copied; may be null, in which case getCount reports 0.
     */
    public ArrayList<HomeInfo> channelList;
    /**
     * These four view references belong to the most recently inflated cell, since getView
     * overwrites them on every call.
     */
    private RelativeLayout  rl_add;
    private TextView item_text;
    private TextView item_new;
    private ImageView item_img;
    private ImageView choose_img;

    public StudyAdapter(Context context, ArrayList<HomeInfo> channelList, boolean isUser) {
        this.context = context;
        this.channelList = channelList;
        this.isUser = isUser;// 判断是否为常用区
    }

    @Override
    public int getCount() {
        return (channelList == null) ? 0 : channelList.size();
    }

    @Override
    public HomeInfo getItem(int position) {
        // Returns null for a null or empty list; an out-of-range position on a non-empty list
        // throws from ArrayList.get.
        if (channelList == null || channelList.size() == 0) {
            return null;
        } else {
            return channelList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_gridview, null);
        rl_add = (RelativeLayout ) view.findViewById(R.id.rl_add);
        item_text = (TextView) view.findViewById(R.id.txt_select_grid_chooseImage);
        item_new = (TextView) view.findViewById(R.id.tip_item);
        item_img = (ImageView) view.findViewById(R.id.new_item);
        choose_img = (ImageView) view.findViewById(R.id.image_select_grid_chooseImage);
        final HomeInfo homeInfo = getItem(position);
        item_text.setText(homeInfo.getName());
        // In modify mode, entries already in the user list show the added icon, and the rest show
        // a visible add target.
        if (MoreActivity.Modify) { /** 点击加号后 */
            if (checkSelState(homeInfo.getId())) {
                item_img.setBackgroundResource(R.mipmap.app_icon_added);
            } else {
                rl_add.setVisibility(View.VISIBLE);
                item_img.setBackgroundResource(R.mipmap.app_icon_add);
                // Tapping marks the icon as added and appends the entry to MoreActivity's user
                // list. It then sets remove_position and at once resets it while redrawing, so on
                // redraw checkSelState reports the entry as chosen.
                rl_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            item_img.setBackgroundResource(R.mipmap.app_icon_added);
                            MoreActivity.addmUserList(homeInfo);
                            setRemove(position);
                            remove();
                    }
                });
            }
        } else {
            // Outside modify mode the add target is hidden but still takes up its space.
            rl_add.setVisibility(View.INVISIBLE);
        }
        Picasso.with(context).load(homeInfo.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center)
                .error(R.mipmap.lt_sidebar_menu_center).into(choose_img);
        // The badge shows only when isNew equals 1 and only outside modify mode.
        if (homeInfo.getIsNew() == 1&& !MoreActivity.Modify ) {
            item_new.setBackgroundResource(R.mipmap.home_new_tip);
            item_new.setVisibility(View.VISIBLE);
        } else {
            item_new.setVisibility(View.INVISIBLE);
        }
        // In the frequently used area, the first two cells have their text disabled.
        if (isUser && (position == 0 || position == 1)) {
            item_text.setEnabled(false);
        }

        // When isVisible is false, the last cell is blanked and shown as selected and enabled.
        if (!isVisible && (position == channelList.size() - 1)) {
            item_text.setText("");
            item_text.setSelected(true);
            item_text.setEnabled(true);
        }

        // A cell marked by setRemove shows no text until remove() resets the mark to -1.
        if (remove_position == position) {
            item_text.setText("");
        }
        return view;
    }

    /**
     * Scans MoreActivity's user list in order, comparing ids with equals; returns true on the
     * first match and false for an empty list.
     */
    private boolean checkSelState(String Id) {
        for (int i = 0; i < MoreActivity.getmUserList().size(); i++) {
            if (MoreActivity.getmUserList().get(i).getId().equals(Id)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<HomeInfo> getChannnelLst() {
        return channelList;
    }

    /**
     * Appends to the shared list, which must be non-null, and redraws.
     */
    public void addItem(HomeInfo channel) {
        channelList.add(channel);
        notifyDataSetChanged();
    }

    public void setRemove(int position) {
        remove_position = position;
    }

    /**
     * Clears any removal mark so every cell shows its text again, then redraws.
     */
    public void remove() {
        remove_position = -1;
        notifyDataSetChanged();
    }

    /**
     * Only swaps the list reference without notifying, so the caller must call
     * notifyDataSetChanged to redraw.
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
