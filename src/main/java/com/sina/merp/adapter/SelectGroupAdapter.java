/*
 * Shows SelectGroupItem rows, each with a group name and a round avatar that Picasso loads from
 * the item's image URL. The list is set in the constructor or replaced through setDate.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.data.SelectGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SelectGroupAdapter extends BaseAdapter {
    private ArrayList<SelectGroupItem> mListData;
    private LayoutInflater mInflater;
    private Context mContext;

    public SelectGroupAdapter(Context context, ArrayList<SelectGroupItem> pData) {
        mListData = pData;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Only replaces the reference. The caller must call notifyDataSetChanged afterwards.
     */
    public void setDate(ArrayList<SelectGroupItem> pdata) {
        mListData = pdata;
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public SelectGroupItem getItem(int position) {
        // Returns null rather than throwing for a missing list or an out-of-range position.
        return mListData != null && position >= 0 && position < getCount() ? mListData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // New rows inflate the layout and cache their two child views in the tag, and recycled
        // rows reuse that cache.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_select_group_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.select_group_list_name);
            viewHolder.headImg = (ImageView) convertView.findViewById(R.id.select_group_list_head_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SelectGroupItem item = getItem(position);
        // A null item makes this method return null instead of a row view.
        if (item == null) {
            return null;
        }
        viewHolder.name.setText(item.getGroupName());
        // The avatar is loaded and cropped round by CircleTranformHelp into the cached ImageView.
        Picasso.with(mContext).load(item.getImgUrl()).transform(new CircleTranformHelp()).into(viewHolder.headImg);
        return convertView;
    }
    private class ViewHolder {
        ImageView headImg;
        TextView name;
    }

}
