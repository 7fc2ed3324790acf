/*
 * Lists SponsorGroupItem people, each with name, department, email prefix and avatar, and lets the
 * user toggle a selection by tapping the row. The layout depends on the host: a
 * ForwardMessageActivity context gets the forward-contacts layout with no check image, and any
 * other context gets a layout whose check image reflects the item's bSel flag. A tap flips bSel,
 * redraws the list and reports the new state, together with the person's details and avatar view,
 * to the SelItemListener. The list starts null, so the adapter is empty until setDate supplies
 * data.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.sina.merp.R;
import com.sina.merp.data.SponsorGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SponsorGroupAdapter extends BaseAdapter {
    private ArrayList<SponsorGroupItem> mListData;
    private LayoutInflater mInflater;
    private Context mContext;
    private SelItemListener selListener;
    /**
     * Fixed in the constructor. True selects the layout with a check image, false selects the
     * forward-contacts layout.
     */
    private boolean checkView = true;

    public SponsorGroupAdapter(Context context, SelItemListener listener) {
        selListener = listener;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        if (mContext instanceof ForwardMessageActivity)
            checkView = false;
    }

    /**
     * Replaces the list reference without redrawing. Until this is first called, getCount returns
     * 0.
     */
    public void setDate(ArrayList<SponsorGroupItem> pdata) {
        mListData = pdata;
    }


    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData != null && position >= 0 && position < getCount() ? mListData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // checkView never changes after construction, so every recycled row comes from the same
        // layout as new ones. In the forward layout checkImgView stays null, and it is only used
        // when checkView is true.
        if (convertView == null && checkView) {
            convertView = mInflater.inflate(R.layout.listview_sponsor_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ll = (RelativeLayout) convertView.findViewById(R.id.ll);
            viewHolder.checkImgView = (ImageView) convertView.findViewById(R.id.sel_img);
            viewHolder.headImgView = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.txtView = (TextView) convertView.findViewById(R.id.employ_info);
            viewHolder.deptTxtView = (TextView) convertView.findViewById(R.id.depart_name);
            viewHolder.emailTxtView = (TextView) convertView.findViewById(R.id.email_name);

            convertView.setTag(viewHolder);
        } else if (convertView == null && !checkView) {
            convertView = mInflater.inflate(R.layout.listview_forward_contacts, null);
            viewHolder = new ViewHolder();
            viewHolder.ll = (RelativeLayout) convertView.findViewById(R.id.ll);
            viewHolder.headImgView = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.txtView = (TextView) convertView.findViewById(R.id.employ_info);
            viewHolder.deptTxtView = (TextView) convertView.findViewById(R.id.depart_name);
            viewHolder.emailTxtView = (TextView) convertView.findViewById(R.id.email_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SponsorGroupItem item = (SponsorGroupItem) getItem(position);
        if (item == null) {
            return null;
        }
        viewHolder.txtView.setText(item.getEmployName());
        viewHolder.deptTxtView.setText(item.getEmployDept());
        // A non-null URL loads a 70×70 round avatar, and the view is tagged with the employee ID.
        // A null URL cancels any pending load for this recycled view before the default avatar is
        // set, so an earlier row's image cannot land later.
        if (item.getImgUrl() != null) {
            viewHolder.headImgView.setTag(item.getEmployId());
            Picasso.with(mContext)
                    .load(item.getImgUrl())
                    .resize(70, 70)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .transform(new CircleTranformHelp()).into(viewHolder.headImgView);
        } else {
            Picasso.with(mContext).cancelRequest(viewHolder.headImgView);
            viewHolder.headImgView.setImageResource(R.drawable.default_avatar);
        }
        // Read once at bind time. The click handler below flips this captured value, not a value
        // re-read on click.
        final boolean bSel = item.isbSel();
        if (checkView) {
            // The signed-in user's own row always shows the check_false image whatever bSel is.
            // Other rows show checked or unchecked from bSel.
            if (item.getEmployId().equals(EMClient.getInstance().getCurrentUser())) {
                Picasso.with(mContext)
                        .load(R.mipmap.check_false)
                        .into(viewHolder.checkImgView);
            } else {
                if (!bSel) {
                    Picasso.with(mContext)
                            .load(R.mipmap.unchecked)
                            .into(viewHolder.checkImgView);
                } else {
                    Picasso.with(mContext)
                            .load(R.mipmap.checked)
                            .into(viewHolder.checkImgView);
                }
            }
        }
        final ImageView imgView = viewHolder.headImgView;
        final SponsorGroupItem tmp = item;


        final String email = item.getEmail();
        if (email != null)
            try {
                viewHolder.emailTxtView.setText(email.split("@")[0]);
            } catch (Exception e) {
                viewHolder.emailTxtView.setText("无");
            }
        else
            viewHolder.emailTxtView.setText("");
        // Flips the item's flag, redraws so the check image updates, then tells the listener the
        // new state (!bSel), the row position and the avatar view.
        viewHolder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tmp.setbSel(!bSel);
                notifyDataSetChanged();
                selListener.onCheck(tmp.getEmployId(), tmp.getImgUrl(), tmp.getEmployName(), tmp.getEmployDept(), imgView, !bSel, position);
            }

        });
        return convertView;
    }

    class ViewHolder {
        RelativeLayout ll;
        TextView txtView;
        TextView deptTxtView;
        TextView emailTxtView;
        ImageView headImgView;
        ImageView checkImgView;
    }

    /**
     * Receives the person's ID, image URL, name, department, avatar view, new checked state and
     * row position on each tap.
     */
    public interface SelItemListener {
        void onCheck(String sSsn, String imgUrl, String sName, String sDept, ImageView imgView, boolean bchecked, int iPos);
    }


}
