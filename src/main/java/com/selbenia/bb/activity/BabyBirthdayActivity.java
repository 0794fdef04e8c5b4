/*
 * Lets the user pick a date and hands it back to the activity that started this one for a result.
 * onCreate seeds the picker from the incoming "birthday" extra. Cancel closes without a result,
 * and confirm formats the picker's year, month and day into a "birthday" extra and finishes.
 * Between setup and confirm the picker holds the only state.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selbenia.bb.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择界面（宝宝生日、照片日期）
 * 传入"birthday"（yyyy/MM/dd或空），确定后以结果码3返回"birthday"（yyyy/MM/dd）
 */
public class BabyBirthdayActivity extends BaseActivity {
    private Context context;
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_birthday);
        context = this;

        // An empty or unreadable date starts the picker at today.
        Calendar calendar = Calendar.getInstance();
        String birthday = getIntent().getStringExtra("birthday");
        if (birthday != null && !birthday.isEmpty()) {
            try {
                // SimpleDateFormat is lenient by default, so an out-of-range part rolls over
                // instead of failing, e.g. "2016/13/01" becomes 2017/01/01.
                calendar.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(birthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        datePicker = (DatePicker) findViewById(R.id.date);
        // With a null listener nothing reacts while the user scrolls; the values are read only
        // when confirm is tapped.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives RESULT_CANCELED with no data and keeps
                // its old date.
                finish();
            }
        });
        TextView confirm = (TextView) findViewById(R.id.confirm);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months start at 0. For example, 2016, 2, 5 becomes "2016/03/05".
                String date = String.format("%04d/%02d/%02d", datePicker.getYear(),
                        datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                Intent intent = new Intent();
                intent.putExtra("birthday", date);
                setResult(BabyEditActivity.REFRESH_BIRTHDAY, intent);
                finish();
            }
        });
    }
}
