/*
 * Supplies one row per baby to a list view: avatar, name and role. getView inflates a row only
 * when no recycled view is offered, caches its views in a holder stored as the view's tag, and
 * refills them from the baby at the position. The avatar comes from ImageUtils.readAvatar keyed by
 * the baby's id.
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
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.utils.ImageUtils;

import java.util.List;

/**
 * One row per baby: avatar, name and the user's role. The list is kept by reference, so the
 * caller's changes show after notifyDataSetChanged.
 */
public class BabyListAdapter extends BaseAdapter {
    private Context context;
    private List<Baby> babyList;

    public BabyListAdapter(Context context, List<Baby> babyList) {
        this.context = context;
        this.babyList = babyList;
    }

    @Override
    public int getCount() {
        return babyList.size();
    }

    @Override
    public Object getItem(int position) {
        return babyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the baby's id, so it changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries its holder in the tag, so only new rows are inflated and
        // searched.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_baby, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.role = (TextView) convertView.findViewById(R.id.role);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Baby baby = babyList.get(position);
        // flag 2: a baby without an avatar gets the default baby picture.
        holder.avatar.setImageBitmap(ImageUtils.readAvatar(baby.getId(), 2));
        // The baby's name is held in its username field.
        holder.name.setText(baby.getUsername());
        holder.role.setText(baby.getRole());
        return convertView;
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView role;
    }
}
