/*
 * Shows the first-run welcome screen whose single button starts the baby setup flow. The button
 * opens BabyEditActivity with the "isFromInit" flag and then finishes this screen.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selbenia.bb.R;

/**
 * 初始化界面：首次使用时引导用户创建第一个宝宝
 * InitializationActivity -> BabyEditActivity(isFromInit) -> ... -> MainActivity
 */
public class InitializationActivity extends BaseActivity {
    /**
     * Kept because inside the click listener "this" is the listener, not the activity the Intent
     * needs.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialization);
        context = this;

        TextView welcome = (TextView) findViewById(R.id.welcome);
        welcome.setText("欢迎使用宝宝爱拍照，先来设置您的宝宝吧");

        Button start = (Button) findViewById(R.id.start);
        start.setText("设置宝宝");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No mode extra: BabyEditActivity creates a baby. isFromInit makes its cancel and
                // the end of the flow go to MainActivity.
                Intent intent = new Intent(context, BabyEditActivity.class);
                intent.putExtra("isFromInit", true);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so backing out of
                // BabyEditActivity does not land here again.
                finish();
            }
        });
    }
}
