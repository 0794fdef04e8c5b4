/*
 * Edits a baby's name, gender, birthday and the user's own relation to it, in one of two modes set
 * by the "mode" extra, with create as the default. In create mode the "next" button copies the
 * form into a fresh Baby and forwards it, together with the self Relation, to the relation-add
 * screen. In edit mode it posts the changes to /baby/update and returns result 1. The relation
 * grid and its adapter share one list that is refilled in place. The birthday comes from a
 * separate picker, is shown as yyyy/MM/dd and is sent as yyyyMMdd.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.BabyRelationAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.ScreenUtils;
import com.selbenia.bb.views.WithoutScrollGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 宝宝编辑Activity
 * 主要包括创建宝宝和修改宝宝两个功能，流程如下：
 * 创建宝宝：
 * BabyEditActivity -> BabyRelationAddActivity
 * 修改宝宝：
 * BabyDetailActivity -> BabyEditActivity
 */
public class BabyEditActivity extends BaseActivity {
    private Context context;

    /** 标题 */
    private TextView title;
    private TextView cancel;
    private TextView next;

    /** 选中的宝宝性别 */
    private int selectedGender;
    /** 0表示男宝宝，1表示女宝宝 */
    private final int GENDER_MALE = 0, GENDER_FEMALE = 1;

    /** 输入的宝宝姓名 */
    private EditText name;
    private TextView male;
    private TextView female;

    /** 宝宝生日 */
    private EditText birthday;
    /** 与宝宝的关系 */
    private WithoutScrollGridView relation;
    /**
     * Grid positions 0 to 9 follow this order. Index 0 is the role that self starts with.
     */
    public static final String[] DEFAULT_RELATIONS = {"妈妈", "爸爸", "奶奶", "爷爷", "外婆", "外公", "叔叔", "姑姑", "姨妈", "舅舅"};

    /** 宝宝关系适配器 */
    private BabyRelationAdapter babyRelationAdapter;
    /** 宝宝关系 */
    private List<String> relationList;

    /** 编辑模式及回调结果标识 */
    public static final int MODE_BABY_CREATE = 1;
    /**
     * Both mode values are read from the "mode" extra; an absent extra means MODE_BABY_CREATE.
     */
    public static final int MODE_BABY_EDIT = 2;
    /**
     * The result code expected from the birthday picker on request code 1; any other code leaves
     * the birthday field unchanged.
     */
    public static final int REFRESH_BIRTHDAY = 3;

    /** 自己的关系 */
    private Relation self;
    /** 创建或修改的宝宝 */
    private Baby baby;

    /** Http网络请求类 */
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_edit);

        context = this;
        httpRequest = new HttpRequest(context);

        // Must run before the listeners and the edit-mode block, which read self and baby. Edit
        // mode later replaces baby with the intent extra.
        initBabyAndRelation();

        cancel = (TextView)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果是注册流程中的宝宝编辑，那么返回时跳到主界面
                if (getIntent().getBooleanExtra("isFromInit", false)) {
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        title = (TextView)findViewById(R.id.title);
        next = (TextView)findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 这里可能是点击下一步，创建宝宝，也可能是完成，修改宝宝
                if (name.getText().toString().trim().isEmpty()) {
                    showToast("宝宝名字不能为空", context);
                } else if (birthday.getText().toString().trim().isEmpty()) {
                    showToast("生日不能为空", context);
                } else {
                    /** 设置宝宝姓名、生日、性别 */
                    baby.setUsername(name.getText().toString().trim());
                    // 去掉生日中的"/"符号，以yyyyMMdd格式提交
                    baby.setBirthday(birthday.getText().toString().trim().replaceAll("/", ""));
                    baby.setSex(selectedGender);

                    switch (getIntent().getIntExtra("mode", MODE_BABY_CREATE)) {
                        case MODE_BABY_CREATE:
                            // Started without a result callback, so this screen stays open under
                            // the relation-add screen.
                            Intent intent = new Intent(context, BabyRelationAddActivity.class);
                            intent.putExtra("self", self);
                            intent.putExtra("baby", baby);
                            // 注册阶段创建宝宝
                            intent.putExtra("isFromInit", getIntent().getBooleanExtra("isFromInit", false));
                            // 主界面创建宝宝
                            intent.putExtra("isFromMain", getIntent().getBooleanExtra("isFromMain", false));
                            startActivity(intent);
                            break;
                        case MODE_BABY_EDIT:
                            showProgressDialog(null, "正在更新宝宝信息");
                            System.out.println(GsonUtils.toJson(baby));
                            System.out.println(GsonUtils.toJson(self));
                            // Guava's ImmutableMap.of rejects null values. The id, name, sex,
                            // birthday and role must all be non-null, or the call throws before
                            // any request is sent.
                            httpRequest.post(App.HTTP_HOST + "/baby/update", ImmutableMap.of(
                                    "bid", baby.getId(),
                                    "username", baby.getUsername(),
                                    "sex", baby.getSex(),
                                    "birthday", baby.getBirthday(),
                                    "role", self.getRole()
                            ), new ObjectListener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    closeProgressDialog();
                                    // Result 1 is what the detail screen waits for on request code
                                    // 2 to reload the baby.
                                    setResult(1);
                                    finish();
                                }
                            });
                            break;
                    }
                }
            }
        });

        name = (EditText)findViewById(R.id.name);
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 失去焦点后，隐藏输入法
                if (!hasFocus) {
                    hideInput(context, v);
                }
            }
        });

        male = (TextView)findViewById(R.id.gender_male);
        female = (TextView)findViewById(R.id.gender_female);
        male.setClickable(true);
        male.setFocusable(true);
        female.setClickable(true);
        female.setFocusable(true);
        // 点击男宝宝
        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(GENDER_MALE);
            }
        });
        // 点击女宝宝
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(GENDER_FEMALE);
            }
        });

        birthday = (EditText)findViewById(R.id.birthday);
        // TYPE_NULL stops the soft keyboard from opening, so the field can only be filled through
        // the picker started by a click.
        birthday.setInputType(InputType.TYPE_NULL);
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BabyBirthdayActivity.class);
                // 传入当前已选的生日
                intent.putExtra("birthday", birthday.getText().toString().trim());
                // Request code 1 is matched with REFRESH_BIRTHDAY in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        /** 与宝宝关系 */
        relation = (WithoutScrollGridView)findViewById(R.id.relation);
        // Builds the list before the adapter is created; the adapter keeps this same instance, and
        // later calls refill it in place.
        initRelationList(null);
        babyRelationAdapter = new BabyRelationAdapter(relationList, context);
        relation.setAdapter(babyRelationAdapter);
        relation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position except the last one selects a relation. Without a custom relation
                // there are 11 entries: positions 0 to 9 select and 10 is "add_index".
                if (position < relationList.size() - 1) {
                    babyRelationAdapter.setSelectItem(position);
                    // 设置与宝宝的关系
                    self.setRole(relationList.get(position));
                } else if (relationList.get(position).equals("add_index")) {
                    // 点击额外的+按钮，自定义与宝宝的关系
                    Intent intent = new Intent(context, BabyRelationCustomActivity.class);
                    // 与自己的关系
                    intent.putExtra("isSelf", true);
                    // Request code 0 is matched with BabyRelationCustomActivity.FINISH_CUSTOM in
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                }
            }
        });

        /** 创建宝宝或者修改宝宝信息 */
        switch (getIntent().getIntExtra("mode", MODE_BABY_CREATE)) {
            case MODE_BABY_CREATE:
                // 设置宝宝
                title.setText("设置宝宝");
                next.setText("下一步");
                break;
            case MODE_BABY_EDIT:
                // Replaces the empty Baby from initBabyAndRelation, so the update request carries
                // the existing id.
                baby = getIntent().getParcelableExtra("baby");
                title.setText(baby.getUsername());
                next.setText("完成");
                name.setText(baby.getUsername());
                // 生日由yyyyMMdd转换为yyyy/MM/dd显示
                birthday.setText(filterBirthday(baby.getBirthday()));
                // 设置性别
                setGender(baby.getSex());
                // 设置与宝宝的关联关系
                String role = getIntent().getStringExtra("role");
                // 需要手动设置自己关系
                initRelationList(role);
                // The passed role is appended only when it is not already a default, so indexOf
                // finds its single entry.
                self.setRole(role);
                // 选中当前关系
                babyRelationAdapter.setSelectItem(relationList.indexOf(role));
                break;
        }

        /** 添加Activity入活动栈中 */
        ActivityUtils.getInstance().pushOneActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 添加并选中自定义的宝宝关系
        if (requestCode == 0 && resultCode == BabyRelationCustomActivity.FINISH_CUSTOM) {
            // The data intent is dereferenced right away, so the custom screen must return one
            // with its FINISH_CUSTOM result.
            String relationStr = data.getStringExtra("relation");
            initRelationList(relationStr);
            // The list was changed in place, so the adapter has to be told to redraw.
            babyRelationAdapter.notifyDataSetChanged();
            // A custom relation sits just before the placeholder; a default name is not added
            // again. Because the list is rebuilt from the defaults, a new custom relation replaces
            // the previous one.
            babyRelationAdapter.setSelectItem(relationList.indexOf(relationStr));
            self.setRole(relationStr);
        // 更新选择的生日
        } else if (requestCode == 1 && resultCode == BabyEditActivity.REFRESH_BIRTHDAY) {
            // The picker's string is shown as returned; the "next" handler strips "/" when it
            // submits.
            birthday.setText(data.getStringExtra("birthday"));
        }
    }

    /**
     * 确定宝宝性别
     */
    private void setGender(int gender) {
        // Any value other than GENDER_MALE highlights the female button, so a sex value from the
        // server other than 0 or 1 shows as female.
        selectedGender = gender;
        if (gender == GENDER_MALE) {
            male.setBackgroundResource(R.drawable.bg_baby_gender_text_view_focused_left);
            male.setTextColor(getResources().getColor(R.color.white));
            female.setBackgroundResource(R.drawable.bg_baby_gender_text_view_normal_right);
            female.setTextColor(getResources().getColor(R.color.dominant_hue));
        } else {
            female.setBackgroundResource(R.drawable.bg_baby_gender_text_view_focused_right);
            female.setTextColor(getResources().getColor(R.color.white));
            male.setBackgroundResource(R.drawable.bg_baby_gender_text_view_normal_left);
            male.setTextColor(getResources().getColor(R.color.dominant_hue));
        }
        // 更换背景后重新设置上下padding
        male.setPadding(0, ScreenUtils.dip2px(context, 8), 0, ScreenUtils.dip2px(context, 8));
        female.setPadding(0, ScreenUtils.dip2px(context, 8), 0, ScreenUtils.dip2px(context, 8));
    }

    /**
     * 隐藏输入法
     */
    private void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the view that lost focus, here the name field.
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * 初始化关系列表
     */
    private void initRelationList(String add) {
        // Refills the same list instance that the adapter was built with, instead of creating a
        // new one. The order is always: the ten defaults, at most one custom relation (a name that
        // is not a default), then "add_index". With a custom relation there are 12 entries, and the
        // custom one is at index 10.
        if (relationList == null) {
            relationList = new ArrayList<String>();
        } else {
            relationList.clear();
        }
        for (String str:DEFAULT_RELATIONS) {
            relationList.add(str);
        }
        // 填充自定义关系
        if (add != null && !relationList.contains(add)) {
            relationList.add(add);
        }
        // 默认有一个自定义的+按钮
        relationList.add("add_index");
    }

    /**
     * 初始化宝宝与关系
     */
    private void initBabyAndRelation() {
        // The starting Relation marks the user as owner (1) with the phone number from App as uid.
        // The role changes as grid items are picked.
        self = new Relation();
        self.setOwner(1);
        self.setRole(DEFAULT_RELATIONS[0]);
        self.setUid(App.getApp().getPhone());
        self.setUsername("我");

        // In create mode this Baby has no id. Only the name, birthday and sex are set before it is
        // forwarded.
        baby = new Baby();
    }

    /**
     * 过滤生日格式
     */
    private String filterBirthday(String birthday) {
        // Splits characters 0 to 3, 4 to 5 and 6 to the end with "/". A string shorter than 6
        // characters makes substring throw StringIndexOutOfBoundsException.
        return birthday.substring(0, 4) + "/" + birthday.substring(4, 6) + "/" + birthday.substring(6);
    }
}
