package com.sina.merp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base holder for RvAdapter. A tap on the row goes to the listener with the row's current
 * position.
 */
public abstract class RvHolder<T> extends RecyclerView.ViewHolder {

    public RvHolder(View itemView, int type, final ItemClickListener listener) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, getAdapterPosition());
                }
            }
        });
    }

    public abstract void bindHolder(T t, int position);
}
