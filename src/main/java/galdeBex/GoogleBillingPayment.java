/*
 * Drives one Google Play in-app purchase from start to settlement and reports the outcome to the
 * game through GoogleBillingPlugin. setPayment may route through the visitor confirmation in
 * Redirect, then pay sets up an IabHelper and queries inventory with QueryFinishedListener.
 * startPurchase launches the purchase flow on the helper that pay created. The purchase listener
 * consumes a successful purchase, the consume listener stores the result and purchase, and
 * isGoogleProductConsumeSuccess turns that result into a status string before asking Transaction
 * to finish the order. The helper, product, transaction number and last IabResult live in fields
 * shared across these asynchronous callbacks, so the calls must follow this order.
 */
package galdeBex;

import SDKList.GoogleProduct;
import SDKList.Promo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.syvinia.api.Api;

import generalClass.Encrypt;
import generalClass.GameSDK;
import generalClass.MResource;
import generalClass.MgoConfig;
import generalClass.Redirect;
import generalClass.Transaction;

import googlePlayBilling.IabHelper;
import googlePlayBilling.IabResult;
import googlePlayBilling.Inventory;
import googlePlayBilling.Purchase;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import valtavia.GoogleBillingPlugin;

public class GoogleBillingPayment {
    private ArrayList<String> skuList;
    private String base64EncodedPublicKey;
    private GoogleProduct googleProduct;
    private LinkedList<GoogleProduct> googleProductLinkedList=new LinkedList<>();
    private Purchase purchase;
    private IabHelper mHelper;
    private String transactionNumber ;
    private String platformOrderId;
    private String purchaseStatus;
    private IabResult iabResult;
    private GoogleBillingPlugin plugin;
    /**
     * Query listener kept for the object's lifetime; setQueryFinishedListener gives it a
     * back-reference to this payment before each inventory query.
     */
    QueryFinishedListener mQueryFinishedListener=new QueryFinishedListener();
    private GameSDK gameSDK;
    private String orderId;
    private String purchaseTime;
    private int gameStatus;
    /**
     * A single Encrypt instance is reused by setTimeStamp, getTradeNo and encryptXXTEA rather than
     * created per call.
     */
    private Encrypt encrypt=new Encrypt();

    /**
     * Index 0 tags failure callbacks and index 1 tags outcome callbacks; see buyItemFailCallback
     * and buyItemSuccessCallback.
     */
    private final String[] paymentType={"GooglePayment","Mgo"};
    private LinkedList<Promo> promosCode=new LinkedList<>();
    /*
     * public blocks are here:*/
    public void setGameSDK(GameSDK gameSDK){
        this.gameSDK = gameSDK;
    }
    /**
     * Falls back to the GameSDK singleton when none was injected, but pay's setup callback and
     * isGoogleProductConsumeSuccess call the gameSDK field directly, so setGameSDK must still be
     * called before paying.
     */
    public GameSDK getGameSDK(){
        return this.gameSDK == null ? GameSDK.getInstance() :this.gameSDK;
    }
    public void setPromosCode(LinkedList<Promo> promosCode){
        this.promosCode = promosCode;
    }
    public LinkedList<Promo> getPromosCode(){
        return promosCode;
    }
    public void setBase64EncodedPublicKey(String base64EncodedPublicKey){
        this.base64EncodedPublicKey=base64EncodedPublicKey;
    }
    public String getBase64EncodedPublicKey(){
        return this.base64EncodedPublicKey;
    }
    public void setGoogleProduct(GoogleProduct googleProduct){this.googleProduct=googleProduct;}
    public GoogleProduct getGoogleProduct(){return this.googleProduct;}
    /**
     * Requires a product to be set; a null product throws here, and this is reached from pay's
     * inventory query.
     */
    public ArrayList<String> getProductList(){return getGoogleProduct().getArrayListId();}
    public void setPurchase(Purchase purchase){
        this.purchase=purchase;
    }
    public Purchase getPurchase(){
        return this.purchase;
    }
    public void setIabResult(IabResult iabResult){
        this.iabResult=iabResult;
    }
    public IabResult getIabResult(){
        return this.iabResult;
    }
    public void setTimeStamp(String timeStamp){encrypt.setTimeStamp(timeStamp);}
    public void setPurchaseTime(String purchaseTime){this.purchaseTime = purchaseTime;}
    public String getPurchaseTime(){return this.purchaseTime;}
    public String getTransactionNumber(){return  this.transactionNumber;}
    public void setTransactionNumber(String transactionNumber){this.transactionNumber = transactionNumber;}
    public String getPlatformOrderId(){ return this.platformOrderId;}
    public void setPlatformOrderId(String platformOrderId){
        this.platformOrderId = platformOrderId;
    }
    public void setPurchaseStatus(String purchaseStatus){
        this.purchaseStatus=purchaseStatus;
    }
    public String getPurchaseStatus(){
        return this.purchaseStatus;
    }
    /**
     * Only the first id of the product is bought, e.g. ids [a, b] buy a.
     */
    public String getBuyProductId(){
        return getGoogleProduct().getId(0);
    }
    public void setQueryFinishedListener(){ mQueryFinishedListener.setGoogleBillingPayment(this);}
    public QueryFinishedListener getQueryFinishedListener(){ return mQueryFinishedListener;}
    public Context getContext(){return getGameSDK().getContext();}
    public Activity getActivity(){return getGameSDK().getActivity();}
    public void setGoogleBillingPlugin(GoogleBillingPlugin plugin){this.plugin=plugin;}
    public GoogleBillingPlugin getGoogleBillingPlugin(){return this.plugin;}
    public String getTradeNo(String keyId){return encrypt.getTradeNo(keyId, 20);}
    public String encryptXXTEA(String stringKey){return encrypt.encryptXXTEA(stringKey);}
    /**
     * No list is filled: this copies the SKU details for the product's first id from the queried
     * inventory onto the current product, which Transaction later reads for currency and micro
     * price.
     */
    public void setGoogleProductLinkedList(Inventory inventory){
        getGoogleProduct().setSkuDetails(inventory.getSkuDetails(getGoogleProduct().getId(0)));
    }
    public LinkedList<GoogleProduct> getGoogleProductLinkedList(){return  googleProductLinkedList;}
    public void setProductFromStringList() throws JSONException{
        GoogleProduct googleProduct=new GoogleProduct();
        String[] mySkuList = getContext().getResources().getStringArray(MResource.getIdByName(getContext(), "array", "googlePlayProduct"));
    }
    public LinkedList<GoogleProduct> getProductFromStringList() throws JSONException{
        return googleProductLinkedList;
    }
    public void setProductId(){}
    public ArrayList<String> getProductId(){ return skuList; }
    public void setIabHelper(IabHelper mHelper){
        this.mHelper = mHelper;
    }
    /**
     * When no helper is stored, a new one keyed with this object's public key is built on every
     * call and not kept, so repeated calls without setIabHelper return different helpers.
     */
    public IabHelper getIabHelper(){
        return this.mHelper == null ?
                new IabHelper(getContext() , getBase64EncodedPublicKey()):
                this.mHelper;
    }
    /**
     * Same fallback, but the new helper uses MgoConfig's key and the given context instead of this
     * object's key and the GameSDK context.
     */
    public IabHelper getIabHelper(Context context){
        return this.mHelper == null ?
                new IabHelper(context, MgoConfig.getBase64Key()) :
                this.mHelper;
    }
    /**
     * Products of type "purchase" go through Redirect.promptAlert, which makes visitors confirm
     * before pay runs and calls pay at once for other logins; any other type pays without
     * prompting.
     */
    public void setPayment()throws JSONException{
        if("purchase".equals(getGoogleProduct().getType())){
            GameSDK.getInstance().getRedirect().promptAlert("付款",new Redirect.Callback(){
                public void next(){
                    pay();
                }
            });
        }else{
            Log.d("DEBUG_MSG","jar set payment");
            pay();
        }

    }
    /**
     * mHelper is replaced on every call, so startPurchase and the listeners work on the helper
     * from the latest pay.
     */
    private void pay(){
        // Copied first because startPurchase later passes the transaction number as the purchase's
        // developer payload.
        setTransactionNumber(getGoogleProduct().getTransactionNumber());
        // Must run before the inventory query so the listener can call back into this payment.
        setQueryFinishedListener();
        mHelper = new IabHelper(getContext(), this.getBase64EncodedPublicKey());
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                gameSDK.debug("GoogleProductDebug", "onIabSetupFinished");
                // A failed setup is reported to the game with the helper's response code and no
                // query is made.
                if (!result.isSuccess()) {
                    buyItemFailCallback(result.getResponse(),result.getMessage());
                    return;
                }
                // Guards against mHelper having been set to null through setIabHelper before setup
                // finished.
                if (mHelper != null) {
                    Log.d("DEBUG_MSG","set Payment");
                    // Queries with SKU details for every id of the current product; the result
                    // arrives in QueryFinishedListener.
                    mHelper.queryInventoryAsync(true, getProductList(), getQueryFinishedListener());
                }
            }
        });
    }
    /**
     * Precondition: pay must have run so mHelper exists. The GameSDK timestamp is stored in the
     * Encrypt instance before the flow starts.
     */
    public void startPurchase(){
        String tradeNo = getGameSDK().getTimeStamp();
        setTimeStamp(tradeNo);
        // 10001 is this flow's request code and the transaction number is the developer payload;
        // the result is delivered to mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(getActivity(), getBuyProductId(), 10001, mPurchaseFinishedListener, getTransactionNumber());
    }
    boolean verifyDeveloperPayload(Purchase p){
        return true;
    }
    /**
     * Reports a network problem to the game through the outcome callback with code 1009.
     */
    public void sendNetworkErrorToUnity(){buyItemSuccessCallback(1009,"網路連線不穩");}
    /**
     * Parses the server reply and asks GameSDK to remove the transaction for productId with that
     * status; a missing field throws JSONException, which is swallowed, so no removal happens.
     */
    public void backProcessAddedRecord(JSONObject jsonObj,String productId){
        try {
            String s = jsonObj.getString("status");
            int status = Integer.parseInt(s);
            String msg = jsonObj.getString("msg");
            GameSDK.getInstance().filterTransaction(null,productId,"remove",status);
        }catch (JSONException e){ }
    }
    /**
     * Forwards the server's status and message to the game and shows them in a toast; a missing
     * field reports -100 instead. The status must parse as an integer, since NumberFormatException
     * is not caught here.
     */
    public void isAddedRecord(JSONObject jsonObj) {
        try {
            String s = jsonObj.getString("status");
            int status = Integer.parseInt(s);
            String msg = jsonObj.getString("msg");
            buyItemSuccessCallback(status,msg);
            Toast.makeText(getContext(), "狀態:" + status + "  訊息:  " + msg, Toast.LENGTH_LONG).show();

        } catch (JSONException e) {
            buyItemSuccessCallback(-100, "No Result Return");
        }
    }
    /**
     * Only displays status, message and uid; nothing is forwarded to the game, and a missing field
     * shows nothing.
     */
    public void isUpdateSuccess(JSONObject jsonObj){
        try{
            String s = jsonObj.getString("status");
            int status = Integer.parseInt(s);
            String msg = jsonObj.getString("msg");
            Toast.makeText(getContext(), "狀態:"+status+"  訊息:  "+msg+" MGO UID: "+jsonObj.getString("uid"), Toast.LENGTH_LONG).show();
        }catch (JSONException jsonexception){ }
    }
    public void setGameStatus(int status){this.gameStatus=status;}
    public int getGameStatus(){return this.gameStatus;}
    /**
     * The status is stored first, so it is already in place when GameSDK.finishTransaction is
     * called.
     */
    public void successChargeToGame(int status){
        setGameStatus(status);
        getGameSDK().finishTransaction();
    }

    /**
     * Status 1 re-runs isGoogleProductConsumeSuccess with the IabResult stored earlier, so callApi
     * must already have stored one; other statuses go to the game as outcome codes. JSON errors
     * are swallowed.
     */
    public void consumeProduct(JSONObject jsonObj) {
        try{
            String s = jsonObj.getString("status");
            int status = Integer.parseInt(s);
            String msg = jsonObj.getString("msg");
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            if(status==1)
                isGoogleProductConsumeSuccess();
            else
                buyItemSuccessCallback(status,msg);
        }catch (JSONException jsonexception){ }
    }

    /**
     * Dismisses the loading dialog, then sends the outcome to the plugin tagged with
     * paymentType[1] and the stored purchase; any exception, including one from a null plugin, is
     * only logged.
     */
    private void buyItemSuccessCallback(int status, String msg) {
        GameSDK.getInstance().getLayout().dismissLoadingDialog();
        try{
            getGoogleBillingPlugin().buyItem(status, msg, paymentType[1], getPurchase(),gameSDK);
        }catch (Exception e){Log.d("DEBUG_MSG","Batch Process");}
    }
    /**
     * Failure variant: tagged with paymentType[0] and sent without a purchase object.
     */
    private void buyItemFailCallback(int status, String msg){
        GameSDK.getInstance().getLayout().dismissLoadingDialog();
        try{
            getGoogleBillingPlugin().buyItem(status,msg,paymentType[0] ,gameSDK);
        }catch(Exception e){Log.d("DEBUG_MSG","Batch Process");}
    }
    public void buyItemRequestOrderFailCallback(int status, String msg){
        this.buyItemFailCallback(status, msg);
    }
    /**
     * Order of checks: a null helper stops silently, a billing failure is reported with the
     * helper's code, a payload check failure reports 2000, and only then is the purchase consumed
     * so it can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener=new IabHelper.OnIabPurchaseFinishedListener(){
        @Override
        public void onIabPurchaseFinished(IabResult result,Purchase purchase){
            Log.d("DEBUG_MSG", "in purchase listener");
            if (mHelper == null) {
                Log.d("DEBUG_MSG","mhelper null");
                return;
            }
            if (result.isFailure()) {
                Log.d("DEBUG_MSG", "result failure code: "+result.getResponse()+" msg: "+result.getMessage());
                buyItemFailCallback(result.getResponse(),result.getMessage());
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Log.d("DEBUG_MSG", "payload : 2000 msg: Authenticity verification failed");
                buyItemFailCallback(2000,"Authenticity verification failed.");
                return;
            }
            Log.d("DEBUG_MSG", "prepare consume");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };
    /**
     * Runs whether or not the consume succeeded; the toast shows in both cases and callApi leaves
     * the success decision to the stored result.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("DEBUG_MSG", "finish consume");
            Toast.makeText(getContext(), "成功購買物品", Toast.LENGTH_LONG).show();
            if (mHelper != null) {
                callApi(result,purchase);
            }
        }
    };
    /**
     * Stores the result before isGoogleProductConsumeSuccess reads it back; the stored purchase is
     * later handed to the plugin by buyItemSuccessCallback.
     */
    void callApi(IabResult iabResult,Purchase purchase){
        setIabResult(iabResult);
        setPurchase(purchase);
        isGoogleProductConsumeSuccess();
    }
    void complain(String message){ alert("Error: " + message); }
    void alert(String message){
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
    /**
     * Derives purchaseStatus from the stored IabResult: success gives "1"; a failure with response
     * 7 gives "-7", and one with -1005 stays "-1005", so a failure never yields a positive status.
     */
    public void isGoogleProductConsumeSuccess(){
        IabResult iabResult=getIabResult();
        if(iabResult.isSuccess()){
            gameSDK.debug("GooglePayment","Consumption successful. Provisioning.");
            setPurchaseStatus("1");
        }else{
            Toast.makeText(getContext(), "不能成功購買物品 ,Error code : "+iabResult, Toast.LENGTH_LONG).show();
            // positive response codes are stored negated
            if(iabResult.getResponse()>0)
                setPurchaseStatus("-"+String.valueOf(iabResult.getResponse()));
            else
                setPurchaseStatus(String.valueOf(iabResult.getResponse()));
        }

        // The finish call is made for both outcomes with the platform order id and transaction
        // number; only in test mode does Transaction invoke this callback, where onResponse
        // dismisses the loading dialog.
        Transaction transaction=new Transaction();
        transaction.callApi(GameSDK.getInstance().getContext(), "finish",
                getPlatformOrderId(), getTransactionNumber(), new Api.CallBack() {
                    @Override
                    public void onSuccess(String status, String message, String data) {
                        System.out.println("Success make payment ");
                    }
                    @Override
                    public void onFail(String status, String message) {
                        System.out.println( "onFail in rest api, status :" + status + " message : " + message);
                    }
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        GameSDK.getInstance().getLayout().dismissLoadingDialog();
                    }
                });
        gameSDK.debug("GooglePayment","End consumption flow.");
    }



}
