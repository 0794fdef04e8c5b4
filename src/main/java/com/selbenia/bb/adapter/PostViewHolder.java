/*
 * Holds the views of one post row, looked up once from the inflated layout. It also offers a way
 * to show or hide all of them together and to clear the content filled in per post before the
 * holder is reused. The constructor sizes the ViewPager from the given screen width, and recycle()
 * is the RecycleHolder hook that empties the gallery, the comment list and the pager.
 */
package com.selbenia.bb.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbenia.bb.R;

/**
 * Implements RecycleHolder so a caller can clear it through recycle() without knowing this type.
 */
public class PostViewHolder extends RecyclerView.ViewHolder implements RecycleHolder {
    public ImageView calendar;
    public TextView yearAndMonth;
    public TextView day;
    public TextView age;
    public RelativeLayout photoList;
    public ViewPager viewPager;
    public TextView note;
    public TextView username;
    public HorizontalScrollView scrollView;
    public LinearLayout gallery;
    public LinearLayout storyLayout;
    public TextView story;
    public LinearLayout likerLayout;
    public TextView liker;
    public LinearLayout commentLayout;
    public LinearLayout edit;
    public LinearLayout comment;
    public LinearLayout like;
    public TextView divider;

    /**
     * Every id looked up below must exist in v; screenWidth becomes the pager's height in pixels.
     */
    public PostViewHolder(View v, int screenWidth) {
        super(v);
        calendar = (ImageView) v.findViewById(R.id.calendar);
        yearAndMonth = (TextView) v.findViewById(R.id.yearAndMonth);
        day = (TextView) v.findViewById(R.id.day);
        age = (TextView) v.findViewById(R.id.age);
        photoList = (RelativeLayout) v.findViewById(R.id.photo_list);
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        // Only the height changes; the params object is edited in place, so the new height applies
        // at the next layout pass.
        layoutParams.height = screenWidth;
        note = (TextView) v.findViewById(R.id.note);
        username = (TextView) v.findViewById(R.id.username);
        scrollView = (HorizontalScrollView) v.findViewById(R.id.id_scroll);
        gallery = (LinearLayout) v.findViewById(R.id.id_gallery);
        storyLayout = (LinearLayout) v.findViewById(R.id.story_layout);
        story = (TextView) v.findViewById(R.id.story);
        likerLayout = (LinearLayout) v.findViewById(R.id.liker_layout);
        liker = (TextView) v.findViewById(R.id.liker);
        commentLayout = (LinearLayout) v.findViewById(R.id.comment_layout);
        edit = (LinearLayout) v.findViewById(R.id.edit);
        comment = (LinearLayout) v.findViewById(R.id.comment);
        like = (LinearLayout) v.findViewById(R.id.like);
        divider = (TextView) v.findViewById(R.id.divider);

    }

    //有效时为1，
    public void setAllViewVisibility(int vis) {
        if (vis == 1) {
            calendar.setVisibility(View.VISIBLE);
            yearAndMonth.setVisibility(View.VISIBLE);
            day.setVisibility(View.VISIBLE);
            age.setVisibility(View.VISIBLE);
            photoList.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            note.setVisibility(View.VISIBLE);
            username.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.VISIBLE);
            storyLayout.setVisibility(View.VISIBLE);
            story.setVisibility(View.VISIBLE);
            likerLayout.setVisibility(View.VISIBLE);
            liker.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);
            comment.setVisibility(View.VISIBLE);
            like.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

        } else {
            calendar.setVisibility(View.GONE);
            yearAndMonth.setVisibility(View.GONE);
            day.setVisibility(View.GONE);
            age.setVisibility(View.GONE);
            photoList.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            note.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            gallery.setVisibility(View.GONE);
            storyLayout.setVisibility(View.GONE);
            story.setVisibility(View.GONE);
            likerLayout.setVisibility(View.GONE);
            liker.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
            like.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void recycle() {
        gallery.removeAllViews();
        commentLayout.removeAllViews();
        viewPager.clearOnPageChangeListeners();
        viewPager.removeAllViews();
        viewPager.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }
}
