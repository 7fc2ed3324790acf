/*
 * Feeds a DragGridView with HomeInfo app tiles and implements its drag hooks. getView reads the
 * static MoreActivity.Modify flag. In normal mode it shows a new-item badge. In edit mode it shows
 * a delete badge instead, and a click on that badge reports the tile's url and position through
 * onRemoveItemListener. While a tile is dragged, the grid calls setHideItem to hide the dragged
 * cell and reorderItems to move the list entries. reorderItems sets dataChange so the owner can
 * learn from getDataChange that the order changed. Until setData is called the count is 0.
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
import com.sina.merp.view.widget.common.DragGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 应用
 */
public class MyGridAdapter extends BaseAdapter implements DragGridView.DragGridBaseAdapter {
    /**
     * 数据源
     */
    private ArrayList<HomeInfo> m_listInfoData;
    /**
     * 上下文实例对象
     */
    private Context mContext;

    /**
     * -1 means no cell is hidden; setHideItem sets it to the dragged cell during a drag.
     */
    private int mHidePosition = -1;

    private onRemoveItemListener removeListener;
    private onClickItemListener clickListener;

    public static final int TYPE_ADD = 1;
    public static final int TYPE_REMOVE = 2;

    //记录拖动事件
    private boolean dataChange = false;

    private int mType = TYPE_ADD;

    public MyGridAdapter(Context context, onClickItemListener clickListener, onRemoveItemListener reListener,
                         int nType) {
        this.mContext = context;
        this.clickListener = clickListener;
        removeListener = reListener;
        mType = nType;
    }

    @Override
    public int getCount() {
        return m_listInfoData == null ? 0 : m_listInfoData.size();
    }

    @Override
    public HomeInfo getItem(int position) {
        // There is no bounds check, so callers must pass a position below getCount.
        return m_listInfoData == null ? null : m_listInfoData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(ArrayList<HomeInfo> list) {
        m_listInfoData = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageGridViewHolder holder;
        // New cells get a holder stored as their tag, and recycled cells reuse it to skip the
        // findViewById lookups.
        if (convertView == null) {
            holder = new ImageGridViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_gridview, null);

            holder.rl_add = (RelativeLayout) convertView.findViewById(R.id.rl_add1);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
            holder.txtIcon = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
            holder.txtTip = (TextView) convertView.findViewById(R.id.tip_item);
            holder.imgNewTip = (ImageView) convertView.findViewById(R.id.new_item);

            convertView.setTag(holder);
        } else {
            holder = (ImageGridViewHolder) convertView.getTag();
        }

        // With no data the cell is not filled and null is returned.
        if (m_listInfoData == null || m_listInfoData.size() == 0)
            return null;

        HomeInfo Info = m_listInfoData.get(position);

        if (null != Info.getName()) {
            holder.txtIcon.setText(Info.getName());
            holder.txtIcon.setTextColor(mContext.getResources().getColor(R.color.lt_setting_text_bk_color));
        }

        final String url = Info.getUrl();
        final int pos = position;
        // The new badge shows only outside edit mode and only when isNew equals 1.
        if ((Info.getIsNew() == 1) && !MoreActivity.Modify) {
            holder.imgNewTip.setBackgroundResource(R.mipmap.home_new_tip);
            holder.imgNewTip.setVisibility(View.VISIBLE);
        } else {
            holder.imgNewTip.setVisibility(View.INVISIBLE);
        }

        if (MoreActivity.Modify) {
            holder.rl_add.setVisibility(View.VISIBLE);
            holder.txtTip.setBackgroundResource(R.mipmap.app_icon_delete);
            holder.rl_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tile's url is passed as the id, together with the position captured at
                    // bind time.
                    removeListener.onRemove(url, pos);
                }
            });
            // This background can be replaced below for deletable tiles.
            convertView.setBackgroundResource(R.drawable.bg_press);
        } else {
            holder.rl_add.setVisibility(View.INVISIBLE);
            convertView.setBackgroundResource(R.drawable.bg_normal);
        }

        Picasso.with(mContext).load(Info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center)
                .error(R.mipmap.lt_sidebar_menu_center).into(holder.imgIcon);
        // Only deletable items get their background reset here.
        if (Info.isbCanDelete()) {
            // A deletable tile looks pressed only when it is selected and edit mode is on.
            if (Info.isbSelect() && MoreActivity.Modify) {
                convertView.setBackgroundResource(R.drawable.bg_press);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_normal);
            }
        }

        // Every other cell is set back to VISIBLE because a recycled view may have been the hidden
        // one.
        if (position == mHidePosition) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public boolean getDataChange() {
        return dataChange;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Moves the entry by adjacent swaps: with [A,B,C,D,E], old 1 and new 4, the swaps 1-2, 2-3
        // and 3-4 give [A,C,D,E,B]. Equal positions leave the order as it is. The view is not
        // notified here.
        dataChange = true;
        HomeInfo temp = m_listInfoData.get(oldPosition);
        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(m_listInfoData, i, i + 1);
            }
        } else if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(m_listInfoData, i, i - 1);
            }
        }
        // The moved entry is already at newPosition after the swaps, so this set writes the same
        // entry again.
        m_listInfoData.set(newPosition, temp);
    }

    public void addItem(HomeInfo homeInfo) {
    }


    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        // Notifies so the hidden cell disappears and a cell hidden earlier becomes visible again.
        notifyDataSetChanged();
    }

    @Override
    public void onClickItem(int HitPosition) {
        // Forwards the grid's tap position to the owner's click listener.
        clickListener.onClick(HitPosition);
    }

    public interface onRemoveItemListener {
        void onRemove(final String id, int nPosition);
    }

    public interface onClickItemListener {
        void onClick(int nPosition);
    }

    private final class ImageGridViewHolder {
        /**
         * 图标
         */
        public ImageView imgIcon;
        public ImageView imgNewTip;
        /**
         * 图标描述文本
         */
        public TextView txtIcon;
        public TextView txtTip;

        public RelativeLayout rl_add;

    }
}
