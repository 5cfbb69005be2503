// Stand-in for the old WeChat SDK (not rebuilt here): base of answers from WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
}
