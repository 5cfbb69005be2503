// Stand-in for the old WeChat SDK (not rebuilt here): plain-text message content.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
