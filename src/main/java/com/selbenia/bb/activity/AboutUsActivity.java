/*
 * Shows the about screen with a fixed app name, the installed version and a back arrow that closes
 * the screen; all of it is set up once in onCreate and no state is kept.
 */
package com.selbenia.bb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.App;
import com.selbenia.bb.R;

/**
 * 关于我们：应用名称、图标和版本号
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView name = (TextView) findViewById(R.id.name);
        name.setText("宝宝爱拍照");
        TextView version = (TextView) findViewById(R.id.version);
        // The version text is whatever App's getAppVersion returns for this context, after the
        // label.
        version.setText("版本号：" + App.getApp().getAppVersion(this));
    }
}
