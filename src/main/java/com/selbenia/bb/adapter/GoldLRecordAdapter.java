/*
 * Shows coin records, one row each with title, signed amount and date. getView recycles rows
 * through a holder kept in the view's tag and refills its three text views from the record at the
 * position, adding a plus sign only to earned amounts.
 */
package com.selbenia.bb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.GoldRecord;
import com.selbenia.bb.utils.DateUtils;

import java.util.List;

/**
 * Coin records: what earned or spent the coins, the signed amount and the date.
 */
public class GoldLRecordAdapter extends BaseAdapter {
    private List<GoldRecord> goldRecordList;
    private Context context;

    public GoldLRecordAdapter(List<GoldRecord> goldRecordList, Context context) {
        this.goldRecordList = goldRecordList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return goldRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return goldRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the item id, so ids do not follow a record when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_gold_record, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.coin = (TextView) convertView.findViewById(R.id.coin);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GoldRecord goldRecord = goldRecordList.get(position);
        holder.title.setText(goldRecord.getTitle());
        // Earned coins get a "+"; spent ones already carry their "-".
        holder.coin.setText((goldRecord.getCoin() > 0 ? "+" : "") + goldRecord.getCoin());
        // The record time is formatted by DateUtils.toTime.
        holder.time.setText(DateUtils.toTime(goldRecord.getTime()));
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView coin;
        TextView time;
    }
}
