/*
 * Keeps two lists: userList, which the ArrayAdapter shows and which is the caller's list, refilled
 * in place, and copyUserList, a full snapshot used as the source for filtering. Every
 * notifyDataSetChanged rebuilds the letter sections from the rows now shown and, unless the filter
 * caused it, refreshes the snapshot from userList. Filtering scans a copy of the snapshot off the
 * UI thread and then replaces userList's contents, so a filtered view never loses the full list.
 */
package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.PickContactNoCheckboxActivity;
import com.sina.merp.R;
import com.sina.merp.data.AtGroupItem;
import com.sina.merp.helper.CircleTranformHelp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact list of a group, sorted by letter: avatar, name, department and the mail name before
 * '@'. It can be filtered by name or email, and the Sidebar jumps through it by letter.
 */
public class ContactAdapter extends ArrayAdapter<AtGroupItem> implements SectionIndexer {
    private final LayoutInflater layoutInflater;
    private final int res;
    private final List<AtGroupItem> userList;
    /**
     * Full list used as the filter source; guarded by its own monitor because performFiltering
     * reads it off the UI thread.
     */
    private final List<AtGroupItem> copyUserList = new ArrayList<AtGroupItem>();
    /**
     * sections[i] is the i-th distinct letter in row order and sectionPositions[i] the first row
     * with it; e.g. rows lettered A, A, B, D give sections [A, B, D] and positions [0, 2, 3].
     */
    private final List<String> sections = new ArrayList<String>();
    private final List<Integer> sectionPositions = new ArrayList<Integer>();
    private ContactFilter filter;
    /**
     * True only while publishResults calls notifyDataSetChanged, so a filtered result is not
     * copied back over the full snapshot.
     */
    private boolean notifyByFilter;

    public ContactAdapter(Context context, int resource, List<AtGroupItem> objects) {
        super(context, resource, objects);
        this.res = resource;
        this.userList = objects;
        this.layoutInflater = LayoutInflater.from(context);
        copyUserList.addAll(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(res, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.head_img);
            holder.name = (TextView) convertView.findViewById(R.id.employ_info);
            holder.dept = (TextView) convertView.findViewById(R.id.depart_name);
            holder.email = (TextView) convertView.findViewById(R.id.email_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AtGroupItem user = getItem(position);
        holder.name.setText(user.getEmployName());
        holder.dept.setText(user.getEmployDept());
        String email = user.getEmail();
        // Shows only the part before the first '@', e.g. "a.b@host" gives "a.b"; a null or empty
        // email shows the placeholder text.
        holder.email.setText(email == null || email.length() == 0 ? "无" : email.split("@")[0]);
        String head = user.getImgUrl();
        if (head != null && head.length() > 0) {
            Picasso.with(getContext()).load(head).error(R.drawable.default_avatar)
                    .transform(new CircleTranformHelp()).into(holder.avatar);
        } else {
            Picasso.with(getContext()).load(R.drawable.default_avatar).transform(new CircleTranformHelp()).into(holder.avatar);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        sections.clear();
        sectionPositions.clear();
        for (int i = 0; i < getCount(); i++) {
            String letter = getItem(i).getLetter();
            // Rows without a letter start no section, and a letter seen again later, even out of
            // order, is not added twice.
            if (letter != null && !sections.contains(letter)) {
                sections.add(letter);
                sectionPositions.add(i);
            }
        }
        super.notifyDataSetChanged();
        // Changes made by the caller land in userList first, so copying it here keeps the filter
        // source in step with the data the caller set.
        if (!notifyByFilter) {
            synchronized (copyUserList) {
                copyUserList.clear();
                copyUserList.addAll(userList);
            }
        }
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An out-of-range index jumps to the top instead of throwing.
        if (sectionIndex < 0 || sectionIndex >= sectionPositions.size()) {
            return 0;
        }
        return sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Keeps the last section whose first row is at or before position: with positions [0, 2,
        // 3], row 2 gives section 1 and row 5 gives section 2; rows before the first section start
        // give 0.
        for (int i = 0; i < sectionPositions.size(); i++) {
            if (sectionPositions.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView dept;
        TextView email;
    }

    /**
     * Matches the text inside the name or the email of every contact; an empty text gives all.
     */
    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<AtGroupItem> values = new ArrayList<AtGroupItem>();
            List<AtGroupItem> snapshot;
            synchronized (copyUserList) {
                // Copies the snapshot under the lock so the scan below runs without holding it
                // while the UI thread refreshes the list.
                snapshot = new ArrayList<AtGroupItem>(copyUserList);
            }
            if (prefix == null || prefix.length() == 0) {
                values.addAll(snapshot);
            } else {
                String text = prefix.toString();
                for (AtGroupItem user : snapshot) {
                    String name = user.getEmployName();
                    String email = user.getEmail();
                    // Plain case-sensitive substring match on either field; a contact with one
                    // null field can still match on the other.
                    if ((name != null && name.contains(text)) || (email != null && email.contains(text))) {
                        values.add(user);
                    }
                }
            }
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            userList.clear();
            userList.addAll((List<AtGroupItem>) results.values);
            PickContactNoCheckboxActivity.noResult(results.count == 0);
            notifyByFilter = true;
            // The sections are rebuilt from the filtered rows, so the Sidebar letters follow the
            // search result.
            notifyDataSetChanged();
            notifyByFilter = false;
        }
    }
}
