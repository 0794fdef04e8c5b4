/*
 * Binds system notices to RecyclerView cards showing title, content and time. onCreateViewHolder
 * inflates one card layout and caches its three text views in a holder, and onBindViewHolder fills
 * them from the notice at the position. There is a single view type, so every holder passed to
 * bind is one this adapter created.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.Notice;
import com.selbenia.bb.utils.DateUtils;

import java.util.List;

/**
 * Binds system notice cards. The list is kept by reference, so the caller's changes show after a
 * notify call.
 */
public class AdviceAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<Notice> list;

    public AdviceAdapter(Activity activity, List<Notice> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the card the parent's layout params without
        // attaching it; RecyclerView attaches it itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_card_advice, parent, false);
        return new AdviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns AdviceViewHolder.
        AdviceViewHolder adviceViewHolder = (AdviceViewHolder) holder;
        Notice notice = list.get(position);

        adviceViewHolder.title.setText(notice.getTitle());
        adviceViewHolder.content.setText(notice.getContent());
        // The notice time is formatted by DateUtils.toString.
        adviceViewHolder.time.setText(DateUtils.toString(notice.getTime()));
    }

    @Override
    public int getItemCount() {
        // An empty list draws no cards.
        return list.size();
    }

    /**
     * Looks up the three text views once per card, so binding does no view search.
     */
    private class AdviceViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView content;
        private TextView time;

        public AdviceViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
