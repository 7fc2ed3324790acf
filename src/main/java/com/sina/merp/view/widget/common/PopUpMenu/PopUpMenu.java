/*
 * Shows PopUpController's shared entry list in a PopupWindow near the browser title bar. The
 * constructor inflates the layout and builds the window. Callers adopt the current list with
 * refreshPopUpItem before showAsDropDown, which positions and shows the window and then refreshes
 * the adapter. Tapping a row dismisses the window and runs that entry's ClickHandler. Whenever the
 * window closes, BrowserActivity.rl_popup is hidden.
 */
package com.sina.merp.view.widget.common.PopUpMenu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.merp.AppManager;
import com.sina.merp.R;
import com.sina.merp.helper.PixelHelper;
import com.sina.merp.sub_activity.BrowserActivity;

import java.util.ArrayList;

public class PopUpMenu implements AdapterView.OnItemClickListener{
	private Context context;
	private PopupWindow popupWindow;
	private ListView listView;
	private LayoutInflater inflater;
	private OnItemClickListener listener;
	private PopAdapter adapter;
    private ArrayList<PopUpController.PopUpItem> itemList;

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * The window is popmenu_width wide and sized to its content in height. The transparent
	 * background drawable is what lets the window respond to outside touches, which are enabled
	 * later in showAsDropDown.
	 */
	public PopUpMenu(Context context) {
		this.context = context;
        adapter = new PopAdapter();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popmenu, null);
		// Tapping the outer layout hides only the BrowserActivity overlay; it does not call
		// popupWindow.dismiss().
		view.findViewById(R.id.rl_popmenu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BrowserActivity.rl_popup.setVisibility(View.GONE);
			}
		});
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * Stores the reference rather than a copy, so later clearItem and addItem calls show up here.
	 * Until this is first called, itemList is null and the adapter reports zero rows.
	 */
	public void refreshPopUpItem() {
		itemList = PopUpController.itemList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null)
			listener.onItemClick(position);
		// The listener runs first and the window is dismissed afterwards, so the listener still
		// sees an open window.
		dismiss();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View parent, boolean landScape) {
        // The status bar height is taken as the top of BrowserActivity's visible display frame.
        Activity aty = AppManager.create().findActivity(BrowserActivity.class);
        View v = aty.getWindow().getDecorView();
        v.buildDrawingCache();
        Rect rect = new Rect();
        v.getWindowVisibleDisplayFrame(rect);
        int statusHeight = rect.top;

        int newOffsetY;
        // Landscape layout applies when the activity requests landscape or when the caller passes
        // landScape as true.
        if (aty.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || landScape) {

            int nBarHeight =  PixelHelper.getNavigationBarHeight(AppManager.create().topActivity());
            // newOffsetY equals popmenu_yoff, so the y offset below works out to yoff - yoff = 0
            // in landscape, against yoff in portrait.
            newOffsetY = context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff);

            if(Build.VERSION.SDK_INT < 24) {
                // Shifts the menu left by the anchor width plus 10 plus the navigation bar height.
                // For example, an anchor 100 px wide with a 48 px bar gives an x offset of -158.
                popupWindow.showAsDropDown(
                        parent,
                        -parent.getWidth() - 10 - nBarHeight,
                        context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff) - newOffsetY);
            } else {
                int[] location = new int[2];
                parent.getLocationOnScreen(location);

                // From API 24 the menu is placed at absolute coordinates: x is the screen width
                // and y is the title bar height plus the status bar height.
                popupWindow.showAtLocation(
                        parent,
                        Gravity.NO_GRAVITY,
                        PixelHelper.getScreenWidth(),
                        BrowserActivity.titlebar.getHeight() + statusHeight
                        );
            }
        } else {

            newOffsetY = 0;

            if(Build.VERSION.SDK_INT < 24) {
                popupWindow.showAsDropDown(
                        parent,
                        10,
                        context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff) - newOffsetY
                        );
            } else {
                int[] location = new int[2];
                parent.getLocationOnScreen(location);

                popupWindow.showAtLocation(
                        parent,
                        Gravity.NO_GRAVITY,
                        PixelHelper.getScreenWidth(),
                        BrowserActivity.titlebar.getHeight() + statusHeight
                );
            }
        }

		// These settings are applied after the window is shown, and update() pushes them to the
		// window already on screen.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		// Hides the overlay no matter how the window closes, including back presses and outside
		// touches.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				BrowserActivity.rl_popup.setVisibility(View.GONE);
			}
		});


		// Refreshes the rows from whatever itemList holds at the moment the menu is shown.
		adapter.notifyDataSetChanged();
	}

	public void dismiss() {
		popupWindow.dismiss();
		BrowserActivity.rl_popup.setVisibility(View.GONE);
	}

	private final class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
            int ret = 0;
            if(itemList != null) {
                ret = itemList.size();
            }
            return ret;
		}

		@Override
		public Object getItem(int position) {
            Object ret = null;
            if(itemList != null) {
                ret = itemList.get(position);
            }
            return ret;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pomenu_item, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.txtItem = (TextView) convertView.findViewById(R.id.textView);
				holder.imgItem = (ImageView) convertView.findViewById(R.id.imgView);
                holder.rootItem = (RelativeLayout) convertView.findViewById(R.id.root_layout);
                holder.nline = (ImageView) convertView.findViewById(R.id.nline);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            // The divider is hidden only on the last row. It is set in both branches because a
            // recycled row keeps the visibility it had before.
            if (position == getCount() - 1) {
                holder.nline.setVisibility(View.GONE);
            }
            else {
                holder.nline.setVisibility(View.VISIBLE);
            }

            if(itemList != null && itemList.size() > 0) {
                PopUpController.PopUpItem item = itemList.get(position);

                holder.txtItem.setText(item.getTxt());
                holder.imgItem.setBackgroundResource(item.getImgId());
                final PopUpController.ClickHandler handler = item.getHandler();
                holder.rootItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing first also fires the dismiss listener, so the overlay is
                        // hidden before the handler runs.
                        popupWindow.dismiss();
                        handler.handle();

                    }
                });
            } else {
                convertView = null;
            }

			return convertView;
		}
		private final class ViewHolder {
			TextView txtItem;
			ImageView imgItem;
            ImageView nline;
            RelativeLayout rootItem;
		}
	}
}
