/*
 * Wraps the Facebook Android SDK for the game SDK: login through a hidden LoginButton, link and
 * photo sharing, app invites, game requests and friend-list queries. initFBSdk creates the one
 * CallbackManager that the dialogs, the login button and LoginManager register on, and those
 * callbacks only fire once the host forwards activity results through onShareActivityResult or
 * onActivityResult. A successful button login stores the token and user id and then calls
 * GameSDK.authFBLogin. The played-friends path chains login, a Graph /me/friends request and a
 * GameSDK server lookup that adds uid fields, then caches the enriched array in fdListResponse for
 * later calls.
 */
package channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import generalClass.AsyncNetworking;
import generalClass.GameSDK;
import generalClass.MResource;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import valtavia.FacebookInvitePlugin;
import valtavia.FacebookPlugin;
import valtavia.FacebookSharePlugin;

public class MGOFacebook extends MediaChannel{

    /**
     * Set by showView; refreshView does nothing while this is still null.
     */
    private LinearLayout facebookLogin;
    private String loginFrom = "facebook";
    /**
     * Defaults to true, so the Facebook login row is not made visible until setHiddenLogin(false)
     * is followed by refreshView or showView.
     */
    private boolean isHiddenLogin = true;
    /**
     * inviteUrl becomes the app link for invites and shareUrl the base link when the share config
     * forces server content; both stay empty until setUrl is called.
     */
    public String inviteUrl = "";
    public String shareUrl = "";

    private FacebookInvitePlugin facebookInvitePlugin;
    private FacebookSharePlugin facebookSharePlugin;
    /**
     * Single manager that every callback in this class registers on; created lazily by initFBSdk
     * or login and never replaced once set.
     */
    private CallbackManager callbackManager;
    private Activity activity;
    private GameSDK gameSDK;
    private Fragment fragment;
    private LoginButton loginButton;
    /**
     * Filled only by the login button's success callback; the Graph requests below read
     * AccessToken.getCurrentAccessToken instead.
     */
    private String accessToken;
    private String fbId;
    private ShareDialog shareDialog;

    /**
     * Cache of the played-friends list after uids are merged in; null means not fetched yet, and
     * while it is non-null getFriendList("played") answers from it with no network call.
     */
    private JSONArray fdListResponse = null;

    public void setActivity(Activity act) {
        this.activity = act;
    }

    public Activity getActivity() { return this.activity;}

    public void setGameSDK(GameSDK gameSDK) {
        this.gameSDK = gameSDK;
    }
    
    public GameSDK getGameSDK() { return this.gameSDK;}

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private Fragment getFragment() {
        return this.fragment;
    }

    private void setLoginButton(LoginButton loginButton) {
        this.loginButton = loginButton;
    }

    public LoginButton getLoginButton() {
        return loginButton;
    }

    /**
     * Reports the fixed "facebook" source to GameSDK.
     */
    public void setLoginFrom(){
        getGameSDK().setLoginFrom(loginFrom);
    }

    public void setFBAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getFBAccessToken() {
        return accessToken;
    }

    public void setFBid(String fbid){
        this.fbId = fbid;
    }
    
    public String getFBid(){
        return this.fbId;
    }

    public CallbackManager getCallbackManager(){
        return callbackManager;
    }

    public void setHiddenLogin(Boolean isHidden) {
        this.isHiddenLogin = isHidden;
    }

    public boolean getHiddenLogin(){
        return isHiddenLogin;
    }

    /**
     * Read permissions used both by the login button and by the LoginManager path in login.
     */
    public static final String[] permissionList = { "public_profile", "user_friends", "email" };

    public void setUrl(String invite, String share){
        this.inviteUrl = invite;
        this.shareUrl = share;
    }
    private String getInviteUrl(){
        return inviteUrl;
    }
    public String getShareUrl(){
        return shareUrl;
    }

    public void setFdListResponse(JSONArray fdListResponse) {
        this.fdListResponse = fdListResponse;
    }

    public JSONArray getFdListResponse() {
        return fdListResponse;
    }

    /**
     * Needs the activity set (via initFBSdk) for the resource lookup by name through MResource,
     * and setLoginButton called before any click, because the click is forwarded to the hidden
     * LoginButton.
     */
    public void showView(LinearLayout layout, View view) {
        LinearLayout fbLogin = (LinearLayout) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "facebookLogin"));
        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginButton.performClick();
            }
        });

        this.facebookLogin = fbLogin;
        refreshView();
    }

    /**
     * Only ever shows the row; it does not hide it again if isHiddenLogin becomes true later.
     */
    public void refreshView(){
        if(facebookLogin != null && !getHiddenLogin()){facebookLogin.setVisibility(View.VISIBLE);}
    }

    /**
     * The callback is registered on the callbackManager, so initFBSdk must run first.
     */
    public void setLoginButton(LoginButton loginButton, Fragment fragment){
        loginButton.setReadPermissions(permissionList);
        loginButton.setFragment(fragment);
        // On success the token and user id are stored before GameSDK.authFBLogin is called. Cancel
        // and error are only logged, so the caller is not told about them.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>(){
            public void onSuccess(LoginResult loginResult) {
                String accessToken = loginResult.getAccessToken().getToken();
                String fbId = loginResult.getAccessToken().getUserId();
                setFBAccessToken(accessToken);
                setFBid(fbId);
                getGameSDK().authFBLogin();
            }

            public void onCancel() {
                Log.d( "DEBUG_MSG", "onCancel");
            }

            public void onError(FacebookException exception) {
                Log.d("DEBUG_MSG", "facebook Exceiption : "+ exception.toString());
            }
        });

        setFragment(fragment);
        setLoginButton(loginButton);
    }

    /**
     * The CallbackManager is built on the first call and kept, so callbacks registered earlier
     * (such as the login button's) still receive activity results.
     */
    public void initFBSdk(Activity activity){
        setActivity(activity);
        // sdkInitialize runs on every call, including each call from share and inviteFriends.
        FacebookSdk.sdkInitialize(activity);
        if (callbackManager == null) callbackManager = CallbackManager.Factory.create();
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // Any exception here, including one from a manager that was never created, is logged and
        // swallowed.
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.d("DEBUG_MSG", "On Activity Result : " + e.toString());
        }
    }

    public boolean onShareActivityResult(int requestCode, int resultCode, Intent data, Activity activity){
        // Initialises only when the SDK is not yet initialised, which in that case also creates
        // the callback manager.
        if( !FacebookSdk.isInitialized()){initFBSdk(activity);}

        // Login/Share/AppInvite/GameRequest results are all passed on to the callback manager
        int[] FBRequestCode = new int[]{CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(),CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode(),CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode()};
        // Returns true at the first matching code so the host knows the result was consumed; any
        // other request code returns false and is left to the host.
        for (int i=0; i<FBRequestCode.length; i++) {
            if (requestCode == FBRequestCode[i]) {
                onActivityResult(requestCode, resultCode, data);
                return true;
            }
        }
        return false;
    }

    public void setFacebookSharePlugin(FacebookSharePlugin facebookSharePlugin) {
        this.facebookSharePlugin = facebookSharePlugin;
    }

    public FacebookSharePlugin getFacebookSharePlugin() {
        return this.facebookSharePlugin;
    }

    public void setFacebookInvitePlugin(FacebookInvitePlugin facebookInvitePlugin) {
        this.facebookInvitePlugin = facebookInvitePlugin;
    }

    public FacebookInvitePlugin getFacebookInvitePlugin() {
        return this.facebookInvitePlugin;
    }

    @Override
    public void shareToFriends(Activity activity, ShareLinkContent shareContent, FacebookSharePlugin facebookSharePlugin) {
        setFacebookSharePlugin(facebookSharePlugin);
        share(activity, shareContent);
    }

    /**
     * initFBSdk runs before the dialog is built, so the share callback lands on the callback
     * manager. The callback is registered after show(). It still receives the result, because
     * results come back later through onActivityResult.
     */
    public void share(Activity activity, ShareLinkContent shareContent){
        initFBSdk(activity);
        // Replaces the shareDialog field on each call; shareCallBack works on whichever dialog is
        // in that field.
        shareDialog = new ShareDialog(activity);
        // When a link dialog cannot be shown nothing is displayed and no plugin method is called
        // from here.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(shareContent);
        }

        shareCallBack();
    }

    /**
     * Must follow share, since it uses the shareDialog field that share assigns. Each outcome goes
     * to the plugin stored by shareToFriends.
     */
    public void shareCallBack(){
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                getFacebookSharePlugin().onSuccess(result);
            }

            @Override
            public void onCancel() {
                getFacebookSharePlugin().onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                getFacebookSharePlugin().onError(error);
            }
        });
    }

    @Override
    public void shareImage(Context context, Bitmap thumbNail, final FacebookPlugin.share callback){
        SharePhoto photo = new SharePhoto.Builder().setBitmap(thumbNail).build();
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog( (Activity) context);

        // The callback is registered before show; when photo content cannot be shown the caller
        // gets onError with a text message instead.
        if(ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                @Override
                public void onSuccess(Sharer.Result result) {
                    callback.onSuccess(result);
                    Log.d("DEBUG_MSG", "Share image success");
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                    Log.d("DEBUG_MSG", "Share image cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    // An error whose string form equals this exact text is passed on as success
                    // with a null result; any other error goes to callback.onError.
                    if("Error publishing message".equals(e.toString())){
                        Log.d("DEBUG_MSG", "Share image with error (success) : " + e.toString());
                        callback.onSuccess(null);
                    }else{
                        callback.onError(e);
                        Log.d("DEBUG_MSG", "Share image with error : " + e.toString());
                    }
                }
            });
            shareDialog.show(sharePhotoContent);
        }
        else {
            callback.onError("Not support share dialog");
        }
    }

    /**
     * The dialog is only shown, and the callback only set up, when AppInviteDialog.canShow is
     * true; otherwise the call returns without calling any plugin method.
     */
    public void inviteFriends(Activity activity, HashMap<String, String> inviteContent){
        initFBSdk(activity);
        String url = getInviteUrl();

        if(AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(url)
                    .build();
            AppInviteDialog.show(activity, content);
            inviteFriendsCallBack();
        }
    }

    /**
     * Builds a separate AppInviteDialog on the activity field set by initFBSdk and registers on
     * the shared manager; the invite plugin must be set before a result arrives, because each
     * outcome is passed to it.
     */
    private void inviteFriendsCallBack(){
        AppInviteDialog appInviteDialog = new AppInviteDialog(activity);

        appInviteDialog.registerCallback(callbackManager,
                new FacebookCallback<AppInviteDialog.Result>() {
                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {
                        getFacebookInvitePlugin().onSuccess(result);
                    }

                    @Override
                    public void onCancel() {
                        getFacebookInvitePlugin().onCancel();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        getFacebookInvitePlugin().onError(e);
                    }
                });
    }

    /**
     * The callback is registered before show, so the result delivered through the forwarded
     * activity result reaches callBack. ids goes to setTo as one string, and the context must be
     * an Activity.
     */
    public void sendGameRequest(Context context, String message, String ids, final FacebookPlugin.GameRequest callBack){
        GameRequestDialog requestDialog = new GameRequestDialog( (Activity) context);

        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                callBack.onSuccess(result);
            }

            @Override
            public void onCancel() {
                callBack.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                callBack.onError(error);
            }
        });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTo(ids)
                .build();

        requestDialog.show(content);
    }


    /**
     * "inviteable" returns the raw GraphResponse through onSuccess with limit=maxCount. "played"
     * goes through the cache: cached data comes back through onFriendListSuccess with status "1"
     * whatever maxCount is, otherwise login runs and then getFriendListFromAPI. Any other type
     * does nothing and calls no callback; a null type throws NullPointerException from the string
     * switch.
     */
    public void getFriendList(final Context context,final String type, final int maxCount, final FacebookPlugin.api apiPlugin){
        switch (type){
            case "inviteable":

            GraphRequest invitableFriendsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                        "/me/invitable_friends?fields=name,picture&limit="+maxCount,
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                apiPlugin.onSuccess(graphResponse);
                            }
                        });
                invitableFriendsRequest.executeAsync();
                break;

            case "played":

                execute( new onFriendResponse(){
                    @Override
                    public void onClientResponse() {

                        final String status = "1";
                        final String message = "從資料中存取朋友名單";
                        apiPlugin.onFriendListSuccess(status, message, getFdListResponse());
                    }
                    @Override
                    public void onServerResponse() {
                        login(context, apiPlugin, new Callback() {
                            @Override
                            public void next() {
                                getFriendListFromAPI(context, maxCount, apiPlugin);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Picks the cached or server path only by whether fdListResponse is non-null.
     */
    private void execute(onFriendResponse friendResponse){
        if(getFdListResponse() != null){
            friendResponse.onClientResponse();
        }
        else{
            friendResponse.onServerResponse();
        }
    }

    /**
     * Asks Graph for /me/friends with the given limit. A response with no JSON object or no "data"
     * array reports -4; otherwise the array is passed to getUidWithFbId.
     */
    private void getFriendListFromAPI(Context context, int limit, final FacebookPlugin.api apiPlugin){
        GraphRequest playedFriendsRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends?fields=name,picture&limit="+limit,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {

                    public void onCompleted(GraphResponse graphResponse) {
                        Log.d("DEBUG_MSG","onCompleted : " + graphResponse);
                        GameSDK.getInstance().getLoginFrom();
                        JSONArray fbResponse;
                        try {
                            fbResponse = graphResponse.getJSONObject().getJSONArray("data");
                        }catch (Exception e){
                            final String data_error = "-4";
                            final String message_error = "不能取得好友名單";

                            Log.d("DEBUG_MSG", "不能取得好友名單");
                            apiPlugin.onError(data_error, message_error);
                            return;
                        }
                        getUidWithFbId(fbResponse, apiPlugin);
                    }
                });
        playedFriendsRequest.executeAsync();
    }

    /**
     * Only checks that a current token exists, not whether it has expired.
     */
    private boolean isLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * With an existing token the next step runs at once. Otherwise the SDK is initialised and an
     * interactive login with the read permissions is started.
     * Cancel reports -8 and failure reports -7.
     */
    private void login(Context context, final FacebookPlugin.api apiPlugin, final Callback callback){
        if( isLoggedIn() == true){
            callback.next();
        }
        else{
            FacebookSdk.sdkInitialize(context);
            if (callbackManager == null) callbackManager = CallbackManager.Factory.create();

            // Registers on the LoginManager singleton each time no token exists; the result only
            // arrives after the host forwards the activity result carrying the login request code.
            LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        callback.next();
                        Log.d("DEBUG_MSG","fb success");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("DEBUG_MSG","fb cancel");
                        final String data_error = "-8";
                        final String message_error = "玩家取消Facebook登入";
                        apiPlugin.onError(data_error,message_error);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        final String data_error = "-7";
                        final String message_error = "Facebook登入失敗";
                        apiPlugin.onError(data_error,message_error);
                    }
                });

            // The context is cast to Activity, so a context of another kind throws
            // ClassCastException.
            LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList(permissionList));
        }
    }

    /**
     * Collects the friend ids, then asks the game server through GameSDK.getFriendList for
     * matching game accounts, sending the current profile id and token. An entry whose id cannot
     * be read stays null in fdIds.
     */
    private void getUidWithFbId(final JSONArray fbResponse, final FacebookPlugin.api apiPlugin){

        String[] fdIds = new String[fbResponse.length()];
        for (int i = 0; i < fbResponse.length(); i++) {
            try {
                fdIds[i] = fbResponse.getJSONObject(i).getString("id");
            } catch (Exception e) {
            }
        }
        // A profile that is not loaded yet gives no id and is reported as -9.
        Profile fb_profile = Profile.getCurrentProfile();
        String fbId = fb_profile != null ? fb_profile.getId() : null;
        Log.d("DEBUG_MSG","facebook user id : "+fbId);

        if( fbId == null){
        	final String data_error = "-9";
        	final String message_error = "獲取Facebook user id 不存在";
        	apiPlugin.onError(data_error,message_error);
        	return;
        }else{
            //將好友id 打至server 以取的對應uid
            GameSDK.getInstance().getFriendList(fbId, fdIds, "103", AccessToken.getCurrentAccessToken().getToken(),
                new AsyncNetworking.CallBack() {
          			public void next(JSONObject response){

          			}
                    // For each server entry, finds the Facebook friend whose id equals gameacc and
                    // adds its uid to that friend; only the first match is updated. Example:
                    // server {"uid":"u1","gameacc":"A"} with friend {"id":"A"} gives that friend
                    // "uid":"u1"; friends with no match get no uid field.
                    public void next(final String status, final String message, JSONArray data) {
                        Log.d("DEBUG_MSG","go to next");
                        try {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jsonObj = data.getJSONObject(i);
                                String uid = jsonObj.getString("uid");
                                String gameacc = jsonObj.getString("gameacc");

                                for (int j = 0; j < fbResponse.length(); j++) {
                                    JSONObject jsonfbObj =  fbResponse.getJSONObject(j);
                                    String friendId = jsonfbObj.getString("id");
                                    if ( gameacc.equals(friendId)) {
                                        jsonfbObj.put("uid", uid);
                                        fbResponse.put(j, jsonfbObj);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A missing uid or gameacc, or a null data array, ends here with -6;
                            // friends already updated keep their uid, but nothing is cached.
                            final String data_error = "-6";
                            final String message_error = "不能取得好友名單";
                            apiPlugin.onError(data_error, message_error);
                            Log.d("DEBUG_MSG", "不能取得好友名單("+" "+data_error+") ");
                            return;
                        }
                        Log.d("DEBUG_MSG", "friend list onSuccess ");
                        // Only a fully processed list is cached, and later "played" calls return
                        // it unchanged.
                        setFdListResponse(fbResponse);
                        apiPlugin.onFriendListSuccess(status, message, fbResponse);
                    }}
            );
        }
    }

    /**
     * Lets execute choose between a cached answer (onClientResponse) and a fresh fetch
     * (onServerResponse).
     */
    public interface onFriendResponse {
        void onServerResponse();
        void onClientResponse();
    }
    /**
     * Continuation that login runs once a token is present.
     */
    public interface Callback{
        void next();
    }

}
