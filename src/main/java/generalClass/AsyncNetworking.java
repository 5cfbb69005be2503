/*
 * Runs one form-encoded HTTP POST off the UI thread and routes the JSON reply to SDK, billing,
 * fragment or callback handlers chosen by the request's "interface" value. The constructors store
 * the request map, SDK, layout and optional URL, dialog flag, batch flag and callback.
 * onPreExecute shows a non-cancelable progress dialog, and doInBackground sends mData to apiUrl
 * and returns the body. onPostExecute closes the dialog, then shows a reconnect box on an empty
 * reply or parses the reply in switchToFragment. The same "interface" value also picks the dialog
 * text and whether billing is told of network errors.
 */
package generalClass;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import backprocess.Recharge;

import com.syvinia.loginsdk.register.LoginWithUpgradeVistor;
import com.syvinia.loginsdk.register.RegisterNormalAcc;
import com.syvinia.preferences.ChangePasswordFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNetworking extends AsyncTask<String, String, String> {
    private Context context = null;
    private Fragment fragment = null;
    /**
     * Request fields; each entry becomes one POST parameter, and its "interface" entry selects
     * both the dialog text and how the reply is handled.
     */
    private HashMap<String, String> mData = null;

    private GameSDK gameSDK = null;
    private Layout layout = null;
    /**
     * Defaults to the shared MgoConfig endpoint; only the two URL-taking constructors and
     * setApiUrl replace it.
     */
    private String apiUrl = MgoConfig.apiUrl;
    /**
     * Passed unchanged to Recharge.clearTransaction after an interface 9 reply; only the Boolean
     * batch constructor sets it.
     */
    private Boolean batchProcess = false;
    /**
     * When false, no progress dialog is shown and a failed request shows no reconnect box either.
     */
    private Boolean isDialog = true;

    private CallBack callBack = null;

    private ProgressDialog dialog;
    private Boolean dialogCancelable;

    private String dialogContent;

    /**
     * Uses the shared GameSDK instance and its layout; the other constructors take these
     * explicitly, and each builds the dialog from the given context.
     */
    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = GameSDK.getInstance();
        this.layout = this.gameSDK.getLayout();
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = g.getLayout();
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g, Layout l) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = l;
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g, Layout l, CallBack callBack) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = l;
        this.callBack = callBack;
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g, Layout l, Boolean batchProcess) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = l;
        this.batchProcess = batchProcess;
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g, Layout l, String apiUrl, CallBack callBack) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = l;
        this.apiUrl = apiUrl;
        this.callBack = callBack;
        this.dialog = new ProgressDialog(this.context);
    }

    public AsyncNetworking(Context c, Fragment f, HashMap<String, String> d, GameSDK g, Layout l, String apiUrl, Boolean isDialog, CallBack callBack) {
        this.context = c;
        this.fragment = f;
        this.mData = d;
        this.gameSDK = g;
        this.layout = l;
        this.apiUrl = apiUrl;
        this.isDialog = isDialog;
        this.callBack = callBack;
        this.dialog = new ProgressDialog(this.context);
    }

    public void setContext(Context c) {
        this.context = c;
    }

    public Context getContext() {
        return this.context;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    /**
     * Returns "-1" when no interface is sent, which routes the reply to the callback. Callers run
     * Integer.parseInt on the value, so a non-numeric value throws NumberFormatException both in
     * dialog setup and in reply handling.
     */
    public String getInterface() {
        String postInterface = this.mData.get("interface");

        if (postInterface == null) {
            postInterface = "-1";
        }

        return postInterface;
    }

    public GameSDK getGameSDK() {
        return this.gameSDK;
    }

    /**
     * Both branches make the dialog non-cancelable; only interface 9 gets the transaction message,
     * and every other value gets the generic one.
     */
    public void setDialogWithInterface() {
        switch(Integer.parseInt(this.getInterface())) {
            case 9:
                this.setDialogCancelable(false);
                this.setDialogContent(this.getGameSDK().getMessage("transactionInProgress"));

                break;

            default:
                this.setDialogCancelable(false);
                this.setDialogContent(this.getGameSDK().getMessage("inProgress"));

                break;
        }
    }

    public void setDialogCancelable(Boolean flag) {
        this.dialogCancelable = flag;
    }

    public Boolean getDialogCancelable() {
        return this.dialogCancelable;
    }

    public void setDialogContent(String c) {
        this.dialogContent = c;
    }

    public String getDialogContent() {
        return this.dialogContent;
    }

    @Override
    protected void onPreExecute () {
        // setDialogWithInterface must run first, because dialogCancelable stays null until it does
        // and unboxing null in setCancelable would throw.
        if (this.isDialog) {
            this.setDialogWithInterface();
            this.dialog.setCancelable(this.getDialogCancelable());
            this.dialog.setMessage(this.getDialogContent());
            this.dialog.show();
        }
    }

    protected void onProgressUpdate (Integer... values) {
    }

    @Override
    protected String doInBackground(String... params) {
        // The empty string doubles as the failure marker: a non-200 status or any exception leaves
        // it empty, and onPostExecute then shows the reconnect box.
        String result = "";
        
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.getApiUrl());
        HttpResponse response;

        try {
            ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            // Parameters follow HashMap iteration order; the params passed to execute are ignored.
            for(String key : this.mData.keySet()){
                nameValuePair.add(new BasicNameValuePair(key, this.mData.get(key))); 
            }
            
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

            // set timeout
            int timeout = MgoConfig.timeout;

            // The same value bounds both connecting and waiting for socket data; a timeout lands
            // in the general catch below.
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(httpPost.getParams(), timeout);

            response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();

            if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                byte[] data = EntityUtils.toByteArray(response.getEntity());
                result = new String(data, "UTF-8");
            }
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(Exception e) {
            Log.d("DEBUG_MSG", "network error " + e.toString());
        }
        
        return result;
    }

    private void renderReConnectBox(){
        if (this.isDialog) {
            // For a purchase record request, billing is told of the error before the box is drawn.
            if (Integer.parseInt(this.getInterface()) == 9) {
                this.getGameSDK().getGoogleBillingPayment().sendNetworkErrorToUnity();
            }

            // With a callback set, the callback is handed to the layout together with the SDK.
            if (this.callBack != null) {
                this.layout.renderReConnectBox(this.getGameSDK(), this.callBack);
            } else {
                this.layout.renderReConnectBox(this.getGameSDK());
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs before either branch, so the dialog closes whether the reply succeeded or not.
        this.dismissDialog();
        
        // The null check covers a null passed in directly, since doInBackground itself returns an
        // empty string on failure.
        if(result == null || result.equals("")) {
            this.renderReConnectBox();
        } else {
            try {
                this.gameSDK.debug("DEBUG_MSG", "result : " + result.toString());
                this.switchToFragment(result);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the reply once and dispatches it by interface value. A missing key makes getString or
     * getJSONArray throw a JSONException up to onPostExecute, and values with no case, such as 12
     * or 13, are ignored.
     */
    public void switchToFragment(String result) throws JSONException {
        JSONObject jsonObj = decodeJson(result);

        switch(Integer.parseInt(this.getInterface())) {
            case 1:
                this.getGameSDK().isSuccess(jsonObj);
                break;

            case 2:
                // The class is matched by simple name; any fragment that is not RegisterNormalAcc
                // is cast to LoginWithUpgradeVistor, so a fragment of another type throws
                // ClassCastException.
                if(fragment.getClass().getSimpleName().equals("RegisterNormalAcc")) {
                    RegisterNormalAcc registerNormalAcc = (RegisterNormalAcc) fragment;
                    registerNormalAcc.setAcc(jsonObj.getString("id"));
                } else {
                    LoginWithUpgradeVistor normalUser = (LoginWithUpgradeVistor) fragment;
                    normalUser.setAcc(jsonObj.getString("id"));
                }
                break;

            case 3:
                this.getGameSDK().isSuccess(jsonObj);
                break;

            case 4:
                this.getGameSDK().isSuccess(jsonObj);
                break;

            case 5:
                this.getGameSDK().isSuccess(jsonObj);
                break;

            case 6:
                String status;
                String message;

                try {
                    status = jsonObj.getString("status");
                    message = jsonObj.getString("msg");

                    this.getGameSDK().verifyTokenFromServer(status, message);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                break;

            case 7:
                // settings arrives as a string holding JSON, and its appInstallUrl is again a
                // string holding JSON, so each level is parsed separately.
                JSONObject settings = decodeJson(jsonObj.getString("settings"));
                JSONObject appInstallUrl = decodeJson(settings.getString("appInstallUrl"));
                this.getGameSDK().getStatistic().setAppInstallUrl(appInstallUrl);
                this.getGameSDK().getMgoConfig().setSettings(settings);
                
                // Runs after setSettings, so it renders the settings just stored.
                this.getGameSDK().getMgoConfig().renderSetting();
                break;

            case 8:
                // Interface 8 requires the fragment to be a ChangePasswordFragment.
                ChangePasswordFragment changePassword = (ChangePasswordFragment) fragment;
                changePassword.isSuccess(jsonObj);
                break;

            case 9:
                this.getGameSDK().getGoogleBillingPayment().isAddedRecord(jsonObj);
                (new Recharge()).clearTransaction(mData.get("signature"), this.batchProcess);
                break;

            case 10:
                this.getGameSDK().getGoogleBillingPayment().isUpdateSuccess(jsonObj);
                break;

            case 11:
                this.getGameSDK().getGoogleBillingPayment().consumeProduct(jsonObj);
                break;

            case 14:
                this.getGameSDK().isSuccess(jsonObj);
                break;

            case 15:
                this.getGameSDK().isSuccess(jsonObj);
                break;
                
            case -1:
                // Interface -1, which is also the value when no interface is sent, needs a
                // non-null callBack and a "data" field holding a JSON array; interface 16 below
                // has the same needs.
                this.callBack.next(jsonObj.getString("status"), jsonObj.getString("msg"), jsonObj.getJSONArray("data"));
                break;

            case 16:
                this.callBack.next(jsonObj.getString("status"), jsonObj.getString("msg"), jsonObj.getJSONArray("data"));
                break;

            default:
                break;
        }
    }

    /**
     * Swallows any exception from dismiss, such as the IllegalArgumentException Android raises
     * when the dialog's window is no longer attached. The finally block nulls the field, so later
     * calls do nothing.
     */
    public void dismissDialog() {
        try {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        } finally {
            this.dialog = null;
        }
    }

    /**
     * Throws JSONException when the text is not a JSON object; used for the reply and for the
     * nested settings strings.
     */
    public JSONObject decodeJson(String result) throws JSONException {
        return new JSONObject(result);        
    }

    /**
     * Only the three-argument next is called in this class, for interfaces -1 and 16; the layout
     * also receives the callback for the reconnect box.
     */
    public interface CallBack {
        void next(String status, String message, JSONArray data);
        void next(JSONObject json);
    }

}
