/*
 * Lets the user trade coins for one of two fee amounts, 100 or 50, and shows a list of past
 * exchanges loaded page by page from /ticket/list. The coin balance arrives in the "coin" intent
 * extra. Each button checks the balance and, when it is high enough, opens ExchangeSubmitActivity
 * for a result, after which onActivityResult lowers the balance. The list grows as the scroll
 * listener calls getData with the last loaded item's id. The isLoading and isListAtBottom flags
 * keep requests to one at a time and stop them once the server returns an empty page.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.FeeExchangeAdapter;
import com.selbenia.bb.model.Exchange;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeeExchangeActivity extends BaseActivity {
    private Context context;
    private ImageView back;

    private TextView exchange100;
    private TextView exchange50;

    private ListView record;

    /**
     * Coin balance from the "coin" extra, 0 when absent; both buttons compare against it and
     * onActivityResult lowers it.
     */
    private int coin;

    private HttpRequest httpRequest;
    private List<Exchange> exchangeList;
    private FeeExchangeAdapter feeExchangeAdapter;

    /**
     * Number of loaded rows, set only after a non-empty page arrives; it is 0 before the first
     * page, which keeps the scroll listener from asking for more.
     */
    private int count;
    /**
     * Position one past the last visible row, as set by onScroll.
     */
    private int lastItem;
    /**
     * Set once the server answers with an empty or null page; after that getData sends nothing
     * more.
     */
    private boolean isListAtBottom = false;
    /** True while a page request is on its way, so a second scroll does not ask for it again. */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_exchange);
        context = this;
        httpRequest = new HttpRequest(this);
        exchangeList = new ArrayList<>();
        coin = getIntent().getIntExtra("coin", 0);
        feeExchangeAdapter = new FeeExchangeAdapter(exchangeList, this);
        back = (ImageView) findViewById(R.id.back);
        exchange100 = (TextView) findViewById(R.id.exchange_100);
        exchange50 = (TextView) findViewById(R.id.exchange_50);
        record = (ListView) findViewById(R.id.record);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        exchange100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10000 coins buy the 100 fee, matching the 100 coins per unit of price that
                // onActivityResult subtracts.
                if (coin < 10000) {
                    showToast("金币数量不够", context);
                } else {
                    Intent intent = new Intent(context, ExchangeSubmitActivity.class);
                    intent.putExtra("fee", 100);
                    startActivityForResult(intent, 1);
                }
            }
        });
        exchange50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coin < 5000) {
                    showToast("金币数量不够", context);
                } else {
                    Intent intent = new Intent(context, ExchangeSubmitActivity.class);
                    intent.putExtra("fee", 50);
                    startActivityForResult(intent, 1);
                }
            }
        });
        record.setAdapter(feeExchangeAdapter);
        record.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling has stopped with the last loaded row on
                // screen; e.g. with 20 rows, first visible 12 and 8 visible give lastItem 20, so
                // the id of row 19 is sent as the cursor.
                if (count > 0 && lastItem == count && scrollState == SCROLL_STATE_IDLE) {
                    getData(exchangeList.get(count -1).getId());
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from the submit screen marks a completed exchange. The coins spent (100 per
        // yuan of price) are subtracted so later checks see the new balance; others change nothing.
        if (requestCode == 1 && resultCode == 2) {
            int price = data.getIntExtra("price", 0);
            coin -= price * 100;
        }
    }

    /**
     * Posts a page request where a null tid asks for the first page and otherwise names the last
     * item already shown; new rows are appended, the adapter is refreshed and count follows the
     * list size.
     */
    private void getData(String tid) {
        if (!isListAtBottom && !isLoading) {
            isLoading = true;
            Map<String, Object> map = new HashMap<>();
            if (tid != null) {
                map.put("tid", tid);
            }
            httpRequest.post(App.HTTP_HOST + "/ticket/list", map, new ObjectListener<List<Exchange>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // Clearing the flag on failure lets the next idle scroll retry the same page.
                    isLoading = false;
                }

                @Override
                public void onResponse(List<Exchange> response) {
                    isLoading = false;
                    if (response != null && response.size() > 0) {
                        exchangeList.addAll(response);
                        feeExchangeAdapter.notifyDataSetChanged();
                        count = exchangeList.size();
                    } else {
                        isListAtBottom = true;
                    }
                }
            });
        }
    }
}
