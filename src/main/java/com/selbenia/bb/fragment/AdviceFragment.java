/*
 * Shows a list of notices in a RecyclerView inside a pull-to-refresh layout, with paging in both
 * directions over one shared list. onCreate fetches the latest notices and appends them. Scrolling
 * to the end asks for earlier notices, using the id of the last item as the cursor. A
 * pull-to-refresh replaces the list with the latest notices. noticeList is the adapter's backing
 * list, so each change to it is followed by notifyDataSetChanged. The recycler view is built once
 * and kept across view recreations, and each new refresh layout re-adopts it.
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
import com.selbenia.bb.adapter.AdviceAdapter;
import com.selbenia.bb.model.Notice;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class AdviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null only before the first onCreateView, so a non-null value tells onCreateView to reuse the
     * existing recycler view instead of building another.
     */
    private View view;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdviceAdapter adviceAdapter;
    /**
     * The same instance is handed to the adapter, and its last element's id is the cursor sent to
     * fetchEarlier.
     */
    private List<Notice> noticeList = new ArrayList<>();
    private HttpRequest httpRequest;
    /**
     * Set once an earlier-page request comes back empty; a refresh that replaces the list clears
     * it.
     */
    private boolean isBottom = false;
    /**
     * Set while an earlier-page request is unanswered, so reaching the bottom again asks nothing.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        httpRequest = new HttpRequest(getActivity());
        // The adapter wraps noticeList itself, so the response handlers only mutate the list and
        // notify; they never pass data to the adapter.
        adviceAdapter = new AdviceAdapter(getActivity(), noticeList);
        httpRequest.post(App.HTTP_HOST + "/notice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Notice>>() {
            @Override
            public void onResponse(List<Notice> response) {
                if (response.size() > 0) {
                    noticeList.addAll(response);
                    recyclerView.scrollToPosition(0);
                    adviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The recycler, its scroll listener and its items survive a view teardown; only the first
        // call builds them.
        if (view == null) {
            recyclerView = (RecyclerView) inflater.inflate(R.layout.frament_message_list, null);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adviceAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // canScrollVertically(1) is false once nothing more lies below, so this fires
                    // at the end of the list; the two flags stop a request while one is pending or
                    // after the end was reached.
                    if (!recyclerView.canScrollVertically(1) && !isBottom && !isLoading) {
                        int newsSize = noticeList.size();
                        // With an empty list there is no last id to send, so nothing is asked
                        // until a latest fetch has filled it.
                        if (newsSize > 0) {
                            isLoading = true;
                            httpRequest.post(App.HTTP_HOST + "/notice/fetchEarlier", ImmutableMap.of("nid", noticeList.get(noticeList.size() - 1).getId()), new ObjectListener<List<Notice>>() {
                                @Override
                                public void onResponse(List<Notice> response) {
                                    // Cleared before the size check so that both a full and an
                                    // empty page let the next bottom reach behave correctly.
                                    isLoading = false;
                                    if (response.size() > 0) {
                                        noticeList.addAll(response);
                                        adviceAdapter.notifyDataSetChanged();
                                        // Moves the list down 380 pixels so the newly appended
                                        // items come into view.
                                        AdviceFragment.this.recyclerView.smoothScrollBy(0, 380);
                                    } else {
                                        isBottom = true;
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Only the pending flag is cleared, so the next scroll at the
                                    // bottom retries the same cursor.
                                    isLoading = false;
                                }
                            });
                        }
                    }
                }
            });
        }
        // The refresh layout is inflated fresh on every call, and the kept recycler is added into
        // it as a child.
        view = inflater.inflate(R.layout.fragment_event, null);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.addView(recyclerView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the kept recycler from the old refresh layout; addView in the next onCreateView
        // would throw while it still had a parent.
        swipeRefreshLayout.removeAllViews();
    }

    @Override
    public void onRefresh() {
        httpRequest.post(App.HTTP_HOST + "/notice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Notice>>() {
            @Override
            public void onResponse(List<Notice> response) {
                // An empty answer keeps the current list and isBottom as they are.
                if (response.size() > 0) {
                    noticeList.clear();
                    isBottom = false;
                    noticeList.addAll(response);
                    recyclerView.scrollToPosition(0);
                    adviceAdapter.notifyDataSetChanged();
                }
                // The spinner is stopped on both success and error, so a failed refresh never
                // leaves it spinning.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Empties the shared list and redraws; isBottom and isLoading keep their values.
     */
    public void clear() {
        noticeList.clear();
        adviceAdapter.notifyDataSetChanged();
    }
}
