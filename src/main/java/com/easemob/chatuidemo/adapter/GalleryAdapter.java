/*
 * Shows media items as a grid or list in a RecyclerView, loading each item's save path with Glide,
 * and lets the user select up to nine of them. Selection is held in two places: the choiced flag
 * on each MediaBean and the ordered mChoiceList. choicePic keeps both in step and reports the list
 * to the listener after every tap. When the ninth item is chosen, or the count falls from nine to
 * eight, the whole list is rebound so that unselected items dim or return to full opacity.
 */
package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.domain.MediaBean;
import com.sina.merp.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private Context mContext;
    private List<MediaBean> mBeanList;
    /**
     * Selected beans in the order they were chosen. getChoiceList and the listener receive this
     * same list, not a copy.
     */
    private List<MediaBean> mChoiceList;
    private OnChoiceChangedListener mChoiceChangedListener;

    public GalleryAdapter(Context context, List<MediaBean> mediaBeans) {
        mContext = context;
        mBeanList = mediaBeans;
        mChoiceList = new ArrayList<>();
    }

    public GalleryAdapter.OnChoiceChangedListener getChoiceChangedListener() {
        return mChoiceChangedListener;
    }

    public void setChoiceChangedListener(GalleryAdapter.OnChoiceChangedListener choiceChangedListener) {
        mChoiceChangedListener = choiceChangedListener;
    }

    public List<MediaBean> getChoiceList() {
        return mChoiceList;
    }

    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gallery, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GalleryAdapter.ViewHolder holder, final int position) {
        // Holders are recycled, so alpha is reset first; otherwise a holder dimmed for an earlier
        // item would stay half-transparent.
        holder.itemImg.setAlpha((float)1.0);

        if (mBeanList != null && mBeanList.get(position) != null) {
            Glide.with(mContext).load(mBeanList.get(position).getSavePath())
                    .dontAnimate()
                    .into(holder.itemImg);

            if (mBeanList.get(position).isChoiced()) {
                holder.statusImg.setSelected(true);
            } else {
                holder.statusImg.setSelected(false);

                // Dim unselected items once the selection limit is reached
                if (mChoiceList.size() >= 9) {
                    holder.itemImg.setAlpha((float)0.5);
                }
            }
        }

        // The listener is set again on every bind and captures the position used for this bind.
        holder.itemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choicePic(position);
            }
        });
    }

    private void choicePic(int position) {
        if (mBeanList.get(position).isChoiced()) {
            mBeanList.get(position).setChoiced(false);
            notifyItemChanged(position);

            if (mChoiceList.contains(mBeanList.get(position))) {
                mChoiceList.remove(mBeanList.get(position));
            }

            // A size of 8 after a removal means the list held 9 a moment ago. Rebinding every row
            // then restores full alpha to the rows that were dimmed.
            if (mChoiceList.size() == 8) {
                notifyDataSetChanged();
            }

        } else {
            // With 9 already chosen, a tap on an unselected item changes nothing, but the listener
            // below is still called.
            if (mChoiceList.size() < 9) {
                mBeanList.get(position).setChoiced(true);
                notifyItemChanged(position);

                if (!mChoiceList.contains(mBeanList.get(position))) {
                    mChoiceList.add(mBeanList.get(position));
                }

                // Reaching 9 rebinds every row so that onBindViewHolder dims the rest.
                if (mChoiceList.size() >= 9) {
                    notifyDataSetChanged();
                }
            }
        }

        // Runs after every tap, including taps ignored because the limit was reached.
        if (mChoiceChangedListener != null) {
            mChoiceChangedListener.onChoiceChanged(mChoiceList);
        }
    }

    @Override
    public int getItemCount() {
        return mBeanList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView itemImg;
        ImageView statusImg;

        public ViewHolder(View itemView) {
            super(itemView);

            itemImg = (ImageView) itemView.findViewById(R.id.img_gallery_item);
            statusImg = (ImageView) itemView.findViewById(R.id.img_choice_status);
        }
    }

    /**
     * Receives the live selection list after each tap.
     */
    public interface OnChoiceChangedListener {
        void onChoiceChanged(List<MediaBean> choiceList);
    }
}
