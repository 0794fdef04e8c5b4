/*
 * Supplies nine fixed filter preview tiles, each pairing a drawable with a label, and draws a
 * highlighted border around the one selected tile. The selected index is stored by setSelection
 * and only read in getView, so the border moves when the adapter view next asks for its item
 * views. Each tile is sized from the screen width read once in the constructor.
 */
package com.selbenia.bb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.FilterModel;
import com.selbenia.bb.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends BaseAdapter {
	private List<FilterModel> list;
	private Context context;
	LayoutInflater mInflater;
	/**
	 * Starts at 0, so the first entry is highlighted until setSelection is called; no range check
	 * is made, and an index outside 0 to 8 highlights nothing.
	 */
	private int clickItem = 0;
	/**
	 * Screen width in pixels, read once; a tile is a quarter of it wide.
	 */
	private int mWindowWidth;
	
	public FilterAdapter(Context context) {
		list = new ArrayList<FilterModel>();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mWindowWidth = ScreenUtils.getScreenWidth(context);
		
		// Entry order here is the position order used by getView and setSelection.
		list.add(new FilterModel(R.drawable.child, "原图"));
		list.add(new FilterModel(R.drawable.child1, "唯美"));
		list.add(new FilterModel(R.drawable.child2, "自然"));
		list.add(new FilterModel(R.drawable.child3, "甜美"));
		list.add(new FilterModel(R.drawable.child4, "清凉"));
		list.add(new FilterModel(R.drawable.child5, "复古"));
		list.add(new FilterModel(R.drawable.child6, "粉嫩"));
		list.add(new FilterModel(R.drawable.child7, "柔光"));
		list.add(new FilterModel(R.drawable.child8, "典雅"));
	}
	
	/**
	 * Only records the index; it does not call notifyDataSetChanged, so the borders change only
	 * when views are rebuilt.
	 */
	public void setSelection(int position) {
		this.clickItem = position;
	}
	
	public int getSelection() {
		return clickItem;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflating with a null parent drops the XML root's layout params, so explicit params
			// are set next.
			convertView = mInflater.inflate(R.layout.view_filter, null);
			// Square image area plus 20 dp for the label; on a 1080 px wide screen a tile is 270
			// px wide and 270 px plus 20 dp tall.
			convertView.setLayoutParams(new ViewGroup.LayoutParams(mWindowWidth / 4,
					mWindowWidth / 4 + ScreenUtils.dip2px(context, 20)));
			holder = new ViewHolder();
			holder.filter = (ImageView) convertView.findViewById(R.id.filter);
			holder.name = (TextView) convertView.findViewById(R.id.effect);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FilterModel fm = list.get(position);
		holder.filter.setImageResource(fm.getSourceId());
		holder.name.setText(fm.getEffectName());

		// Both branches set a background because a recycled view still carries the border of the
		// row it showed before.
		if (clickItem == position) {
			holder.filter.setBackgroundResource(R.drawable.image_border_select);
		} else {
			holder.filter.setBackgroundResource(R.drawable.image_border_not_select);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView filter;
		TextView name;
	}
}
