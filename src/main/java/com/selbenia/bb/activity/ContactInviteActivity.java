/*
 * Lets the user pick phone contacts and invite them by SMS. A worker thread, started behind a
 * progress dialog, loads the local contacts, adds any "existUserList" users to the selection and
 * counts users per letter section. The handler then gives the data to PinnedHeaderListViewAdapter.
 * The search box filters by name substring or spelling prefix and recounts sections. The side bar
 * jumps to a section, and tapping a row toggles its selection. Confirm opens the SMS app addressed
 * to the selected ids and closes this screen when that activity returns.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.PinnedHeaderListViewAdapter;
import com.selbenia.bb.model.User;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.service.UserService;
import com.selbenia.bb.utils.CharacterParser;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.views.DrawableClickEditText;
import com.selbenia.bb.views.PinnedHeaderListView;
import com.selbenia.bb.views.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactInviteActivity extends BaseActivity {

    private TextView confirm;
    private DrawableClickEditText search;
    private TextView dialog;
    private PinnedHeaderListView userListView;
    private SideBar sideBar;

    private Context context;
    private HttpRequest httpRequest;

    private PinnedHeaderListViewAdapter userListViewAdapter;
    private CharacterParser characterParser = CharacterParser.getInstance();

    /**
     * Shared with the adapter through its constructor and updateData; row taps add and remove
     * users here.
     */
    private List<User> selectUserList = new ArrayList<User>();
    private List<User> userList = new ArrayList<User>();

    /**
     * One count per entry of ALL_SECTION, indexed by the position of a user's character in
     * "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".
     */
    private int[] counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_invite);

        context = this;
        httpRequest = new HttpRequest(context);

        search = (DrawableClickEditText) findViewById(R.id.search);
        search.setDrawable(R.drawable.search, 0, R.drawable.search_cancel, 0);
        search.setDrawableRightListener(new DrawableClickEditText.DrawableRightListener() {

            @Override
            public void onDrawableRightClick(View view) {
                // Clears the text only when it is not blank. The cleared text then fires
                // onTextChanged, which restores the full list.
                if (!search.getText().toString().trim().isEmpty()) {
                    search.setText("");
                }
            }

        }, true, true);
        search.setTextChangedListener(new DrawableClickEditText.TextChangedListener() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every change of the text.
                filterData(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        userListView = (PinnedHeaderListView) findViewById(R.id.contacts);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);

        // The adapter starts with the empty lists; the loaded data arrives later through
        // updateData in the handler.
        userListViewAdapter = new PinnedHeaderListViewAdapter(context, userList, selectUserList, PinnedHeaderListViewAdapter.ALL_SECTION, counts);
        userListView.setAdapter(userListViewAdapter);
        userListView.setOnScrollListener(userListViewAdapter);
        userListView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.view_pinned_header, userListView, false));
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, which may be filtered, not
                // userList.
                User user = userListViewAdapter.getUserList().get(position);
                // Relies on the row layout: the root LinearLayout's second child is a LinearLayout
                // whose first child is the CheckBox.
                LinearLayout container = (LinearLayout) ((LinearLayout) view).getChildAt(1);
                CheckBox checkbox = (CheckBox) container.getChildAt(0);
                System.out.println();
                // The checkbox's current state decides the toggle. List.remove drops the first
                // element equal to user.
                if (checkbox.isChecked()) {
                    user.setCheck(false);
                    selectUserList.remove(user);
                } else {
                    user.setCheck(true);
                    selectUserList.add(user);
                }
                userListViewAdapter.notifyDataSetChanged();

                setConfirmText();
            }
        });

        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter to a section index: "#" is 0, "A" is 1, and "C" gives 3.
                // A position of -1 from the adapter leaves the list where it is.
                int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                int position = userListViewAdapter.getPositionForSection(section);
                if (position != -1) {
                    userListView.setSelection(position);
                }
            }
        });

        confirm = (TextView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectUserList.size() == 0) {
                    showToast("请选择联系人", context);
                } else {
                    String phones = "";
                    // The ids are joined with a trailing separator; for example, ids 111 and 222
                    // give the URI "sms:111;222;".
                    for (User s : selectUserList) {
                        phones += s.getId() + ";";
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("sms:" + phones));
                    intent.putExtra("sms_body", "我在使用“宝宝爱拍照”，一起记录宝宝的成长历程吧。http://baby.example/");
                    intent.putExtra("exit_on_sent", true);
                    // Request code 1 is matched in onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });
        setConfirmText();

        // The dialog is closed by the handler once initData posts INIT_DATA_FINISH.
        showProgressDialog(new initData(), "正在读取手机联系人");
    }

    private class initData extends Thread {

        @Override
        public void run() {
            // Runs on the worker thread. userList is then replaced by a new reference, so the
            // adapter keeps its old list until the handler calls updateData.
            userList.clear();
            UserService userService = ServiceFactory.create(UserService.class);
            List<User> existUserList = getIntent().getParcelableArrayListExtra("existUserList");

            userList = userService.listLocalContact(context, App.getApp().getPhone());

            // Without the extra, the selection starts empty; otherwise the given users are
            // appended to it.
            if (existUserList == null) {
                selectUserList = new ArrayList<User>();
            } else {
                for (User u : existUserList) {
                    selectUserList.add(u);
                }
            }

            // A null result becomes an empty list, and counts keep their earlier values.
            if (userList == null) {
                userList = new ArrayList<User>();
            } else {
                intiCounts(userList);
            }

            handler.obtainMessage(INIT_DATA_FINISH).sendToTarget();
        }
    }

    /**
     * 初始化section里面的count
     */
    private void intiCounts(List<User> list) {
        // A fresh array is made on each call, so callers must pass the new counts to updateData,
        // as filterData and the handler do.
        counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];
        for (User user : list) {
            String section = user.getCharacter();
            int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(section);
            counts[index]++;
        }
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
        // Any result for request 1 closes this screen, whatever the resultCode.
        if (requestCode == 1) {
            System.out.println("短信回调");
            finish();
        }
    }

    private void setConfirmText() {
        // Shows the selection size in brackets; for example, three selected users give "邀请联系人（3）".
        confirm.setText(selectUserList.size() == 0 ? "邀请联系人" : "邀请联系人（" + selectUserList.size() + "）");
    }

    /**
     * Null text is ignored, and empty text restores the full list. Otherwise a user is kept when
     * the name contains the text or when its spelling starts with the text, ignoring case; for
     * example, "zh" keeps a name whose spelling starts with "zhang".
     */
    private void filterData(String filterString) {
        if (filterString != null) {
            if (filterString.isEmpty()) {
                intiCounts(userList);
                userListViewAdapter.updateData(userList, selectUserList, counts);
            } else {
                List<User> filterDataList = new ArrayList<User>();

                for (User user : userList) {
                    String name = user.getUsername();
                    if (name.indexOf(filterString.toString()) != -1 || characterParser.getSpelling(name).toLowerCase().startsWith(filterString.toString().toLowerCase())) {
                        filterDataList.add(user);
                    }
                }

                intiCounts(filterDataList);
                userListViewAdapter.updateData(filterDataList, selectUserList, counts);
            }
        }
    }

    private final int INIT_DATA_FINISH = 1;

    /**
     * Built on the UI thread, so the adapter update and the dialog close run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == INIT_DATA_FINISH) {
                userListViewAdapter.updateData(userList, selectUserList, counts);
                closeProgressDialog();
            }
        }
    };
}
