/*
 * Shows saved search-history names, each with a clear icon. A tap on the icon deletes that name
 * from SearchAllDB, reloads the ordered list from the database, passes it to SearchAllActivity and
 * redraws. After a delete, getCount and getItem read the reloaded list, because the adapter's own
 * reference is replaced while the superclass keeps the list from the constructor.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.entities.SearchAll;
import com.sina.merp.entities.SearchAllDB;
import com.sina.merp.sub_activity.SearchAllActivity;

import java.util.ArrayList;

public class SearchHistoryAdapter extends ArrayAdapter<SearchAll> {

    private Context context;
    private ArrayList<SearchAll> searchAllArrayList;

    public SearchHistoryAdapter(Context context, int resource, ArrayList<SearchAll> searchAllArrayList) {
        super(context, resource, searchAllArrayList);
        this.context = context;
        this.searchAllArrayList = searchAllArrayList;
    }

    @Override
    public int getCount() {
        return searchAllArrayList.size();
    }

    @Override
    public SearchAll getItem(int position) {
        return searchAllArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.search_all_history_item, null);
            viewHolder.name_text = (TextView) convertView.findViewById(R.id.name);
            viewHolder.clear_img = (ImageView) convertView.findViewById(R.id.iv_clear);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name_text.setText(getItem(position).getName());

        // The position is captured at bind time, and the name is read from the current list when
        // the icon is tapped.
        viewHolder.clear_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchAllActivity.refresh = true;
                SearchAllDB.DeleteSearchByName(getItem(position).getName());
                searchAllArrayList = (ArrayList<SearchAll>) SearchAllDB.getSearchAllOrderList();
                SearchAllActivity.setSearchList(searchAllArrayList);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private final class ViewHolder {
        public TextView name_text;
        public ImageView clear_img;
    }
}
