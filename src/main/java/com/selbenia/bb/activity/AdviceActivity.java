/*
 * Feedback screen. The user types an issue and may tick the checkbox to allow contact. Confirm
 * then posts the text to the issue endpoint, together with the Android release, the device model
 * and the app version. An empty field only shows a toast. A successful response shows a
 * confirmation and closes the screen. A failed request shows an error toast and leaves the text in
 * place so the user can try again.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

public class AdviceActivity extends BaseActivity {

    private TextView confirm;
    private ImageView back;
    private EditText advice;
    private CheckBox isChecked;
    private Context context;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        context = this;

        // Built once per screen with this activity as context and used only for the feedback post.
        httpRequest = new HttpRequest(this);

        back = (ImageView) findViewById(R.id.back);
        confirm = (TextView) findViewById(R.id.confirm);
        advice = (EditText) findViewById(R.id.advice);
        isChecked = (CheckBox) findViewById(R.id.isChecked);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tests the untrimmed text, so input made only of spaces passes this check and is
                // then sent trimmed, as empty content.
                if (advice.getText().toString().equals("")) {
                    Toast.makeText(context, "请填写问题和意见", Toast.LENGTH_SHORT).show();
                } else {
                    // The checkbox becomes 1 or 0 under "contact", and "version" is empty if App
                    // cannot read the package version.
                    httpRequest.post(App.HTTP_HOST + "/issue/save",
                            ImmutableMap.of(
                                    "contact", isChecked.isChecked() ? 1 : 0,
                                    "content", advice.getText().toString().trim(),
                                    "system", "android " + Build.VERSION.RELEASE,
                                    "version", App.getApp().getAppVersion(context),
                                    "device", Build.MODEL
                            ),
                            new ObjectListener<Void>() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The base listener's error handling runs before the toast is
                                    // shown.
                                    super.onErrorResponse(error);
                                    Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResponse(Void response) {
                                    showToast("您的问题和意见已提交", context);
                                    finish();
                                }
                            }
                    );
                }
            }
        });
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
