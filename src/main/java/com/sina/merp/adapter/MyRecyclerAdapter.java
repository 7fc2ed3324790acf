/*
 * Shows each CityBean's image in a RecyclerView, one ImageView per item, loaded through Picasso.
 * The list is held by reference from the constructor, so changes to it appear once the
 * RecyclerView is notified.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sina.merp.R;
import com.sina.merp.data.CityBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {

    private ArrayList<CityBean> mDatas;
    private LayoutInflater inflater;
    private Context mContext;

    public MyRecyclerAdapter(Context context, ArrayList<CityBean> datas) {
        this.mContext = context;
        this.mDatas = datas;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        // Reads the constructor's list directly, so the count follows later changes to that same
        // list.
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every position loads its own image, resized to 70x70, so a recycled holder never keeps
        // an earlier entry's icon.
        String url = mDatas.get(position).getImg_ur();
        Picasso.with(mContext).load(url).resize(70, 70).placeholder(R.mipmap.lt_sidebar_menu_center).error(R.mipmap.lt_sidebar_menu_center).into(holder.iv);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder = null;
        View view;
        // getItemViewType is not overridden, so every item has view type 0 and this single case
        // builds every holder.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_my_app, parent, false);
                holder = new MyViewHolder(view);
                break;
        }
        return holder;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;

        public MyViewHolder(View view) {
            super(view);
            iv = (ImageView) view.findViewById(R.id.my_app_img);
        }
    }

}
