/*
 * Draws one month as a seven-column grid, Sunday first: a row of weekday names, then up to six
 * rows of days. The days passed to setSignedDays are circled. calendar stays on the first of the
 * month shown. clickLeftMonth and clickRightMonth move it and return the new month as "yyyy-MM",
 * so the caller can fetch that month's signed days and pass them in.
 */
package com.selbenia.bb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selbenia.bb.utils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 签到日历：显示一个月，标出已签到的日子
 */
public class SignCalendarView extends View {

    private static final String[] WEEKS = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * The first day of the month shown, this month at start.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Day numbers of the month shown; onDraw checks each day with contains, which autoboxes the
     * int.
     */
    private List<Integer> signedDays = new ArrayList<>();
    private Paint paint = new Paint();

    public SignCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Day 1 makes DAY_OF_WEEK in onDraw the weekday the month starts on, and adding months
        // keeps the day at 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ScreenUtils.dip2px(context, 14));
    }

    /**
     * The month shown as "yyyy-MM", e.g. "2016-03".
     */
    public String getYearAndMonth() {
        return new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
    }

    public String clickLeftMonth() {
        return moveMonth(-1);
    }

    public String clickRightMonth() {
        return moveMonth(1);
    }

    /**
     * Days of the month shown that have a sign record.
     */
    public void setSignedDays(List<Integer> signedDays) {
        // Must not be null, since onDraw calls contains on it; the list is kept as given.
        this.signedDays = signedDays;
        invalidate();
    }

    private String moveMonth(int amount) {
        // add rolls the year over: moving right from 2016-12 gives 2017-01.
        calendar.add(Calendar.MONTH, amount);
        // The marks belong to the old month until the new month's days arrive.
        signedDays = new ArrayList<>();
        invalidate();
        return getYearAndMonth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A row of week names and six rows of days, with square cells.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // width / 7 * 7 drops the remainder, so the height divides into seven rows: 1000 wide
        // gives 994 tall, 142 per row.
        setMeasuredDimension(width, resolveSize(width / 7 * 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / 7f;
        // ascent is negative, so half of descent plus ascent is the shift from the baseline to the
        // text's middle; subtracting it centres each label vertically.
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        paint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEKS[i], cellWidth * i + cellWidth / 2, cellHeight / 2 - textOffset, paint);
        }
        // Sunday is the first column.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Worked: a month starting on Wednesday has offset 3, so day 1 is cell 3 (first day row,
        // column 3) and day 5 is cell 7 (second day row, column 0).
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float x = cellWidth * (cell % 7) + cellWidth / 2;
            float y = cellHeight * (cell / 7 + 1) + cellHeight / 2;
            if (signedDays.contains(day)) {
                paint.setColor(Color.parseColor("#ff9933"));
                // The radius is 40% of the smaller cell side, so neighbouring circles never touch;
                // the number is then drawn in white on the circle.
                canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) * 0.4f, paint);
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.DKGRAY);
            }
            canvas.drawText(String.valueOf(day), x, y - textOffset, paint);
        }
    }
}
