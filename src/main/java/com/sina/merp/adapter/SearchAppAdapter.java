/*
 * Lists app entries (HomeInfo) that match a typed query, or a single "no result" row when nothing
 * matches. The ConversationFilter from getFilter matches against the full list set by
 * setChannnelLst. Its publishResults copies the matches into conversationList and sets haspre and
 * preSize. getCount, getItemViewType and getView read only that state, so nothing shows until a
 * filter has run. getItem reads conversationList first and falls back to channelList.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.merp.R;
import com.sina.merp.data.HomeInfo;
import com.sina.merp.data.SearchPersonItem;
import com.sina.merp.sub_activity.SearchAppActivity;
import com.sina.merp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchAppAdapter extends ArrayAdapter<HomeInfo> {
    private Context context;
    private ConversationFilter conversationFilter;
    private ArrayList<HomeInfo> channelList;
    private ArrayList<HomeInfo> conversationList = new ArrayList<>();
    private ArrayList<SearchPersonItem> conversationList1 = new ArrayList<>();
    private ArrayList<SearchPersonItem> searchPersonItemArrayList;
    private TextView error_item_text;
    /**
     * Static, so every instance shares it: true after a filter that found matches, false after one
     * that found none.
     */
    public static boolean haspre;
    /**
     * Row count: the number of matches, or 1 for the no-result row.
     */
    private int preSize;
    /**
     * The last non-empty query, static; getView may shorten it in place for display.
     */
    private static String prefixString;

    public SearchAppAdapter(Context context, int resource, ArrayList<HomeInfo> channelList) {
        super(context, resource, channelList);
        this.context = context;
    }

    @Override
    public int getCount() {

        if (haspre) {
            return preSize;
        } else {
            if(channelList == null) {
                preSize = 0;
            }
            return preSize;
        }
    }


    @Override
    public HomeInfo getItem(int position) {
        if (conversationList != null && conversationList.size() != 0) {
            return conversationList.get(position);
        } else if (channelList != null && channelList.size() != 0) {
            return channelList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setChannnelLst(ArrayList<HomeInfo> lst) {
        channelList = lst;
    }

    public void setSearchPersonItemArrayList(ArrayList<SearchPersonItem> searchPersonItemArrayList) {
        this.searchPersonItemArrayList = searchPersonItemArrayList;
    }

    /**
     * Type 0 is a matched app row and type 1 is the no-result row. getItemViewType picks one for
     * every position from haspre alone.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override

    public int getItemViewType(int position) {
        if (haspre) {
            return 0;
        } else {
            return 1;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A matched row is drawn only when haspre is true and position <= preSize - 1.
        if (!(preSize - 1 < position) && haspre) {
            if (getItemViewType(position) == 0) {//有匹配的应用
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.search_app_item, null);
                    viewHolder.item_text = (TextView) convertView.findViewById(R.id.name);
                    viewHolder.item_img = (ImageView) convertView.findViewById(R.id.img_app);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                HomeInfo info = getItem(position);
                viewHolder.item_text.setText(CommonUtils.highlight(info.getName(), SearchAppActivity.target));
                Picasso.with(context).load(info.getImg_ur()).placeholder(R.mipmap.lt_sidebar_menu_center).error(R.mipmap.lt_sidebar_menu_center).into(viewHolder.item_img);

                return convertView;
            }
        } else if (preSize == 1 && !haspre) {
            if (getItemViewType(position) == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_app_no_result, null);

                error_item_text = (TextView) convertView.findViewById(R.id.name);
                if (prefixString != null) {
                    // Queries longer than 6 characters become their first 5 plus "...". For
                    // example, "abcdefgh" becomes "abcde...". Running it again gives the same
                    // text, so repeated redraws stay stable.
                    if (prefixString.length() > 6) {
                        prefixString = prefixString.substring(0, 5) + "...";
                    }
                    error_item_text.setText("没有关于" + "\"" + prefixString + "\"" + "的内容，换个条件试试？");

                }
                return convertView;
            }
        }

        return null;
    }


    private final class ViewHolder {
        public TextView item_text;
        public ImageView item_img;
    }

    @Override
    public Filter getFilter() {
        if (conversationFilter == null) {
            conversationFilter = new ConversationFilter(channelList);
        }
        return conversationFilter;
    }

    /**
     * 按名称过滤应用列表
     */
    private class ConversationFilter extends Filter {
        ArrayList<HomeInfo> mOriginalValues = null;

        public ConversationFilter(ArrayList<HomeInfo> mList) {
            mOriginalValues = mList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            //过滤器。
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                mOriginalValues = channelList;
            }
            if (prefix == null || prefix.length() == 0) {
                results.values = channelList;
                results.count = channelList.size();
            } else {
                prefixString = prefix.toString();
                final int count = mOriginalValues.size();
                final ArrayList<HomeInfo> newValues = new ArrayList<HomeInfo>();

                for (int i = 0; i < count; i++) {
                    final HomeInfo value = mOriginalValues.get(i);
                    final String username = value.getName();
                    //名称包含前缀，或名称中某个单词以前缀开头
                    if (username.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = username.split(" ");
                        final int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //通知数据发生了更改
            if (results.count > 0) {
                haspre = true;
                conversationList.clear();
                conversationList.addAll((ArrayList<HomeInfo>) results.values);
                preSize = conversationList.size();
                notifyDataSetChanged();
            } else {
                haspre = false;
                preSize = 1;
                conversationList.clear();
                conversationList.add(new HomeInfo("无结果", "", "", "", "", "", "", "", ""));
                notifyDataSetChanged();
            }
        }
    }
}
