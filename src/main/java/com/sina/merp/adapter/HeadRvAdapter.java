/*
 * Binds HeaderBean entries into RecyclerView rows using the item_city layout, while RvAdapter
 * handles creating the rows. Every position reports view type 1, which is passed to each holder
 * along with the shared click listener.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.data.HeaderBean;

import java.util.List;

/**
 * Desc: City RecyclerViewAdapter
 */
public class HeadRvAdapter extends RvAdapter<HeaderBean> {
    private View VIEW_FOOTER;
    private final int TYPE_FOOTER = 2;

    public HeadRvAdapter(Context context, List<HeaderBean> list, ItemClickListener listener) {
        super(context, list, listener);
    }

    @Override
    protected RvHolder getHolder(View root, int viewType) {
        return new HeadHolder(root, viewType, listener);
    }

    @Override
    protected int getLayoutId(int viewtype) {
        return R.layout.item_city;
    }

    /**
     * There is only one row type, so getLayoutId ignores its argument.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    private class HeadHolder extends RvHolder<HeaderBean> {
        private TextView city;
        private TextView title;
        private RelativeLayout rl_footer;

        public HeadHolder(View itemView, int type, ItemClickListener listener) {
            super(itemView, type, listener);
            city = (TextView) itemView.findViewById(R.id.tv_city);

        }

        @Override
        public void bindHolder(HeaderBean cityBean, int position) {
                // The text comes from the adapter's list at this position, not from the cityBean
                // argument.
                city.setText(list.get(position).getCity());
        }
    }
}
