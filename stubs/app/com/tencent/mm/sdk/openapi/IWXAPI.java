// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (not served here);
// only the members InvitationActivity uses.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(SendMessageToWX.Req req);
}
