package com.sina.merp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Base RecyclerView adapter over a list of T. A subclass names the layout of each view type and
 * builds its holder; this class inflates the layout and hands each row to holder.bindHolder.
 */
public abstract class RvAdapter<T> extends RecyclerView.Adapter<RvHolder> {
    protected List<T> list;
    protected Context mContext;
    protected ItemClickListener listener;
    private LayoutInflater mInflater;

    public RvAdapter(Context context, List<T> list, ItemClickListener listener) {
        this.mContext = context;
        this.list = list;
        this.listener = listener;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RvHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(getLayoutId(viewType), parent, false);
        return getHolder(view, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RvHolder holder, int position) {
        holder.bindHolder(list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    protected abstract RvHolder getHolder(View view, int viewType);

    protected abstract int getLayoutId(int viewType);
}
