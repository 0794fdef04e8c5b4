/*
 * Lists relations being added, one row each with name, phone, role and an edit button. getView
 * recycles rows through a tagged holder and refills them from the relation at the position. Each
 * edit tap is passed to the OnEditClickListener with its row position, so the caller finds the
 * relation and opens its editor.
 */
package com.selbenia.bb.adapter;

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
 * Rows of the relations being added: name, phone, role and an edit button that reports its row to
 * the OnEditClickListener.
 */
public class BabyRelationEditAdapter extends BaseAdapter {
    private Context context;
    private List<Relation> relationList;
    /**
     * Optional; while it is null, edit taps are ignored.
     */
    private OnEditClickListener onEditClickListener;

    public BabyRelationEditAdapter(Context context, List<Relation> relationList) {
        this.context = context;
        this.relationList = relationList;
    }

    /**
     * The listener is read at click time, so it can be set after rows are already drawn.
     */
    public void setOnEditClickListener(OnEditClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_card_relation_edit, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.role = (TextView) convertView.findViewById(R.id.role);
            holder.edit = (TextView) convertView.findViewById(R.id.edit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Relation relation = relationList.get(position);
        holder.name.setText(relation.getUsername());
        // The phone column shows the relation's uid.
        holder.phone.setText(relation.getUid());
        holder.role.setText(relation.getRole());
        holder.edit.setText("编辑");
        // Set on every bind so a recycled row reports its current position.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEditClickListener != null) {
                    // The caller gets the tapped view and the position, and reads relationList at
                    // that position itself.
                    onEditClickListener.onEditClick(v, position);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView phone;
        TextView role;
        TextView edit;
    }

    /**
     * Implemented by the screen that owns the list to react to a row's edit button.
     */
    public interface OnEditClickListener {
        void onEditClick(View view, int position);
    }
}
