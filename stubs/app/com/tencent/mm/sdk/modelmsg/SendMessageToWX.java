// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX (not served
// here); only the members InvitationActivity uses.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    public static class Req {
        /** 发送到聊天界面 */
        public static final int WXSceneSession = 0;
        /** 发送到朋友圈 */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
