/*
 * Base for the share channels: every method has an empty default body, so a subclass overrides
 * only the overloads its platform handles and any other call does nothing.
 */
package channel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.share.model.ShareLinkContent;

import java.util.HashMap;

import valtavia.FacebookPlugin;
import valtavia.FacebookSharePlugin;
import valtavia.LineSharePlugin;
import valtavia.WechatSharePlugin;

abstract class  MediaChannel {

    public void shareToFriends(Activity activity, ShareLinkContent shareContent, FacebookSharePlugin facebookSharePlugin){};
    public void shareToFriends(Context context, HashMap<String, String> shareContent, LineSharePlugin lineSharePlugin){};
    public void shareToFriends(Context context, HashMap<String, String> shareContent, WechatSharePlugin wechatSharePlugin){};
    public void shareImage(Context context, Bitmap thumbNail, FacebookPlugin.share callback) {};

}
