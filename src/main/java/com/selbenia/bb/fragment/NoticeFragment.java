/*
 * Shows a message list that starts with the latest messages, fetched as soon as the fragment is
 * created. Swipe-to-refresh replaces the list with the latest messages, and reaching the bottom
 * asks for older ones using the id of the last message shown. messageList is shared with the
 * adapter and only changed in place. The RecyclerView is built once and placed into a fresh
 * SwipeRefreshLayout on each onCreateView, and onDestroyView detaches it so it can be added again.
 * clear empties the list locally.
 */
package com.selbenia.bb.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.NoticeAdapter;
import com.selbenia.bb.model.Message;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class NoticeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View view;

    private RecyclerView recyclerView;

    private NoticeAdapter noticeAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Passed to the adapter in onCreate, so it is never reassigned, only cleared and filled.
     */
    private List<Message> messageList = new ArrayList<>();

    private HttpRequest httpRequest;

    /**
     * Set once a fetchEarlier request returns nothing. After that, no more older messages are
     * requested until a refresh replaces the list.
     */
    private boolean isBottom = false; //是否为底部

    /**
     * Set while a fetchEarlier request is unanswered, so reaching the bottom again asks nothing.
     */
    private boolean isLoading = false; //是否正在加载更早的消息

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        httpRequest = new HttpRequest(getActivity());
        noticeAdapter = new NoticeAdapter(getActivity(), messageList);

        //获取最新的消息
        httpRequest.post(App.HTTP_HOST + "/message/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Message>>() {
            @Override
            public void onResponse(List<Message> response) {
                // An empty reply leaves the list as it is.
                if (response.size() > 0) {

                    messageList.addAll(response);

                    recyclerView.scrollToPosition(0);
                    noticeAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view is assigned below, so the RecyclerView and its scroll listener are created only on
        // the first call and reused afterwards.
        if (view == null) {
            recyclerView = (RecyclerView) inflater.inflate(R.layout.frament_message_list, null);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(noticeAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    //到底部
                    if (!recyclerView.canScrollVertically(1)) {
                        //没有获取底部数据
                        if (!isBottom && !isLoading) {
                            int count = messageList.size(); //有数据时才加载更早的消息

                            if (count > 0) {
                                // Cleared in both callbacks, so only one earlier request is out at
                                // a time.
                                isLoading = true;
                                // Example: with 20 messages shown, the id of the 20th, the oldest,
                                // is sent as mid.
                                httpRequest.post(App.HTTP_HOST + "/message/fetchEarlier", ImmutableMap.of("mid", messageList.get(messageList.size() - 1).getId()), new ObjectListener<List<Message>>() {
                                    @Override
                                    public void onResponse(List<Message> response) {
                                        isLoading = false;
                                        if (response.size() > 0) {
                                            messageList.addAll(response);
                                            noticeAdapter.notifyDataSetChanged();
                                            // Moves the list down 380 pixels to bring the newly
                                            // added messages into view.
                                            NoticeFragment.this.recyclerView.smoothScrollBy(0, 380);
                                        } else {
                                            // No more requests for older messages until a refresh
                                            // replaces the list.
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
        }

        // Inflated on every call, unlike the list it wraps.
        view = inflater.inflate(R.layout.fragment_event, null); //加载布局

        //获取SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        //添加列表
        swipeRefreshLayout.addView(recyclerView);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the kept RecyclerView from the old layout so the next onCreateView can add it to a
        // new one.
        swipeRefreshLayout.removeAllViews();
    }

    @Override
    public void onRefresh() {
        httpRequest.post(App.HTTP_HOST + "/message/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Message>>() {
            @Override
            public void onResponse(List<Message> response) {
                // An empty reply keeps the current messages; a non-empty one replaces them and
                // lets paging run again.
                if (response.size() > 0) {
                    messageList.clear();
                    isBottom = false;
                    messageList.addAll(response);
                    recyclerView.scrollToPosition(0);
                    noticeAdapter.notifyDataSetChanged();
                }

                // Stopped whether or not anything changed, and also on error below.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Empties only the local list; with no messages left, the bottom check asks for nothing until
     * a refresh fills it again.
     */
    public void clear(){
        messageList.clear();
        noticeAdapter.notifyDataSetChanged();
    }
}
