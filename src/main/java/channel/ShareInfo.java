/*
 * Callers fill the fields through setters, then call shareToFriends or shareImage, which dispatch
 * on the platform string "fb", "line" or "wechat". The Facebook channel comes from GameSDK, while
 * a new Line or Wechat channel is created on each call. The content builders choose between the
 * caller's fields and the "share" section of the GameSDK config for that platform, driven by its
 * forceServer and hiddenExtra flags.
 */
package channel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

import generalClass.GameSDK;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import valtavia.FacebookPlugin;
import valtavia.FacebookSharePlugin;
import valtavia.LineSharePlugin;
import valtavia.WechatSharePlugin;

/**
 * <code>ShareInfo</code>
 * will handle all shared information
 * like platform, content, thumbnail, url....
 *
 * and passes it to the Facebook, Line or Wechat channel
 * together with the matching share plugin.
 */

public class ShareInfo {
    private String imageUrl;
    private String content;
    private String contentUrl;
    private String title;
    private String platform;
    private Bitmap thumbNail;
    private Context context;
    private String useServerData;
    private Boolean forceServer = false;
    private FacebookSharePlugin facebookSharePlugin;
    private LineSharePlugin lineSharePlugin;
    private WechatSharePlugin wechatSharePlugin;

    public FacebookSharePlugin getFacebookSharePlugin() {
        return this.facebookSharePlugin;
    }

    public void setFacebookSharePlugin(FacebookSharePlugin facebookSharePlugin) {
        this.facebookSharePlugin = facebookSharePlugin;
    }

    public LineSharePlugin getLineSharePlugin() {
        return this.lineSharePlugin;
    }

    public void setLineSharePlugin(LineSharePlugin lineSharePlugin) {
        this.lineSharePlugin = lineSharePlugin;
    }

    public WechatSharePlugin getWechatSharePlugin() {
        return this.wechatSharePlugin;
    }

    public void setWechatSharePlugin(WechatSharePlugin wechatSharePlugin) {
        this.wechatSharePlugin = wechatSharePlugin;
    }

    public void setThumbNail(Bitmap thumbNail) {
        this.thumbNail = thumbNail;
    }

    public Bitmap getThumbNail(){
        return this.thumbNail;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContent() {return this.content;}

    public void setContent(String content){this.content = content;}

    public String getContentUrl() {
        return this.contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUseServerData(){
        return this.useServerData;
    }

    public void setUseServerData(String useServerData) {this.useServerData = useServerData;}

    public Context getContext(){
        return this.context;
    }

    public void setContext(Context context){ this.context = context;}

    public GameSDK getGameSDK(){
        return GameSDK.getInstance();
    }

    public JSONObject getSetting(){
        return (getGameSDK().getMgoConfig().getSettings());
    }

    /**
     * Reads settings.share.<platform>.<KeyWord> as a string; if any level is missing, the stack
     * trace is printed and the initial empty string is returned.
     */
    public String getShareConfig(String platform, String KeyWord){
        String config = "";
        JSONObject settings = getSetting();
        try{
            config = settings.getJSONObject("share").getJSONObject(platform).getString(KeyWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Boolean form of the lookup: a missing path or a value that cannot be read as a boolean gives
     * false without any log.
     */
    public Boolean getShareConfig(String platform, String KeyWord, Boolean forceServer){
        Boolean refValue = false;
        JSONObject settings = getSetting();
        try{
            refValue = settings.getJSONObject("share").getJSONObject(platform).getBoolean(KeyWord);
        } catch (JSONException e) {
        }
        return refValue;
    }

    /**
     * Only "fb" is handled; any other platform does nothing and the callback is never called, and
     * a null platform throws NullPointerException from the switch.
     */
    public void shareImage(FacebookPlugin.share callback){
        MediaChannel shareMedia;
        String platform = getPlatform();

        switch (platform){
            case "fb":
                shareMedia = getGameSDK().getMGOFacebook();
                shareMedia.shareImage(getContext(), getThumbNail(), callback);
                break;
            default:break;
        }
    }

    /**
     * The "fb" case casts the context to Activity, so it must be one there. Platforms that match
     * no case do nothing.
     */
    public void shareToFriends() {
        MediaChannel shareMedia;
        String platform = getPlatform();

        switch (platform){
            case "fb":

                shareMedia = getGameSDK().getMGOFacebook();
                ShareLinkContent shareContent = getShareFBContent();
                shareMedia.shareToFriends((Activity)getContext(), shareContent, getFacebookSharePlugin());
                break;

            case "line":
                shareMedia = new Line();
                HashMap<String, String> extra = getShareLineContent();
                shareMedia.shareToFriends(getContext(), extra, getLineSharePlugin());
                break;

            case "wechat":
                Log.d("DEBUG_MSG", "wechat shareToFriends");
                shareMedia = new Wechat();
                HashMap<String, String> extraWechat = getShareWechatContent();
                shareMedia.shareToFriends(getContext(), extraWechat, getWechatSharePlugin());
                break;

            default:break;
        }
    }

    public ShareLinkContent getShareFBContent(){
        ShareLinkContent content;

        // With forceServer set, only the channel's share URL is used and the caller's title,
        // description and image are ignored.
        Boolean forceServer = getShareConfig(getPlatform(), "forceServer", true);
        if(forceServer){
            // The nanoTime query makes each call's URL distinct: a base u becomes u?v=123456789
            // for a nanoTime of 123456789.
            String shareUrl = getGameSDK().getMGOFacebook().getShareUrl() + "?v=" + System.nanoTime();
            content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();
        }else {
            // Uri.parse throws NullPointerException on null, so contentUrl and imageUrl must be
            // set on this path.
            content = new ShareLinkContent.Builder()
                    .setContentTitle(getTitle())
                    .setContentUrl(Uri.parse(getContentUrl()))
                    .setContentDescription(getContent())
                    .setImageUrl(Uri.parse(getImageUrl()))
                    .build();
        }

        return  content;
    }

    public HashMap<String,String> getShareLineContent(){
        HashMap<String, String> shareHash = new HashMap<>();

        String content = "";
        Boolean forceServer = getShareConfig(getPlatform(), "forceServer", true);
        if(forceServer){
            content = getShareConfig(getPlatform(),"content");
        }else{
            content = getContent();
        }
        // A missing hiddenExtra reads as false, so extra is appended by default. Example: content
        // "Play" and extra " now" give "Play now"; a null content gives "null now" through string
        // concatenation.
        Boolean hiddenExtra = getShareConfig(getPlatform(), "hiddenExtra", true);
        if(!hiddenExtra){
            content += getShareConfig(getPlatform(),"extra");
        }

        // The Line channel receives the text under the "text" key.
        shareHash.put("text", content);
        return shareHash;
    }

    /**
     * Uses only the caller's content; no config lookup is made for Wechat.
     */
    public HashMap<String,String> getShareWechatContent(){
        HashMap<String, String> shareHash = new HashMap<>();

        String content = getContent();
        shareHash.put("text", content);
        return shareHash;
    }
}
