/*
 * Backs a draggable grid of CityBean items, reusing rows through a view holder kept in each row's
 * tag. The list comes in through setData and is reordered in place when the drag grid calls
 * reorderItems, while setHideItem marks one position to be drawn GONE. While
 * MoreAppActivity.Modify is on, each row shows a delete area whose tap goes to the
 * onRemoveItemListener with the item's id and position. Item clicks go to the onClickItemListener,
 * and the adapter never removes items itself.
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
import com.sina.merp.data.CityBean;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.sub_activity.MoreAppActivity;
import com.sina.merp.view.widget.common.DragGridView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public  class RecentAppAdapter extends BaseAdapter implements DragGridView.DragGridBaseAdapter {

    private ArrayList<CityBean> m_listInfoData;
    private Context mContext;
    /**
     * Position drawn as GONE; -1 hides no row.
     */
    private int mHidePosition = -1;

    /**
     * Only reorderItems sets this, and nothing here clears it, so it tells whether any reorder
     * happened since the adapter was built.
     */
    private boolean dataChange = false;

    private onClickItemListener clickListener;
    private onRemoveItemListener removeListener;

    public static final int TYPE_ADD = 1; // 需要添加
    public static final int TYPE_REMOVE = 2; // 需要移除
    private int mType = TYPE_ADD;

    public RecentAppAdapter(Context context, onClickItemListener clickListener, onRemoveItemListener removeListener, int nType)
    {
        this.mContext = context;
        this.clickListener = clickListener;
        this.removeListener = removeListener;
        mType = nType;
    }

    @Override
    public int getCount() {
        return  (m_listInfoData == null) ? 0 : m_listInfoData.size();
    }

    @Override
    public CityBean getItem(int position)
    {
        // Null only when no list has been set; an empty list or an out-of-range position throws
        // IndexOutOfBoundsException.
        return (m_listInfoData == null) ? null : m_listInfoData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    /**
     * Stores the reference without redrawing; call notifyDataSetChanged afterwards.
     */
    public void setData(ArrayList<CityBean> list)
    {
        m_listInfoData = list;
    }

    public View getView(final int position, View convertView, ViewGroup parent) 
    {

        ImageGridViewHolder holder = null;
        
         // A row is inflated only when no recycled view is passed in; otherwise its holder comes
         // back from the tag. For that reason, every branch below sets visibility and background
         // explicitly.
         if (convertView == null) 
         {
            holder = new ImageGridViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more_gridview, null);

            holder.rl_add= (RelativeLayout)convertView.findViewById(R.id.rl_add1);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.image_select_grid_chooseImage);
            holder.txtIcon = (TextView) convertView.findViewById(R.id.txt_select_grid_chooseImage);
            holder.txtTip = (TextView)convertView.findViewById(R.id.tip_item);
            holder.imgNewTip = (ImageView)convertView.findViewById(R.id.new_item);
            convertView.setTag(holder);
         }
         else 
         {
            holder = (ImageGridViewHolder) convertView.getTag();
         }

        if((m_listInfoData == null)||(m_listInfoData.size() == 0))
        {
            convertView = null;
            return convertView;
        }

        final CityBean Info=m_listInfoData.get(position);
        if(Info.getName() != null)
        {
            holder.txtIcon.setText(Info.getName());
            holder.txtIcon.setTextColor(mContext.getResources().getColor(R.color.lt_setting_text_bk_color));
        }

        Info.getUrl();

        // The tip tests MoreActivity.Modify, but the branch below tests MoreAppActivity.Modify and
        // hides the tip whenever that flag is on.
        if((Info.getIsNew() == 1) && !MoreActivity.Modify)
        {
            holder.imgNewTip.setBackgroundResource(R.mipmap.home_new_tip);
            holder.imgNewTip.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgNewTip.setVisibility(View.INVISIBLE);
        }

        if(MoreAppActivity.Modify)
        {
            holder.imgNewTip.setVisibility(View.INVISIBLE);
            holder.rl_add.setVisibility(View.VISIBLE);
            holder.txtTip.setBackgroundResource(R.mipmap.app_icon_delete);
            holder.rl_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only reports the id and the position captured when the row was bound;
                    // removing the item and redrawing is up to the listener.
                    removeListener.onRemove(Info.getId(), position);
                }
            });
            convertView.setBackgroundResource(R.drawable.bg_press);
        }
        else
        {
            holder.rl_add.setVisibility(View.INVISIBLE);
            convertView.setBackgroundResource(R.drawable.bg_normal);
        }

        // For deletable items this replaces the background chosen above. It is pressed only when
        // the item is selected and Modify is on, so an unselected deletable row looks normal even
        // in Modify mode.
        if(Info.isbCanDelete())
        {
            Picasso.with(mContext).load(Info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center).error(R.mipmap.lt_sidebar_menu_center).into(holder.imgIcon);

            if (Info.isbSelect()&&MoreAppActivity.Modify)
                convertView.setBackgroundResource(R.drawable.bg_press);
            else
                convertView.setBackgroundResource(R.drawable.bg_normal);

        }

        // Visibility is set in both branches because a recycled row that was hidden before would
        // otherwise stay GONE.
        if(position == mHidePosition)
        {
            convertView.setVisibility(View.GONE);
        }
        else
        {
            convertView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    
    private final class ImageGridViewHolder 
    {
        public RelativeLayout rl_add;
    	public ImageView imgIcon, imgNewTip;
        public TextView txtIcon,txtTip;
    }

    public boolean getDataChange() 
    {
        return dataChange;
    }

    /**
     * Moves one item by adjacent swaps, shifting the items in between by one place. For [A,B,C,D]
     * moving 1 to 3, the swaps give [A,C,B,D] then [A,C,D,B], and B ends at index 3. Equal
     * positions change nothing but still set dataChange, and no redraw is requested here.
     */
    @Override
    public void reorderItems(int oldPosition, int newPosition) 
    {
        dataChange = true;

        CityBean temp = m_listInfoData.get(oldPosition);

        if (oldPosition < newPosition)
        {
            for (int i = oldPosition; i < newPosition; i++)
            {
                Collections.swap(m_listInfoData, i, i + 1);
            }
        }
        else if (oldPosition > newPosition)
        {
            for (int i = oldPosition; i > newPosition; i--) 
            {
                Collections.swap(m_listInfoData, i, i - 1);
            }
        }

        m_listInfoData.set(newPosition, temp);
    }

    public void addItem(HomeInfo homeInfo) {}

    @Override
    public void onClickItem(int HitPosition)
    {
        clickListener.onClick(HitPosition);
    }

    public interface onClickItemListener
    {
        void onClick(int position);
    }

    /**
     * Receives the item's id and the position it had when its row was bound.
     */
    public interface onRemoveItemListener {
        void onRemove(String id,int position);
    }
}
