package com.sina.merp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sina.merp.R;

import java.util.List;

/**
 * The category strip of the app catalogue: one name per category, the chosen one highlighted.
 */
public class ProvinceRvAdapter extends RvAdapter<String> {
    /**
     * Position of the highlighted category.
     */
    private int clickPosition = 0;

    public ProvinceRvAdapter(Context context, List<String> list, ItemClickListener listener) {
        super(context, list, listener);
    }

    /**
     * Moves the highlight to position and redraws the strip.
     */
    public void setClickPositon(int position) {
        clickPosition = position;
        notifyDataSetChanged();
    }

    @Override
    protected RvHolder getHolder(View view, int viewType) {
        return new ProvinceHolder(view, viewType, listener);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_city;
    }

    private class ProvinceHolder extends RvHolder<String> {
        private TextView tvCity;

        public ProvinceHolder(View itemView, int type, ItemClickListener listener) {
            super(itemView, type, listener);
            tvCity = (TextView) itemView.findViewById(R.id.tv_city);
        }

        @Override
        public void bindHolder(String name, int position) {
            tvCity.setText(name);
            if (position == clickPosition) {
                tvCity.setTextColor(mContext.getResources().getColor(R.color.lt_title_bg));
                itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            } else {
                tvCity.setTextColor(mContext.getResources().getColor(R.color.lt_setting_text_bk_color));
                itemView.setBackgroundColor(mContext.getResources().getColor(R.color.page_bg));
            }
        }
    }
}
