/*
 * Serves one page of an emoji grid from a shared list of drawable names. Each page holds up to
 * mPargerSize entries starting at mIndex * mPargerSize, and each name is looked up as a drawable
 * resource of the application package.
 */
package com.sina.merp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sina.merp.MerpApplication;
import com.sina.merp.R;

import java.util.List;

public class EmojiGridAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> lists;
	private int mIndex;
	private int mPargerSize;
	
	public EmojiGridAdapter(Context context, List<String> objects, int index, int pSize) {
		this.context = context;
		this.lists = objects;
		mIndex = index;
		mPargerSize = pSize;
	}
	
	@Override
	public int getCount() {
		// With 50 names and a page size of 20, page 0 gets 20 because 50 > 20, and page 2 gets 50
		// - 40 = 10 because 50 > 60 is false.
		return lists.size() > (mIndex+1) * mPargerSize? mPargerSize : lists.size() -mIndex*mPargerSize;
	}

	@Override
	public String getItem(int position) {
		return lists.get(mIndex*mPargerSize+position);
	}

	@Override
	public long getItemId(int position) {
		
		return mIndex*mPargerSize+position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(MerpApplication.getContext(), R.layout.row_expression, null);
		}
		
		ImageView iv_expression = (ImageView) convertView.findViewById(R.id.iv_expression);
		String filename = getItem(position);
		// getIdentifier returns 0 when no drawable has that name.
		int icon = MerpApplication.getContext().getResources().getIdentifier(filename, "drawable", MerpApplication.getContext().getPackageName());
		iv_expression.setImageResource(icon);
		
		return convertView;
	}
}
