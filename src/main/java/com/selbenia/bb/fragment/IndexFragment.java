/*
 * Shows the post timeline of one chosen baby and lets the user switch baby, make a new post, pull
 * to refresh and page back through older posts. onCreate builds the adapter over postList, and
 * onCreateView wires the views and calls initData. initData loads the baby list, keeps the earlier
 * choice by id or falls back to the first baby, and then fetches that baby's latest posts. Each
 * post request records the baby it was made for, and its reply is dropped once baby points
 * elsewhere. isBottom and isLoading decide when reaching the bottom may ask for an earlier page.
 */
package com.selbenia.bb.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.phoenix.PullToRefreshView;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.CameraActivity;
import com.selbenia.bb.activity.InitializationActivity;
import com.selbenia.bb.adapter.BabySideMenuOptionAdapter;
import com.selbenia.bb.adapter.PostListAdapter;
import com.selbenia.bb.listener.FragmentRefreshListener;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.BabySideMenu;
import com.selbenia.bb.views.CustomActionSheet;

import java.util.ArrayList;
import java.util.List;

//主页Fragment
public class IndexFragment extends Fragment implements PullToRefreshView.OnRefreshListener, FragmentRefreshListener {

    //统计代码
    private String TAG = "IndexFragment";

    private final static int LOAD_BABY_FINISH = 1; //读取完成

    private Context context;

    private View view;

    /**
     * Replaced by a new list on every initData reply; menu labels are built from it in order, so a
     * menu position is also an index into it.
     */
    private List<Baby> babyList = new ArrayList<>(); //宝宝列表

    /**
     * The same instance is handed to the adapter in onCreate, so it is cleared and refilled in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    private List<Post> postList = new ArrayList<>();//动态List

    public PostListAdapter postListAdapter;

    private RecyclerView recyclerView; //动态列表

    private LinearLayoutManager layoutManager;

    private HttpRequest httpRequest;

    /**
     * The selected baby, null until the first baby list arrives. Reply listeners compare it by
     * reference with the baby they asked for.
     */
    private Baby baby;

    private ImageView post;//发布心情

    private ImageView menu; //菜单

    /**
     * Keeps an empty baby list from opening the initialization screen more than once while this
     * fragment lives.
     */
    private boolean isLeadToInitialization = false; //宝宝没有是否已经引导到初始化界面

    private PullToRefreshView pullToRefreshView;

    /**
     * Index in babyList of the selected baby; the side menu highlights it, and picking the same
     * index again does nothing.
     */
    private int selection = 0;

    /**
     * Set once an earlier-page request returns no posts; it goes back to false whenever the posts
     * are replaced (baby switch, reload, refresh).
     */
    private boolean isBottom = false;

    /**
     * Set while an earlier-page request is unanswered, so reaching the bottom again asks nothing.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The adapter exists before any view, so data arriving later only has to fill postList and
        // notify.
        postListAdapter = new PostListAdapter(getActivity(), postList);
        httpRequest = new HttpRequest(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_index, null); //加载布局

        //发布心情
        post = (ImageView) view.findViewById(R.id.post);
        // Item 0 of the sheet opens the album and item 1 the camera with type "post"; in both
        // cases the baby selected at tap time goes along as an extra.
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] texts = new String[]{"从相册中选择", "拍照"};
                CustomActionSheet customActionSheet = new CustomActionSheet.Builder(context).setOptionItemClickListener(texts, new CustomActionSheet.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        Intent intent = new Intent();
                        if (itemPosition == 0) {
                            dialog.dismiss();
                            intent.setClass(getActivity(), AlbumActivity.class);
                        } else if (itemPosition == 1) {
                            dialog.dismiss();
                            intent.setClass(getActivity(), CameraActivity.class);
                            intent.putExtra("type", "post");
                        }
                        intent.putExtra("baby", baby);
                        startActivity(intent);
                    }
                }).setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCanceledOnTouchOutside(true).create();
                customActionSheet.show();
            }
        });

        //菜单
        menu = (ImageView) view.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Usernames in babyList order, so the itemPosition the menu reports indexes
                // babyList directly.
                String[] texts = new String[babyList.size()];
                for (int index = 0; index < babyList.size(); index++) {
                    texts[index] = babyList.get(index).getUsername();
                }
                BabySideMenuOptionAdapter babySideMenuOptionAdapter = new BabySideMenuOptionAdapter(context, texts);
                BabySideMenu babySideMenu = new BabySideMenu.Builder(context).setOptionItemClickListener(texts, new BabySideMenu.Builder.OptionItemClickListener() {
                    @Override
                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                        // Picking the entry already selected leaves the dialog open and reloads
                        // nothing.
                        if (selection != itemPosition) {
                            baby = babyList.get(itemPosition);

                            // The post button is shown only when getPost() equals 1 for the newly
                            // chosen baby.
                            if (baby.getPost() != 1) {
                                post.setVisibility(View.GONE);
                            } else {
                                post.setVisibility(View.VISIBLE);
                            }

                            selection = itemPosition;

                            dialog.dismiss();

                            //加载动态信息
                            postList.clear();
                            // The new baby's posts start with paging allowed again.
                            isBottom = false;
                            postListAdapter.setBaby(baby);
                            // The list was emptied above, so the screen is blank until this reply
                            // arrives.
                            httpRequest.post(App.HTTP_HOST + "/diary/fetchLatest", ImmutableMap.of("bid", baby.getId()), new ObjectListener<List<Post>>() {
                                // The baby asked for. A reply that arrives after another switch
                                // is dropped.
                                private Baby asked = baby;

                                @Override
                                public void onResponse(List<Post> response) {
                                    System.out.println("获取全部数据完毕");
                                    if (asked != baby) {
                                        return;
                                    }
                                    // postList was cleared at the switch, so this reply is the
                                    // whole list for the new baby.
                                    postList.addAll(response);
                                    postListAdapter.notifyDataSetChanged();
                                    System.out.println("获取数据:" + GsonUtils.toJson(postList));
                                }
                            });
                        }
                    }

                }).setAdapter(babySideMenuOptionAdapter).setCanceledOnTouchOutside(true).create();

                babySideMenu.show();
                // Highlights the current selection in the menu just shown.
                babySideMenuOptionAdapter.setSelection(selection);
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        // The list is inflated on its own and later placed inside the pull-to-refresh view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_index_list, null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(postListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when nothing more can scroll down, which
                // includes a list shorter than the screen.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isBottom && !isLoading) {
                        int count = postList.size();
                        // The cursor for an earlier page is the last post's date, so an empty list
                        // asks for nothing.
                        if (count > 0) {
                            // Set before sending and cleared in both callbacks, so only one
                            // earlier-page request is out at a time.
                            isLoading = true;
                            // Example: with 10 posts shown, the date of the 10th, the oldest, is
                            // sent with the baby id.
                            httpRequest.post(App.HTTP_HOST + "/diary/fetchEarlier", ImmutableMap.of("bid", baby.getId(), "date", postList.get(postList.size() - 1).getDate()), new ObjectListener<List<Post>>() {
                                // A page of a baby switched away from is dropped.
                                private Baby asked = baby;

                                @Override
                                public void onResponse(List<Post> response) {
                                    // Cleared before the stale check so a dropped reply still lets
                                    // paging resume.
                                    isLoading = false;
                                    if (asked != baby) {
                                        return;
                                    }
                                    if (response.size() > 0) {
                                        postList.addAll(response);
                                        postListAdapter.notifyDataSetChanged();

                                        // Moves the list down 380 pixels so the first newly added
                                        // posts come into view.
                                        IndexFragment.this.recyclerView.smoothScrollBy(0, 380);
                                    } else {
                                        // An empty page ends paging until the list is replaced by
                                        // a switch, reload or refresh.
                                        isBottom = true;
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    isLoading = false;
                                }
                            });
                        }
                    }
                }
            }
        });

        //下拉刷新控件
        pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(this);
        // initData runs on every view creation, so returning to this screen reloads babies and
        // posts.
        pullToRefreshView.addView(recyclerView);

        //初始化数据
        initData();
        return view;
    }


    @Override
    public void onResume() {
        //统计
        MobclickAgent.onPageStart(TAG);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        //统计
        MobclickAgent.onPageEnd(TAG);
    }

    // ---------------------------------覆写方法---------------------------------------

    /**
     * 下拉刷新数据
     */
    @Override
    public void onRefresh() {
        System.out.println("下拉刷新");

        loadLatest();
    }

    @Override
    public void scrollTop() {
        System.out.println("两次点击首页刷新");
        // When the first item sits exactly at the top, the spinner is shown and a reload is run;
        // otherwise the list only jumps back to the top.
        int position = layoutManager.findFirstVisibleItemPosition();
        if (position == 0 && layoutManager.findViewByPosition(position).getTop() == 0) {
            pullToRefreshView.setRefreshing(true);

            //下拉刷新数据
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    loadLatest();
                }
            };
            // The reload starts 2000 ms after the spinner appears; loadLatest stops the spinner
            // when it finishes.
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void refresh() {
        System.out.println("发布回调刷新");
        // Called back after a post is published, so the new post shows at the top.
        loadLatest();
    }

    @Override
    public void refreshPost() {
        // Reloads the baby list as well as the posts, so changed baby details are picked up.
        initData();
    }

    //--------------------------------私有方法------------------------------------------------

    /**
     * 初始化数据
     */
    private void initData() {

        // Babies are listed for the phone number held by App.
        httpRequest.post(App.HTTP_HOST + "/baby/list", ImmutableMap.of("uid", App.getApp().getPhone()), new ObjectListener<List<Baby>>() {
            @Override
            public void onResponse(List<Baby> response) {
                babyList = new ArrayList<>();
                for (Baby b : response) {
                    babyList.add(b);
                }

                System.out.println("宝宝数据：" + GsonUtils.toJson(babyList));

                if (babyList.size() > 0) {

                    //已选中宝宝时，检查其是否仍在列表中
                    selection = 0;
                    if (baby != null) {
                        int count = 0;
                        for (Baby b : babyList) {
                            // Compared by id, because every reload gives new Baby objects.
                            // Example: if the selected id is now third in the list, selection
                            // becomes 2.
                            if (b.getId().equals(baby.getId())) {
                                count++;
                                selection = babyList.indexOf(b);
                                // The reloaded copy, so its rights and details are current.
                                baby = b;
                                break;
                            }
                        }

                        // The previous baby is no longer listed, so the first one is selected.
                        if (count == 0) {
                            baby = babyList.get(0);
                        }

                    } else {
                        baby = babyList.get(0);
                    }

                    // Same rule as in the menu: the post button shows only when getPost() equals
                    // 1.
                    if (baby.getPost() != 1) {
                        post.setVisibility(View.GONE);
                    } else {
                        post.setVisibility(View.VISIBLE);
                    }

                    //加载动态信息
                    postListAdapter.setBaby(baby);
                    httpRequest.post(App.HTTP_HOST + "/diary/fetchLatest", ImmutableMap.of("bid", baby.getId()), new ObjectListener<List<Post>>() {
                        private Baby asked = baby;

                        @Override
                        public void onResponse(List<Post> response) {
                            // A reply that arrives after a switch to another baby is dropped.
                            if (asked != baby) {
                                return;
                            }
                            if (postList != null) {
                                // Cleared on the reply rather than before the request, so the old
                                // posts stay visible until the new ones arrive.
                                postList.clear();
                            }
                            isBottom = false;
                            postList.addAll(response);
                            postListAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    //引导到宝宝初始化界面（界面仍在时）
                    if (!isLeadToInitialization && isAdded()) {
                        isLeadToInitialization = true; //只通知一次
                        Intent intent = new Intent(context, InitializationActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Shared by pull-to-refresh, the double tap and the post callback; every path ends by stopping
     * the refresh spinner.
     */
    private void loadLatest() {
        //宝宝数据尚未加载
        if (baby == null) {
            // Before the baby list arrives there is nothing to fetch, so the spinner is stopped at
            // once.
            pullToRefreshView.setRefreshing(false);
            return;
        }
        httpRequest.post(App.HTTP_HOST + "/diary/fetchLatest", ImmutableMap.of("bid", baby.getId()), new ObjectListener<List<Post>>() {
            private Baby asked = baby;

            @Override
            public void onResponse(List<Post> response) {
                // A reply that arrives after a switch to another baby leaves the list alone.
                if (response.size() > 0 && asked == baby) {
                    postList.clear();
                    isBottom = false;
                    postList.addAll(response);
                    recyclerView.scrollToPosition(0);
                    postListAdapter.notifyDataSetChanged();
                }

                // Runs even for a stale or empty reply, so the spinner never stays on.
                pullToRefreshView.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                pullToRefreshView.setRefreshing(false);
            }
        });
    }
}
