/*
 * Shows a month calendar of the days the user signed in and lets the user page between months. The
 * calendar view supplies each month's label. Each month change shows the label, stores it in
 * yearAndMonth and requests that month's signed days. getSign applies a reply only while
 * yearAndMonth still matches the month it asked for, so a late reply for a month already left is
 * dropped.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.SignCalendarView;

import java.util.List;

public class SignRecordActivity extends BaseActivity {
    private Context context;
    private HttpRequest httpRequest;
    private ImageView back;
    private ImageView left;
    private ImageView right;
    private TextView date;
    /**
     * Label of the month currently shown; getSign compares each reply's month against it.
     */
    private String yearAndMonth;
    private SignCalendarView calendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_record);
        context = this;
        httpRequest = new HttpRequest(context);
        back = (ImageView) findViewById(R.id.back);
        left = (ImageView) findViewById(R.id.left);
        right = (ImageView) findViewById(R.id.right);
        date = (TextView) findViewById(R.id.date);
        calendarView = (SignCalendarView) findViewById(R.id.calendar);
        // The first month comes from the calendar view itself, and the same label is both
        // displayed and sent as the request key.
        yearAndMonth = calendarView.getYearAndMonth();
        getSign(yearAndMonth);
        date.setText(yearAndMonth);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // yearAndMonth is updated before the request, so any reply still pending for the previous
        // month fails the check in getSign.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearAndMonth = calendarView.clickLeftMonth();
                date.setText(yearAndMonth);
                getSign(yearAndMonth);
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yearAndMonth = calendarView.clickRightMonth();
                date.setText(yearAndMonth);
                getSign(yearAndMonth);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the month label unchanged as "date". The returned day numbers are handed to the
     * calendar if that month is still the one shown, and errors go to the default listener handling.
     */
    private void getSign(String date) {
        httpRequest.post(App.HTTP_HOST + "/record/getDays", ImmutableMap.of("date", date), new ObjectListener<List<Integer>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }

            @Override
            public void onResponse(List<Integer> response) {
                if (date.equals(yearAndMonth)) {
                    calendarView.setSignedDays(response);
                }
            }
        });
    }
}
