/*
 * Lists contacts as rows with name, department, round head photo and mailbox name, for picking
 * group members. A context that is a ForwardMessageActivity gets a layout without a checkbox.
 * Otherwise each row shows checked, unchecked, or a check_false icon for ids in exitingMembers.
 * Tapping a row that is not an existing member flips its SponsorGroupItem selection, redraws the
 * list and reports the new state to SelItemListener.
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

import com.sina.merp.R;
import com.sina.merp.data.SponsorGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.sina.merp.sub_activity.ForwardMessageActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectContactsAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private Context mContext;
    private ArrayList<SponsorGroupItem> mListData;
    private boolean[] isCheckedArray;
    private SelItemListener selListener;
    private List<String> exitingMembers;
    /**
     * false only for ForwardMessageActivity; it picks the row layout and hides the checkbox logic.
     */
    private boolean checkView = true;

    public GroupSelectContactsAdapter(Context context,
                                      SelItemListener selListener) {
        this.selListener = selListener;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        if (mContext instanceof ForwardMessageActivity) {
            checkView = false;
        }
    }

    /**
     * Only stores the list; the caller must call notifyDataSetChanged.
     */
    public void setDate(ArrayList<SponsorGroupItem> pdata) {
        mListData = pdata;
    }

    /**
     * Ids in this list are drawn with check_false and their rows ignore taps.
     */
    public void setExitingMembers(List<String> exitingMembers) {
        this.exitingMembers = exitingMembers;
    }

    @Override
    public int getCount() {
        return null == mListData ? 0 : mListData.size();
    }

    // 返回一个索引key值的对象
    @Override
    public Object getItem(int position) {
        if (null == mListData || position < 0 || position >= getCount()) {
            return null;
        }
        return mListData.get(position);
    }

    // 获取列表当前index的item id
    @Override
    public long getItemId(int position) {
        // The row position is used as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        final SponsorGroupItem tmp;
        // Each layout gets its own holder; in the forward layout checkImgView stays null.
        if (convertView == null && checkView) {

            convertView = mInflater.inflate(R.layout.listview_sponsor_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ll = (RelativeLayout) convertView.findViewById(R.id.ll);
            viewHolder.deptTxtView = (TextView) convertView.findViewById(R.id.depart_name);
            viewHolder.checkImgView = (ImageView) convertView.findViewById(R.id.sel_img);
            viewHolder.headImgView = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.txtView = (TextView) convertView.findViewById(R.id.employ_info);
            viewHolder.emailTxtView = (TextView) convertView.findViewById(R.id.email_name);
            convertView.setTag(viewHolder);
        } else if (convertView == null && !checkView) {

            convertView = mInflater.inflate(R.layout.listview_forward_contacts, null);
            viewHolder = new ViewHolder();
            viewHolder.ll = (RelativeLayout) convertView.findViewById(R.id.ll);
            viewHolder.deptTxtView = (TextView) convertView.findViewById(R.id.depart_name);
            viewHolder.headImgView = (ImageView) convertView.findViewById(R.id.head_img);
            viewHolder.txtView = (TextView) convertView.findViewById(R.id.employ_info);
            viewHolder.emailTxtView = (TextView) convertView.findViewById(R.id.email_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        tmp = (SponsorGroupItem) getItem(position);
        // Reached only for a position outside the list.
        if (tmp == null) {
            return null;
        }

        viewHolder.txtView.setText(tmp.getEmployName());
        viewHolder.deptTxtView.setText(tmp.getEmployDept());

        if (tmp.getImgUrl() != null) {

            // The head image is tagged with the employee id in both branches.
            viewHolder.headImgView.setTag(tmp.getEmployId());

            Picasso.with(mContext)
                    .load(tmp.getImgUrl())
                    .transform(new CircleTranformHelp())
                    .into(viewHolder.headImgView);
        } else {
            // Cancelling a pending load keeps an old photo from replacing the default head on a
            // recycled row.
            Picasso.with(mContext).cancelRequest(viewHolder.headImgView);
            viewHolder.headImgView.setTag(tmp.getEmployId());
            viewHolder.headImgView.setImageResource(R.mipmap.chat_head_default);
        }

        final boolean bSel = tmp.isbSel();

        // The check branches run only when checkView is true, because only then does checkImgView
        // exist.
        if (!checkView) {
            // The forward layout has no checkbox to draw.
        } else if (bSel == false && exitingMembers != null && exitingMembers.contains(tmp.getEmployId())) {
            Picasso.with(mContext).load(R.mipmap.check_false).into(viewHolder.checkImgView);

        } else if (bSel == false) {
            Picasso.with(mContext).load(R.mipmap.unchecked).into(viewHolder.checkImgView);

        } else {
            Picasso.with(mContext).load(R.mipmap.checked).into(viewHolder.checkImgView);
        }
        String email = tmp.getEmail();
        if (email != null) {
            try {
                String[] emailArray = email.split("@");
                viewHolder.emailTxtView.setText(emailArray[0]);
            } catch (Exception e) {
                viewHolder.emailTxtView.setText("无");
            }
        }
        final ViewHolder viewHolder1 = viewHolder;
        final ImageView imgView = viewHolder1.headImgView;

        viewHolder1.ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // bSel was captured at bind time, so the item is set to the opposite of the state
                // last drawn, and the listener receives that new state.
                if (exitingMembers == null || !exitingMembers.contains(tmp.getEmployId())) {
                    tmp.setbSel(!bSel);

                    notifyDataSetChanged();
                    selListener.onCheck(tmp.getEmployId(), tmp.getImgUrl(), tmp.getEmployName(), imgView, !bSel, position);
                }
            }
        });
        return convertView;
    }

    public interface SelItemListener {
        void onCheck(String employId, String url, String nickName, ImageView imgView, boolean bChecked, int position);
    }

    class ViewHolder {
        TextView txtView;
        TextView deptTxtView;
        TextView emailTxtView;
        ImageView headImgView;
        ImageView checkImgView;
        RelativeLayout ll;
    }
}
