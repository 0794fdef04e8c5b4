/*
 * Shows a help page whose title and visible section depend on the "type" extra. TYPE_SIGN is the
 * default, and any other value changes neither the title nor any visibility.
 */
package com.selbenia.bb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.bb.R;

public class DiscoveryInstructionActivity extends BaseActivity {
    public static final int TYPE_SIGN = 1;
    public static final int TYPE_INVITE = 2;
    private ImageView back;
    private TextView title;
    private LinearLayout sign;
    private LinearLayout invite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery_instruction);

        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        sign = (LinearLayout) findViewById(R.id.sign);
        invite = (LinearLayout) findViewById(R.id.invite);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra falls back to TYPE_SIGN.
        int type = getIntent().getIntExtra("type", TYPE_SIGN);
        switch (type) {
            case TYPE_SIGN:
                title.setText("签到说明");
                sign.setVisibility(View.VISIBLE);
                break;
            case TYPE_INVITE:
                title.setText("邀请说明");
                invite.setVisibility(View.VISIBLE);
                break;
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
}
