/*
 * One shared instance, built on first use, ties the SDK parts together, and its constructor gives
 * Layout, Redirect, MGOFacebook, GoogleBillingPayment and DataFormat a reference back to it.
 * Screens must set the context, and the fragment where used, before anything reads preferences,
 * shows a toast or sends a request, since all of these go through the current context. onClick
 * turns the clicked screen's fields into a request with an interface number, validated by
 * DataFormat. sendToAsync records each request as lastParam and lastUrl so it can be resent.
 * isSuccess handles login-type replies by saving uid, token and account in the "mgoSDK"
 * preferences and returning to the game. Saved receipts in the same preferences are pruned by
 * filterTransaction.
 */
package generalClass;

import SDKList.GoogleProduct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import channel.MGOFacebook;

import com.syvinia.loginsdk.LoginFragment;
import com.syvinia.loginsdk.register.LoginWithUpgradeVistor;
import com.syvinia.loginsdk.register.RegisterNormalAcc;
import com.syvinia.loginsdk.register.RegisterVistorAcc;
import com.syvinia.preferences.ChangePasswordFragment;

import galdeBex.GoogleBillingPayment;

import google.Google;

import icf.Json;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import statistic.Statistic;

import valtavia.IPlugin;

/**
 * The account SDK's hub: holds the current screen (context, fragment, button), the game's IPlugin
 * and one of each SDK part, saves the login on the client and sends the requests of the current
 * screen to the server through AsyncNetworking.
 */
public class GameSDK implements View.OnClickListener {
    /**
     * Name of the preferences file that holds the login, the visitor id and the saved receipts.
     */
    private static final String SAVE_NAME = "mgoSDK";

    /**
     * Replaced by each screen as it becomes active; getActivity casts it, so it must be an
     * Activity when that is called.
     */
    private Context context;
    private Fragment fragment;
    private IPlugin iPlugin;
    private GameInfo gameInfo = new GameInfo();
    /**
     * The map of the most recent request, kept by reference; the resend methods send this same map
     * again.
     */
    private HashMap<String, String> lastParam = new HashMap<String, String>();
    /**
     * URL of the most recent request; only the callback resend uses it, while the plain resend
     * always goes to apiUrl.
     */
    private String lastUrl = MgoConfig.apiUrl;
    // the fragment each SDK button belongs to, so a click sends the request of the screen it is on
    private WeakHashMap<View, Fragment> buttonFragment = new WeakHashMap<View, Fragment>();

    private Layout layout = new Layout();
    private Redirect redirect = new Redirect();
    private MgoConfig mgoConfig = new MgoConfig();
    private Statistic statistic = new Statistic();
    private MGOFacebook mgoFacebook = new MGOFacebook();
    private Google google = new Google();
    private GoogleBillingPayment googleBillingPayment = new GoogleBillingPayment();
    private DataFormat dataFormat = new DataFormat();
    private LogCatDebug logCatDebug = new LogCatDebug();

    /**
     * Class initialisation creates the instance on the first getInstance call and makes that
     * creation thread-safe.
     */
    private static class Holder {
        static final GameSDK INSTANCE = new GameSDK();
    }

    public static GameSDK getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Gives each part the back reference it uses to reach the shared context, layout and saved
     * data.
     */
    private GameSDK() {
        layout.setGameSDK(this);
        redirect.setGameSDK(this);
        mgoFacebook.setGameSDK(this);
        googleBillingPayment.setGameSDK(this);
        dataFormat.setGameSDK(this);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Throws ClassCastException when the current context is not an Activity.
     */
    public Activity getActivity() {
        return (Activity) this.context;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    /**
     * Ties the button to the fragment current at this moment, so setFragment must come first for
     * the button's screen. Weak keys let the entry go once the button is gone.
     */
    public void setButton(Button button) {
        buttonFragment.put(button, this.fragment);
    }

    public void setIPlugin(IPlugin iPlugin) {
        this.iPlugin = iPlugin;
    }

    public IPlugin getIPlugin() {
        return this.iPlugin;
    }

    public void setRedirect(GameSDK gameSDK) {
        redirect.setGameSDK(gameSDK);
    }

    public Redirect getRedirect() {
        return redirect;
    }

    public Layout getLayout() {
        return layout;
    }

    public MgoConfig getMgoConfig() {
        return mgoConfig;
    }

    public Statistic getStatistic() {
        return statistic;
    }

    public MGOFacebook getMGOFacebook() {
        return mgoFacebook;
    }

    public Google getGoogle() {
        return google;
    }

    /**
     * UnityGame hands its payment in here, so the billing code and GameSDK share one; the promos
     * from the settings go along.
     */
    public void setGoogleBillingPayment(GoogleBillingPayment payment) {
        // The promos from the settings are carried over before the old payment object is dropped
        // from here.
        payment.setGameSDK(this);
        payment.setPromosCode(this.googleBillingPayment.getPromosCode());
        this.googleBillingPayment = payment;
    }

    public GoogleBillingPayment getGoogleBillingPayment() {
        return googleBillingPayment;
    }

    public GoogleProduct getGoogleProduct() {
        return googleBillingPayment.getGoogleProduct();
    }

    public String getProductId() {
        // Reads the first product id; a GoogleProduct must already be set on the payment.
        return getGoogleProduct().getId(0);
    }

    public int getGamepoint() {
        return getGoogleProduct().getGamepoint();
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /*
     * saved on the client
     */
    private SharedPreferences getPreferences() {
        // Opened through the current context each time, so a null context fails here.
        return getContext().getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
    }

    public String getSaveData(String key) {
        return getSaveData(key, null);
    }

    public String getSaveData(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void setSaveInClient(String key, String value) {
        // commit writes synchronously; its result is not checked.
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * Saves the login of a server reply: uid, token and the game account (a visitor has none).
     */
    public void setSaveInClient(JSONObject jsonObj) throws JSONException {
        // getString throws when uid or token is missing; optString saves "" for a visitor without
        // gameacc.
        setSaveInClient("uid", jsonObj.getString("uid"));
        setSaveInClient("token", jsonObj.getString("token"));
        setSaveInClient("gameacc", jsonObj.optString("gameacc"));
    }

    public boolean isExistsToken() {
        String token = getSaveData("token");
        // An empty saved token counts as no token.
        return token != null && !token.isEmpty();
    }

    public String getMgoUid() {
        return getSaveData("uid");
    }

    public String getMgoToken() {
        return getSaveData("token");
    }

    public String getMgoAcc() {
        return getSaveData("gameacc");
    }

    public void setLoginFrom(String loginFrom) {
        setSaveInClient("loginFrom", loginFrom);
    }

    public String getLoginFrom() {
        return getSaveData("loginFrom", "");
    }

    /*
     * messages
     */
    public String getMessage(String key) {
        return getContext().getString(MResource.getIdByName(getContext(), "string", key));
    }

    public void setErrorParam(String key) {
        Toast.makeText(getContext(), getMessage(key), Toast.LENGTH_SHORT).show();
    }

    public void showMessageToScreen(String status, String message) {
        Toast.makeText(getContext(), "狀態:" + status + "  訊息:  " + message, Toast.LENGTH_SHORT).show();
    }

    public void debug(String tag, String msg) {
        logCatDebug.debug(tag, msg);
    }

    /*
     * signing
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // %032x keeps the leading zeros that BigInteger drops, so the result is always 32 hex
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure yields "" instead of an exception.
            return "";
        }
    }

    public String getTimeStamp() {
        // Seconds since the epoch, not milliseconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public String getSign(String key) {
        // MD5 of the key followed by MgoConfig.apiKey.
        return md5(key + MgoConfig.apiKey);
    }

    public String getExtra(String key, String value) {
        // Starts from the statistic fields; an empty key adds nothing, so the result is just those
        // fields as JSON.
        JSONObject extra = new JSONObject(getStatistic().getToServer());
        try {
            if (!key.isEmpty()) {
                extra.put(key, value);
            }
        } catch (JSONException e) {
        }
        return extra.toString();
    }

    /*
     * requests
     */
    @Override
    public void onClick(View view) {
        // A button registered through setButton sends the request of its own screen; any other
        // view uses the current fragment.
        Fragment clicked = buttonFragment.containsKey(view) ? buttonFragment.get(view) : getFragment();
        HashMap<String, String> param = new HashMap<String, String>();
        try {
            if (clicked instanceof LoginFragment) {
                LoginFragment login = (LoginFragment) clicked;
                param.put("account", login.getNormalAcc());
                param.put("password", login.getPassword());
                // The validator gets a copy made before interface is added, so it sees only
                // account and password.
                dataFormat.setValidParam(new HashMap<String, String>(param));
                // A format that fails validation stops the click; no request is sent.
                if (!dataFormat.isFormatValid()) return;
                param.put("interface", "1");
            } else if (clicked instanceof RegisterNormalAcc) {
                RegisterNormalAcc register = (RegisterNormalAcc) clicked;
                // Account and password go into param inside isRegisterValid; a failed check sends
                // nothing.
                if (!isRegisterValid(param, register.getNormalAcc(), register.getPassword(), register.getRepeatPassword())) return;
                param.put("interface", "3");
            } else if (clicked instanceof RegisterVistorAcc) {
                // A visitor sends only this device's visitor id, created on first use.
                param.put("vistorId", getVistorId());
                param.put("interface", "4");
            } else if (clicked instanceof LoginWithUpgradeVistor) {
                LoginWithUpgradeVistor upgrade = (LoginWithUpgradeVistor) clicked;
                if (!isRegisterValid(param, upgrade.getNormalAcc(), upgrade.getPassword(), upgrade.getRepeatPassword())) return;
                // The upgrade carries the saved uid and token of the visitor account being
                // upgraded.
                param.put("uid", getMgoUid());
                param.put("token", getMgoToken());
                param.put("interface", "5");
            } else if (clicked instanceof ChangePasswordFragment) {
                ChangePasswordFragment change = (ChangePasswordFragment) clicked;
                param.put("account", change.getNormalAcc());
                param.put("oldPassword", change.getOldPassword());
                param.put("newPassword", change.getNewPassword());
                param.put("repeatNewPassword", change.getRepeatNewPassword());
                dataFormat.setValidParam(param);
                // Checks the new password and its repeat through the two-argument isFormatValid.
                if (!dataFormat.isFormatValid(change.getNewPassword(), change.getRepeatNewPassword())) return;
                param.put("interface", "8");
            } else {
                // A view on any other screen sends nothing.
                return;
            }
        } catch (JSONException e) {
            // A JSON error during validation drops the click.
            Log.d("DEBUG_MSG", "validParam : " + e.toString());
            return;
        }
        // The clicked screen becomes the current fragment, so AsyncNetworking and isSuccess work
        // with this screen.
        setFragment(clicked);
        // Statistic fields are added last, so they overwrite any field of the same name.
        param.putAll(getStatistic().getToServer());
        sendToAsync(param);
    }

    private boolean isRegisterValid(HashMap<String, String> param, String account, String password, String repeatPassword) throws JSONException {
        param.put("account", account);
        param.put("password", password);
        dataFormat.setValidParam(new HashMap<String, String>(param));
        // && stops at a password mismatch, so the format check runs only for matching passwords.
        return dataFormat.isPasswordEqualRepeatPassword(password, repeatPassword) && dataFormat.isFormatValid();
    }

    /**
     * This device's visitor id, made once (MgoConfig.vistorIdLength characters) and kept.
     */
    private String getVistorId() {
        String vistorId = getSaveData("vistorId");
        if (vistorId == null) {
            // Two UUIDs give 64 hex characters once the dashes are removed, so vistorIdLength may
            // be at most 64.
            vistorId = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, MgoConfig.vistorIdLength);
            setSaveInClient("vistorId", vistorId);
        }
        return vistorId;
    }

    /**
     * Handles the reply of a login, register, visitor, upgrade, Facebook or Google request: on
     * success the login is saved and the player goes back to the game; otherwise the message shows.
     */
    public void isSuccess(JSONObject jsonObj) throws JSONException {
        // The branch follows the interface of the last request sent.
        String requestInterface = lastParam.get("interface");
        String status = jsonObj.getString("status");
        String loginFrom = "";
        // Register and visitor replies go to their screen's own handler; other replies that are
        // not status "1" show status and message as a toast.
        if ("3".equals(requestInterface)) {
            ((RegisterNormalAcc) getFragment()).isSuccess(jsonObj);
        } else if ("4".equals(requestInterface)) {
            ((RegisterVistorAcc) getFragment()).isSuccess(jsonObj);
            loginFrom = "vistor";
        } else if (!"1".equals(status)) {
            showMessageToScreen(status, jsonObj.getString("msg"));
        }
        // loginFrom ends as "vistor" for 4, "google" for 15 and "" otherwise.
        if ("15".equals(requestInterface)) loginFrom = "google";

        // Success is status "0" for visitor registration (interface 4) and "1" for every other
        // interface. Example: interface 4 with "0" saves and redirects, while interface 1 with "0"
        // only shows the message.
        if (status.equals("4".equals(requestInterface) ? "0" : "1")) {
            setSaveInClient(jsonObj);
            setLoginFrom(loginFrom);
            if ("14".equals(requestInterface)) getMGOFacebook().setLoginFrom();
            // After a successful login the ad id in the statistics is cleared, then the player
            // returns to the game.
            getStatistic().clearAdid();
            getRedirect().redirectToLibraryGameActivity(true);
        }
    }

    public void verifyTokenFromServer(String status, String msg) throws ClassNotFoundException {
        getLayout().addRequestDialog(status, msg);
    }

    /**
     * Asks the server for the game settings.
     */
    public void isSettingEnable(HashMap<String, String> params) {
        // Adds to the caller's map, which becomes lastParam.
        params.put("interface", "7");
        sendToAsync(params);
    }

    public void getAcc(HashMap<String, String> params) {
        params.put("interface", "2");
        sendToAsync(params);
    }

    public void authFBLogin() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("interface", "14");
        params.put("fbId", getMGOFacebook().getFBid());
        params.put("accessToken", getMGOFacebook().getFBAccessToken());
        sendToAsync(params);
    }

    public void getFriendList(String fbId, String[] ids, String type, String token, AsyncNetworking.CallBack callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("interface", "16");
        params.put("fbId", fbId);
        // Example: ids {"1", "2"} are sent as "1,2".
        params.put("ids", TextUtils.join(",", ids));
        params.put("type", type);
        params.put("token", token);
        // The reply goes to the given callback rather than to the default handling.
        sendToAsync(params, MgoConfig.apiUrl, callBack);
    }

    public void conversion(String uid, Map<String, String> data, AsyncNetworking.CallBack callBack) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        // The map is sent as one JSON text field.
        params.put("data", Json.json_encode_obj(data));
        sendToAsync(params, getMgoConfig().getConversionUrl(), callBack);
    }

    /**
     * Sends a request of the current screen. The batch flag lets a resent receipt (interface 9)
     * move Recharge's batch on once it is cleared.
     */
    public void sendToAsync(HashMap<String, String> params) {
        // Later changes by the caller to this map would also change a resend.
        lastParam = params;
        lastUrl = MgoConfig.apiUrl;
        // Uses the context and fragment current at the time of the call.
        new AsyncNetworking(getContext(), getFragment(), params, this, getLayout(), true).execute();
    }

    private void sendToAsync(HashMap<String, String> params, String url, AsyncNetworking.CallBack callBack) {
        lastParam = params;
        lastUrl = url;
        new AsyncNetworking(getContext(), getFragment(), params, this, getLayout(), url, callBack).execute();
    }

    /**
     * Sends the last request again (the reconnect box).
     */
    public void sendToAsync() {
        // Always goes to apiUrl with the default handling, whatever url the last request used.
        sendToAsync(lastParam);
    }

    public void sendToAsync(AsyncNetworking.CallBack callBack) {
        // Keeps the last url and hands the reply to the given callback.
        sendToAsync(lastParam, lastUrl, callBack);
    }

    /*
     * billing
     */
    public void filterTransaction(String signature, String productId, String action, int status) {
        // Only "remove" actions whose status MgoConfig.isRemovedFailReceipt accepts prune
        // anything; any other call returns without touching the saved receipts.
        if (!"remove".equals(action) || !MgoConfig.isRemovedFailReceipt(status)) {
            return;
        }
        ArrayList<Map<String, Object>> receipts = Json.decodeArrayObject(getSaveData("receipt"));
        for (Iterator<Map<String, Object>> it = receipts.iterator(); it.hasNext(); ) {
            Map<String, Object> receipt = it.next();
            // Drops each saved receipt with the same productId or the same signature; a null
            // signature matches by productId only.
            if (productId.equals(receipt.get("productId")) || (signature != null && signature.equals(receipt.get("signature")))) {
                it.remove();
            }
        }
        // The list is written back even when nothing was removed.
        setSaveInClient("receipt", Json.encodeArrayJSONObject(receipts));
    }

    public void finishTransaction() {
        GoogleBillingPayment payment = getGoogleBillingPayment();
        // Hands the game status, the purchase and this SDK to the plug-in to deliver the item.
        payment.getGoogleBillingPlugin().buyItem(payment.getGameStatus(), "", "Mgo", payment.getPurchase(), this);
    }
}
