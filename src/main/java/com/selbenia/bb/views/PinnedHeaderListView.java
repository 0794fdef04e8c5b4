/*
 * Draws a section header pinned at the top of the list, painted over the rows. The adapter must
 * implement PinnedHeaderAdapter. For the first visible position, it decides whether the header is
 * hidden, shown or being pushed, and it fills the header view through configurePinnedHeader. The
 * header is measured and laid out with the list but never added as a child. configureHeaderView
 * runs after each layout and is public so it can also be called with the first visible item during
 * scrolling; dispatchDraw then paints the header after the rows.
 */
package com.selbenia.bb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题固定在顶部的ListView，下一组的标题到来时把它推上去
 */
public class PinnedHeaderListView extends ListView {

    /**
     * getPinnedHeaderState: 0 隐藏, 1 显示, 2 被推上
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerViewVisible;
    private int headerViewWidth;
    private int headerViewHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // A fading edge would show through the pinned header.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A null adapter passes the cast; any other must implement PinnedHeaderAdapter, or the
        // cast throws ClassCastException.
        this.adapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs, less its padding, even though the header is not
            // a child.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerViewWidth = headerView.getMeasuredWidth();
            headerViewHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Starts at the list's top-left corner; configureHeaderView may then move it up.
            headerView.layout(0, 0, headerViewWidth, headerViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int firstVisibleItem) {
        if (headerView == null || adapter == null) {
            return;
        }
        // A state other than 0, 1 or 2 leaves the visibility as it was.
        switch (adapter.getPinnedHeaderState(firstVisibleItem)) {
            case 0:
                headerViewVisible = false;
                break;
            case 1:
                adapter.configurePinnedHeader(headerView, firstVisibleItem, MAX_ALPHA);
                // Re-laid out only when an earlier push moved it away from the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerViewWidth, headerViewHeight);
                }
                headerViewVisible = true;
                break;
            case 2:
                // The first row is the last of its section: the header follows its bottom up.
                View firstView = getChildAt(0);
                int bottom = firstView == null ? headerViewHeight : firstView.getBottom();
                int y = 0;
                int alpha = MAX_ALPHA;
                // Worked: with a header height of 40 and a first-row bottom of 30, y is -10 and
                // alpha is 255*30/40 = 191. The header slides up and fades as the next section's
                // header arrives.
                if (bottom < headerViewHeight) {
                    y = bottom - headerViewHeight;
                    alpha = MAX_ALPHA * (headerViewHeight + y) / headerViewHeight;
                }
                adapter.configurePinnedHeader(headerView, firstVisibleItem, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
                }
                headerViewVisible = true;
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerViewVisible) {
            // Drawn after the rows so it covers them; getDrawingTime keeps the header's drawing in
            // step with the list's.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
