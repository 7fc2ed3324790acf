/*
 * Builds rows for a list of approval items, each showing a name, a fixed arrow icon, a
 * pending-count badge and a head image loaded with Picasso. Row views are recycled through a
 * ViewHolder stored as the view's tag. Every field is therefore set on each bind, which clears
 * whatever the previous item left behind.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.data.ApproveItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ApproveAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * A null list is treated as empty by getCount and getItem.
     */
    private ArrayList<ApproveItem> mListData;

    public ApproveAdapter(Context context, ArrayList<ApproveItem> pData) {
        this.mListData = pData;
        mInflater = LayoutInflater.from(context);
        mContext=context;
    }

    /**
     * Replaces the data without notifying; callers call notifyDataSetChanged to redraw.
     */
    public void setDate(ArrayList<ApproveItem> pdata) {
        this.mListData = pdata;
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public ApproveItem getItem(int position) {
        // Negative or out-of-range positions give null rather than throwing.
        if (mListData == null || position < 0 || position >= getCount())
            return null;
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // On a row's first use, the view is inflated and its child lookups are cached in the
        // holder; recycled rows get them back through getTag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listview_approve_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.appr_list_name);
            holder.headImg = (ImageView) convertView
                    .findViewById(R.id.appr_list_head_img);
            holder.rightImg = (ImageView) convertView
                    .findViewById(R.id.appr_list_right);
            holder.apprCount = (TextView) convertView.findViewById(R.id.appr_list_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ApproveItem data = getItem(position);
        // A missing item yields a null row view.
        if (data == null) {
            convertView = null;
        } else {
            holder.name.setText(data.getApprName());

            holder.rightImg.setBackgroundResource(R.mipmap.arrow_small);

            // Badge: a count of 0 or less hides it (GONE, taking no space), 1 to 99 shows the
            // number, and over 99 shows an ellipsis; for example, 42 shows "42" and 150 shows the
            // ellipsis.
            if (data.getApprCount() > 0) {
                if (data.getApprCount() > 99) {
                    holder.apprCount.setText(Html.fromHtml("···"));
                } else {
                    holder.apprCount.setText(String.valueOf(data.getApprCount()));
                }
                holder.apprCount.setVisibility(View.VISIBLE);
            } else {
                holder.apprCount.setVisibility(View.GONE);
            }

            if (data.getImgUrl() != null) {
                Picasso.with(mContext)
                        .load(data.getImgUrl())
                        .into(holder.headImg);
            } else {
                // A recycled row may still have a pending load from its previous item; cancelling
                // it and clearing the drawable keeps the old image from appearing here.
                Picasso.with(mContext).cancelRequest(holder.headImg);
                holder.headImg.setImageDrawable(null);
            }

        }

        return convertView;
    }

    /**
     * Caches the child views of one inflated row.
     */
    private class ViewHolder {
        TextView name;
        ImageView headImg;
        ImageView rightImg;
        TextView apprCount;
    }
}
