/*
 * Shows one baby's details, starting from the Baby passed in the launching intent and then
 * replacing it with a fresh copy fetched from the server to fill name, birthday and computed age.
 * The "isOwner" extra picks one of two control sets: owners can change the avatar, open the
 * editor, open the relation list and delete the baby, while others see their role and a follow
 * switch. Child screens report back through onActivityResult on request codes 1 and 2. This screen
 * answers its own caller with setResult(1) after a delete or follow change, or setResult(2) when
 * the relation list asks for a refresh.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.CustomActionSheet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 宝宝详细信息Activity
 */
public class BabyDetailActivity extends BaseActivity {
    /**
     * Starts as the "baby" extra and is swapped for the server response in loadBaby; its id keys
     * every request and every avatar read.
     */
    private Baby baby;
    private Context context;

    private ImageView avatar;
    private TextView name;
    private TextView birthday;
    private TextView age;

    private Switch follow;

    private HttpRequest httpRequest;

    private LinearLayout back;

    // 自己的宝宝
    private ImageView setting;
    private LinearLayout photoLayout;
    private TextView photoNumber;
    private LinearLayout relation;
    private TextView relationNumber;
    private Button delete;

    // 非自己的宝宝
    private LinearLayout roleLayout;
    private TextView role;
    private LinearLayout followLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_detail);

        context = this;
        httpRequest = new HttpRequest(context);
        // The extra must be present, because both this method and onResume call getId on it right
        // away.
        baby = getIntent().getParcelableExtra("baby");

        /** 标题 */
        back = (LinearLayout)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /** 宝宝信息 */
        avatar = (ImageView)findViewById(R.id.avatar);
        // The second argument 2 matches the "avatar_type" value sent to the album and camera
        // screens below.
        avatar.setImageBitmap(ImageUtils.readAvatar(baby.getId(), 2));
        name = (TextView)findViewById(R.id.name);
        birthday = (TextView)findViewById(R.id.birthday);
        age = (TextView)findViewById(R.id.age);

        /** 关注/编辑设置 */
        // 自己创建的宝宝
        if (getIntent().getBooleanExtra("isOwner", false)) {
            // 更换宝宝头像
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index of each label is the itemPosition tested in the click handler: 0
                    // opens the album and 1 opens the camera.
                    final String[] options = {"从相册中选择", "拍照"};
                    // 自定义ActionSheet
                    CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context)
                            .setOptionItemClickListener(options, new CustomActionSheet.Builder.OptionItemClickListener() {
                                @Override
                                public void onItemClick(DialogInterface dialog, int itemPosition) {
                                    if (itemPosition == 0) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(context, AlbumActivity.class);
                                        intent.putExtra("type", "avatar");
                                        intent.putExtra("avatar_type", 2);
                                        intent.putExtra("isAvatar", true);
                                        intent.putExtra("bid", baby.getId());
                                        // Started without a result callback; the new avatar shows
                                        // up because onResume reads the bitmap again when this
                                        // screen returns.
                                        startActivity(intent);
                                    } else if (itemPosition == 1) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(context, CameraActivity.class);
                                        intent.putExtra("type", "avatar");
                                        intent.putExtra("avatar_type", 2);
                                        intent.putExtra("isAvatar", true);
                                        intent.putExtra("bid", baby.getId());
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCanceledOnTouchOutside(true)
                            .create();
                    customActionSheet.show();
                }
            });

            setting = (ImageView)findViewById(R.id.setting);
            setting.setVisibility(View.VISIBLE);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BabyEditActivity.class);
                    intent.putExtra("mode", BabyEditActivity.MODE_BABY_EDIT);
                    intent.putExtra("baby", baby);
                    // The owner path also needs the "self" Relation extra. Request code 2 makes
                    // onActivityResult reload the baby when the editor returns result 1.
                    intent.putExtra("role", ((Relation)getIntent().getParcelableExtra("self")).getRole());
                    startActivityForResult(intent, 2);
                }
            });
            photoLayout = (LinearLayout)findViewById(R.id.photo_layout);
            // The photo and relation counts are filled later by loadViewData, which applies the
            // same isOwner check, so these views are only touched when they were looked up here.
            photoLayout.setVisibility(View.VISIBLE);
            photoNumber = (TextView)findViewById(R.id.photo_number);
            relation = (LinearLayout)findViewById(R.id.relation);
            relation.setVisibility(View.VISIBLE);
            relation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BabyRelationListActivity.class);
                    intent.putExtra("baby", baby);
                    // Request code 1: a result of 2 from the relation list makes this screen
                    // finish with result 2 as well.
                    startActivityForResult(intent, 1);
                }
            });
            relationNumber = (TextView)findViewById(R.id.relation_number);

            delete = (Button)findViewById(R.id.delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog(null, "正在删除宝宝");
                    // The progress dialog is closed only in onResponse. On success, result 1 tells
                    // the caller the baby is gone before this screen finishes.
                    httpRequest.post(App.HTTP_HOST + "/baby/remove", ImmutableMap.of("bid", baby.getId()), new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            closeProgressDialog();
                            setResult(1);
                            finish();
                        }
                    });
                }
            });
        } else {
            roleLayout = (LinearLayout)findViewById(R.id.role_layout);
            roleLayout.setVisibility(View.VISIBLE);
            role = (TextView)findViewById(R.id.role);
            // The role comes from the "self" extra, not from the server response, so reloading the
            // baby does not change it.
            role.setText(((Relation)getIntent().getParcelableExtra("self")).getRole());
            followLayout = (LinearLayout)findViewById(R.id.follow_layout);
            followLayout.setVisibility(View.VISIBLE);
            follow = (Switch)findViewById(R.id.follow);
            // The initial state is set before the listener is attached, so restoring it does not
            // send a follow request.
            follow.setChecked(getIntent().getBooleanExtra("isFollow", false));

            /** 监听关注Switch切换 */
            follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle posts right away, and on success the screen closes, so at most
                    // one change is made per visit.
                    updateFollow(isChecked);
                }
            });
        }

        /** 加载宝宝 */
        loadBaby();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * 从更换头像的界面返回时需要重新读取头像，否则不会显示新头像。
         */
        avatar.setImageBitmap(ImageUtils.readAvatar(baby.getId(), 2));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 关系列表要求刷新时，返回并通知上一界面刷新；编辑完成后重新加载宝宝
        if (requestCode == 1 && resultCode == 2) {
            setResult(2);
            finish();
        } else if (requestCode == 2 && resultCode == 1){
            loadBaby();
        }
    }

    /**
     * 处理生日
     */
    private void handleBirthday(String birthday) {
        // Expects a yyyyMMdd string. It writes the formatted date into the birthday view and an
        // age such as "1岁3个月", or a day count when the age is under a month. If parsing fails, the
        // stack trace is printed and both views keep their previous text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            // 生日
            Date birthdayDate = simpleDateFormat.parse(birthday);

            // 现在的时间
            Calendar calendarNow = Calendar.getInstance();
            // 年、月、日
            int yearN = calendarNow.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. Both sides get the same
            // shift, so month differences are unaffected.
            int monthN = calendarNow.get(Calendar.MONTH) + 1;
            int dayN = calendarNow.get(Calendar.DAY_OF_MONTH);
            // This lets the last day of the current month count as reaching a later birth day. For
            // example, a baby born on day 31 with today being day 30 of a 30-day month counts as
            // having reached the birthday.
            int maxDayNow = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH);

            // 生日，Date转Calendar
            Calendar calendarBirthday = Calendar.getInstance();
            // 设置为生日的时间
            calendarBirthday.setTime(birthdayDate);
            // 年、月、日
            int yearB = calendarBirthday.get(Calendar.YEAR);
            int monthB = calendarBirthday.get(Calendar.MONTH) + 1;
            int dayB = calendarBirthday.get(Calendar.DAY_OF_MONTH);

            // 设置生日
            this.birthday.setText(yearB + "年" + monthB + "月" + dayB + "日");

            // 第一步，计算年
            int age_year = yearN - yearB;

            // 第二步，计算月
            int age_month = 0;
            /**
             * 按月份比较：
             * 1) 当前月份大于生日月份：月数为月份差，未到生日日期则少算一个月
             * 2) 当前月份等于生日月份：未到生日日期则少算一岁，月数为11
             * 3) 当前月份小于生日月份：少算一岁，月数为12减去月份差，未到生日日期再少算一个月
             * 当天是本月最后一天时视为已到生日日期
             */
            if (monthN > monthB) {
                // Example: birth month 3, day 20, and today month 5, day 10. The result is 5 − 3 =
                // 2, and it drops to 1 month because day 20 has not been reached.
                age_month = monthN - monthB;
                if (dayN < dayB && dayN < maxDayNow) {
                    age_month--;
                }
            } else if (monthN == monthB) {
                // If the day has been reached, age_month stays 0 and the age is whole years.
                // Otherwise the last birthday was 11 months ago in the previous year.
                if (dayN < dayB && dayN < maxDayNow) {
                    age_month = 12 - 1;
                    age_year--;
                }
            } else {
                // Example: birth month 10, day 5, and today month 3, day 8. The year count drops
                // by one and the months are 12 − (10 − 3) = 5. If today were day 2, it would be 4.
                age_year--;
                if (dayN < dayB && dayN < maxDayNow) {
                    age_month = 12 - (monthB - monthN) - 1;
                } else {
                    age_month = 12 - (monthB - monthN);
                }
            }

            // 显示的宝宝年龄
            String ageStr = "";
            // Zero parts are left out. For example, 1 year and 0 months shows only "1岁", and 0
            // years with 3 months shows "3个月".
            if (age_year != 0) {
                ageStr += age_year + "岁";
            }
            if (age_month != 0) {
                ageStr += age_month + "个月";
            }

            // 第三步，计算天
            /**
             * 如果年和月都为0，就说明出生不满1个月，按天数显示（不足一天的部分舍去）
             */
            if (age_year == 0 && age_month == 0) {
                Date currentTime = new Date();
                // Elapsed milliseconds are divided by 86,400,000 (one day) and truncated, so the quotient
                // is whole days. For example, 36 hours gives 1, and a baby born today shows "0天".
                long intervalDays = (currentTime.getTime() - birthdayDate.getTime()) / (1000 * 60 * 60 * 24);
                // The long goes through a String to become an int. A day count under a month is
                // far within int range.
                int age_day = Integer.parseInt(String.valueOf(intervalDays));
                ageStr += age_day + "天";
            }

            age.setText(ageStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新关注状态
     */
    private void updateFollow(boolean isChecked) {
        // Both endpoints take only the baby id; the switch state picks the path.
        String url = App.HTTP_HOST;
        if (isChecked) {
            // 关注请求
            url += "/baby/follow";
        } else {
            // 取关请求
            url += "/baby/unfollow";
        }
        showProgressDialog(null, "正在更新关注信息");

        httpRequest.post(url, ImmutableMap.of("bid", baby.getId()), new ObjectListener<Void>() {
            @Override
            public void onResponse(Void response) {
                closeProgressDialog();
                // Result 1 tells the caller that follow state changed. Finishing here means a
                // toggle always leaves the screen once the request succeeds.
                setResult(1);
                finish();
            }
        });
    }

    /**
     * 加载视图数据
     */
    private void loadViewData() {
        /** 宝宝基本信息 */
        name.setText(baby.getUsername());
        // The server's birthday must be in the yyyyMMdd form that handleBirthday parses.
        handleBirthday(baby.getBirthday());

        /** 按照关系加载宝宝 */
        if (getIntent().getBooleanExtra("isOwner", false)) {
            // 照片数量
            photoNumber.setText(baby.getPhoto() + "");
            // 相关联用户数
            relationNumber.setText(baby.getFamily() + "");
        }
    }

    /**
     * 请求宝宝信息
     */
    private void loadBaby() {
        /** 向服务器请求宝宝信息 */
        showProgressDialog(null, "正在查询宝宝信息");
        httpRequest.post(App.HTTP_HOST + "/baby/get", ImmutableMap.of("bid", baby.getId()), new ObjectListener<Baby>() {
            @Override
            public void onResponse(Baby response) {
                closeProgressDialog();

                // Later requests and the avatar read use the id of this response instead of the id
                // from the intent extra.
                baby = response;
                // Prints the whole response as JSON to standard output.
                System.out.println("获取宝宝信息：" + GsonUtils.toJson(response));

                loadViewData();
            }
        });
    }
}
