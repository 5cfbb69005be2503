/*
 * Shares a text message into a WeChat chat session through the WeChat SDK. shareToFriends takes
 * the "text" entry from the share map, creates and registers an IWXAPI handle in the api field,
 * and then calls shareText. shareText wraps the text in a WXTextObject inside a WXMediaMessage and
 * sends it as a session request. Because shareText reads the api field, it depends on
 * shareToFriends having set it first.
 */
package channel;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import valtavia.WechatSharePlugin;

public class Wechat extends MediaChannel {
	/*
	 * Error message asking the user to install the app
	 */
	public static final String errorInstall = "請先安裝Line";
	/*
	 * URL schema used for text sharing
	 */
	public static final String urlSchema = "line://msg/text/";
	private String msg;
	private Context context;
	private IWXAPI api;

	public void setMsg(String msg) {
		this.msg = msg;
	}
	private  String getMsg() {
		return msg;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void shareToFriends(Context context, HashMap<String,String> shareContent ,WechatSharePlugin wechatSharePlugin) {
		String text = shareContent.get("text");
		// Builds a new API handle and registers the app id on every share, so each request goes
		// through a freshly registered handle; the true flag turns on the SDK's signature check.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
	    api.registerApp("YOUR_WECHAT_APP_ID");
		Log.d("DEBUG_MSG","share To friends wechat");
		shareText(text);
	}

	private void shareText(String text) {
		Log.d("DEBUG_MSG","share Text");
		WXTextObject textObj = new WXTextObject();
	    textObj.text = text;

	    //用WXTextObject对象初始化一个WXMediaMessage对象
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = textObj;
	    // The same text serves as both the payload and the message description.
	    msg.description = text;
	     
	//构造一个Req
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // Tags the request with an id, for example "text" followed by the current millisecond
	    // count, such as "text12345".
	    req.transaction = buildTransaction("text");
	    req.message = msg;
	    // WXSceneSession sends the message to a single chat rather than to the timeline.
	    req.scene = SendMessageToWX.Req.WXSceneSession;
	     
	//调用api接口，发送数据到微信
	    api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// With a null type the id is only the millisecond count; otherwise the type is prefixed to
		// it.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
