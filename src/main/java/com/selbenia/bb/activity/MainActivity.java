/*
 * Hosts four fragment tabs and polls /event/get every 30 seconds while the screen exists. Each
 * poll deletes cached avatar files that the server lists as uploads (only those inside the avatar
 * directory), reports the list back to /event/clear, and shows message plus notice as the unread
 * badge on the message tab. The activity registers itself with App as the refresh listener;
 * refresh() only records a type, which onResume consumes once to refresh the index or home
 * fragment. The tags array links tab positions to fragments, and currentTab tracks the selected
 * tab alongside the tab host.
 */
package com.selbenia.bb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.fragment.DiscoveryFragment;
import com.selbenia.bb.fragment.HomeFragment;
import com.selbenia.bb.fragment.IndexFragment;
import com.selbenia.bb.fragment.MessageFragment;
import com.selbenia.bb.listener.FragmentRefreshListener;
import com.selbenia.bb.listener.HttpStatusListener;
import com.selbenia.bb.listener.OnRefreshListener;
import com.selbenia.bb.model.Event;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.io.File;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements OnRefreshListener {

    /**
     * Values passed to refresh() and stored in refreshType until the next onResume.
     */
    public static final int       FRESH_NONE    = 0;
    public static final int       FRESH_INDEX   = 1;
    public static final int       FRESH_HOME    = 2;

    private FragmentTabHost       tabHost;
    private LayoutInflater        layoutInflater;
    /**
     * Parallel to imageArray and tags: index i gives the fragment, icon and tag of tab i, so all
     * three must keep the same order and length.
     */
    private Class                 fragmentArray[]     = {IndexFragment.class, MessageFragment.class, DiscoveryFragment.class, HomeFragment.class};
    private int                   imageArray[]        = {R.drawable.tab_index_btn, R.drawable.tab_message_btn, R.drawable.tab_discovery_btn, R.drawable.tab_home_btn};
    private String                tags[]              = {"index", "message", "discovery", "home"};
    private TextView              postTextView;
    private TextView              messageTextView;
    /**
     * Updated by the tab click listeners and onResume, not read back from the tab host.
     */
    private int                   currentTab;
    private int                   refreshType;
    /**
     * Cleared when a poll gets status 402, which stops rescheduling.
     */
    private boolean               enableSchedule      = true;
    private Handler               handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.getApp().setOnRefreshListener(this);
        final HttpRequest httpRequest = new HttpRequest(this);
        handler = new Handler();
        // 轮询事件，每30秒一次，收到402或界面销毁后停止
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag check below runs right after this request is queued, so a 402 from
                    // it stops the chain at the following run, after one more poll.
                    httpRequest.post(App.HTTP_HOST + "/event/get", ImmutableMap.of(), new ObjectListener<Event>() {
                        @Override
                        public void onResponse(Event response) {
                            System.out.println("获取消息：" + GsonUtils.toJson(response));
                            final int message = response.getMessage();
                            int notice = response.getNotice();
                            if (response.getUploads() != null) {
                                for (String upload : response.getUploads()) {
                                    File file = new File(FileUtils.AVATAR_PATH + upload);
                                    // Skips names that resolve outside the avatar directory, e.g.
                                    // "../x", as well as missing files and directories.
                                    if (isInAvatarPath(file) && file.exists() && file.isFile()) {
                                        file.delete();
                                    }
                                }
                            }
                            // Both counts go into the message badge, e.g. 3 messages and 2 notices
                            // show 5.
                            MainActivity.this.setMessage(message + notice);
                            if (response.getUploads() != null && response.getUploads().size() > 0) {
                                // The clear call sends the same uploads list back and runs only
                                // when it is non-empty.
                                httpRequest.post(App.HTTP_HOST + "/event/clear", ImmutableBiMap.of("uploads", response.getUploads()), new ObjectListener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {

                                    }
                                });
                            }
                        }
                    }, new HttpStatusListener() {
                        @Override
                        public void onResponse(String status) {
                            if (status.equals("402")) {
                                enableSchedule = false;
                            }
                        }
                    });
                    if (enableSchedule) {
                        // Re-posts this same runnable, so polling continues until the flag is
                        // cleared or onDestroy removes it.
                        handler.postDelayed(this, 30000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        FragmentRefreshListener fragment;
        // FRESH_INDEX switches to the first tab and then refreshes it; FRESH_HOME refreshes the
        // fourth tab without switching.
        if (refreshType == FRESH_INDEX) {
            currentTab = 0;
            tabHost.setCurrentTab(0);
            fragment = (FragmentRefreshListener) getSupportFragmentManager().findFragmentByTag(tags[0]);
            fragment.refresh();
        } else if (refreshType == FRESH_HOME){
            fragment = (FragmentRefreshListener) getSupportFragmentManager().findFragmentByTag(tags[3]);
            fragment.refresh();
        }
        // Reset so a recorded refresh happens on one resume only.
        refreshType = FRESH_NONE;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so the runnable does not run again after the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 1 before the index tab's posts reload.
        if (requestCode == 1 && resultCode == 1) {
            FragmentRefreshListener fragment = (FragmentRefreshListener) getSupportFragmentManager().findFragmentByTag(tags[0]);
            fragment.refreshPost();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent delivered to this activity reloads the index tab's posts.
        FragmentRefreshListener fragment = (FragmentRefreshListener) getSupportFragmentManager().findFragmentByTag(tags[0]);
        fragment.refreshPost();
    }

    @Override
    public void refresh(int type) {
        refreshType = type;
    }

    /**
     * Canonical paths resolve ".." and links before comparing, e.g. base /a/avatar with file
     * /a/avatar/../x gives /a/x, which fails. The added separator stops a sibling such as
     * /a/avatar2 from matching; any IOException counts as outside.
     */
    private static boolean isInAvatarPath(File file) {
        try {
            String basePath = new File(FileUtils.AVATAR_PATH).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void initView() {
        layoutInflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Setup must come before any addTab call.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        int count = fragmentArray.length;
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tags[i]).setIndicator(getTabItemView(i));
            tabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        tabHost.getTabWidget().setDividerDrawable(null);
        TabWidget tabWidget = tabHost.getTabWidget();
        int size = tabWidget.getChildCount();
        // Each tab view gets its own listener that replaces the default tab click, which keeps
        // currentTab in step with the tab host.
        for (int i = 0; i < size; ++i) {
            final int j = i;
            View view = tabWidget.getChildAt(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up for the tab shown before this tap; it is used only when the same
                    // tab is tapped again, to scroll it to the top.
                    FragmentRefreshListener fragment = (FragmentRefreshListener) getSupportFragmentManager().findFragmentByTag(tags[currentTab]);
                    if (currentTab == j) {
                        if (fragment != null) {
                            fragment.scrollTop();
                        }
                    } else {
                        tabHost.setCurrentTab(j);
                        currentTab = j;
                    }
                    //切换到消息页面时清除未读提示
                    if (currentTab == 1) {
                        setMessage(0);
                    }
                }
            });
        }
    }

    private View getTabItemView(int i) {
        View view = layoutInflater.inflate(R.layout.view_tab_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(imageArray[i]);
        //0为首页，1为消息，2为发现，3为home
        if (i == 0) {
            // Only the first two tabs keep a badge view, and setPost and setMessage use them, so
            // both need initView to have run.
            postTextView = (TextView) view.findViewById(R.id.message_count);
        } else if (i == 1) {
            messageTextView = (TextView) view.findViewById(R.id.message_count);
        }
        return view;
    }

    /**
     * 消息标签上的未读数提示
     */
    public void setMessage(int count) {
        // Zero hides the badge, 1 to 99 show the number, and larger counts show "99+", e.g. 150
        // shows 99+.
        if (count == 0) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
            if (count > 99) {
                messageTextView.setText("99+");
            } else {
                messageTextView.setText(String.valueOf(count));
            }
        }
    }

    /**
     * 首页标签上的数量提示
     */
    public void setPost(int count) {
        // Same rules as setMessage, applied to the first tab's badge.
        if (count == 0) {
            postTextView.setVisibility(View.GONE);
        } else {
            postTextView.setVisibility(View.VISIBLE);
            if (count > 99) {
                postTextView.setText("99+");
            } else {
                postTextView.setText(String.valueOf(count));
            }
        }
    }
}
