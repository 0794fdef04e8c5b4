package com.selbenia.bb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.bb.R;

import java.util.List;

/**
 * Grid of relation names. The last entry is always "add_index" and is drawn as a "+" cell; the
 * selected entry is drawn filled.
 */
public class BabyRelationAdapter extends BaseAdapter {
    private List<String> relationList;
    private Context context;
    /**
     * A position outside the list (e.g. -1 or size()) leaves every cell unselected.
     */
    private int selectItem = -1;

    public BabyRelationAdapter(List<String> relationList, Context context) {
        this.relationList = relationList;
        this.context = context;
    }

    /**
     * Stores the position and redraws, so the highlight moves at once.
     */
    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return relationList.size();
    }

    @Override
    public Object getItem(int position) {
        return relationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_relation, parent, false);
        }
        TextView relation = (TextView) convertView.findViewById(R.id.relation);
        String text = relationList.get(position);
        relation.setText(text.equals("add_index") ? "+" : text);
        // Both branches set the colours because a recycled cell keeps the previous ones.
        if (position == selectItem) {
            relation.setBackgroundColor(context.getResources().getColor(R.color.dominant_hue));
            relation.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            relation.setBackgroundColor(context.getResources().getColor(R.color.white));
            relation.setTextColor(context.getResources().getColor(R.color.dominant_hue));
        }
        return convertView;
    }
}
