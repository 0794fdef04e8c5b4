/*
 * Draws a three-by-three grid of white 2-pixel lines, two vertical and two horizontal, at thirds
 * of the view's width.
 */
package com.selbenia.bb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 九宫格的分隔线
 */
public class JiuGongGeView extends View {
    public JiuGongGeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        // Only the width is read, and the lines run down to y equal to the width, so the grid
        // fills a square. A width of 300 puts lines at 100 and 200, and integer division gives 301
        // the same lines.
        int width = getWidth();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawLine(width / 3, 0, width / 3, width, paint); //竖线
        canvas.drawLine(width / 3 * 2, 0, width / 3 * 2, width, paint); //竖线
        canvas.drawLine(0, width / 3, width, width / 3, paint); //水平线
        canvas.drawLine(0, width / 3 * 2, width, width / 3 * 2, paint); //水平线
    }
}
