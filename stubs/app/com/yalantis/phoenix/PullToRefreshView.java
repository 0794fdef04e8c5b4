// Stand-in for com.yalantis.phoenix.PullToRefreshView (Yalantis "Phoenix", not served here): a
// small working pull-to-refresh container with the members IndexFragment uses. It holds one list;
// pulling down while the list is at its top and letting go past the threshold shows a spinner
// above the list and calls OnRefreshListener.onRefresh(); setRefreshing(false) hides it again.
package com.yalantis.phoenix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Holds one list child and moves it down by half the finger's pull, up to 64 dp; letting go past
 * that distance keeps it there and calls the listener. The gap above the list shows a plain
 * ProgressBar, unlike Phoenix, which draws an animated sun-and-sky picture behind the list.
 */
public class PullToRefreshView extends ViewGroup {

    private static final int DRAG_MAX_DISTANCE = 64;
    private static final float DRAG_RATE = .5f;

    private View mTarget;
    private ProgressBar mProgress;
    private int mTotalDragDistance;
    private int mCurrentOffsetTop;
    private int mTouchSlop;
    private float mInitialMotionY;
    private boolean mIsBeingDragged;
    private boolean mRefreshing;
    private OnRefreshListener mListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTotalDragDistance = Math.round(DRAG_MAX_DISTANCE * context.getResources().getDisplayMetrics().density);
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(View.GONE);
        addView(mProgress);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Shows or hides the spinner. It does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        // Moves the list at once, while Phoenix animates it to the refreshing or resting position.
        setOffsetTop(refreshing ? mTotalDragDistance : 0);
    }

    private void ensureTarget() {
        if (mTarget != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgress) {
                mTarget = child;
                return;
            }
        }
    }

    private boolean canChildScrollUp() {
        return mTarget != null && mTarget.canScrollVertically(-1);
    }

    private void setOffsetTop(int offset) {
        mCurrentOffsetTop = offset;
        mProgress.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (mTarget != null) {
            mTarget.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        mProgress.measure(MeasureSpec.makeMeasureSpec(mTotalDragDistance, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mTotalDragDistance, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (mTarget != null) {
            mTarget.layout(left, top + mCurrentOffsetTop, left + width, top + height + mCurrentOffsetTop);
        }
        // The spinner sits centred in the gap that the pulled-down list leaves at the top.
        int progressWidth = mProgress.getMeasuredWidth();
        int progressHeight = mProgress.getMeasuredHeight();
        int progressLeft = left + (width - progressWidth) / 2;
        int progressTop = top + (mCurrentOffsetTop - progressHeight) / 2;
        mProgress.layout(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mInitialMotionY > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the list did not take the touch, e.g. an empty list.
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float pulled = ev.getY() - mInitialMotionY;
                if (!mIsBeingDragged && pulled > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    int offset = (int) (pulled * DRAG_RATE);
                    setOffsetTop(Math.max(0, Math.min(offset, mTotalDragDistance)));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean release = mIsBeingDragged && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mCurrentOffsetTop >= mTotalDragDistance;
                mIsBeingDragged = false;
                if (release) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    // A short or cancelled pull snaps straight back, without the return animation
                    // Phoenix plays.
                    setOffsetTop(0);
                }
                return true;
            }
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
