/*
 * Lists the relations passed in the "relationList" extra, lets each be edited in
 * BabyRelationDetailActivity, and uploads them all on confirm. When the baby has no id, confirm
 * first posts the baby to baby/save with the self relation's role, then saves every relation under
 * the returned bid. Otherwise each relation is saved under the existing baby id. Each family/save
 * success posts one message to the handler, which counts them; once all have arrived, it starts
 * the next screen and pops the activity stack. Edit results come back through onActivityResult and
 * replace the matching list entry.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.BabyRelationEditAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.ActivityUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.List;
import java.util.Map;

public class BabyRelationEditActivity extends BaseActivity {
    private Context context;
    private Baby baby;
    private HttpRequest httpRequest;
    private ImageView back;
    private TextView confirm;
    private ListView relations;
    private BabyRelationEditAdapter babyRelationEditAdapter;
    /**
     * One list serves the adapter, the confirm upload and the edit results, so changes made in
     * onActivityResult are what confirm sends.
     */
    private List<Relation> relationList;

    private static final int HTTP_REQUEST_SUCCESS = 1;

    private int count = 0;
    /**
     * Counts successful family/save responses of the current confirm. The screen moves on only when
     * every relation in the list has been saved. With an empty list, no save is sent and the check
     * never runs. A failed save closes the progress dialog, so confirm can be pressed again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HTTP_REQUEST_SUCCESS) {
                count++;
                if (count == relationList.size()) {
                    closeProgressDialog();
                    Intent intent;
                    // isFromInit goes to MainActivity. A new baby goes to MainActivity when
                    // isFromMain is set, otherwise to BabyListActivity. An existing baby goes back
                    // to BabyRelationListActivity.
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
                    // The next screen is started before the tracked activities are popped and this
                    // one finishes.
                    ActivityUtils.getInstance().popAllActivity();
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_relation_edit);
        context = this;
        baby = getIntent().getParcelableExtra("baby");
        httpRequest = new HttpRequest(context);
        relationList = getIntent().getParcelableArrayListExtra("relationList");
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirm = (TextView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any relation with an empty role stops the whole upload before any request is
                // sent.
                for (Relation relation : relationList) {
                    if (relation.getRole().isEmpty()) {
                        showToast("请设置全部亲友和宝宝的关系", context);
                        return;
                    }
                }
                // Each confirm saves every relation again, so the count starts over.
                count = 0;
                if (baby.getId() == null) {
                    // The "self" extra carries the current user's own role, which baby/save needs
                    // under "role".
                    final Relation self = getIntent().getParcelableExtra("self");
                    showProgressDialog(null, "正在上传宝宝及亲友信息");
                    httpRequest.post(App.HTTP_HOST + "/baby/save",
                            ImmutableMap.of("username", baby.getUsername(),
                                    "sex", baby.getSex(),
                                    "birthday", Integer.parseInt(baby.getBirthday()),
                                    "role", self.getRole()
                            ),
                            new ObjectListener<Map>() {
                                @Override
                                public void onResponse(Map response) {
                                    // The bid from the baby/save reply is the key for every
                                    // family/save that follows.
                                    String bid = (String) response.get("bid");
                                    // All saves are sent at once without waiting on each other;
                                    // the handler counts replies in whatever order they arrive.
                                    for (final Relation relation : relationList) {
                                        httpRequest.post(
                                                App.HTTP_HOST + "/family/save",
                                                ImmutableMap.of("bid", bid,
                                                        "uid", relation.getUid(),
                                                        "username", relation.getRole(),
                                                        "post", relation.getPost()),
                                                new ObjectListener<Map>() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        super.onErrorResponse(error);
                                                        closeProgressDialog();
                                                    }

                                                    @Override
                                                    public void onResponse(Map response) {
                                                        handler.obtainMessage(HTTP_REQUEST_SUCCESS).sendToTarget();
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                    );
                } else {
                    //告知服务器亲友的信息
                    showProgressDialog(null, "正在上传亲友信息");
                    //上传信息
                    for (final Relation relation : relationList) {
                        // Same per-relation save as in the new-baby path, but keyed by the baby's
                        // existing id.
                        httpRequest.post(
                                App.HTTP_HOST + "/family/save",
                                ImmutableMap.of("bid", baby.getId(),
                                        "uid", relation.getUid(),
                                        "username", relation.getRole(),
                                        "post", relation.getPost()),
                                new ObjectListener<Map>() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        closeProgressDialog();
                                    }

                                    @Override
                                    public void onResponse(Map response) {
                                        handler.obtainMessage(HTTP_REQUEST_SUCCESS).sendToTarget();
                                    }
                                }
                        );
                    }

                }
            }
        });
        relations = (ListView) findViewById(R.id.relations);
        babyRelationEditAdapter = new BabyRelationEditAdapter(context, relationList);
        babyRelationEditAdapter.setOnEditClickListener(new BabyRelationEditAdapter.OnEditClickListener() {
            @Override
            public void onEditClick(View view, int position) {
                Intent intent = new Intent(context, BabyRelationDetailActivity.class);
                intent.putExtra("relation", relationList.get(position));
                intent.putExtra("position", position);
                // Request code 1 is the one onActivityResult matches for edit results.
                startActivityForResult(intent, 1);
            }
        });
        relations.setAdapter(babyRelationEditAdapter);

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
        if (requestCode == 1 && resultCode == 1) {
            // With result code 1 the detail screen returns the position it was opened with, so the
            // returned copy replaces the entry it came from.
            relationList.set(data.getIntExtra("position", 0), (Relation) data.getParcelableExtra("relation"));
            babyRelationEditAdapter.notifyDataSetChanged();
        }
    }
}
