/*
 * Offers three ways to invite others: a text share into a single WeChat chat, a share to the
 * WeChat timeline, and a screen for phone contacts. onCreate builds the IWXAPI and registers the
 * app id before any click can use it. Both share buttons first check that the WeChat client is
 * installed and show a toast if it is not. They then build the same text message and differ only
 * in the scene of the request.
 */
package com.selbenia.bb.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.selbenia.bb.R;

public class InvitationActivity extends BaseActivity {

    private Context context;
    private ImageView back;
    private LinearLayout weChatFriendInvitation;
    private LinearLayout weChatGroupInvitation;
    private LinearLayout contactInvitation;

    private IWXAPI iwxapi;
    /**
     * Passed to both createWXAPI and registerApp, so the two calls use the same id.
     */
    private String appId = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        context = this;
        iwxapi = WXAPIFactory.createWXAPI(context, appId);
        iwxapi.registerApp(appId);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        weChatFriendInvitation = (LinearLayout) findViewById(R.id.wxhy_invite);
        weChatFriendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Installation is checked on every click rather than once in onCreate.
                if (!iwxapi.isWXAppInstalled()) {
                    showToast("您还未安装微信客户端", context);
                } else {
                    // The message wraps a plain text object; the same text also goes into the
                    // description.
                    WXTextObject wxTextObject = new WXTextObject();
                    wxTextObject.text = "我在使用“宝宝爱拍照”，一起记录宝宝的成长历程吧。http://app.example/";
                    WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObject);
                    wxMediaMessage.mediaObject = wxTextObject;
                    wxMediaMessage.description = "我在使用“宝宝爱拍照”，一起记录宝宝的成长历程吧。http://app.example/";
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds gives each request its own transaction id.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = wxMediaMessage;
                    // WXSceneSession sends to a chosen chat, where the other button uses
                    // WXSceneTimeline.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    iwxapi.sendReq(req);
                }
            }
        });
        weChatGroupInvitation = (LinearLayout) findViewById(R.id.wxpyq_invite);
        weChatGroupInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!iwxapi.isWXAppInstalled()) {
                    showToast("您还未安装微信客户端", context);
                } else {
                    WXTextObject wxTextObject = new WXTextObject();
                    wxTextObject.text = "我在使用“宝宝爱拍照”，一起记录宝宝的成长历程吧。http://app.example/";
                    WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObject);
                    wxMediaMessage.mediaObject = wxTextObject;
                    wxMediaMessage.description = "我在使用“宝宝爱拍照”，一起记录宝宝的成长历程吧。http://app.example/";
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = wxMediaMessage;
                    // Only the scene differs from the friend share above, so the text goes to the
                    // timeline.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    iwxapi.sendReq(req);
                }
            }
        });

        contactInvitation = (LinearLayout) findViewById(R.id.sjlxr_invite);
        contactInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contact invitations are handled on ContactInviteActivity; this screen only opens
                // it.
                Intent intent = new Intent(context, ContactInviteActivity.class);
                startActivity(intent);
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
