/*
 * Lets the user pick one phone contact as the inviter and send that choice to /user/updateInviter.
 * A background thread loads local contacts through UserService and counts how many fall under each
 * section letter. A Handler then gives the list and counts to the pinned-header adapter and closes
 * the loading dialog. Typing in the search box rebuilds a filtered list with fresh counts, and the
 * side bar jumps to a section. The shared user field holds the single selection that item clicks
 * toggle and the confirm button submits.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableBiMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.PinnedHeaderListViewAdapter;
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

public class InviterActivity extends BaseActivity {
    private Context context;
    private TextView confirm;
    private ImageView back;
    private HttpRequest httpRequest;
    private DrawableClickEditText search;
    private TextView dialog;
    private SideBar sideBar;
    private PinnedHeaderListView userListView;
    private PinnedHeaderListViewAdapter userListViewAdapter;

    private CharacterParser characterParser = CharacterParser.getInstance();
    /**
     * Selected users handed to the adapter; item clicks keep it to at most one entry, the same
     * object held in user.
     */
    private List<User> selectUserList = new ArrayList<>();
    /**
     * The chosen inviter, or null when none is chosen.
     */
    private User user;
    private List<User> userList = new ArrayList<>();
    /**
     * counts[i] is the number of users in the i-th section, indexed by position in
     * "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"; intiCounts replaces the array rather than clearing it.
     */
    private int[] counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inviter);
        context = this;
        httpRequest = new HttpRequest(context);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search = (DrawableClickEditText) findViewById(R.id.search);
        search.setDrawable(R.drawable.search, 0, R.drawable.search_cancel, 0);
        search.setDrawableRightListener(new DrawableClickEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                if (!search.getText().toString().trim().isEmpty()) {
                    search.setText("");
                }
            }
        }, true, true);
        search.setTextChangedListener(new DrawableClickEditText.TextChangedListener() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters from the full userList, not from the last filtered
                // result.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userListView = (PinnedHeaderListView) findViewById(R.id.contacts);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        userListViewAdapter = new PinnedHeaderListViewAdapter(context, userList, selectUserList,
                PinnedHeaderListViewAdapter.ALL_SECTION, counts);
        userListView.setAdapter(userListViewAdapter);
        userListView.setOnScrollListener(userListViewAdapter);
        userListView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.view_pinned_header,
                userListView, false));
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list last given to the adapter, which is the filtered one
                // while a search is active.
                User current = userListViewAdapter.getUserList().get(position);
                // Toggles the selection: with none chosen the tapped user becomes the inviter,
                // tapping the same id again clears it, and tapping someone else while one is
                // chosen only shows a toast.
                if (user == null) {
                    current.setCheck(true);
                    selectUserList.add(current);
                    user = current;
                } else {
                    if (user.getId().equals(current.getId())) {
                        current.setCheck(false);
                        selectUserList.remove(current);
                        user = null;
                    } else {
                        showToast("您已经选择了邀请人", context);
                    }
                }
                userListViewAdapter.notifyDataSetChanged();
            }
        });
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter to its section number, e.g. "#" to 0 and "C" to 3; when
                // the adapter answers -1 the list stays put.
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
                // nothing to submit until an inviter is selected
                if (user == null) {
                    return;
                }
                showProgressDialog(null, "正在设置邀请人");
                // ImmutableBiMap.of builds a one-entry body from "inviter" to the chosen user's
                // id.
                httpRequest.post(App.HTTP_HOST + "/user/updateInviter", ImmutableBiMap.of("inviter", user.getId()),
                        new ObjectListener<Map>() {
                            @Override
                            public void onResponse(Map response) {
                                closeProgressDialog();
                                // The "invited" value is read as a Double; 0.0 means the chosen
                                // user was not accepted, and the screen stays open for another
                                // choice.
                                if ((Double) response.get("invited") == 0.0) {
                                    showToast("很抱歉，您选择的用户不符合邀请人资格", context);
                                } else {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("config",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Records the invited state in the "config" preferences and
                                    // notifies the app's refresh listener to refresh Home before closing.
                                    editor.putInt("invited", 1);
                                    editor.apply();
                                    closeProgressDialog();
                                    App.getApp().getOnRefreshListener().refresh(MainActivity.FRESH_HOME);
                                    finish();
                                }
                            }
                        });
            }
        });
        // The contact-loading thread is handed to showProgressDialog with the loading message; the
        // list stays empty until the thread's message reaches the handler.
        showProgressDialog(new initData(), "正在读取手机联系人");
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
     * An empty string restores the full list. Otherwise a user is kept when the name contains the
     * text, case-sensitive, or when the spelling from characterParser begins with it, case
     * ignored; e.g. "zh" keeps spellings starting "zh" or "Zh". Counts are rebuilt for the kept
     * users before the adapter is updated.
     */
    private void filterData(String filterString) {
        if (filterString != null) {
            if (filterString.isEmpty()) {
                intiCounts(userList);
                userListViewAdapter.updateData(userList, selectUserList, counts);
            } else {
                List<User> filterDataList = new ArrayList<>();
                for (User user : userList) {
                    String username = user.getUsername();
                    if (username.indexOf(filterString.toString()) != -1 || characterParser.getSpelling(
                            username).toLowerCase().startsWith(filterString.toString().toLowerCase())) {
                        filterDataList.add(user);
                    }
                }
                intiCounts(filterDataList);
                userListViewAdapter.updateData(filterDataList, selectUserList, counts);
            }
        }
    }

    /**
     * Reads contacts on a worker thread instead of the main thread; a null result becomes an empty
     * list and the counts are not recomputed.
     */
    private class initData extends Thread {
        @Override
        public void run() {
            userList.clear();
            UserService userService = ServiceFactory.create(UserService.class);
            userList = userService.listLocalContact(context, App.getApp().getPhone());
            if (userList == null) {
                userList = new ArrayList<>();
            } else {
                intiCounts(userList);
            }
            // The handler, not this thread, updates the adapter and the dialog, since views must
            // be changed on the main thread.
            handler.obtainMessage(INIT_DATA_FINISH).sendToTarget();
        }
    }

    /**
     * Builds a new zeroed array and adds one for each user at the index of the user's character in
     * "#A…Z"; two users under "B" give counts[2] == 2.
     */
    private void intiCounts(List<User> list) {
        counts = new int[PinnedHeaderListViewAdapter.ALL_SECTION.length];
        for (User user : list) {
            int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(user.getCharacter());
            counts[section]++;
        }
    }

    private final int INIT_DATA_FINISH = 1;
    private final int HTTP_REQUEST_SUCCESS = 2;

    /**
     * Created along with the activity, so handleMessage runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == INIT_DATA_FINISH) {
                userListViewAdapter.updateData(userList, selectUserList, counts);
                closeProgressDialog();
            } else if (msg.what == HTTP_REQUEST_SUCCESS) {
                ActivityUtils.getInstance().popAllActivity();
                closeProgressDialog();
                Intent intent = new Intent();
                startActivity(intent);
                finish();
            }
        }
    };
}
