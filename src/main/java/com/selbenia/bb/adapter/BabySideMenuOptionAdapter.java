package com.selbenia.bb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.bb.R;

/**
 * Baby names in the side menu. The row at the selection is drawn highlighted.
 */
public class BabySideMenuOptionAdapter extends BaseAdapter {
    private Context context;
    private String[] options;
    private int selection = -1;

    public BabySideMenuOptionAdapter(Context context, String[] options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Stores the position and redraws, because it is called after the menu is already shown.
     */
    public void setSelection(int selection) {
        this.selection = selection;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_sidemenu_option, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        name.setText(options[position]);
        // Both branches set the colours because a recycled row keeps the previous ones.
        if (position == selection) {
            name.setBackgroundColor(context.getResources().getColor(R.color.dominant_hue));
            name.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            name.setBackgroundColor(Color.TRANSPARENT);
            name.setTextColor(context.getResources().getColor(R.color.dominant_hue));
        }
        return convertView;
    }
}
