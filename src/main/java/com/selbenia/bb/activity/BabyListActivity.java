/*
 * Shows the current user's babies in a list loaded from the server, and sends taps either to the
 * edit screen in create mode or to the detail screen. onCreate wires the views and binds the
 * adapter to babyList. It then shows a progress dialog and calls freshBabyList, whose callback
 * refills that same list in place and closes the dialog. The list is loaded again when a new
 * intent arrives, or when the detail screen returns result code 1 or 2.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.BabyListAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名: BabyListActivity
 * 功能: 显示用户拥有的全部宝宝信息
 */
public class BabyListActivity extends BaseActivity {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 返回按钮
     */
    private ImageView back;
    /**
     * 添加宝宝按钮
     */
    private ImageView add;
    /**
     * 宝宝信息展示
     */
    private ListView babyListView;
    /**
     * 宝宝信息展示适配器
     */
    private BabyListAdapter babyListAdapter;
    /**
     * 宝宝信息
     */
    private List<Baby> babyList;
    /**
     * http请求处理类
     */
    private HttpRequest httpRequest;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_list);
        context = this;
        httpRequest = new HttpRequest(context);
        // The list must exist before the adapter is built, because the adapter is given this list
        // and the refresh later changes its contents rather than replacing it.
        babyList = new ArrayList<>();
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        add = (ImageView) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BabyEditActivity.class);
                intent.putExtra("mode", BabyEditActivity.MODE_BABY_CREATE);
                startActivity(intent);
            }
        });
        babyListView = (ListView) findViewById(R.id.babies);
        babyListAdapter = new BabyListAdapter(context, babyList);
        babyListView.setAdapter(babyListAdapter);
        babyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a Relation that describes the current user for the tapped baby: the owner
                // flag, post and role are copied from that baby, and the uid is the phone held by
                // App.
                Relation self = new Relation();
                self.setUsername("我");
                self.setOwner(babyList.get(position).getOwner());
                self.setPost(babyList.get(position).getPost());
                self.setUid(App.getApp().getPhone());
                self.setRole(babyList.get(position).getRole());
                Intent intent = new Intent(context, BabyDetailActivity.class);
                intent.putExtra("baby", babyList.get(position));
                // Owner and follow are int fields, so only the value 1 becomes true; 0 or any
                // other value is passed as false.
                intent.putExtra("isOwner", babyList.get(position).getOwner() == 1);
                intent.putExtra("isFollow", babyList.get(position).getFollow() == 1);
                intent.putExtra("self", self);
                // Request code 1 is the one onActivityResult checks before reloading.
                startActivityForResult(intent, 1);
            }
        });
        // The dialog is closed inside the freshBabyList response callback, not here.
        showProgressDialog(null, "正在查询宝宝信息");
        freshBabyList();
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
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Reloads without opening the progress dialog; the closeProgressDialog call in the
        // callback still runs.
        freshBabyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail screen (request 1) returning code 1 or 2 causes a reload; a cancelled
        // return (code 0) or any other code keeps the current list.
        if (requestCode == 1 && (resultCode == 1 || resultCode == 2)) {
            freshBabyList();
        }
    }

    /**
     * 请求服务器刷新用户宝宝列表
     */
    private void freshBabyList() {
        // 请求服务器获取宝宝信息
        httpRequest.post(App.HTTP_HOST + "/baby/list", ImmutableMap.of("uid", App.getApp().getPhone()),
                new ObjectListener<List<Baby>>() {
                    @Override
                    public void onResponse(List<Baby> response) {
                        // The list is cleared and refilled rather than reassigned, so the adapter,
                        // which holds this exact list, sees the new rows; an empty response leaves
                        // an empty list.
                        babyList.clear();
                        babyList.addAll(response);
                        babyListAdapter.notifyDataSetChanged();
                        closeProgressDialog();
                    }
                });
    }
}
