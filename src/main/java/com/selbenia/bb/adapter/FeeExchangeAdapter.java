/*
 * Shows the history of phone-credit exchanges, one row each with amount, phone, state and date.
 * getView recycles rows through a holder kept in the view's tag and refills its four text views
 * from the exchange at the position, turning the numeric fee and state into display text.
 */
package com.selbenia.bb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.Exchange;
import com.selbenia.bb.utils.DateUtils;

import java.util.List;

/**
 * History of phone-credit exchanges: amount, phone, state and date.
 */
public class FeeExchangeAdapter extends BaseAdapter {
    /**
     * This is the caller's list object itself, so its later changes appear after
     * notifyDataSetChanged.
     */
    private List<Exchange> exchangeList;
    private Context context;

    public FeeExchangeAdapter(List<Exchange> exchangeList, Context context) {
        this.exchangeList = exchangeList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return exchangeList.size();
    }

    @Override
    public Object getItem(int position) {
        return exchangeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_exchange, parent, false);
            holder = new ViewHolder();
            holder.fee = (TextView) convertView.findViewById(R.id.fee);
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Exchange exchange = exchangeList.get(position);
        // The integer fee gets the unit appended, e.g. 10 shows as "10元话费".
        holder.fee.setText(exchange.getFee() + "元话费");
        holder.phone.setText(exchange.getPhone());
        // 0 is still being handled, 1 is done.
        holder.state.setText(exchange.getState() == 1 ? "已到账" : "处理中");
        // The exchange time is formatted by DateUtils.toTime.
        holder.time.setText(DateUtils.toTime(exchange.getTime()));
        return convertView;
    }

    class ViewHolder {
        TextView fee;
        TextView phone;
        TextView state;
        TextView time;
    }
}
