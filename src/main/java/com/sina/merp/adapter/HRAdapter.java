/*
 * Supplies grid cells for a list of HomeInfo entries, each showing a name, an icon loaded by
 * Picasso and a "new" badge. While MoreActivity.Modify is set, entries whose id is already in
 * MoreActivity's user list show the added icon. The other entries show an add control whose click
 * passes the entry to MoreActivity and redraws the grid. The context must be a MoreActivity,
 * because setRemove casts it. The list is held by reference, and only addItem redraws by itself,
 * so callers of setListDate or direct changes to channelList must call notifyDataSetChanged.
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

public class HRAdapter extends BaseAdapter {

    private Context context;
    private TextView item_text;
    private TextView item_new;
    private ImageView item_img;
    private ImageView choose_img;
    public ArrayList<HomeInfo> channelList;
    private RelativeLayout rl_add;
    boolean isVisible = true;
    /**
     * Position whose label is blanked on the next bind, or -1 for none; setRemove sets it and
     * remove resets it.
     */
    public int remove_position = -1;
    private boolean isUser = false;

    public HRAdapter(Context paramContext, ArrayList<HomeInfo> paramArrayList, boolean paramBoolean) {
        this.context = paramContext;
        this.channelList = paramArrayList;
        this.isUser = paramBoolean;
    }


    public int getCount() {
        return channelList == null ? 0 : channelList.size();
    }


    public HomeInfo getItem(int position) {
        // Null only for an empty or null list; an index outside a non-empty list throws from
        // ArrayList.get.
        return (channelList == null) || (channelList.size() == 0) ? null : channelList.get(position);
    }


    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is ignored, so no state such as a
        // click listener carries over from a recycled view.
        View viewGroup = LayoutInflater.from(this.context).inflate(R.layout.layout_gridview,
                null);
        rl_add = (RelativeLayout) viewGroup.findViewById(R.id.rl_add);
        item_text = ((TextView) viewGroup.findViewById(R.id.txt_select_grid_chooseImage));
        item_new = ((TextView) viewGroup.findViewById(R.id.tip_item));
        item_img = ((ImageView) viewGroup.findViewById(R.id.new_item));
        choose_img = ((ImageView) viewGroup.findViewById(R.id.image_select_grid_chooseImage));

        final HomeInfo info = getItem(position);

        item_text.setText(info.getName());
        if (MoreActivity.Modify) {

            if (checkSelState(info.getId())) {
                item_img.setBackgroundResource(R.mipmap.app_icon_added);

            } else {
                rl_add.setVisibility(View.VISIBLE);
                item_img.setBackgroundResource(R.mipmap.app_icon_add);

                rl_add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        item_img.setBackgroundResource(R.mipmap.app_icon_added);
                        MoreActivity.addmUserList(info);
                        // setRemove hands the entry and this position to the activity, then remove
                        // clears the marker and redraws, so the blank label lasts only until that
                        // redraw.
                        setRemove(position);
                        remove();

                    }
                });


            }
        } else
            rl_add.setVisibility(View.INVISIBLE);
        Picasso.with(context).load(info.getImg_ur())
                .placeholder(R.mipmap.lt_sidebar_menu_center)
                .error(R.mipmap.lt_sidebar_menu_center)
                .into(choose_img);
        if (info.getIsNew() == 1 && !MoreActivity.Modify) {
            item_new
                    .setBackgroundResource(R.mipmap.home_new_tip);
            item_new.setVisibility(View.VISIBLE);
        } else {
            item_new.setVisibility(View.INVISIBLE);
        }


        // In the user grid the labels at positions 0 and 1 are disabled.
        if (isUser && (position == 0 || position == 1)) {
            item_text.setEnabled(false);
        }

        // With isVisible false, the last cell shows an empty, selected and enabled label.
        if (!isVisible && position == (channelList.size() - 1)) {
            item_text.setText("");
            item_text.setSelected(true);
            item_text.setEnabled(true);
        }
        if (remove_position == position) {
            item_text.setText("");
        }
        return viewGroup;
    }

    private boolean checkSelState(String Id) {

        boolean blState = false;
        // Linear scan by id equality over the activity's list that stops at the first match, so
        // duplicate ids in that list don't change the result.
        for (int i = 0; i < MoreActivity.getmUserList().size(); i++) {
            if (MoreActivity.getmUserList().get(i).getId().equals(Id)) {
                blState = true;
                break;
            }
        }

        return blState;
    }

    public ArrayList<HomeInfo> getChannnelLst() {
        return channelList;
    }

    public void addItem(HomeInfo channel) {
        channelList.add(channel);
        notifyDataSetChanged();
    }

    public void setRemove(int position) {
        remove_position = position;
        MoreActivity activity = (MoreActivity) context;
        activity.addMyFromAdminOffice(channelList.get(position), position);
    }

    public void remove() {
        remove_position = -1;
        notifyDataSetChanged();
    }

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
