/*
 * Binds a list of MessageItem entries to swipeable rows, each row being a SlideView that wraps the
 * inflated item layout and hides a pin/unpin button and a delete button behind it. getView reuses
 * the SlideView with its ViewHolder tag, shortens title and content for display, and gives the
 * SlideView back to the item so the item can collapse it. Button clicks go out through
 * onTopItemListener and onRemoveItemListener with the item's group id and bound position, then
 * scroll the row shut; the adapter never edits the list on those clicks. setDate and removeItem
 * change the backing list without calling notifyDataSetChanged, so the caller must refresh.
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
import com.sina.merp.data.MessageItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.view.widget.common.SlideView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in, so changes made by the caller or by removeItem show up at
     * the next refresh.
     */
    private ArrayList<MessageItem> mListData;
    private LayoutInflater mInflater;
    /**
     * Attached only when a new SlideView is built; recycled rows keep the listener they already
     * have.
     */
    private SlideView.OnSlideListener sliderListener;
    private onRemoveItemListener removeListener;
    private onTopItemListener topListener;
    private Context mContext;

    /**
     * Called from a row's delete button with the item's group id and the position the row had when
     * it was bound.
     */
    public interface onRemoveItemListener {
        void onRemove(final String id, int nPosition);
    }

    public MessageAdapter(Context context, ArrayList<MessageItem> pData, SlideView.OnSlideListener sllistener,
                          onRemoveItemListener reListener, onTopItemListener topListener) {
        this.mListData = pData;
        mInflater = LayoutInflater.from(context);
        this.sliderListener = sllistener;
        this.removeListener = reListener;
        this.topListener = topListener;
        mContext = context;
    }

    /**
     * Swaps the backing list by reference and does not notify, so the caller must call
     * notifyDataSetChanged.
     */
    public void setDate(ArrayList<MessageItem> pdata) {
        this.mListData = pdata;
    }

    /**
     * A notice's date, given in seconds, as the rows show it (also the conversation tab's notice rows).
     */
    public static String formatDate(long seconds) {
        DateFormat formatter = new SimpleDateFormat("MM-dd");
        // The 1000L keeps the math in long, so 1,000,000,000 s becomes
        // 1,000,000,000,000 ms without int overflow. Only month and day are shown.
        return formatter.format(new Date(seconds * 1000L));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of throwing.
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public MessageItem getItem(int position) {
        // Null or out-of-range positions give null instead of throwing; getView returns null for
        // such positions.
        if (mListData == null || position < 0 || position >= getCount())
            return null;
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move when earlier items are removed.
        return position;
    }

    public void removeItem(int position) {
        // Bad positions and a null list are ignored silently; like setDate this does not notify
        // the view.
        if (mListData == null || position < 0 || position >= getCount())
            return;
        mListData.remove(position);
    }

    /**
     * Stored as the SlideView's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView name;
        public TextView newOneMark;
        public TextView content;
        public ImageView headImg;
        public ImageView topMark;
        public TextView date;
        public ViewGroup deleteHolder;
        public TextView sliderTxt;
        public ViewGroup frontHolder;
        public TextView frontTxt;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The cast relies on every recycled view having been built by this method as a SlideView.
        SlideView slideView = (SlideView) convertView;
        ViewHolder viewHolder;
        if (slideView == null) {
            View itemView = mInflater.inflate(R.layout.listview_im_item, null);

            slideView = new SlideView(mContext);
            // Lookups below go through the SlideView, so they reach both the wrapped item layout
            // and the button holders.
            slideView.setContentView(itemView);

            viewHolder = new ViewHolder();

            viewHolder.name = (TextView) slideView.findViewById(R.id.im_name);
            viewHolder.content = (TextView) slideView.findViewById(R.id.im_content);
            viewHolder.headImg = (ImageView) slideView.findViewById(R.id.im_head_img);
            viewHolder.topMark = (ImageView) slideView.findViewById(R.id.im_topmark);
            viewHolder.newOneMark = (TextView) slideView.findViewById(R.id.im_newmark);
            viewHolder.date = (TextView) slideView.findViewById(R.id.im_date);

            viewHolder.deleteHolder = (ViewGroup) slideView.findViewById(R.id.holder);
            viewHolder.sliderTxt = (TextView) slideView.findViewById(R.id.slider);

            viewHolder.frontHolder = (ViewGroup) slideView.findViewById(R.id.front_holder);
            viewHolder.frontTxt = (TextView) slideView.findViewById(R.id.front_slider);

            slideView.setOnSlideListener(sliderListener);

            slideView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) slideView.getTag();
        }
        final MessageItem itemData = getItem(position);
        if (itemData == null) {
            return null;
        }

        String title = itemData.getImTitle();
        // Titles over 12 characters keep their first 12 plus "...", so a 20-character title shows
        // 15 characters in all.
        if (title.length() > 12) {
            title = title.substring(0, 12) + "...";
        }

        // Notice items always show the fixed notice label, and their own title is not used.
        if (itemData.isbNotice()) {
            viewHolder.name.setText("公告通知");
        }else{
            viewHolder.name.setText(title);
        }

        final boolean bTop = itemData.isbTop();
        if (bTop) {
            viewHolder.topMark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.topMark.setVisibility(View.GONE);
        }

        String content = itemData.getContent();
        // Div tags are removed and <br> becomes a newline before the 15-character cut, so the cut
        // counts only the remaining text: "<div>hi</div>" becomes "hi".
        content = content.replaceAll("<div>", "");
        content = content.replaceAll("</div>", "");
        content = content.replace("<br>", "\n");

        if (content.length() > 15) {
            content = content.substring(0, 15) + "...";
        }
        viewHolder.content.setText(content);
        viewHolder.date.setText(formatDate(itemData.getDate()));

        if (itemData.isHasNewIm()) {
            viewHolder.newOneMark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newOneMark.setVisibility(View.GONE);
        }

        // The item keeps a link to the row now showing it, and shrink closes that row so a
        // recycled view never shows another item's buttons opened.
        itemData.setSlideView(slideView);
        itemData.getSlideView().shrink();

        final String id = itemData.getGroupId();
        final int delPosition = position;
        final SlideView view = slideView;
        // Notices get a slide width of 0 and both buttons hidden, so they cannot be swiped open;
        // every other row shows both buttons.
        if (itemData.isbNotice()) {
            slideView.setWidth(0);
            viewHolder.deleteHolder.setVisibility(View.GONE);
            viewHolder.frontHolder.setVisibility(View.GONE);
        } else {
            viewHolder.sliderTxt.setText("删除");
            viewHolder.deleteHolder.setBackgroundResource(R.drawable.delete_holder_bg);
            viewHolder.frontHolder.setBackgroundResource(R.drawable.operate_holder_bg);
            viewHolder.frontHolder.setVisibility(View.VISIBLE);
            viewHolder.deleteHolder.setVisibility(View.VISIBLE);
            slideView.setWidth(2);
            // The front button's label follows the pin state read at bind time.
            if (bTop) {
                viewHolder.frontTxt.setText("取消置顶");
            } else {
                viewHolder.frontTxt.setText("置顶");
            }
        }

        // Listeners are set on every bind because they capture this item's id, bound position and
        // pin state; if the list changes, these values stay stale until the next bind.
        viewHolder.frontHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pinned item asks to unpin and an unpinned one asks to pin; the list itself is
                // left to the listener.
                if (bTop) {
                    topListener.onCloseTop(id, delPosition);
                } else {
                    topListener.onOpenTop(id, delPosition);
                }
                // Scrolling back to 0,0 slides the row shut after the callback runs.
                view.smoothScrollTo(0, 0);
            }
        });

        viewHolder.deleteHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                removeListener.onRemove(id, delPosition);

                view.smoothScrollTo(0, 0);
            }
        });
        // If the load call throws, the exception is ignored and the image view is cleared.
        try {
            Picasso.with(mContext).load(itemData.getImgUrl()).transform(new CircleTranformHelp())
                    .into(viewHolder.headImg);
        }catch(Exception e){
            Picasso.with(mContext).cancelRequest(viewHolder.headImg);
            viewHolder.headImg.setImageDrawable(null);
        }

        return slideView;
    }

    /**
     * Called from the front button: onOpenTop for an unpinned item, onCloseTop for a pinned one.
     */
    public interface onTopItemListener {
        void onOpenTop(final String id, final int nPosition);

        void onCloseTop(final String id, final int nPosition);
    }

}
