/*
 * Shows a list of GoldRecord items that loads from /record/list in pages. onCreate requests the
 * first page. The scroll listener then calls getData with the id of the last loaded record
 * whenever scrolling stops with that record in view. getData sends one request at a time and stops
 * for good after an empty page, using the same count, lastItem and flag scheme as the fee exchange
 * list.
 */
package com.selbenia.bb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.GoldLRecordAdapter;
import com.selbenia.bb.model.GoldRecord;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoldRecordActivity extends BaseActivity {

    private ImageView back;
    private ListView listView;

    private GoldLRecordAdapter goldListAdapter;
    private List<GoldRecord> goldRecordList;

    /**
     * Rows loaded so far; it stays 0 until a non-empty page arrives, so scrolling an empty list
     * never triggers a load.
     */
    private int count;
    private int lastItem;
    private boolean isListAtBottom = false;
    /** True while a page request is on its way, so a second scroll does not ask for it again. */
    private boolean isLoading = false;

    private HttpRequest httpRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_record);
        httpRequest = new HttpRequest(this);
        goldRecordList = new ArrayList<>();
        goldListAdapter = new GoldLRecordAdapter(goldRecordList, this);
        back = (ImageView) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setAdapter(goldListAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With 15 rows loaded, a stop where first visible 5 plus 10 visible gives lastItem
                // 15 requests the page after record 14's id.
                if (count > 0 && lastItem == count && scrollState == SCROLL_STATE_IDLE) {
                    getData(goldRecordList.get(count -1).getId());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });
        getData(null);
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
     * rid is left out of the request for the first page; otherwise it carries the id of the last
     * record shown.
     */
    private void getData(String rid) {
        if (!isListAtBottom && !isLoading) {
            isLoading = true;
            Map<String, Object> map = new HashMap<>();
            if (rid != null) {
                map.put("rid", rid);
            }
            httpRequest.post(App.HTTP_HOST + "/record/list", map, new ObjectListener<List<GoldRecord>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // Without this reset, a failed request would block every later load.
                    isLoading = false;
                }

                @Override
                public void onResponse(List<GoldRecord> response) {
                    isLoading = false;
                    if (response != null && response.size() > 0) {
                        goldRecordList.addAll(response);
                        goldListAdapter.notifyDataSetChanged();
                        count = goldRecordList.size();
                    } else {
                        // An empty or null page marks the end, and further scrolls send nothing.
                        isListAtBottom = true;
                    }
                }
            });
        }
    }
}
