/*
 * Shows a sectioned grid in a RecyclerView: title rows, app tiles and one spacer footer, built
 * from a list of CityBean. getItemViewType sorts each row into one of three types, getLayoutId
 * picks a layout for that type, and getHolder builds a CityHolder that finds only the views of
 * that type. The holder's bindHolder then fills those views. Grid tiles read the static edit flags
 * and selection lookup on MoreAppActivity. The tile and footer touch listeners turn the shared
 * CityFragment.gridLayoutManager's scrolling on or off. The static gridHeight is written by grid
 * tiles after layout and read by the footer to size its top margin.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.data.CityBean;
import com.sina.merp.editapp.CityFragment;
import com.sina.merp.sub_activity.MoreAppActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CityRvAdapter extends RvAdapter<CityBean> {

    /**
     * Refers to the same list passed to the base class, so setRemove reads the same rows that are
     * bound.
     */
    public ArrayList<CityBean> channelList;
    /**
     * -1 means no removal is pending; setRemove sets it to a row position and remove() sets it
     * back.
     */
    public int remove_position = -1;
    private Context context;
    private final int TYPE_FOOTER = 2;
    private View VIEW_FOOTER;
    private onClickItemListener clickListener;
    private onRemoveItemListener removeListener;
    /**
     * Keyed by view type, so each new holder of a type replaces the view stored for that type.
     */
    private Map viewHolderMap = new HashMap();
    private static int titleHeight = 0;
    private static int cityHeight = 0;
    /**
     * Static, so it is shared by every instance of this adapter; it stays 0 until a grid tile has
     * been laid out.
     */
    private static int gridHeight = 0;
    private static int bottomStatusHeight = 0;
    private static int screenHeight = 0;
    /**
     * The base class receives the item click listener; the click and remove listeners are only
     * stored here.
     */
    public CityRvAdapter(Context context, ArrayList<CityBean> list, ItemClickListener listener, onClickItemListener clickListener, onRemoveItemListener removeListener) {
        super(context, list, listener);
        channelList = list;
        this.context = context;
        this.clickListener = clickListener;
        this.removeListener = removeListener;

    }

    /**
     * own create Holder
     *
     * @param view
     * @param viewType
     * @return
     */
    @Override
    protected RvHolder getHolder(View view, int viewType) {
        viewHolderMap.put(viewType, view);
         return new CityHolder(view, viewType, listener);
    }


    @Override
    public int getItemViewType(int position) {
        // Title rows are type 0 wherever they sit, and the footer test runs only for non-title
        // rows. With 6 items where item 5 is not a title, row 5 is type 2 and rows 1 to 4 are type
        // 1 unless marked as titles. If the last item is a title, the list has no footer row.
        return list.get(position).isTitle ? 0 : (position == getItemCount() - 1) ? TYPE_FOOTER : 1;
    }

    @Override
    protected int getLayoutId(int viewType) {
       // 0 maps to the title layout, 2 to the footer layout, and every other type to the grid tile
       // layout.
       return (viewType == TYPE_FOOTER) ? R.layout.item_city_footer : viewType == 0 ? R.layout.item_title : R.layout.layout_more_gridview;
    }


    /**
     * Same test getItemViewType uses for the footer, without the title check.
     */
    private boolean isFooterView(int position) {
        return position == getItemCount() - 1;
    }

    public boolean haveFooterView() {
        if (VIEW_FOOTER != null)
            return true;
        else
            return false;
    }


    /**
     * Item onClick Listener
     */
    public interface onClickItemListener {
        void onClick(int position);
    }


    /**
     * context must be a MoreAppActivity, or the cast throws ClassCastException; the bean at
     * position and the position are passed to addMyFromAdminOffice.
     */
    public void setRemove(int position) {
        remove_position = position;
        ((MoreAppActivity) context).addMyFromAdminOffice(channelList.get(position),position);
    }


    public interface onRemoveItemListener {
        void onRemove(String id, int position);
    }


    public void remove() {
        // Clears the pending position and rebinds every row, not only the affected one.
        remove_position = -1;
        notifyDataSetChanged();
    }


    /**
     * One holder class serves all three view types; fields that belong to the other types stay
     * null, so each field may only be used in the matching branch.
     */
    private class CityHolder extends RvHolder<CityBean> {
        private LinearLayout root;
        private TextView tv_line;
        private TextView title;

        private TextView item_text;
        private ImageView item_img;
        private TextView item_new;
        private RelativeLayout rl_add;

        private RelativeLayout image_select_grid_root; //Item根view
        private ImageView choose_img;  //中间位置的选中图片
        /**
         * Start and latest touch points, shared by both touch listeners of this holder and
         * overwritten by every gesture.
         */
        private float mPosX = 0, mPosY = 0, mCurPosX = 0, mCurPosY = 0;

        private RelativeLayout rl_footer;

        public CityHolder(View itemView, final int type, ItemClickListener listener) {
            super(itemView, type, listener);


            switch (type) {
                case 0 ://item_title
                     root = (LinearLayout) itemView.findViewById(R.id.root);
                    tv_line = (TextView) itemView.findViewById(R.id.tv_line);
                    title = (TextView) itemView.findViewById(R.id.tv_title);

                    //item实际测量之后的高度
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("titleHeight_title", String.valueOf(root.getHeight()));
                        }
                    });
                    break;
                case 1://item_city
                    image_select_grid_root = (RelativeLayout) itemView.findViewById(R.id.image_select_grid_root);
                    rl_add = (RelativeLayout) itemView.findViewById(R.id.rl_add);

                    item_text = (TextView) itemView.findViewById(R.id.txt_select_grid_chooseImage);
                    item_new = (TextView) itemView.findViewById(R.id.tip_item);
                    item_img = (ImageView) itemView.findViewById(R.id.new_item);
                    choose_img = (ImageView) itemView.findViewById(R.id.image_select_grid_chooseImage);

                    // Runs after this tile is laid out; each tile overwrites the shared
                    // gridHeight, so the last tile to finish layout sets it.
                    image_select_grid_root.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("titleHeight_grid", String.valueOf(image_select_grid_root.getHeight()));
                            gridHeight = image_select_grid_root.getHeight();
                        }
                    });


                    // Tracks vertical drags that start on the tile image to switch the grid's
                    // scrolling while the activity is not in its upScroll state.
                    choose_img.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {

                                case MotionEvent.ACTION_DOWN:

                                    mPosX = event.getX();
                                    mPosY = event.getY();

                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    mCurPosX = event.getX();
                                    mCurPosY = event.getY();
                                     if (!MoreAppActivity.upScroll) {

                                        // With DOWN at y=100 and MOVE at y=104 the difference is
                                        // +4, above 2, so scrolling is enabled; a MOVE at y=96
                                        // gives -4 and disables it; a move of 2 px or less leaves
                                        // it unchanged.
                                        if (mCurPosY - mPosY > 0
                                                && (Math.abs(mCurPosY - mPosY) > 2)) {

                                            CityFragment.gridLayoutManager.setScrollEnabled(true);

                                        } else if (mCurPosY - mPosY < 0
                                                && (Math.abs(mCurPosY - mPosY) > 2)) {

                                            CityFragment.gridLayoutManager.setScrollEnabled(false);

                                        }
                                    }

                                    break;

                                case MotionEvent.ACTION_UP:
                                    if (mCurPosY - mPosY > 0
                                            && (Math.abs(mCurPosY - mPosY) > 25)) {

                                    } else if (mCurPosY - mPosY < 0
                                            && (Math.abs(mCurPosY - mPosY) > 25)) {


                                    }

                                    break;
                            }

                            // Returning false leaves the event unconsumed, so the view's click
                            // handling and the parent still receive it.
                            return false;
                        }
                    });

                    break;
                case 2://item_footer
                    rl_footer = (RelativeLayout) itemView.findViewById(R.id.rl_footer);
                    // The footer is given a new height of 1 px here, whatever height its XML
                    // layout sets.
                    final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    final int height = wm.getDefaultDisplay().getHeight();
                    params2.height = 1;
                    // The footer is a 1 px tall spacer pushed down by screen height minus 2.4 grid
                    // rows. For example, a 1920 px screen with gridHeight 200 gives 1920 - 480 =
                    // 1440. gridHeight is 0 until some grid item has been laid out, so the margin
                    // is worked out again after layout, once the grid items have been measured.
                    params2.topMargin = (int) (height - gridHeight * 2.4);
                    rl_footer.setLayoutParams(params2);
                    rl_footer.post(new Runnable() {
                        @Override
                        public void run() {
                            params2.topMargin = (int) (height - gridHeight * 2.4);
                            rl_footer.setLayoutParams(params2);
                        }
                    });
                    // Applies the same drag rules as the tile image, so drags that start on the
                    // spacer also switch the grid's scrolling.
                    rl_footer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {

                                case MotionEvent.ACTION_DOWN:

                                    mPosX = event.getX();
                                    mPosY = event.getY();

                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    mCurPosX = event.getX();
                                    mCurPosY = event.getY();
                                    if (!MoreAppActivity.upScroll) {

                                        if (mCurPosY - mPosY > 0
                                                && (Math.abs(mCurPosY - mPosY) > 2)) {

                                            CityFragment.gridLayoutManager.setScrollEnabled(true);

                                        } else if (mCurPosY - mPosY < 0
                                                && (Math.abs(mCurPosY - mPosY) > 2)) {

                                            CityFragment.gridLayoutManager.setScrollEnabled(false);

                                        }
                                    }

                                    break;

                                case MotionEvent.ACTION_UP:
                                    if (mCurPosY - mPosY > 0
                                            && (Math.abs(mCurPosY - mPosY) > 25)) {

                                    } else if (mCurPosY - mPosY < 0
                                            && (Math.abs(mCurPosY - mPosY) > 25)) {


                                    }

                                    break;
                            }

                            return false;
                        }
                    });

                    break;
            }
        }


        /**
         * 显示数据界面
         *
         * @param cityBean
         */
        @Override
        public void bindHolder(CityBean cityBean, final int position) {
            // The row is read again from list by position, so the cityBean argument is not used.
            int itemViewTtpe = CityRvAdapter.this.getItemViewType(position);
            final CityBean info = list.get(position);

            switch (itemViewTtpe) {
                case 0: //Title

                    title.setText(info.getName());

                    // The divider is hidden only for a title at the top of the list, so no line
                    // appears above the first section.
                    if (position == 0) {
                        tv_line.setVisibility(View.GONE);
                    } else {
                        tv_line.setVisibility(View.VISIBLE);
                    }

                    break;

                case 1: //Item
                    item_text.setText(info.getName());
                    Log.e("Type_Name_Adapter", info.getName());

                    // In edit mode every tile shows rl_add, with the added icon when checkSelState
                    // reports its id as selected and the add icon otherwise; outside edit mode
                    // rl_add is INVISIBLE, so it keeps its space.
                    if (MoreAppActivity.Modify) {

                        if (MoreAppActivity.checkSelState(list.get(position).getId())) {
                            rl_add.setVisibility(View.VISIBLE);
                            item_img.setBackgroundResource(R.mipmap.app_icon_added);
                            Log.i("rl_add", "app_icon_added");
                        } else {

                            Log.i("rl_add", "rl_add.setVisibility(View.VISIBLE)");
                            rl_add.setVisibility(View.VISIBLE);
                            item_img.setBackgroundResource(R.mipmap.app_icon_add);
                        }


                    } else {
                        rl_add.setVisibility(View.INVISIBLE);
                        Log.i("rl_add", "rl_add");
                    }

                    // The new badge shows only when isNew is 1 and edit mode is off, so edit mode
                    // hides it even for new items.
                    if (info.getIsNew() == 1&&!MoreAppActivity.Modify) {
                        item_new.setBackgroundResource(R.mipmap.home_new_tip);
                        item_new.setVisibility(View.VISIBLE);
                    } else {
                        item_new.setVisibility(View.INVISIBLE);
                    }

                    // The image is scaled to 70 by 70 px, and the same fallback icon is shown
                    // while loading and when the load fails.
                    Picasso.with(context)
                            .load(info.getImg_ur())
                            .resize(70, 70)
                            .placeholder(R.mipmap.lt_sidebar_menu_center)
                            .error(R.mipmap.lt_sidebar_menu_center)
                            .into(choose_img);

                    break;

                case 2: //Bottom
                    // The footer is painted white each time it is bound.
                    rl_footer.setBackgroundColor(Color.WHITE);
                    break;
            }
        }
    }


    /**
     * Alternative footer holder that makes rl_footer as tall as the display and paints it black
     * when bound.
     */
    private class BottomHolder extends RvHolder<CityBean> {

        private RelativeLayout rl_footer;

        public BottomHolder(View itemView, int type, ItemClickListener listener) {
            super(itemView, type, listener);
            rl_footer = (RelativeLayout) itemView.findViewById(R.id.rl_footer);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            params2.height = height;
            rl_footer.setLayoutParams(params2);

        }


        @Override
        public void bindHolder(CityBean cityBean, int position) {
           rl_footer.setBackgroundColor(Color.BLACK);

        }
    }

}
