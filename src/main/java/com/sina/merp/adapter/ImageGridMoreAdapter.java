/*
 * Feeds a DragGridView from a MoreInfo list with a single cell layout, using the same drag
 * contract: reorderItems moves data, setHideItem hides the dragged cell, onClickItem forwards
 * taps, and dataChange latches true after a reorder. Deletable entries show their remote icon.
 * When they are also selected, they get a tip badge, a pressed background and a tap handler on the
 * badge that reports the entry's url and position to the remove listener. mType only picks the
 * badge image: the add image for TYPE_ADD and the delete image for any other value.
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
import com.sina.merp.data.MoreInfo;
import com.sina.merp.view.widget.common.DragGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class ImageGridMoreAdapter extends BaseAdapter implements DragGridView.DragGridBaseAdapter {
    public static final int TYPE_ADD = 1;//添加
    public static final int TYPE_REMOVE = 2;//删除

    private Context mContext;
    /**
     * Cell hidden while dragging, set through setHideItem; -1 when no cell is hidden.
     */
    private int mHidePosition = -1;

    private ArrayList<MoreInfo> m_listInfoData;
    private boolean dataChange = false;

    private onClickItemListener clickListener;
    private onRemoveItemListener removeListener;

    private int mType = TYPE_ADD;

    public interface onClickItemListener {
        void onClick(int HitPosition);
    }

    public interface onRemoveItemListener {
        void onRemove(String strId, int position);
    }

    public ImageGridMoreAdapter(Context context, onClickItemListener listener, onRemoveItemListener removelistener, int nType) {
        this.mContext = context;
        this.clickListener = listener;
        this.removeListener = removelistener;
        this.mType = nType;
    }

    public int getCount() {
        return ((m_listInfoData == null) ? 0 : m_listInfoData.size());
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public void setData(ArrayList<MoreInfo> listInfo) {
        // Stored by reference with no redraw, and reorderItems mutates this same list.
        m_listInfoData = listInfo;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageGridViewHolder holder;
        if (convertView == null) {
            holder = new ImageGridViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_gridview, null);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
            holder.txtIcon = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
            holder.txtTip = (TextView) convertView.findViewById(R.id.tip_item);
            holder.imgNewTip = (ImageView) convertView.findViewById(R.id.new_item);
            convertView.setTag(holder);
        } else {
            // Every cell uses one layout, so any recycled view carries this holder.
            holder = (ImageGridViewHolder) convertView.getTag();
        }

        if ((m_listInfoData == null) || (m_listInfoData.size() == 0)) {
            convertView = null;
            return convertView;
        } else {
            MoreInfo Info = m_listInfoData.get(position);
            if (Info.getName() != null) {
                holder.txtIcon.setText(Info.getName());
                holder.txtIcon.setTextColor(mContext.getResources().getColor(R.color.lt_setting_text_bk_color));
            }

            // Copied into finals for the badge's click handler below; the url, not an id, is what
            // onRemove receives as strId.
            final String url = Info.getUrl();
            final int pos = position;

            if (Info.getIsNew() == 1) {
                holder.imgNewTip.setVisibility(View.VISIBLE);
            } else {
                holder.imgNewTip.setVisibility(View.GONE);
            }
            if (Info.isbCanDelete()) {
                Picasso.with(mContext).load(Info.getImg_ur())
                        .placeholder(R.mipmap.lt_sidebar_menu_center)
                        .error(R.mipmap.lt_sidebar_menu_center)
                        .into(holder.imgIcon);
                // Only a deletable entry can show the tip badge; for other entries isbSelect is
                // ignored.
                if (Info.isbSelect()) {
                    holder.txtTip.setVisibility(View.VISIBLE);
                    if (mType == TYPE_ADD) {
                        holder.txtTip.setBackgroundResource(R.mipmap.app_icon_add);
                    } else {
                        holder.txtTip.setBackgroundResource(R.mipmap.app_icon_delete);
                    }

                    holder.txtTip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            removeListener.onRemove(url, pos);
                        }
                    });
                    // The new badge is hidden while the tip badge is shown.
                    holder.imgNewTip.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_press);

                } else {
                    // Each branch sets the tip's visibility and the background itself because a
                    // recycled view may still carry a previous row's selected state. A GONE tip
                    // can't be tapped, so any old click handler on it is unreachable.
                    holder.txtTip.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_normal);

                }
            } else {
                Picasso.with(mContext).load(R.mipmap.home_add_icon).into(holder.imgIcon);
                holder.txtTip.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.drawable.bg_normal);

            }
            // Applied last so the drag-hidden cell stays GONE whichever branch ran.
            if (position == mHidePosition) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);

            }
        }
        return convertView;
    }

    private final class ImageGridViewHolder {
        public ImageView imgIcon;//应用图标
        public TextView txtIcon;//应用图标名称
        public TextView txtTip;
        public ImageView imgNewTip;
    }

    public boolean getDataChange() {
        return dataChange;
    }

    /**
     * 重新排序DATA数组，把拖动的数据交换
     */
    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Worked example moving toward the front: [A,B,C,D] with old 3 and new 1 swaps (3,2) to
        // get [A,B,D,C], then (2,1) to get [A,D,B,C], and D is set at 1.
        dataChange = true;
        MoreInfo temp = m_listInfoData.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(m_listInfoData, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(m_listInfoData, i, i - 1);
            }
        }
        m_listInfoData.set(newPosition, temp);
    }

    /**
     * 显示放下的ITEM
     */
    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        // Redraws so the hidden position takes effect at once.
        notifyDataSetChanged();
    }

    /**
     * 单击项目
     */
    @Override
    public void onClickItem(int HitPosition) {
        // Throws NullPointerException if the constructor received a null click listener.
        clickListener.onClick(HitPosition);
    }

}
