/*
 * Collects a free-text relationship name and returns it to the caller in the "relation" extra,
 * with result code FINISH_CUSTOM. The isSelf extra picks which hint is shown. Back finishes
 * without setting a result.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.R;

/**
 * 类名: BabyRelationCustomActivity
 * 功能: 自定义亲友关系
 */
public class BabyRelationCustomActivity extends BaseActivity {
    /**
     * 宝宝亲友自定义的来源 FROM_BABY_CREATE 来自创建宝宝时
     * FROM_BABY_EDIT 来自编辑宝宝时
     */
    public static final int FROM_BABY_CREATE = 0;
    public static final int FROM_BABY_EDIT = 1;
    /**
     * 自定义完成标识
     */
    public static final int FINISH_CUSTOM = 2;
    private Context context;
    /**
     * 返回按钮
     */
    private ImageView back;
    /**
     * 确认按钮
     */
    private TextView confirm;
    /**
     * 自定义关系输入
     */
    private EditText relation;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_relation_custom);
        context = this;
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirm = (TextView) findViewById(R.id.confirm);
        relation = (EditText) findViewById(R.id.relation);
        // isSelf defaults to false, so callers that do not set it get the hint worded for another
        // person.
        if (getIntent().getBooleanExtra("isSelf", false))
            relation.setHint("您是宝宝的？");
        else
            relation.setHint("TA是宝宝的？");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed; blank or whitespace-only text shows a toast and keeps the
                // screen open, while "  aunt " would be returned as "aunt".
                if (relation.getText().toString().trim().isEmpty())
                    showToast("请输入自定义关系", context);
                else {
                    Intent intent = new Intent();
                    intent.putExtra("relation", relation.getText().toString().trim());
                    // FINISH_CUSTOM (2) is the code the caller checks for in its result handling.
                    setResult(FINISH_CUSTOM, intent);
                    finish();
                }
            }
        });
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
}
