/*
 * An EditText that shows icons around its text, reports taps on the left or right icon to
 * callbacks, and shows or hides the left and right icons by focus and by whether there is text.
 * The listener setters store the callbacks and visibility flags. setDrawable then loads the icons,
 * caches them, and registers this view as its own focus listener and text watcher. After that,
 * onFocusChange and onTextChanged call setDrawableVisible, which swaps a cached icon in or out of
 * its slot. onTouchEvent hit-tests whichever icon is currently shown.
 */
package com.selbenia.bb.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 可依据不同位置的图片来设置点击监听和真对不同的文字变化事件来设置是否显示图片
 */
public class DrawableClickEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    /**
     * Each callback may stay null. A null left or right listener lets taps on that icon fall
     * through to normal EditText handling, and a null text listener only stops the forwarding.
     */
    private DrawableLeftListener mLeftListener;
    private DrawableRightListener mRightListener;
    private TextChangedListener mTextChangedListener;

    /**
     * Cached icons are kept apart from the view so that a hidden icon, whose slot holds null, can
     * be put back. They stay null until setDrawable runs, so showing an icon before then puts null
     * in its slot.
     */
    private Drawable drawableLeft;
    private Drawable drawableTop;
    private Drawable drawableRight;
    private Drawable drawableBottom;

    /**
     * 当输入框失去焦点的时候，是否隐藏左Drawable
     */
    private boolean isHideLoseFocusLeft = false;
    /**
     * 当输入框失去焦点的时候，是否隐藏右Drawable
     */
    private boolean isHideLoseFocusRight = false;

    /**
     * 当输入框获取焦点，并且已经输入了内容，是否显示左Drawabale
     */
    private boolean isShowOnlyHasTextLeft = false;
    /**
     * 当输入框获取焦点，并且已经输入了内容，是否显示右Drawabale
     */
    private boolean isShowOnlyHasTextRight = false;

    /**
     * The index order matches the array from getCompoundDrawables(), which is left, top, right,
     * bottom, and is also the position argument of setDrawableVisible.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    public DrawableClickEditText(Context context) {
        super(context);
    }

    public DrawableClickEditText(Context context, AttributeSet attrs) {
        // Passing the platform editTextStyle keeps the usual EditText look when the view is
        // inflated from XML.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DrawableClickEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public DrawableClickEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * setDrawable reads these flags for the first state, and later focus and text events read them
     * again, so set the listeners before calling setDrawable if the first state should match.
     */
    public void setDrawableLeftListener(DrawableLeftListener listener, boolean isHideLoseFocus, boolean isShowOnlyHasText) {
        this.mLeftListener = listener;
        this.isHideLoseFocusLeft = isHideLoseFocus;
        this.isShowOnlyHasTextLeft = isShowOnlyHasText;
    }

    public void setDrawableRightListener(DrawableRightListener listener, boolean isHideLoseFocus, boolean isShowOnlyHasText) {
        this.mRightListener = listener;
        this.isHideLoseFocusRight = isHideLoseFocus;
        this.isShowOnlyHasTextRight = isShowOnlyHasText;
    }

    public void setTextChangedListener(TextChangedListener listener) {
        this.mTextChangedListener = listener;
    }

    /**
     * 设置左、上、右、下的图片资源，传入0的位置保留当前的图片
     */
    public void setDrawable(int left, int top, int right, int bottom) {
        // Starting from the view's current icons means a 0 argument keeps what is already there,
        // including icons set in XML.
        drawableLeft = getCompoundDrawables()[DRAWABLE_LEFT];
        drawableTop = getCompoundDrawables()[DRAWABLE_TOP];
        drawableRight = getCompoundDrawables()[DRAWABLE_RIGHT];
        drawableBottom = getCompoundDrawables()[DRAWABLE_BOTTOM];

        if (left != 0) {
            drawableLeft = getResources().getDrawable(left);
            // setCompoundDrawables draws each icon with the bounds it already has, so every loaded
            // icon needs bounds; here it gets its intrinsic size.
            drawableLeft.setBounds(0, 0, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight());
            //设置初始时是否显示左图片
            setDrawableVisible(isShowOnlyHasTextLeft ? false : true, DRAWABLE_LEFT);
        }
        if (top != 0) {
            drawableTop = getResources().getDrawable(top);
            drawableTop.setBounds(0, 0, drawableTop.getIntrinsicWidth(), drawableTop.getIntrinsicHeight());
        }
        if (right != 0) {
            drawableRight = getResources().getDrawable(right);
            drawableRight.setBounds(0, 0, drawableRight.getIntrinsicWidth(), drawableRight.getIntrinsicHeight());
            setDrawableVisible(isShowOnlyHasTextRight ? false : true, DRAWABLE_RIGHT);
        }
        if (bottom != 0) {
            drawableBottom = getResources().getDrawable(bottom);
            drawableBottom.setBounds(0, 0, drawableBottom.getIntrinsicWidth(), drawableBottom.getIntrinsicHeight());
        }
        // This replaces any focus listener set on the view before. The view watches its own text
        // once, however often this is called.
        this.setOnFocusChangeListener(this);
        this.removeTextChangedListener(this);
        this.addTextChangedListener(this);
    }

    /**
     * 设置左、上、右、下的图片是否显示
     */
    public void setDrawableVisible(boolean visible, int position) {
        Drawable drawable = null;
        switch (position) {
            case DRAWABLE_LEFT://左
                // Hiding writes null into the slot and leaves the cached field untouched. The
                // other three slots are re-read so they stay as they are. A position outside 0 to
                // 3 changes nothing.
                drawable = visible ? drawableLeft : null;
                this.setCompoundDrawables(drawable, getCompoundDrawables()[DRAWABLE_TOP],
                        getCompoundDrawables()[DRAWABLE_RIGHT],
                        getCompoundDrawables()[DRAWABLE_BOTTOM]);
                break;
            case DRAWABLE_TOP://上
                drawable = visible ? drawableTop : null;
                this.setCompoundDrawables(getCompoundDrawables()[DRAWABLE_LEFT],
                        drawable,
                        getCompoundDrawables()[DRAWABLE_RIGHT],
                        getCompoundDrawables()[DRAWABLE_BOTTOM]);
                break;
            case DRAWABLE_RIGHT://右
                drawable = visible ? drawableRight : null;
                this.setCompoundDrawables(getCompoundDrawables()[DRAWABLE_LEFT],
                        getCompoundDrawables()[DRAWABLE_TOP],
                        drawable,
                        getCompoundDrawables()[DRAWABLE_BOTTOM]);
                break;
            case DRAWABLE_BOTTOM://下
                drawable = visible ? drawableBottom : null;
                this.setCompoundDrawables(getCompoundDrawables()[DRAWABLE_LEFT],
                        getCompoundDrawables()[DRAWABLE_TOP],
                        getCompoundDrawables()[DRAWABLE_RIGHT],
                        drawable);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Only the finger lifting is tested, so a press that drags and ends over an icon still
            // counts as a tap on it.
            case MotionEvent.ACTION_UP:
                // Left is tested first, so where the two hit areas overlap on a narrow view the
                // left listener wins. A hidden icon is null in its slot and cannot be tapped.
                if (mLeftListener != null) {
                    Drawable drawable = getCompoundDrawables()[DRAWABLE_LEFT];
                    // The hit area is as wide as the icon's bounds, measured from the view's left
                    // edge; getX() is relative to this view.
                    if (drawable != null && event.getX() <= drawable.getBounds().width()) {
                        this.mLeftListener.onDrawableLeftClick(this);
                        // Returning true consumes the lift, so the EditText's own handling of it
                        // is skipped.
                        return true;
                    }
                }
                if (mRightListener != null) {
                    Drawable drawable2 = getCompoundDrawables()[DRAWABLE_RIGHT];
                    // With a view 1080 wide and a 60-wide icon, a touch at x 1020 or more counts.
                    if (drawable2 != null && event.getX() >= (getWidth() - drawable2.getBounds().width())) {
                        this.mRightListener.onDrawableRightClick(this);
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // With focus and text, an icon shows only when its show-only-with-text flag is true;
            // with focus and no text it is the reverse. For example, with the right flag true, an
            // empty field hides the right icon, and typing "a" shows it.
            if (getText().length() > 0) {
                setDrawableVisible(isShowOnlyHasTextLeft, DRAWABLE_LEFT);
                setDrawableVisible(isShowOnlyHasTextRight, DRAWABLE_RIGHT);
            } else {
                setDrawableVisible(isShowOnlyHasTextLeft ? false : true, DRAWABLE_LEFT);
                setDrawableVisible(isShowOnlyHasTextRight ? false : true, DRAWABLE_RIGHT);
            }
        } else {
            // Without focus the text is ignored, and only the hide-on-lose-focus flags decide.
            setDrawableVisible(isHideLoseFocusLeft ? false : true, DRAWABLE_LEFT);
            setDrawableVisible(isHideLoseFocusRight ? false : true, DRAWABLE_RIGHT);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mTextChangedListener != null) {
            mTextChangedListener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This applies the same rule as a focused view without checking focus, so text set while
        // the view lacks focus follows these rules rather than the lose-focus ones.
        if (s.length() > 0) {
            setDrawableVisible(isShowOnlyHasTextLeft, DRAWABLE_LEFT);
            setDrawableVisible(isShowOnlyHasTextRight, DRAWABLE_RIGHT);
        } else {
            setDrawableVisible(isShowOnlyHasTextLeft ? false : true, DRAWABLE_LEFT);
            setDrawableVisible(isShowOnlyHasTextRight ? false : true, DRAWABLE_RIGHT);
        }
        // The text is forwarded only after visibility has been updated.
        if (mTextChangedListener != null) {
            mTextChangedListener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mTextChangedListener != null) {
            mTextChangedListener.afterTextChanged(s);
        }
    }

    public interface DrawableLeftListener {
        public void onDrawableLeftClick(View view);
    }

    public interface DrawableRightListener {
        public void onDrawableRightClick(View view);
    }

    /**
     * It adds no methods; it is a plain TextWatcher that receives all three callbacks forwarded
     * from this view.
     */
    public interface TextChangedListener extends TextWatcher {

    }
}
