/*
 * Lists a baby's relations, one row each with username and role, in the caller's list order.
 * getView inflates a row only when no recycled view is offered, caches the two text views in a
 * holder kept as the view's tag, and refills them from the relation at the position.
 */
package com.selbenia.bb.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.Relation;

import java.util.List;

/**
 * One row per relation of a baby: display name and role. The caller puts the current user, named
 * "我", at row 0.
 */
public class BabyRelationListAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the caller's own list object, so its changes show after notifyDataSetChanged.
     */
    private List<Relation> relationList;

    public BabyRelationListAdapter(Context context, Activity activity, List<Relation> relationList) {
        // The activity is not needed to draw these rows.
        this.context = context;
        this.relationList = relationList;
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
        // The row position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_relation_list, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.role = (TextView) convertView.findViewById(R.id.role);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its tagged holder without searching its views again.
            holder = (ViewHolder) convertView.getTag();
        }
        Relation relation = relationList.get(position);
        holder.name.setText(relation.getUsername());
        holder.role.setText(relation.getRole());
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView role;
    }
}
