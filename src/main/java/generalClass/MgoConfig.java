/*
 * Keeps the SDK's fixed constants and the settings JSON sent by the server, and turns that JSON
 * into runtime state. renderSetting is the entry point: it routes login-screen web views through
 * Layout, passes social-login and preference data on, rebuilds the PrefAdapter, and then reports
 * the in-game settings and promo codes. The order matters, because filterInGameSetting reads the
 * adapter that initPrefSetting has just built from the list that initSettingParameter filled.
 * Static helpers look up event tags in a nested map built once in the static block and check
 * receipt statuses.
 */
package generalClass;

import SDKList.PrefList;
import SDKList.Promo;

import android.util.Log;

import com.syvinia.preferences.PrefAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MgoConfig {
	/**
	 * Keyed first by event ("share", "invite", "login", "purchase") and then by target; it is
	 * final, so it is assigned only in the static block.
	 */
	private static final Map<String, HashMap<String, String>> appsFlyerTags;
	/**
	 * Ensures the in-game settings reach the plugin at most once for each MgoConfig instance.
	 */
	private boolean isReturnSetting = false;
	private PrefAdapter prefAdapter;
	private String conversionUrl = "";
	private ArrayList prefArray = new ArrayList();
	public static final String userFrom = "android";
	public static final String source[] = {"","", "gg"};
	public static final String clearAdidSource[] = {"","", ""};
	public static final String clearAdidActivity[] = {"RegisterActivity"};
	public static final int vistorIdLength = 40;
	public static final int timeout = 15000;
	public static final int retryTime = 3;
	public static final double rechargeTimeInterval = 10;
	/**
	 * isRemovedFailReceipt matches status codes against this list.
	 */
	public static final int receiptStatus[] = {1, 1002, 22};
	public static final String wechatAppdId = "";
	public static final String ggOauthId = "";
	public static final String apiUrl = System.getProperty("mgo.apiUrl", "https://sdk.dorvalia.com/service/game/V2/landing.php");
	public static final String linkSenderId = "";
	public static final String appsFlyerId = "";
	public static final String apiKey = "";
	public static final String gameID = "";
	public static final String base64Key = "";
	/**
	 * Starts as an empty object, so getSettings is not null before setSettings is called.
	 */
	private JSONObject settings = new JSONObject();
	
	public void setSettings(JSONObject settings){
		this.settings = settings;
	}
	public JSONObject getSettings(){
		return this.settings;
	}
	
	public boolean isSettingNull(){
		// True when the settings lack an agreementUrl or hold a JSON null there, as with the
		// initial empty object.
		return getSettings().isNull("agreementUrl");
	}
	
	public String getConversionUrl(){
		return conversionUrl;
	}
	public boolean isFirstLaunch(){
		return getGameSDK().getStatistic().getFirstRun();
	}
	
	public GameSDK getGameSDK(){
		return GameSDK.getInstance();
	}
	
	public void renderSetting(){
		JSONObject settingsLocal = getSettings();
		HashMap <String, String> params = new HashMap <String, String> ();
		
		// getFirstLaunch on the statistic is called only when getFirstRun reports false.
		if(!isFirstLaunch()){
			getGameSDK().getStatistic().getFirstLaunch();
		}
		
		renderInLogin(settingsLocal);
		initSettingParameter(settingsLocal);
		initPrefSetting();
		filterInGameSetting(settingsLocal);
	}
	
	public ArrayList getPrefArray(){
		return this.prefArray;
	}
	
	private void initSettingParameter(JSONObject settingsLocal) {
		try {
			// All four values are read before anything is applied, so one missing key skips the
			// whole update, including the preference list.
			Boolean forceFacebookHidden = settingsLocal.getBoolean("forceFacebookHidden");
			String fbInviteUrl = settingsLocal.getString("facebookInviteUrl");
			String fbShareUrl = settingsLocal.getString("facebookShareUrl");
			Boolean forceGGHidden = settingsLocal.getBoolean("forceGGHidden");
			
		
			JSONArray preference  = settingsLocal.getJSONArray("pref");
			
			getGameSDK().getMGOFacebook().setHiddenLogin(forceFacebookHidden);
			getGameSDK().getMGOFacebook().setUrl(fbInviteUrl, fbShareUrl);
			getGameSDK().getMGOFacebook().refreshView();
			
			getGameSDK().getGoogle().setHiddenLogin(settingsLocal.getBoolean("forceGGHidden"));
			getGameSDK().getGoogle().refreshView();
			
			if(preference!=null){
				int len = preference.length();
				// Clearing first replaces the list rather than adding to it; each entry is stored
				// as its JSON string form.
				prefArray.clear();
				for (int i=0;i<len;i++){ 
					prefArray.add(i, preference.get(i).toString());
				}
			}
			
			// Read last, so a missing conversionUrl leaves the old value while the preference list
			// has already been updated.
			this.conversionUrl = settingsLocal.getString("conversionUrl");
		} catch (JSONException e) {
			Log.d("DEBUG_MSG", "JSONException : "+e.toString());
		}
	}

	private synchronized void filterInGameSetting(JSONObject settingsInGame){
		try {
			JSONObject inGameSetting = settingsInGame.getJSONObject("inGame");
			
			Boolean isHidden = inGameSetting.getJSONObject("").getBoolean("hidden");
			LinkedList<PrefList> prefLists = getPrefAdapter().getPrefList();
			int i;
			
			// set hidden of in-game setting  
			if (!isHidden){
				// When the server marks the setting visible, it stays visible only if a preference
				// with id "1" exists: with ids ["2","1"], the first pass sets hidden true and the
				// second resets it to false and breaks. An empty list leaves it false.
				for (i=0; i<prefLists.size(); i++){
					if("1".equals(prefLists.get(i).getId())){
						isHidden = false;
						break;
					}
					isHidden = true;
				}
			}
			
			inGameSetting.getJSONObject("").put("hidden", isHidden);
			// Sends the adjusted in-game JSON to the plugin only on the first render.
			if (!this.isReturnSetting){
				getGameSDK().getIPlugin().onSetting(inGameSetting.toString());
				this.isReturnSetting = true;
			}
			
			JSONArray promosCode = inGameSetting.getJSONArray("promo");
			LinkedList<Promo> promoList = new LinkedList<Promo>();
			// Each promo entry is parsed from its string form, and every Promo also receives the
			// whole array; the finished list replaces the billing payment's promo codes.
			for (i=0; i < promosCode.length(); i++){
				Promo promo = new Promo();
				promo.setList(promosCode);
				promo.setId( new JSONObject(promosCode.get(i).toString()).getString("") );
				promo.setType( new JSONObject(promosCode.get(i).toString()).getString("type") );
				promoList.add(promo);
			}
			getGameSDK().getGoogleBillingPayment().setPromosCode(promoList);
			
		} catch (Exception e) {
			Log.d("DEBUG_MSG", "JSONException : "+e.toString());
		}
		
		
	}
	private void renderInLogin(JSONObject settingsLocal){
		GameSDK gameSDK = getGameSDK();
		// True only when the current context's class has the simple name LoginActivity.
		Boolean isAttach = gameSDK.getContext().getClass().getSimpleName().equals("LoginActivity") ? true: false;
		
		// The game-setting redirect takes precedence; on that path the links are stored but no
		// news dialog is opened.
		if(gameSDK.getLayout().getDirectToGameSetting()){
			gameSDK.getLayout().setUrl(settingsLocal);
			gameSDK.getRedirect().redirectToLibraryGameActivity(true);
		}else if(isAttach){
			gameSDK.getLayout().showWebView(settingsLocal);
		}
	}

	private void initPrefSetting(){
		// Builds a new adapter on each render, which replaces the one returned by getPrefAdapter;
		// if setLinkedList throws, the exception is ignored and the new adapter is kept.
		prefAdapter = new PrefAdapter();
		prefAdapter.setGameSDK(getGameSDK());
		try {
			prefAdapter.setLinkedList(getGameSDK().getMgoConfig().getPrefArray());
		} catch (JSONException e) {
		}
	}
	
	public PrefAdapter getPrefAdapter(){
		return this.prefAdapter;
	}
	
	public String[] getClearAdidSource(){
		return clearAdidSource;
	}
	public String[] getClearAdidActivity(){
		return clearAdidActivity;
	}
    
    
    
    
    
    public static String getBase64Key(){
    	return Encrypt.xorDecrypt("", "");
    }
    public static String readBase64Key(){
    	return Encrypt.xorEncrypt("", "");
    }
    public String getAppsFlyerTag(String event, String target){
    	// An unknown event throws a NullPointerException, and an unknown target returns null; for
    	// example, ("share", "line") gives "line_share".
    	return this.appsFlyerTags.get(event).get(target);
    }
    
    public static boolean isRemovedFailReceipt(int status){
    	// Status 1002 returns true; any code not in receiptStatus, such as 500, returns false.
    	for (int receipt : receiptStatus){
    		if (receipt == status){
    			return true;
    		}
    	}
    	return false;
    }
    
    static {
    	
    	// share and invite
    	HashMap<String, String> shareTag = new HashMap<String, String>();
    	HashMap<String, String> inviteTag = new HashMap<String, String>();
    	
    	// login
    	HashMap<String, String> loginTag = new HashMap<String, String>();
    	
    	// purchase
    	HashMap<String, String> purchaseTag = new HashMap<String, String>();
    	
    	// share and invite
    	shareTag.put("facebook", "fb_share");
    	shareTag.put("line", "line_share");
    	shareTag.put("iMessage", "iMessage_share");
    	
    	inviteTag.put("facebook", "fb_invite");
    	inviteTag.put("line", "line_invite");
    	inviteTag.put("iMessage", "iMessage_invite");
    	
    	// login
    	loginTag.put("", "fb_login");
    	loginTag.put("", "go_login");
    	loginTag.put("google", "gg_login");
    	
    	purchaseTag.put("", "fb_purchase");
    	purchaseTag.put("", "go_purchase");
    	purchaseTag.put("google", "gg_purchase");
    	
    	
    	// The inner maps are filled before they are registered; later reads go through
    	// getAppsFlyerTag only.
    	appsFlyerTags = new HashMap<String, HashMap<String,String>>();
    	appsFlyerTags.put("share", shareTag);
    	appsFlyerTags.put("invite", inviteTag);
    	appsFlyerTags.put("login", loginTag);
    	appsFlyerTags.put("purchase", purchaseTag);
    }
}
