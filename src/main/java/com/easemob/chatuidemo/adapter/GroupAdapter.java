/*
 * Holds a private copy of the groups and an optional result list; shown() picks the result list
 * when one is set, and every count, item and row reads through it. The filter scans the full copy
 * and publishResults installs the matches with setConversationList, so each search starts from all
 * groups, not from the previous result. An empty search text publishes a null list, which ends the
 * search and shows all groups again.
 */
package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.GroupsActivity;
import com.hyphenate.chat.EMGroup;
import com.sina.merp.R;
import com.sina.merp.helper.CircleTranformHelp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The joined groups. While a search is on (haspre) the rows are the groups whose name holds the
 * text (the search result list); preSize is the size of the last result.
 */
public class GroupAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final LayoutInflater inflater;
    private List<EMGroup> groups = new ArrayList<EMGroup>();
    private List<EMGroup> conversationList;
    private GroupFilter filter;
    public int preSize = 0;
    public boolean haspre = false;

    public GroupAdapter(Context context, int res, List<EMGroup> groups) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setDate(groups);
    }

    /**
     * Sets the groups shown; null empties the list.
     */
    public void setDate(List<EMGroup> groups) {
        // Copies the given list, so later changes to the caller's list are not seen until setDate
        // is called again; the adapter is not notified here.
        this.groups = groups == null ? new ArrayList<EMGroup>() : new ArrayList<EMGroup>(groups);
    }

    /**
     * Sets the search result shown in place of all groups; null ends the search.
     */
    public void setConversationList(List<EMGroup> list) {
        conversationList = list;
        // haspre just tracks whether a result list is installed, even an empty one.
        haspre = list != null;
    }

    private List<EMGroup> shown() {
        return conversationList != null ? conversationList : groups;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public EMGroup getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever a search changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_select_group_item, parent, false);
        }
        ImageView avatar = (ImageView) convertView.findViewById(R.id.select_group_list_head_img);
        TextView name = (TextView) convertView.findViewById(R.id.select_group_list_name);
        EMGroup group = getItem(position);
        name.setText(group.getGroupName());
        // Every row gets the same placeholder image, made round; only the name comes from the
        // group.
        Picasso.with(context).load(R.mipmap.chat_select_img).transform(new CircleTranformHelp()).into(avatar);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new GroupFilter();
        }
        return filter;
    }

    private class GroupFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // For empty text the count is the total number of groups, so preSize then equals the
            // full list size.
            if (prefix == null || prefix.length() == 0) {
                results.values = null;
                results.count = groups.size();
                return results;
            }
            String text = prefix.toString();
            List<EMGroup> values = new ArrayList<EMGroup>();
            for (EMGroup group : groups) {
                // Case-sensitive substring match; groups without a name never match.
                if (group.getGroupName() != null && group.getGroupName().contains(text)) {
                    values.add(group);
                }
            }
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setConversationList((List<EMGroup>) results.values);
            preSize = results.count;
            // The no-result state is reported only during a search: clearing the search passes
            // false even when there are no groups at all.
            GroupsActivity.noResult(haspre && results.count == 0);
            notifyDataSetChanged();
        }
    }
}
