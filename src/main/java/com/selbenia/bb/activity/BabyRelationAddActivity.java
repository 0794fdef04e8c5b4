/*
 * Lets the user pick phone contacts to add as relatives of a baby, then passes the picks to
 * BabyRelationEditActivity, or skips ahead. onCreate sets up the search bar, the letter sidebar
 * and the contact list, then runs initData on a background thread. That thread loads local
 * contacts, pre-selects those passed in existUserList, and posts INIT_DATA_FINISH so the adapter
 * is filled on the UI thread. Search text rebuilds the per-letter counts and the adapter data, and
 * tapping a contact toggles it in selectUserList. Skip saves a baby that has no id on the server,
 * then HTTP_REQUEST_SUCCESS chooses the next screen.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.PinnedHeaderListViewAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.model.User;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.service.UserService;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.CharacterParser;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.DrawableClickEditText;
import com.selbenia.bb.views.PinnedHeaderListView;
import com.selbenia.bb.views.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 类名: BabyRelationAddActivity
 * 功能: 添加宝宝亲友
 * 内部类:
 * ----initData: 读取手机通讯录信息
 */
public class BabyRelationAddActivity extends BaseActivity {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 字符拼音处理
     */
    private CharacterParser characterParser = CharacterParser.getInstance();
    /**
     * 跳过按钮
     */
    private TextView skip;
    /**
     * 搜索栏
     */
    private DrawableClickEditText search;
    /**
     * 用户通讯录（View）
     */
    private PinnedHeaderListView userListView;
    /**
     * 用户通讯录（Model）
     */
    private List<User> userList = new ArrayList<>();
    /**
     * 用户通讯录（Adapter）
     */
    private PinnedHeaderListViewAdapter userListViewAdapter;
    /**
     * 被选择的联系人
     */
    private List<User> selectUserList = new ArrayList<>();
    /**
     * 已有联系人
     */
    private List<String> existUidList = new ArrayList<>();
    /**
     * 索引
     */
    private int[] counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];
    /**
     * 索引辅助条
     */
    private SideBar sideBar;
    /**
     * 索引提示框
     */
    private TextView dialog;
    /**
     * 确认按钮
     */
    private TextView confirm;
    /**
     * http请求处理类
     */
    private HttpRequest httpRequest;
    /**
     * 宝宝信息
     */
    private Baby baby;
    /**
     * 自己信息
     */
    private Relation self;

    /**
     * 处理结果标识
     */
    private final int INIT_DATA_FINISH = 1;
    private final int HTTP_REQUEST_SUCCESS = 2;
    /**
     * The Handler is created with the activity, so it is bound to the UI thread; initData and the
     * HTTP callback post here so that views are only touched on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == INIT_DATA_FINISH) {
                userListViewAdapter.updateData(userList, selectUserList, counts);
                closeProgressDialog();
            } else if (msg.what == HTTP_REQUEST_SUCCESS) {
                closeProgressDialog();
                Intent intent;
                // Routing order: isFromInit goes to MainActivity; otherwise a baby without an id
                // goes to MainActivity when isFromMain is set, and to BabyListActivity when it is
                // not; a baby with an id goes to BabyRelationListActivity.
                if (getIntent().getBooleanExtra("isFromInit", false)) {
                    intent = new Intent(context, MainActivity.class);
                } else {
                    if (baby.getId() == null) {
                        if (getIntent().getBooleanExtra("isFromMain", false)) {
                            intent = new Intent(context, MainActivity.class);
                        } else {
                            intent = new Intent(context, BabyListActivity.class);
                        }
                    } else {
                        intent = new Intent(context, BabyRelationListActivity.class);
                    }
                }
                startActivity(intent);
                finish();
                // This is the counterpart of the pushOneActivity call in onCreate, applied once
                // the flow is done.
                ActivityUtils.getInstance().popAllActivity();
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_relation_add);
        context = this;
        httpRequest = new HttpRequest(context);
        // Both baby and self are read from the intent and used later by skip and confirm; they are
        // expected to be present.
        baby = getIntent().getParcelableExtra("baby");
        self = getIntent().getParcelableExtra("self");
        // 初始化搜索栏
        search = (DrawableClickEditText) findViewById(R.id.search);
        search.setDrawable(R.drawable.search, 0, R.drawable.search_cancel, 0);
        search.setDrawableRightListener(new DrawableClickEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // Clears only non-blank text; clearing fires onTextChanged with an empty string,
                // and filterData then restores the full list.
                if (!search.getText().toString().trim().isEmpty())
                    search.setText("");
            }
        }, true, true);
        search.setTextChangedListener(new DrawableClickEditText.TextChangedListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        skip = (TextView) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 请求服务器上传宝宝数据
                showProgressDialog(null, "正在上传宝宝及亲友信息");
                // A baby with no id has not been saved yet, so skip saves it first.
                // ImmutableMap.of rejects null values, so username, sex and role must be set, and
                // the birthday must be a numeric string or parseInt throws.
                if (baby.getId() == null) {
                    httpRequest.post(App.HTTP_HOST + "/baby/save",
                            ImmutableMap.of("username", baby.getUsername(), "sex", baby.getSex(),
                                    "birthday", Integer.parseInt(baby.getBirthday()), "role", self.getRole()),
                            new ObjectListener<Map>() {
                                @Override
                                public void onResponse(Map response) {
                                    handler.obtainMessage(HTTP_REQUEST_SUCCESS).sendToTarget();
                                }
                            });
                } else {
                    // An already saved baby needs no request, so the success path runs at once.
                    handler.obtainMessage(HTTP_REQUEST_SUCCESS).sendToTarget();
                }
            }
        });
        // 初始化通讯录展示部分
        userListView = (PinnedHeaderListView) findViewById(R.id.contacts);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        // The adapter starts with the shared lists and counts array; later changes are delivered
        // through updateData.
        userListViewAdapter = new PinnedHeaderListViewAdapter(context, userList, selectUserList,
                PinnedHeaderListViewAdapter.ALL_SECTION, counts);
        userListView.setAdapter(userListViewAdapter);
        // The adapter also acts as the scroll listener, so it can move the pinned header as the
        // list scrolls.
        userListView.setOnScrollListener(userListViewAdapter);
        userListView.setPinnedHeaderView(LayoutInflater.from(context).inflate(
                R.layout.view_pinned_header, userListView, false));
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the adapter's current list, which may be a filtered
                // subset, not in userList.
                User user = userListViewAdapter.getUserList().get(position);
                // Contacts that were already relatives ignore taps, so they stay selected.
                if (!existUidList.contains(user.getId())) {
                    // The checked state is read from the row view: the CheckBox is the first child
                    // of the row's second child, so this depends on the row layout.
                    LinearLayout ll = (LinearLayout) view;
                    LinearLayout ll2 = (LinearLayout) ll.getChildAt(1);
                    CheckBox cb = (CheckBox) ll2.getChildAt(0);
                    System.out.println();
                    if (cb.isChecked()) {
                        user.setCheck(false);
                        selectUserList.remove(user);
                    } else {
                        user.setCheck(true);
                        selectUserList.add(user);
                    }
                    // Redraws the rows so the checkbox follows the user's check flag.
                    userListViewAdapter.notifyDataSetChanged();
                    setConfirmText();
                }
            }
        });
        // 初始化索引辅助条
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = 0;
                int sectionForIndex = 0;
                // 该字母首次出现的位置
                sectionForIndex = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                position = userListViewAdapter.getPositionForSection(sectionForIndex);
                // A result of -1 means there is no row to jump to, so the list stays where it is.
                if (position != -1) {
                    userListView.setSelection(position);
                }
            }
        });
        // 初始化确认按钮
        confirm = (TextView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectUserList also holds the existing relatives, so subtracting existUidList
                // gives the newly picked count; for example, 2 existing plus 3 picked is 5 - 2 =
                // 3.
                if (selectUserList.size() - existUidList.size() == 0) {
                    showToast("请选择亲友", context);
                } else {
                    showProgressDialog(null, "正在处理数据");
                    List<Relation> relationList = new ArrayList<>();
                    for (User user : selectUserList) {
                        // Only new picks become Relations, each with an empty role and post 1.
                        if (!existUidList.contains(user.getId())) {
                            Relation relation = new Relation();
                            relation.setUid(user.getId());
                            relation.setUsername(user.getUsername());
                            relation.setRole("");
                            relation.setPost(1);   //设置默认权限
                            relationList.add(relation);
                        }
                    }
                    closeProgressDialog();
                    Intent intent = new Intent(context, BabyRelationEditActivity.class);
                    intent.putParcelableArrayListExtra("relationList", (ArrayList) relationList);
                    intent.putExtra("baby", baby);
                    intent.putExtra("self", self);
                    // The origin flags are forwarded so the edit screen receives the same
                    // isFromInit and isFromMain values this screen got.
                    intent.putExtra("isFromInit", getIntent().getBooleanExtra("isFromInit", false));
                    intent.putExtra("isFromMain", getIntent().getBooleanExtra("isFromMain", false));
                    startActivity(intent);
                }
            }
        });
        ActivityUtils.getInstance().pushOneActivity(this);
        // Runs before the contacts load, so the button first shows its plain label.
        setConfirmText();
        // 读取手机本地联系人信息
        showProgressDialog(new initData(), "正在读取手机联系人");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 设置确认按钮的文字
     */
    private void setConfirmText() {
        // The count is shown whenever the list is non-empty; for example, 2 existing relatives and
        // no new picks gives size 2, so the label shows 0.
        confirm.setText((selectUserList.size() == 0) ? "添加为亲友" :
                ("添加为亲友（" + (selectUserList.size() - existUidList.size()) + "）"));
    }

    /**
     * 根据搜索文字过滤数据
     *
     * @param filterString 过滤文字
     */
    private void filterData(String filterString) {
        // A null filter is ignored; an empty one restores the full list and its counts.
        if (filterString != null) {
            if (filterString.isEmpty()) {
                intiCounts(userList);
                userListViewAdapter.updateData(userList, selectUserList, counts);
            } else {
                List<User> filterDataList = new ArrayList<>();
                for (User user : userList) {
                    String username = user.getUsername();
                    // Matches when the name contains the text, or when the spelling from
                    // characterParser starts with it, ignoring case; for example, "zh" matches any
                    // name whose spelling begins with "zh".
                    if (username.indexOf(filterString.toString()) != -1 ||
                            characterParser.getSpelling(username).toLowerCase()
                                    .startsWith(filterString.toString().toLowerCase())) {
                        filterDataList.add(user);
                    }
                }
                // Counts are rebuilt for the filtered rows, so the section headers only count
                // visible contacts.
                intiCounts(filterDataList);
                userListViewAdapter.updateData(filterDataList, selectUserList, counts);
            }
        }
    }

    /**
     * 头部索引辅助条数量处理
     *
     * @param userList 用户通讯录
     */
    private void intiCounts(List<User> userList) {
        // A fresh array is made on each call and handed to the adapter through updateData, so
        // earlier arrays are left unchanged.
        counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];
        for (User user : userList) {
            // getCharacter must be '#' or an uppercase letter: '#' is counted in slot 0, 'A' in
            // slot 1, and so on.
            counts["#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(user.getCharacter())]++;
        }
    }

    /**
     * 读取手机本地用户通讯录
     */
    private class initData extends Thread {
        @Override
        public void run() {
            userList.clear();
            UserService userService = ServiceFactory.create(UserService.class);
            // Relatives who already exist come in through the intent; each is added to both
            // selectUserList and existUidList, so it starts checked and cannot be unchecked.
            List<User> existUserList = getIntent().getParcelableArrayListExtra("existUserList");
            userList = userService.listLocalContact(context, App.getApp().getPhone());
            if (existUserList == null) {
                selectUserList = new ArrayList<>();
            } else {
                for (User user : existUserList) {
                    selectUserList.add(user);
                    existUidList.add(user.getId());
                }
            }
            // A null result from listLocalContact becomes an empty list, and the counts are left
            // as they were.
            if (userList == null)
                userList = new ArrayList<>();
            else
                intiCounts(userList);
            // Hands off to the UI thread, which fills the adapter and closes the progress dialog.
            handler.obtainMessage(INIT_DATA_FINISH).sendToTarget();
        }
    }
}
