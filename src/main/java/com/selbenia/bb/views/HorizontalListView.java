/*
 * Lays out every adapter item in one row and scrolls the whole row through the view's scroll
 * offset, without recycling views that are off screen. setAdapter and data changes set
 * dataChanged. The next onMeasure rebuilds all children from the adapter and measures them at
 * their wanted width. onLayout then places them left to right and records contentWidth, which
 * clamp uses to keep scrollX within 0 to contentWidth - width. A GestureDetector fed from
 * dispatchTouchEvent applies drags directly; flings run through the Scroller, whose positions
 * computeScroll applies frame by frame.
 */
package com.selbenia.bb.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：适配器的子项从左到右排列，手指拖动或快速滑动来滚动
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Total width of all items; the view scrolls from 0 to contentWidth - getWidth().
     */
    private int contentWidth;
    private boolean dataChanged;

    /**
     * Both callbacks only mark the data dirty and request a pass; the children are rebuilt during
     * the next measure, not here.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling so the row stays under the finger. Returning
                // true lets the detector go on to report scrolls and flings.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old x minus the new x, so dragging left gives a positive
                // distance and moves further into the row.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // velocityX is negated because a leftward swipe has negative velocity but must
                // raise scrollX. The upper bound clamp(Integer.MAX_VALUE) is contentWidth -
                // getWidth(), or 0 when the content is narrower.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // setClickable(false) stops item clicks.
                if (!isClickable()) {
                    return false;
                }
                // Touch x is in view coordinates and children are in content coordinates, so the
                // offset is added: a tap at 50 with scrollX 300 hits the child that spans 350.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // Child index equals adapter position, because fillChildren adds every
                        // item in order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
        setClickable(true);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Forces fillChildren on the next measure and returns to the start, since the old offset
        // may not fit the new items.
        dataChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            dataChanged = false;
            fillChildren();
        }
        // Items take the width they ask for and at most the list's height.
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // The width spec is UNSPECIFIED, so an item's WRAP_CONTENT width is not limited by the
            // list's own width.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, params.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize keeps the summed width inside an exact or at-most spec; the rest of the row
        // is reached by scrolling.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Gets every item from the adapter, handing each its old view for reuse.
     */
    private void fillChildren() {
        View[] oldViews = new View[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Old views are offered by position, so view i is reused for item i. Items past the
            // old count get null, and the adapter must create their views.
            View child = adapter.getView(i, i < oldViews.length ? oldViews[i] : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // An item without params wraps its width and fills the list's height.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // addViewInLayout with preventRequestLayout true adds the child without asking for
            // another layout while one is in progress.
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x;
        // Re-clamps the offset, since the content or the view may have become narrower.
        scrollTo(clamp(getScrollX()), 0);
    }

    @Override
    public void computeScroll() {
        // Runs on each draw while a fling lasts; postInvalidate asks for the next frame until the
        // Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gestures see every touch, also those that land on an item.
        super.dispatchTouchEvent(event);
        // Items get each event first, then the detector, and only the detector's result is
        // returned as the consumed flag.
        return gestureDetector.onTouchEvent(event);
    }

    private int clamp(int scrollX) {
        // When the content is narrower than the view, the upper bound is negative and max raises
        // it to 0: 300 of content in a 500-wide view gives 0.
        return Math.max(0, Math.min(scrollX, contentWidth - getWidth()));
    }
}
