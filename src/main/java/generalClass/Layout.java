/*
 * Holds the SDK's dialog and web-view state and builds every pop-up it shows: full-screen web
 * pages, the preference list, login and reconnect confirmations, and a progress dialog. Link URLs
 * are stored by type key in a map, filled from the settings JSON by setUrl or showWebView and read
 * back by addWebView. setGameSDK must run before any dialog is built, because each one takes its
 * Context from that GameSDK. addRequestDialog and MgoConfig.renderInLogin share the
 * directToGameSetting flag: a status of "1" sets it, and the next settings render then takes the
 * game-setting redirect path.
 */
package generalClass;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.syvinia.preferences.PrefAdapter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout {
	/**
	 * Maps a link type key to its URL; addWebView looks the URL up here by the same key used when
	 * it was stored.
	 */
	private HashMap <String, String> webViewLink = new HashMap <String, String> ();
	private GameSDK gameSDK;
	private String hotTopicTitle;
	private ProgressDialog loadingDialog;
	private PrefAdapter prefAdapter;
	/**
	 * Starts false and is only switched to true by addRequestDialog on a "1" status;
	 * MgoConfig.renderInLogin reads it.
	 */
	private Boolean directToGameSetting = false;
	/**
	 * Stays null until setUrl or a direct setter call assigns it, so shoWebView needs one of those
	 * to run first.
	 */
	private Boolean isPromptUpHotTopic;
	
	/**
	 * 
	 * @method setGameSDK,getGameSDK
	 * @description load gameSDK class
	 * @param GameSDK
	 */
	public void setGameSDK(GameSDK g){
		this.gameSDK = g;
	}
	public GameSDK getGameSDK(){
		return this.gameSDK;
	}
	
	/**
	 * 
	 * @method setWebViewLink,getWebViewLink
	 * @description set WebView Link
	 * @param url,type
	 * @return 
	 */
	public void setWebViewLink(String url, String type){
		// A second call with the same type replaces the earlier URL.
		webViewLink.put(type, url);
	}	
	public String getWebViewLink(String type){
		return webViewLink.get(type);
	}
	
	/**
	 * 
	 * @method setHotTopicTitle,getHotTopicTitle
	 * @description set HotTopicTitle
	 * @param title
	 * @return 
	 */
	public void setHotTopicTitle(String title){
		this.hotTopicTitle = title;
	}
	public String getHotTopicTitle(String hotTopicType){
		// The argument is used as a message key for GameSDK.getMessage; the hotTopicTitle field is
		// not read here.
		return getGameSDK().getMessage(hotTopicType);
	}
	
	/**
	 * 
	 * @method setIsPromptUpHotTopic,getIsPromptUpHotTopic
	 * @description set hot topic
	 * @param isPromptUpHotTopic
	 * @return 
	 */
	public void setIsPromptUpHotTopic(Boolean isPromptUpHotTopic){
		this.isPromptUpHotTopic = isPromptUpHotTopic;
	}
	public Boolean getIsPromptUpHotTopic(){
		return this.isPromptUpHotTopic;
	}
	
	/**
	 * 
	 * @method setDirectToGameSetting,getDirectToGameSetting
	 * @description set show WebView and Redirect
	 * @param boolean
	 */
	public void setDirectToGameSetting(Boolean direct){
		this.directToGameSetting = direct;
	}
	public Boolean getDirectToGameSetting(){
		return this.directToGameSetting;
	}
	
	/**
	 * 
	 * @method setUrl
	 * @description set WebView Link
	 * @param JSONObject
	 * @return 
	 */
	public void setUrl(JSONObject settingsLocal){
		try {
			// Records the prompt flag and stores the news link only when it is true; if a key is
			// missing, the JSONException stops the method and any links after the failing key are
			// not stored.
			setIsPromptUpHotTopic(settingsLocal.getBoolean("isPromptUpHotTopic"));
			if (settingsLocal.getBoolean("isPromptUpHotTopic")){
				setWebViewLink(settingsLocal.getString("newsUrl").toString(), "newUrl");
			}
			setWebViewLink(settingsLocal.getString("agreementUrl").toString(), "agreementUrl");
			setWebViewLink(settingsLocal.getString("chargeUrl").toString(), "chargeUrl");
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * 
	 * @method shoWebView
	 * @description show web view.
	 * @param link type
	 * @return 
	 */
	public void shoWebView(String linkType){
		// Unboxes the Boolean, so calling this before the flag is set throws a
		// NullPointerException.
		if(getIsPromptUpHotTopic()){
			addWebView(linkType, "newsUrl");
		}
	}
	
	
	/**
	 * 
	 * @method showWebView
	 * @description show web view.
	 * @param JSONObject
	 * @return 
	 */
	public void showWebView(JSONObject settingsLocal){
		try {
			// Like setUrl, but opens the news dialog at once instead of recording the flag; the
			// agreement and charge links are still stored after it.
			if (settingsLocal.getBoolean("isPromptUpHotTopic")){
				setWebViewLink(settingsLocal.getString("newsUrl").toString(), "newUrl");
				addWebView("newUrl", "newsTopic");
			}
			setWebViewLink(settingsLocal.getString("agreementUrl").toString(), "agreementUrl");
			setWebViewLink(settingsLocal.getString("chargeUrl").toString(), "chargeUrl");
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}

	/**
	 * 
	 * @method setPopUpWindow
	 * @description set pop up window setting
	 * @class {@link PrefListener}
	 * @return 
	 */	
	public void setPopUpWindow() throws JSONException {
		// init pop up window with adapter
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(gameSDK.getContext());
		PrefListener prefListener = new PrefListener();
		
		builderSingle.setTitle("");
		
		// get adapter from config
		prefAdapter = GameSDK.getInstance().getMgoConfig().getPrefAdapter();
		// The listener receives the same adapter the dialog displays, so a click position and the
		// adapter refer to the same rows.
		prefListener.setPrefAdapter (prefAdapter);
		
		
		// set close button
		builderSingle.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builderSingle.setAdapter(prefAdapter, prefListener);
		builderSingle.show();
	}
	
	/**
	 * 
	 * @method addWebView
	 * @description add setting's webView.
	 * @param link type, hot topic title
	 * @return 
	 */
	public void addWebView(final String linkType, String hotTopicTitle) {
		final Dialog dialog = new Dialog(gameSDK.getContext());
		// Android requires window features to be requested before setContentView, so this has to
		// come before the layout is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LayoutInflater layoutInflater = LayoutInflater
				.from(gameSDK.getContext());
		// Layout and view ids are looked up by type and name through MResource.getIdByName instead
		// of through R constants.
		View dialoglayout = layoutInflater.inflate(MResource.getIdByName(
				gameSDK.getContext(), "layout", "bg_dialog_custom"), null);
		dialog.setContentView(dialoglayout);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView hotTopicTitleTextView = (TextView) dialoglayout
				.findViewById(MResource.getIdByName(gameSDK.getContext(), "id",
						"title"));
		
		Button button = (Button) dialoglayout.findViewById(MResource
				.getIdByName(gameSDK.getContext(), "id", "close_button"));

		hotTopicTitleTextView.setText(getHotTopicTitle(hotTopicTitle));

		WebView wv = (WebView) dialoglayout.findViewById(MResource
				.getIdByName(gameSDK.getContext(), "id", "webView1"));
		// Returns null when no link was stored under this type, because the map lookup finds no
		// entry.
		wv.loadUrl(getWebViewLink(linkType));
		
		// Wide viewport, overview mode and an initial scale of 1 together zoom the page out to fit
		// the dialog's width.
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
        wv.setInitialScale(1);
		// Loading each clicked URL in this same view and returning true keeps navigation inside
		// the dialog instead of handing it to another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {															
				view.loadUrl(url);
				return true;
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The dialog is dismissed only through the close button's listener, which holds it as a
		// final local.
		dialog.show();
	}
	
	public void addAlertDialogWebView(){
		
	}

	/**
	 * 
	 * @method addRequestDialog
	 * @description pop up success message. If request check major is fail, then redirect to login page
	 * @param status, message
	 * @return 
	 */
	public void addRequestDialog(String status, String message){
		// A null status throws a NullPointerException here; any other value than "1" shows the
		// message and sends the user to the login activity.
		if (status.equals("1") ){
			setDirectToGameSetting(true);
			// Setting the flag before this call lets renderInLogin take the game-setting redirect
			// when the settings come back.
			gameSDK.isSettingEnable(new HashMap<>());
		}else{
			gameSDK.showMessageToScreen(status, message);
			try {
				gameSDK.getRedirect().redirectToNormalActivity(Class.forName("com.syvinia.loginsdk.LoginActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/*
	 * confirm dialog change account
	 * 
	 * */
	public void confirmBox(Context context, String cancelStr,final Redirect.Callback rcallBack){
	    AlertDialog.Builder dialog = new AlertDialog.Builder(context);

	    dialog.setTitle("");
	    dialog.setMessage("");
	    // Not cancelable, so the dialog only closes through one of its two buttons.
	    dialog.setCancelable(false);
		dialog.setPositiveButton("切換帳號", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			try {
					// A ClassNotFoundException is swallowed here, in which case the click does
					// nothing.
					GameSDK.getInstance().getRedirect().redirectToNormalActivity(Class.forName("com.syvinia.loginsdk.LoginActivity"),"alert");				
				} catch (ClassNotFoundException e) {
				}
			}
		});
		
		dialog.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				rcallBack.next();
			}
		});
		
		dialog.show();
	}
	
	/*
	 * confirm network disconnect
	 * 
	 * */
	public void renderReConnectBox(GameSDK gameSDK){
		// Passing null makes the reconnect button call the sendToAsync overload without a
		// callback.
		renderReConnectBox(gameSDK, null);
	 
	}
	public void renderReConnectBox(final GameSDK gameSDK, final AsyncNetworking.CallBack callBack){
	    AlertDialog.Builder dialog = new AlertDialog.Builder(gameSDK.getContext());

	    dialog.setTitle("");
	    dialog.setMessage("請重新連線或退出");
	    // The dialog is not cancelable and has only the reconnect button, so reconnecting is the
	    // only way to close it.
	    dialog.setCancelable(false);	 
	    
		dialog.setPositiveButton("重新連線", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Picks the sendToAsync overload according to whether a callback was supplied.
				if(callBack == null){
					gameSDK.sendToAsync();
				}else{
					gameSDK.sendToAsync(callBack);					
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * 
	 * @method setLoadingScreen
	 * @description display mgame loading screen
	 * @return 
	 */
	public void setLoadingScreen(){
		Log.d("DEBUG_MSG", "set loading screen");
		// Uses the GameSDK singleton's context, not the gameSDK field, so it works even if
		// setGameSDK was never called.
		loadingDialog = new ProgressDialog(GameSDK.getInstance().getContext());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(GameSDK.getInstance().getMessage("transactionInProgress"));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
	}
	
	/**
	 * 
	 * @method dismissLoadingDialog
	 * @description dismiss mgame loading screen
	 * @return 
	 */
	public void dismissLoadingDialog(){
        Log.d("DEBUG_MSG", "dismiss loading dialog");
        try{
            // The null and isShowing checks make repeated calls harmless; the finally block clears
            // the field whether or not dismiss throws.
            if (loadingDialog!=null && loadingDialog.isShowing()){
            	loadingDialog.dismiss();
            }
        }catch (final IllegalArgumentException e) {
        // Do nothing.
        } catch (final Exception e) {
        // Do nothing.
        } finally {
        	loadingDialog = null;
        }
	}
}
