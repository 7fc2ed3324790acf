/*
 * Shows employee search results as swipeable SlideView rows in one of three modes (recent, usual,
 * search), chosen by operateType. Each row also gets a call icon and a location icon. getView
 * picks which slide buttons to show and sends their clicks to the onClickSliderListen callbacks
 * with the employee id and row position, so the host does the adding and removing. In search mode,
 * removing a usual contact takes two taps: the first tap sets the item's delete flag and redraws
 * the row, and the second tap reports the removal. The static updatePosition remembers the row
 * waiting for confirmation, and the touch listener from setListView cancels it.
 */
package com.sina.merp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.hyphenate.chat.EMClient;
import com.sina.merp.AppManager;
import com.sina.merp.MerpApplication;
import com.sina.merp.R;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.helper.ConfigHelper;
import com.sina.merp.sub_activity.SearchAllActivity;
import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.merp.view.widget.common.SlideView;
import com.sina.merp.view.widget.common.SwipeListView;
import com.sina.vdun.internal.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchAllPersonAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    private ArrayList<SearchPersonItem> mListData;
    private LayoutInflater mInflater;
    private SwipeListView mListview;
    /**
     * Attached to every SlideView built in getView, so all rows report slides to the same
     * listener.
     */
    private SlideView.OnSlideListener sliderListener;
    /**
     * Receives every add or remove request; getView calls it without a null check, so it must be
     * non-null.
     */
    private onClickSliderListen clickListener;
    /**
     * Holds the delete flag of the item being bound or clicked; it is static, so every instance of
     * this adapter shares it.
     */
    private static String delete;
    public static final int TYPE_RECENT = 1;
    public static final int TYPE_USUAL = 2;
    public static final int TYPE_SEARCH = 3;
    private Context mContext;
    /**
     * Must be one of the TYPE_ constants; any other value, including this default, hides all slide
     * buttons and sets the row width to 0.
     */
    private int operateType = -1;
    /**
     * Position of the row shown with the confirm-removal label; it is static and is read by the
     * touch listener to cancel that state.
     */
    private static int updatePosition;

    /**
     * Callbacks get the item's employee id and its list position at bind time, not an item
     * reference.
     */
    public interface onClickSliderListen {
        void onAddListener(String id, int position);

        void onRemoveListener(String id, int position);
    }

    public SearchAllPersonAdapter(Context context, ArrayList<SearchPersonItem> pData, int operateType,
                                  SlideView.OnSlideListener listener, onClickSliderListen clickListener) {
        // The list is kept by reference, so changes the host makes to it show after
        // notifyDataSetChanged.
        mListData = pData;
        mInflater = LayoutInflater.from(context);
        sliderListener = listener;
        this.clickListener = clickListener;
        this.operateType = operateType;
        mContext = context;

    }

    /**
     * Must be called for a pending removal to be cancelled by touch; without it the confirm state
     * stays until the button is tapped.
     */
    @SuppressLint("NewApi")
    public void setListView(SwipeListView listview) {
        mListview = listview;
        // Any touch on the list clears that row's pending delete flag and redraws it. Returning
        // false lets the list still scroll and handle clicks. Does nothing when mListData has no
        // item at updatePosition.
        mListview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (updatePosition < getCount() && mListData.get(updatePosition).getDelete() != null) {
                    mListData.get(updatePosition).setDelete(null);
                    notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    /**
     * Swaps the backing list but does not redraw; the caller must call notifyDataSetChanged.
     */
    public void setDate(ArrayList<SearchPersonItem> pdata) {
        mListData = pdata;
    }

    @Override
    public int getCount() {
        return ((mListData == null) ? 0 : mListData.size());
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a negative position.
        return ((mListData == null || position < 0 || position > mListData.size()) ? null : mListData.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores a null list or a negative position, and does not redraw after removing.
     */
    public void removeItem(int pPosition) {

        if (mListData == null || pPosition < 0 || pPosition > getCount()) {
            return;
        }

        mListData.remove(pPosition);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are always SlideViews built below, so the cast holds for views this
        // adapter returned.
        SlideView slideView = (SlideView) convertView;
        ViewHolder holder;

        // First use: wrap the inflated row in a SlideView, cache its child views in a ViewHolder
        // stored as the tag, and attach the slide listener once.
        if (slideView == null) {
            View itemView = mInflater.inflate(R.layout.listview_search_item, null);
            slideView = new SlideView(mContext);
            slideView.setContentView(itemView);

            holder = new ViewHolder();
            holder.name = (TextView) slideView.findViewById(R.id.name);
            holder.depart_name = (TextView) slideView.findViewById(R.id.depart_name);
            holder.headImg = (ImageView) slideView.findViewById(R.id.head_img);
            holder.telImg = (ImageView) slideView.findViewById(R.id.tel_img);
            holder.email = (TextView) slideView.findViewById(R.id.email_name);
            holder.sliderHolder = (ViewGroup) slideView.findViewById(R.id.holder);
            holder.sliderTxt = (TextView) slideView.findViewById(R.id.slider);
            holder.topHolder = (ViewGroup) slideView.findViewById(R.id.top_holder);
            holder.topTxt = (TextView) slideView.findViewById(R.id.top_slider);
            holder.frontHolder = (ViewGroup) slideView.findViewById(R.id.front_holder);
            holder.frontTxt = (TextView) slideView.findViewById(R.id.front_slider);
            holder.locationImg = (ImageView) slideView.findViewById(R.id.location_img);
            holder.usualImg = (ImageView) slideView.findViewById(R.id.usual_img);
            slideView.setOnSlideListener(sliderListener);
            slideView.setTag(holder);


        } else {

            slideView = (SlideView) convertView;
            holder = (ViewHolder) slideView.getTag();
        }

        // Values are copied into finals so the click listeners below keep this row's data even
        // after the view is recycled for another row.
        final SearchPersonItem item = (SearchPersonItem) getItem(position);
        final String telNum = item.getTelNumber();
        final String ssn = item.getEmployID();
        final String name = item.getPersonName();
        final String isPosition = item.getIsPosition();
        final int delPosition = position;
        final int bContact = item.isMyContact();
        // Refreshes the shared flag from this item before the mode branches read it.
        delete = item.getDelete();

        // Shows only the part before '@', for example "abc" for "abc@host". If the split throws,
        // the whole value is shown unchanged.
        try {
            holder.email.setText(SearchAllActivity.highlight(item.getEmail().split("@")[0]));
        } catch (Exception ex) {
            holder.email.setText(SearchAllActivity.highlight(item.getEmail()));
        }
        holder.name.setText(SearchAllActivity.highlight(item.getPersonName()));
        holder.depart_name.setText(SearchAllActivity.highlight(item.getDepartName()));

        // A phone number counts as present unless it is empty or the text "null"; getTelNumber
        // must not return null or this throws.
        if (!telNum.equals("null") && !telNum.equals("")) {
            CommonUtils.simaEvent("cellPhone");
            Picasso.with(mContext).load(R.mipmap.map_phone).into(holder.telImg);
            holder.telImg.setVisibility(View.VISIBLE);
            holder.telImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: calling yourself (the id matches the stored one) shows
                    // a toast, a disconnected chat client shows a toast, and only then is
                    // VoiceCallActivity started with the callee id and name.
                    if (!telNum.equals("") && !telNum.equals("null")) {
                        CommonUtils.simaEvent("voice_call");
                        SearchAllActivity.refresh = false;
                        Activity aty = AppManager.create().topActivity();
                        if (ssn.equals(CommonUtils.getShareNumId(aty))) {
                            ToastUtils.show(aty, "不能和自己通话");
                        } else if (!EMClient.getInstance().isConnected()) {
                            Toast.makeText(aty, aty.getResources().getString(R.string.not_connect_to_server), Toast.LENGTH_SHORT).show();
                        } else {
                            aty.startActivity(new Intent(aty, VoiceCallActivity.class).putExtra("username", ssn).
                                    putExtra("isComingCall", false).putExtra("toChatUserNickName", name).putExtra("searchPerson", true));
                        }
                    }
                }
            });
        } else {
            // Without a number the icon still reacts, but only with a toast.
            holder.telImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.show(MerpApplication.getContext(), name + "无聊天权限");
                }
            });
            Picasso.with(mContext).load(R.mipmap.map_no_phone).into(holder.telImg);
        }

        // A non-empty isPosition enables the location icon. A tap posts a web-view message to
        // ViewHandler with the id and name URI-encoded into the query.
        if (!isPosition.equals("")) {
            Picasso.with(mContext).load(R.mipmap.map_location).into(holder.locationImg);
            holder.locationImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No page is opened when the id is empty or the text "null".
                    if (!ssn.equals("") && !ssn.equals("null")) {
                        String url = ConfigHelper.convertUrl("https://proxy.example/erp.example/my_m7/app/index.php/r/biz/json/se-position?ssn="
                                + Uri.encode(ssn) + "&name=" + Uri.encode(name) + "&landscape=true");
                        ViewHandler.getInstance().obtainMessage(ViewHandler.WEB_VIEW_SHOW_WITHOUT_BOTTOM, url).sendToTarget();
                    }
                }
            });
        } else {
            holder.locationImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.show(MerpApplication.getContext(), "未找到" + name + "的位置");
                }
            });
            Picasso.with(mContext).load(R.mipmap.map_no_location).into(holder.locationImg);
        }

        // The item keeps its current SlideView, and shrink closes any slide left open on a
        // recycled view.
        item.setSlideView(slideView);
        item.getSlideView().shrink();
        final SlideView view = slideView;

        // Recent mode shows only the front button, whose label and background depend on whether
        // the person is already a usual contact.
        if (operateType == TYPE_RECENT) {
            slideView.setWidth(1);
            if (bContact == 1) {//是常用
                holder.frontTxt.setText("已添加");
                holder.frontHolder.setBackgroundResource(R.drawable.add_holder_bg);
            } else {
                holder.frontTxt.setText("设为常用");
                holder.frontHolder.setBackgroundResource(R.drawable.usual_person_bg);
            }
            holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
            holder.sliderHolder.setVisibility(View.GONE);
            holder.topHolder.setVisibility(View.GONE);
            holder.frontHolder.setVisibility(View.VISIBLE);
        } else if (operateType == TYPE_USUAL) {
            slideView.setWidth(1);
            holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
            holder.sliderTxt.setText("移出");
            holder.frontHolder.setVisibility(View.GONE);
            holder.topHolder.setVisibility(View.GONE);
            holder.sliderHolder.setVisibility(View.VISIBLE);
        } else if (operateType == TYPE_SEARCH) {
            slideView.setWidth(1);
            //设为常用或取消常用
            if (bContact == 1) {
                if (delete == null) {
                    Picasso.with(mContext).load(R.mipmap.person_usual).into(holder.usualImg);
                    holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
                    holder.sliderTxt.setText("移出");
                    holder.usualImg.setVisibility(View.VISIBLE);
                    holder.frontHolder.setVisibility(View.GONE);
                    holder.topHolder.setVisibility(View.GONE);
                    holder.sliderHolder.setVisibility(View.VISIBLE);
                } else if (delete.equals("1")) {
                    updatePosition = delPosition;
                    slideView.smoothScrollDel();
                    Picasso.with(mContext).load(R.mipmap.person_usual).into(holder.usualImg);
                    holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
                    holder.sliderTxt.setText("确认移出");
                    holder.usualImg.setVisibility(View.VISIBLE);
                    holder.frontHolder.setVisibility(View.GONE);
                    holder.topHolder.setVisibility(View.GONE);
                    holder.sliderHolder.setVisibility(View.VISIBLE);
                }
            } else {
                holder.frontTxt.setText("设为常用");
                holder.frontHolder.setBackgroundResource(R.drawable.usual_person_bg);
                holder.sliderHolder.setBackgroundResource(R.drawable.delete_holder_bg);
                holder.usualImg.setVisibility(View.INVISIBLE);
                holder.sliderHolder.setVisibility(View.GONE);
                holder.topHolder.setVisibility(View.GONE);
                holder.frontHolder.setVisibility(View.VISIBLE);
            }
        } else {
            holder.sliderHolder.setVisibility(View.GONE);
            holder.frontHolder.setVisibility(View.GONE);
            holder.topHolder.setVisibility(View.GONE);
            slideView.setWidth(0);
        }

        // Closes the row first, then routes the tap by mode. Recent and usual modes remove at
        // once. In search mode a non-usual person is added. For a usual contact, the flag is
        // re-read from the item at delPosition. Example: the first tap finds null, sets "1" and
        // redraws, so getView takes the confirm branch. The second tap finds "1", clears it and
        // calls onRemoveListener(ssn, delPosition).
        holder.sliderHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.smoothScrollTo(0, 0);
                if (operateType == TYPE_RECENT) {//从最近删除
                    clickListener.onRemoveListener(ssn, delPosition);
                } else if (operateType == TYPE_USUAL) {//从常用中删除
                    clickListener.onRemoveListener(ssn, delPosition);
                } else if (operateType == TYPE_SEARCH) {//常用中删除或加入
                    if (bContact != 1) {//不是常用加入
                        clickListener.onAddListener(ssn, delPosition);
                    } else {//是常用删除
                        final SearchPersonItem ite = (SearchPersonItem) getItem(delPosition);
                        delete = ite.getDelete();
                        if (delete != null) {
                            ite.setDelete(null);
                            view.smoothScrollTo(0, 0);
                            clickListener.onRemoveListener(ssn, delPosition);
                        } else {
                            ite.setDelete("1");
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        // For someone already a usual contact, the tap only closes the row.
        holder.frontHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.smoothScrollTo(0, 0);
                if (bContact != 1) {//不是常用加入
                    clickListener.onAddListener(ssn, delPosition);
                }
            }
        });

        // Avatar is resized to 70x70 and cropped to a circle, with the default avatar shown while
        // loading and on error.
        Picasso.with(mContext).load(item.getImgUrl()).placeholder(R.drawable.default_avatar).resize(70, 70).error(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(holder.headImg);
        return slideView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        Picasso p = Picasso.with(mContext);
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                p.resumeTag(mContext);
                break;
            default:
                p.pauseTag(mContext);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView name;
        TextView depart_name;
        TextView email;
        ImageView headImg;
        ImageView telImg;
        ViewGroup sliderHolder;
        TextView sliderTxt;
        ViewGroup topHolder;
        TextView topTxt;
        ViewGroup frontHolder;
        TextView frontTxt;
        ImageView locationImg;
        ImageView usualImg;
    }

}
