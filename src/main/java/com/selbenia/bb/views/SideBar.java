/*
 * Draws the 27 index letters, "#" then A to Z, evenly down its height and maps each touch position
 * to one of them. While a finger is down, each new letter under it is highlighted, reported to the
 * listener and shown in the optional TextView. Lifting or cancelling clears the highlight and
 * hides that TextView.
 */
package com.selbenia.bb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selbenia.bb.utils.ScreenUtils;

/**
 * 联系人列表右侧的字母索引条
 */
public class SideBar extends View {

    public static String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView textView;
    private Paint paint = new Paint();
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setTextSize(ScreenUtils.dip2px(context, 12));
    }

    /**
     * The letter being touched is shown in this view while the finger is down.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // Each letter gets an equal share of the height, and the bottom edge of its share serves
        // as the text baseline.
        float singleHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.GRAY);
            // Centres the letter horizontally by subtracting half its measured width from the
            // middle.
            float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
            canvas.drawText(LETTERS[i], x, singleHeight * i + singleHeight, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The bar is split into equal rows, one letter each, from the top.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        // Worked: with a height of 540, each letter gets 20 px, so y 45 gives c 2, "B". A y at or
        // below the bottom gives 27 or more and is skipped below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting choose lets the same letter be reported again on the next touch.
                choose = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Reported once per letter, not for every move inside it.
                if (c != choose && c >= 0 && c < LETTERS.length) {
                    choose = c;
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[c]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true keeps the bar receiving the rest of the gesture, including moves that
        // leave its bounds.
        return true;
    }

    /**
     * Receives one of the LETTERS entries, e.g. "A" or "#".
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
