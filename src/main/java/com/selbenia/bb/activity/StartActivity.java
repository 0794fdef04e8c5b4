/*
 * Routes the launch to MainActivity when App reports an authorized user and to LoginActivity
 * otherwise, then finishes so back cannot return to it; it sets no layout of its own.
 */
package com.selbenia.bb.activity;

import android.content.Intent;
import android.os.Bundle;

import com.selbenia.bb.App;

/**
 * 启动界面：已登录进入主界面，否则进入登录界面
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (App.getApp().isAuthorized()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
