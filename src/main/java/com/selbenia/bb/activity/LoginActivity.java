/*
 * Runs a two-step phone login: on create it fetches a temporary xid/key pair from /user/getKey,
 * the send button posts the normalized phone number to /user/sendCaptcha and keeps the returned
 * salt, and the validate button posts the typed captcha with that salt. A successful validation
 * stores the returned session credentials in App and opens InitializationActivity when state is 0,
 * otherwise MainActivity. The xid, key, phone and salt fields are shared by the asynchronous
 * callbacks, so validation is only accepted once a salt has arrived.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableBiMap;
import com.selbenia.bb.App;
import com.selbenia.bb.R;
import com.selbenia.bb.utils.GsonUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;
import com.selbenia.bb.utils.PhoneUtil;

import java.util.Map;

public class LoginActivity extends BaseActivity {

    private String                  TAG            = "LoginActivity";

    private TextView                sendCaptcha;
    /**
     * Gates the send button: set true on a valid tap and reset only when the countdown finishes or
     * a key fetch fails, so taps during the 60-second wait do nothing.
     */
    private boolean                 isCaptchaSent  = false;
    /**
     * Passed with every post; first the temporary pair from /user/getKey, then replaced by the
     * pair returned from /user/validateCaptcha.
     */
    private String                  xid;
    private String                  key;
    private String                  phone;
    /**
     * Null until the /user/sendCaptcha response arrives.
     */
    private String                  salt;
    private Context                 context;
    private HttpRequest             httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        httpRequest = new HttpRequest(this);
        // If this fetch fails or has not returned, xid and key stay null and the send click
        // fetches them again before sending.
        httpRequest.getKey(App.HTTP_HOST + "/user/getKey", new ObjectListener<String>() {
            @Override
            public void onResponse(String response) {
                Map<String, String> map = GsonUtils.fromJson(response, Map.class);
                xid = map.get("xid");
                key = map.get("key");
            }
        });
        final EditText phoneEditText = (EditText) findViewById(R.id.phone);
        final EditText captchaEditText = (EditText) findViewById(R.id.captcha);
        sendCaptcha = (TextView) findViewById(R.id.sendCaptcha);
        sendCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCaptchaSent) {
                    phone = phoneEditText.getText().toString().trim();
                    // A null result means the input was rejected; otherwise the field holds the
                    // normalized number later sent as uid.
                    phone = PhoneUtil.convert(phone);
                    if (phone == null) {
                        Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Set before any asynchronous work so a second tap cannot start another key
                    // fetch or send.
                    isCaptchaSent = true;
                    if (xid != null && key != null) {
                        sendCaptcha();
                    } else {
                        httpRequest.getKey(App.HTTP_HOST + "/user/getKey", new ObjectListener<String>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                // Only the failure path resets the flag here; after a successful
                                // fetch it stays true until the countdown ends.
                                isCaptchaSent = false;
                            }

                            @Override
                            public void onResponse(String response) {
                                Map<String, String> map = GsonUtils.fromJson(response, Map.class);
                                xid = map.get("xid");
                                key = map.get("key");
                                sendCaptcha();
                            }
                        });
                    }
                }
            }
        });
        Button validateCaptcha = (Button) findViewById(R.id.validateCaptcha);
        validateCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String captcha = captchaEditText.getText().toString().trim();
                // Checked before the captcha text, so an empty captcha with no salt shows the
                // get-captcha message.
                if (salt == null) {
                    Toast.makeText(context, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (captcha.isEmpty()) {
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                httpRequest.post(App.HTTP_HOST + "/user/validateCaptcha", xid, key, ImmutableBiMap.of("captcha", captcha, "salt", salt), new ObjectListener<Map>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        Toast.makeText(context, "验证码错误", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Map response) {
                        super.onResponse(response);
                        // The session pair overwrites the temporary one, and phone takes the
                        // server's uid.
                        xid = response.get("xid").toString();
                        key = response.get("key").toString();
                        phone = response.get("uid").toString();
                        // Parsing through Float accepts numbers sent in decimal form, e.g. "1.0"
                        // becomes 1.0f and then 1, where an integer parse would throw.
                        int state = Float.valueOf(response.get("state").toString()).intValue();
                        int invited = Float.valueOf(response.get("invited").toString()).intValue();
                        App.getApp().setAuthority(xid, key, phone, state, invited);
                        Intent intent;
                        if (state == 0) {
                            intent = new Intent(context, InitializationActivity.class);
                        } else {
                            intent = new Intent(context, MainActivity.class);
                        }
                        startActivity(intent);
                        // Finishing removes the login screen, so back from the next screen does
                        // not return here.
                        finish();
                    }
                });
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it cannot leave the login screen; other keys return false without
        // reaching the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }

    /**
     * The countdown starts before the request and runs whatever the request's outcome.
     */
    private void sendCaptcha() {
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
                sendCaptcha.setClickable(false);
                sendCaptcha.setBackgroundColor(getResources().getColor(R.color.common_button_unavailable));
                // Shows whole seconds left, e.g. l = 45300 displays 45.
                sendCaptcha.setText((l / 1000) + "秒后获取");
            }

            @Override
            public void onFinish() {
                // Re-arms the send button once the 60 seconds have passed.
                isCaptchaSent = false;
                sendCaptcha.setClickable(true);
                sendCaptcha.setBackgroundColor(getResources().getColor(R.color.common_button));
                sendCaptcha.setText("获取验证码");
            }
        }.start();
        httpRequest.post(App.HTTP_HOST + "/user/sendCaptcha", xid, key, ImmutableBiMap.of("uid", phone), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map response) {
                // The salt is what unlocks the validate button's request.
                salt = response.get("salt").toString();
            }
        });
    }
}
