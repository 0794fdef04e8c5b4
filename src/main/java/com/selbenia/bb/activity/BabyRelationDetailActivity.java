/*
 * Shows one family member's relation to the baby and lets the user pick or add a role, switch the
 * post and state flags, make the member the main account or delete them. The result goes back to
 * the caller. The Relation read from the "relation" extra is the one state object: grid clicks,
 * switch changes and the custom-role result all write into it. updateRelationSuccess then packs
 * it, with the caller's "position", into the result. When "isEdit" is set, confirm first posts the
 * whole relation to family/update, and the handler finishes the screen only after status "1";
 * otherwise confirm returns at once. Switch changes and removal reach the server straight away,
 * but only for a relation that has an id.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.adapter.BabyRelationAdapter;
import com.selbenia.bb.listener.HttpStatusListener;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.views.CustomActionSheet;
import com.selbenia.bb.views.WithoutScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 宝宝亲友关系详情，编辑以及添加亲友的角色
 * </p>
 *
 */
public class BabyRelationDetailActivity extends BaseActivity {
    private Context context;
    private ImageView back;
    private TextView confirm;
    private TextView name;
    private TextView phone;
    private TextView relationTitle;
    private WithoutScrollGridView relationGridView;
    private BabyRelationAdapter babyRelationAdapter;
    /**
     * Role labels shown in the grid: the defaults from BabyEditActivity, then at most one extra
     * role, then the "add_index" entry as the last item, which opens the custom-role screen.
     */
    private List<String> relationList;
    private TextView postTitle;
    private LinearLayout post;
    private Switch authority;
    private LinearLayout state;
    private Switch authorityState;
    private LinearLayout setOwner;
    private TextView divide1;
    private TextView divide2;
    private Button delete;
    private HttpRequest httpRequest;
    //传入的用于保存编辑后的值
    private Relation relation;

    /**
     * Receives the outcome of updateRelation on the main thread. What 0 carries the request type
     * in arg1 and finishes the screen with that type. What 1 is the status "0" reply; it keeps the
     * screen open so the user can change the data and confirm again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int type = msg.arg1;
                closeProgressDialog();
                updateRelationSuccess(type);
            } else if (msg.what == 1) {
                closeProgressDialog();
                showToast("更改失败，该手机号码已经存在", context);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_relation_detail);
        context = this;
        httpRequest = new HttpRequest(context);
        //初始化传过来的relation的值
        relation = getIntent().getParcelableExtra("relation");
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
                // Editing an existing member needs the server to accept first. For a member not
                // yet saved, the changed relation is just handed back with result code 1.
                if (getIntent().getBooleanExtra("isEdit", false)) {
                    //请求服务端保存编辑后的信息，相应成功后进行activity跳转
                    updateRelation(1);
                } else {
                    updateRelationSuccess(1);
                }
            }
        });
        name = (TextView) findViewById(R.id.name);
        phone = (TextView) findViewById(R.id.phone);
        name.setText(relation.getUsername());
        phone.setText(relation.getUid());

        relationTitle = (TextView) findViewById(R.id.relation_title);
        // A missing or empty role adds no extra item, so the list is only the defaults plus
        // "add_index".
        if (relation.getRole() == null || relation.getRole().isEmpty()) {
            initRelationList(null);
        } else {
            initRelationList(relation.getRole());
        }
        relationGridView = (WithoutScrollGridView) findViewById(R.id.relation);
        babyRelationAdapter = new BabyRelationAdapter(relationList, context);
        relationGridView.setAdapter(babyRelationAdapter);
        if (relation.getRole() == null || relation.getRole().isEmpty()) {
            // With no role, the selection index equals the list size, one past the last position.
            // For example, with 7 items it is 7, which matches no item.
            babyRelationAdapter.setSelectItem(relationList.size());
        } else {
            // indexOf finds the role, because initRelationList appended it when it was not one of
            // the defaults.
            babyRelationAdapter.setSelectItem(relationList.indexOf(relation.getRole()));
        }
        relationGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position before the last is a role; position size-1 is always "add_index".
                // With n defaults and no extra role, positions 0 to n-1 pick a role and position n
                // opens the custom screen.
                if (position < relationList.size() - 1) {
                    babyRelationAdapter.setSelectItem(position);
                    relation.setRole(relationList.get(position));
                } else if (relationList.get(position).equals("add_index")){
                    Intent intent = new Intent(context, BabyRelationCustomActivity.class);
                    // isSelf is true only when editing and the relation's uid equals the logged-in
                    // phone. This is the same test that switches the title and hides rows further
                    // down.
                    if (getIntent().getBooleanExtra("isEdit", false) && relation.getUid().equals(App.getApp().getPhone())) {
                        intent.putExtra("isSelf", true);
                    } else {
                        intent.putExtra("isSelf", false);
                    }
                    // Request code 0 is the one onActivityResult checks before reading the custom
                    // role.
                    startActivityForResult(intent, 0);
                }

            }
        });
        postTitle = (TextView) findViewById(R.id.post_title);
        post = (LinearLayout) findViewById(R.id.post);
        authority = (Switch) findViewById(R.id.authority);
        // Any non-zero post value shows as on. Set before the listener, so opening sends nothing.
        authority.setChecked(relation.getPost() == 0 ? false : true);
        authority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The local copy always changes, so a member without an id carries the flag back
                // in the result. The server is called only for a saved member.
                relation.setPost(isChecked ? 1 : 0);
                if (relation.getId() != null) {
                    String url;
                    if (isChecked) {
                        url = App.HTTP_HOST + "/family/enable/post";
                    } else {
                        url = App.HTTP_HOST + "/family/disable/post";
                    }

                    // Only fid is posted; the URL chosen by the switch decides between enable and
                    // disable.
                    httpRequest.post(url, ImmutableBiMap.of("fid", relation.getId()), new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        state = (LinearLayout) findViewById(R.id.state);
        authorityState = (Switch) findViewById(R.id.authority_state);
        // As with post, any non-zero state shows as on. The listener is attached afterwards, so
        // the initial value sends no request.
        authorityState.setChecked(relation.getState() == 0 ? false : true);
        authorityState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updated locally first for the same reason as post: the returned relation must
                // carry the flag even when no request is made.
                relation.setState(isChecked ? 1 : 0);
                if (relation.getId() != null) {
                    String url;
                    if (isChecked) {
                        url = App.HTTP_HOST + "/family/enable";
                    } else {
                        url = App.HTTP_HOST + "/family/disable";
                    }
                    httpRequest.post(url, ImmutableBiMap.of("fid", relation.getId()), new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        divide1 = (TextView) findViewById(R.id.divide1);
        // When editing one's own relation, the post and state rows and their titles are hidden,
        // leaving only the role choice.
        if (getIntent().getBooleanExtra("isEdit", false) && relation.getUid().equals(App.getApp().getPhone())) {
            relationTitle.setText("我是宝宝的：");
            post.setVisibility(View.GONE);
            state.setVisibility(View.GONE);
            postTitle.setVisibility(View.GONE);
            divide1.setVisibility(View.GONE);
        } else {
            // Without an id there is nothing on the server to enable, disable or delete, so the
            // state row and the delete button are hidden.
            if (relation.getId() == null) {
                state.setVisibility(View.GONE);
                findViewById(R.id.delete).setVisibility(View.GONE);
            }
            // The owner and delete handlers are wired only for a member other than the logged-in
            // user.
            if (!relation.getUid().equals(App.getApp().getPhone())) {
                setOwner = (LinearLayout) findViewById(R.id.set_to_owner);
                setOwner.setVisibility(View.GONE);
                setOwner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String[] dialogItems = {"设置为主账号"};
                        CustomActionSheet actionSheet = new CustomActionSheet.Builder(context)
                                .setTitle("确定设置该亲友为主账号吗？")
                                .setOptionItemClickListener(dialogItems, new CustomActionSheet.Builder.OptionItemClickListener() {
                                    @Override
                                    public void onItemClick(DialogInterface dialog, int itemPosition) {
                                        if (itemPosition == 0) {
                                            dialog.dismiss();
                                            // Marks the member as owner locally, then sends the
                                            // full update with type 2. A success therefore
                                            // finishes with result code 2 instead of 1.
                                            relation.setOwner(1);
                                            updateRelation(2);
                                        }
                                    }
                                })
                                .setOptionTextColor(getResources().getColor(R.color.dominant_hue))
                                .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCanceledOnTouchOutside(true)
                                .create();
                        actionSheet.show();
                    }
                });
                divide2 = (TextView) findViewById(R.id.divide2);
                delete = (Button) findViewById(R.id.delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String[] dialogItems = {"删除该联系人"};
                        CustomActionSheet actionSheet = new CustomActionSheet.Builder(context)
                                .setTitle("确定删除该亲友吗？")
                                .setOptionItemClickListener(dialogItems, new CustomActionSheet.Builder.OptionItemClickListener() {
                                    @Override
                                    public void onItemClick(final DialogInterface dialog, int itemPosition) {
                                        if (itemPosition == 0) {
                                            // This needs an id, and the delete button is hidden
                                            // above when the id is null. On success the result is
                                            // isDelete plus the caller's position under result
                                            // code 1. An edit uses the same code, so a caller
                                            // tells the two apart by isDelete.
                                            httpRequest.post(App.HTTP_HOST + "/family/remove",
                                                    ImmutableMap.of("fid", relation.getId()),
                                                    new ObjectListener<Void>() {
                                                        @Override
                                                        public void onResponse(Void response) {
                                                            dialog.dismiss();
                                                            Intent intent = new Intent();
                                                            intent.putExtra("isDelete", true);
                                                            intent.putExtra("position", getIntent().getIntExtra("position", 0));
                                                            setResult(1, intent);
                                                            finish();
                                                        }
                                                    }
                                            );

                                        }
                                    }
                                })
                                .setOptionTextColor(getResources().getColor(R.color.dominant_hue))
                                .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCanceledOnTouchOutside(true)
                                .create();
                        actionSheet.show();
                    }
                });
            }
            relationTitle.setText("TA是宝宝的：");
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
        super.onActivityResult(requestCode, resultCode, data);
        // Only a FINISH_CUSTOM reply to request 0 is used, and only then is data read.
        if (requestCode == 0 && resultCode == BabyRelationCustomActivity.FINISH_CUSTOM) {
            String relationString = data.getStringExtra("relation");

            // Rebuilding the list drops any earlier custom role, so at most one custom item is
            // ever present.
            initRelationList(relationString);
            relation.setRole(relationString);
            // The adapter holds this same list object, so notifying it is enough to show the
            // rebuilt items.
            babyRelationAdapter.notifyDataSetChanged();
            // A role that is not already a default is appended just before "add_index"; a default
            // one keeps its own place. Either way indexOf finds it.
            babyRelationAdapter.setSelectItem(relationList.indexOf(relationString));
        }
    }

    /**
     * Refills the same list in place instead of replacing it, because the adapter was built on
     * this list; a new ArrayList is made only on the first call. With add "X" not among the
     * defaults, the result is the defaults, "X", "add_index". With add equal to a default, the
     * result is the defaults, "add_index".
     */
    private void initRelationList(String add) {
        if (relationList == null) {
            relationList = new ArrayList<String>();
        } else {
            relationList.clear();
        }
        for (String s : BabyEditActivity.DEFAULT_RELATIONS) {
            relationList.add(s);
        }
        if (add != null && !relationList.contains(add))
            relationList.add(add);
        relationList.add("add_index");
    }

    /**
     * Sends every field of relation to family/update; the role goes under the key "username". The
     * status listener posts to the handler: status "1" sends what 0 with type in arg1, "0" sends
     * what 1, and any other status posts no message.
     */
    private void updateRelation(final int type) {
        showProgressDialog(null, "正在修改亲友信息");
        Map<String, Object> map = new HashMap<>();
        map.put("fid", relation.getId());
        map.put("uid", relation.getUid());
        map.put("username", relation.getRole());
        map.put("owner", relation.getOwner());
        map.put("post", relation.getPost());
        map.put("follow", relation.getFollow());
        map.put("state", relation.getState());
        httpRequest.post(
                App.HTTP_HOST + "/family/update",
                map,
                new ObjectListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                    }
                },
                new HttpStatusListener() {
                    @Override
                    public void onResponse(String status) {
                        if (status.equals("1")) {
                            handler.obtainMessage(0, type, type).sendToTarget();
                        } else if (status.equals("0")) {
                            handler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
        );
    }

    /**
     * Returns the edited relation together with the position the caller passed in. Type 1
     * (confirm) gives result code 1; any other type, such as 2 from set-as-owner, gives result
     * code 2.
     */
    private void updateRelationSuccess(int type) {
        Intent intent = new Intent();
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        intent.putExtra("relation", relation);
        if (type == 1) {
            setResult(1, intent);
        } else {
            setResult(2, intent);
        }
        finish();
    }
}
