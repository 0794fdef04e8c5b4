/*
 * Binds a Baby to a RecyclerView card showing its name, an age text and an avatar. The constructor
 * looks up the three views once, and init fills them. handleBirthday parses a yyyyMMdd birthday
 * and turns the gap to today into years and months, falling back to a day count when both are
 * zero. recycle does nothing.
 */
package com.selbenia.bb.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.R;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.utils.ImageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomeViewHolder extends RecyclerView.ViewHolder implements RecycleHolder {
    private ImageView avatar;
    private TextView name;
    private TextView age;

    public HomeViewHolder(View view) {
        super(view);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        name = (TextView) view.findViewById(R.id.name);
        age = (TextView) view.findViewById(R.id.age);
    }

    @Override
    public void recycle() {

    }

    public void init(Baby baby) {
        name.setText(baby.getUsername());
        age.setText(handleBirthday(baby.getBirthday()));
        avatar.setImageBitmap(ImageUtils.readAvatar(baby.getId(), 2));
    }

    /**
     * Returns an empty string when the birthday cannot be parsed.
     */
    private String handleBirthday(String birthdayString) {
        String ageString = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date birthday = sdf.parse(birthdayString);
            Calendar cal = Calendar.getInstance();
            int yearNow = cal.get(Calendar.YEAR);  //当前年份
            int monthNow = cal.get(Calendar.MONTH) + 1;  //当前月份
            int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); //当前日期

            // Days in the current month, read before cal is moved to the birthday. On the last day
            // of the month the day comparisons below never reduce the count.
            int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            int year = 0;
            int month = 0;
            int day = 0;
            int age = 0;

            cal.setTime(birthday);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            // Starts as the plain year difference; the branches below take a year off when this
            // year's birthday has not come yet.
            age = yearNow - year;
            int monthAge = 0;
            System.out.println("yearBirth=" + year + ",monthBirth=" + month + ",dayBirth=" + day);
            // Birth month already passed this year: the month difference, minus one if the day has
            // not been reached. For example, with today in month 5 on day 10 and a birth in month
            // 3 on day 15 two years earlier, monthAge is 2 minus 1, giving 2 years 1 month.
            if (monthNow > month) {
                monthAge = monthNow - month;
                if (dayOfMonthNow < day && dayOfMonthNow < maxDayOfMonth) {
                    monthAge = monthAge - 1;
                }
            } else if (monthNow == month) {
                if (dayOfMonthNow < day && dayOfMonthNow < maxDayOfMonth) {
                    age = age - 1;
                    monthAge = 11;
                }
            } else {
                age = age - 1;
                if (dayOfMonthNow < day && dayOfMonthNow < maxDayOfMonth) {
                    monthAge = 12 - (month - monthNow) - 1;
                } else {
                    monthAge = 12 - (month - monthNow);
                }
            }
            // Zero parts are left out of the text.
            if (age != 0) {
                ageString += age + "岁";
            }
            if (monthAge != 0) {
                ageString += monthAge + "个月";
            }
            // Under a month old: whole days, the millisecond gap divided by 86,400,000.
            if (age == 0 && monthAge == 0) {
                long now = new Date().getTime();
                long dayAge = (now - birthday.getTime()) / (1000 * 60 * 60 * 24);
                int intAge = Integer.parseInt(String.valueOf(dayAge));
                ageString += intAge + "天";
            }
            return ageString;
        } catch (ParseException ex) {
            ex.printStackTrace();
            return ageString;
        }
    }
}
