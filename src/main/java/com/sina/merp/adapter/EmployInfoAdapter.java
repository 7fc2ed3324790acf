/*
 * Fills a grid of people tiles from a PersonInfo list. Each tile's type picks its look: type 1 is
 * a person with a round photo, type 2 an add tile, type 3 a remove tile. Clicking the remove tile
 * enters a remove mode that shows delete badges on person tiles. Clicking any other tile leaves
 * that mode, and the add tile also calls onAddItemListener.add(). A badge click reports the
 * person's id and position to onRemoveItemListener.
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
import com.sina.merp.data.PersonInfo;
import com.sina.merp.helper.CircleTranformHelp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EmployInfoAdapter extends BaseAdapter {

    private Context mContext = null;
    private ArrayList<PersonInfo> m_listInfoData;
    private onAddItemListener addListener;
    private onRemoveItemListener removeListener;
    /**
     * When true, person tiles show their delete badge; every change is followed by
     * notifyDataSetChanged so all tiles redraw.
     */
    private boolean bRemoveState = false;

    public EmployInfoAdapter(Context context, onAddItemListener addListener, onRemoveItemListener removeListener) {
        mContext = context;
        this.addListener = addListener;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return null == m_listInfoData ? 0 : m_listInfoData.size();
    }

    /**
     * Only stores the list; the caller must call notifyDataSetChanged for the grid to show it.
     */
    public void setData(ArrayList<PersonInfo> list) {
        this.m_listInfoData = list;
    }


    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled view carries its holder as a tag, so the child views are looked up only once
        // per inflated view.
        final GridExViewHolder holder;
        if (convertView == null) {
            holder = new GridExViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_gridview_ex, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_person);
            holder.txtIcon = (TextView) convertView.findViewById(R.id.txt_person);
            holder.imgDeleteIcon = (ImageView) convertView.findViewById(R.id.img_delete);

            convertView.setTag(holder);
        } else {
            holder = (GridExViewHolder) convertView.getTag();
        }

        final PersonInfo Info = m_listInfoData.get(position);
        holder.txtIcon.setText(Info.getName());
        final int nType = Info.getType();

        if (nType == 1) {//normal
            if (Info.getImgUrl() != null) {
                Picasso.with(mContext).load(Info.getImgUrl())
                        .transform(new CircleTranformHelp())
                        .into(holder.imgIcon);
            } else {
                // Cancelling stops an earlier load for a recycled view from landing after the
                // image is cleared.
                Picasso.with(mContext).cancelRequest(holder.imgIcon);
                holder.imgIcon.setImageDrawable(null);
            }
        } else if (nType == 2) {//add
            Picasso.with(mContext).load(R.mipmap.chat_person_add)
                    .transform(new CircleTranformHelp())
                    .into(holder.imgIcon);
        } else if (nType == 3) {//remove

            Picasso.with(mContext).load(R.mipmap.chat_person_remove)
                    .transform(new CircleTranformHelp())
                    .into(holder.imgIcon);
        }
        // Badges appear only on person tiles and only in remove mode.
        if (bRemoveState && (nType == 1)) {
            holder.imgDeleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.imgDeleteIcon.setVisibility(View.GONE);
        }

        // The position and id are fixed when the row is bound, so a badge click reports the values
        // from the last bind.
        final int tmpPos = position;
        final String employId = Info.getId();
        holder.imgDeleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeListener.remove(employId, tmpPos);
            }
        });

        // The click is judged by the tile type fixed at bind time.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nType == 2)//add
                {
                    if (bRemoveState) {
                        bRemoveState = false;
                        notifyDataSetChanged();
                    }
                    addListener.add();
                } else if (nType == 3)//remove
                {
                    if (!bRemoveState) {
                        bRemoveState = true;
                        notifyDataSetChanged();
                    }
                } else {
                    if (bRemoveState) {
                        bRemoveState = false;
                        notifyDataSetChanged();
                    }
                }
            }
        });
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        if (null == m_listInfoData || position < 0 || position >= getCount()) {
            return null;
        }
        return m_listInfoData.get(position);
    }

    private final class GridExViewHolder {
        public ImageView imgIcon;
        public TextView txtIcon;
        public ImageView imgDeleteIcon;

    }

    public interface onAddItemListener {
        void add();

    }

    public interface onRemoveItemListener {
        void remove(String id, int position);

    }

}
