/*
 * Feeds a DragGridView from a HomeInfo list supplied through setData, using two cell layouts
 * picked by each entry's type string. Type 0 cells show a name and a new badge. They also show
 * either the entry's remote icon or, when the entry can't be deleted, a fixed add icon. Type 1
 * cells show the add icon plus an app name read from shared preferences. While dragging, the grid
 * calls reorderItems to move the data and setHideItem to hide the cell at the drag position, and
 * taps arrive through onClickItem. dataChange turns true on the first reorder and stays true, so
 * getDataChange tells callers whether the order was touched.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.widget.common.DragGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class ImageGridAdapter extends BaseAdapter implements DragGridView.DragGridBaseAdapter {
    public static final int TYPE_ADD = 1;//添加
    public static final int TYPE_REMOVE = 2;//删除

    private Context mContext;
    /**
     * Position of the cell hidden during a drag; -1 hides nothing.
     */
    private int mHidePosition = -1;

    private ArrayList<HomeInfo> m_listInfoData;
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

    public ImageGridAdapter(Context context, onClickItemListener listener, onRemoveItemListener removelistener, int nType) {
        this.mContext = context;
        this.clickListener = listener;
        this.removeListener = removelistener;
        this.mType = nType;
    }

    public int getCount() {
        return ((m_listInfoData == null) ? 0 : m_listInfoData.size());
    }

    public Object getItem(int position) {
        // Always null; getView reads m_listInfoData directly.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Stores the list by reference without redrawing, and reorderItems later mutates this same
     * list.
     */
    public void setData(ArrayList<HomeInfo> listInfo) {
        m_listInfoData = listInfo;
    }

    /**
     * 每个Item类型的总数，必须从0开始，0 1 2 3 4 5...
     */
    @Override
    public int getItemViewType(int position) {
        // A null type maps to 0; otherwise the string is parsed as an int, so a non-numeric type
        // throws NumberFormatException. The result has to be 0 or 1 to stay below
        // getViewTypeCount.
        return m_listInfoData.get(position).getType() == null ? 0 : Integer.parseInt(m_listInfoData.get(position).getType());
    }

    /**
     * 此方法内部会被调用,Item布局类型的总数
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageGridViewHolder holder = null;
        ImageGridViewHolder1 holder1 = null;
        // ListView recycles views per view type, so a convertView here was built for this same
        // type and its tag holds the matching holder class.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                holder = new ImageGridViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_home_gridview, null);

                holder.imgIcon = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
                holder.txtIcon = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
                holder.imgNewTip = (ImageView) convertView.findViewById(R.id.new_item);
                convertView.setTag(holder);
            } else if (getItemViewType(position) == 1) {
                holder1 = new ImageGridViewHolder1();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_gridview_new, null);
                holder1.imgIcon = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
                holder1.txtIcon = (TextView) convertView.findViewById(R.id.tip_item);
                convertView.setTag(holder1);
            }


        } else {
            if (getItemViewType(position) == 0) {
                holder = (ImageGridViewHolder) convertView.getTag();
            } else if (getItemViewType(position) == 1) {
                holder1 = (ImageGridViewHolder1) convertView.getTag();
            }


        }
        // No view is produced when there is no data.
        if ((m_listInfoData == null) || (m_listInfoData.size() == 0)) {
            convertView = null;
            return convertView;
        } else {
            HomeInfo Info = m_listInfoData.get(position);
            if (getItemViewType(position) == 0) {
                if (Info.getName() != null) {
                    holder.txtIcon.setText(Info.getName());
                    holder.txtIcon.setTextColor(mContext.getResources().getColor(R.color.lt_setting_text_bk_color));
                }

                if (Info.getIsNew() == 1) {
                    holder.imgNewTip
                            .setBackgroundResource(R.mipmap.home_new_tip);
                    holder.imgNewTip.setVisibility(View.VISIBLE);
                } else {
                    holder.imgNewTip.setVisibility(View.INVISIBLE);
                }
                if (Info.isbCanDelete()) {
                    Picasso.with(mContext).load(Info.getImg_ur())
                            .placeholder(R.mipmap.lt_sidebar_menu_center)
                            .error(R.mipmap.lt_sidebar_menu_center)
                            .into(holder.imgIcon);
                } else {
                    Picasso.with(mContext).load(R.mipmap.home_add_icon).into(holder.imgIcon);
                }
            } else if (getItemViewType(position) == 1) {
                // Preferences are read on every bind, so a changed name or display flag shows on
                // the next redraw.
                SharedPreferences data = CommonUtils.getShareNewAppname(MerpApplication.getContext());
                boolean is_display = data.getBoolean("SHARE_IS_DISPLAY", false);
                String name = data.getString("SHARE_NEW_APPNAME", null);
                if (is_display && !TextUtils.isEmpty(name)) {

                    holder1.txtIcon.setText(name);
                    holder1.txtIcon.setVisibility(View.VISIBLE);
                } else {
                    holder1.txtIcon.setVisibility(View.INVISIBLE);
                }
                Picasso.with(mContext).load(R.mipmap.home_add_icon).into(holder1.imgIcon);
            }
            // Visibility is set in both branches because a recycled view may still be GONE from an
            // earlier drag.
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

    private final class ImageGridViewHolder1 {
        public ImageView imgIcon;//应用图标
        public TextView txtIcon;//应用图标名称
    }

    public boolean getDataChange() {
        return dataChange;
    }

    /**
     * 重新排序DATA数组，把拖动的数据交换
     */
    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Moves the item at oldPosition to newPosition by adjacent swaps, shifting the items in
        // between by one place. Example with [A,B,C,D], old 1 and new 3: the swap at (1,2) gives
        // [A,C,B,D], the swap at (2,3) gives [A,C,D,B], and B is set at 3. Equal positions leave
        // the order unchanged.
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
        m_listInfoData.set(newPosition, temp);
    }

    /**
     * 显示放下的ITEM
     */
    @Override
    public void setHideItem(int hidePosition) {
        // Redraws so getView hides the new position and shows the one hidden before; pass -1 to
        // show every cell.
        this.mHidePosition = hidePosition;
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
