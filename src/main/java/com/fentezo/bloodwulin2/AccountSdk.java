/*
 * Static bridge between the native game code and the Java SDKs. It takes lifecycle, login and
 * payment calls, runs account and billing work through a shared UnityGame on the UI thread, and
 * posts login and logout results back to native code on the GL thread. setCurrentActivity has to
 * run first, because it stores the activity that later calls hand to UnityGame and the tracking
 * SDKs. A purchase goes from sdkFacai to buyItem to setUnityGame, which starts Google billing with
 * a googleBillingPlugin to receive the results. Login results come back through plugin.onResult to
 * onLoginCallback.
 */
package com.fentezo.bloodwulin2;

import SDKList.GoogleProduct;
import SDKList.Promo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import backprocess.BatchProcess;
import backprocess.Recharge;

import com.facebook.appevents.AppEventsLogger;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import generalClass.Encrypt;
import generalClass.GameInfo;
import generalClass.GameSDK;
import generalClass.MgoConfig;

import googlePlayBilling.Inventory;
import googlePlayBilling.Purchase;
import googlePlayBilling.SkuDetails;

import galdeBex.GoogleBillingPayment;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import statistic.Appsflyer;

import valtavia.GoogleBillingPlugin;
import valtavia.IPlugin;

public class AccountSdk {
    private static final String TAG = "GameAccoundSdk";
    /**
     * Set by setCurrentActivity and null until then; nearly every later call passes it on as the
     * context or activity.
     */
    private static AppActivity _gameActivity = null;
    /**
     * Role and server ids recorded by sdkFacai and copied into GameInfo by setUnityGame; both stay
     * 0 until the first payment call.
     */
    private static int _roleId = 0;
    private static int _serverId = 0;
    /**
     * setUnityGame replaces this instance, so getProductList and onActivityResult always work on
     * the most recently built one.
     */
    private static UnityGame unityGame = new UnityGame();
    private static GameSDK gameSDK = GameSDK.getInstance();
    /**
     * One payment object is shared by every UnityGame built here, so its IAB helper outlives each
     * replacement until onDestroy disposes of it.
     */
    private static GoogleBillingPayment googleBillingPayment = new GoogleBillingPayment();
    private static GameInfo gameInfo = new GameInfo();

    public static void setCurrentActivity(AppActivity gAct) {
        Log.d(TAG, "setCurrentActivity calling...");
        _gameActivity = gAct;
        unityGame.setContext( _gameActivity );
        //for appsflyer
        Appsflyer.getInstance().conversion(_gameActivity);
        Appsflyer.getInstance().startTracking(_gameActivity);
        // Each SDK entry point passes a new plugin, so every callback goes to the same static
        // login handler.
        unityGame.getSetting(new plugin());

        unityGame.startStatistic( _gameActivity.getIntent(), "onCreate", new plugin() );
        unityGame.initFBSDK();
        GameSDK.getInstance().setContext(_gameActivity);
    }
    public static void onDestroy() {
        // Disposes of the helper before clearing it so the billing connection is released; the
        // null check covers a destroy that happens before billing ever started.
        if ( googleBillingPayment.getIabHelper() != null ) googleBillingPayment.getIabHelper().dispose();
        googleBillingPayment.setIabHelper( null );
    }
    public static void onResume(){
        // Relies on _gameActivity already being set by setCurrentActivity.
        AppEventsLogger.activateApp(_gameActivity);
        Recharge.getInstance().restartTransaction(_gameActivity);
    }
    public static void onStop(){
    }
    public static void onPause(){
    }
    public static void onNewIntent(Intent intent){
        Log.d( "DEBUG_MSG", "onNewIntent" );
        unityGame.startStatistic( intent, "onNewIntent", new plugin() );
    }


    public static void sdkInit(){
        Log.d(TAG, "sdkInit calling...");
    }
    public static void sdkAutoLogin(){
        Log.d(TAG, "sdkAutoLogin calling...");
        // Runs on the UI thread and sets the context again on whichever unityGame is current
        // before login starts; sdkLogin does exactly the same.
        AppActivity.m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                unityGame.setContext( _gameActivity );
                unityGame.start( new plugin() );
            }
        });
    }
    public static void sdkLogin(){
        Log.d(TAG, "SdkLogin calling...");
        AppActivity.m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                unityGame.setContext( _gameActivity );
                unityGame.start( new plugin() );
            }
        });
    }
    public static String sdkGetUDID(){
        Log.d(TAG, "sdkGetUDID calling...");
        return DeviceInfo.getDeviceId();
    }
    public static void sdkLogout(){
        Log.d(TAG, "sdkLogout calling...");
        AppActivity.m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }
    public static void sdkShowToolBar(boolean bShow){
        Log.d(TAG, "sdkShowToolBar calling...");
        AppActivity.m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }
    /**
     * Stores the role and server ids for setUnityGame, then reads the product id and game points
     * from callbackInfo JSON; for example {"productId":"p1","gamepoint":60} buys p1 with 60 points
     * under customOrderId.
     */
    public static void sdkFacai(final int iServerId,final int iRoleId,final String charName,final int charLvl, final String szNotifyUrl, final int iItemId, final float fItemPrice,
                                final String callbackInfo, final String customOrderId,final String itemName,final String itemDesc ){
        Log.d(TAG, "sdkFacai calling...");

        _roleId = iRoleId;
        _serverId = iServerId;

        AppActivity.m_Context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Fallbacks used when parsing fails: if productId parses but gamepoint does not,
                // the parsed id is kept and the points stay 0.
                String produceId = "test_unmanaged_product11";
                int gamepoint = 0;
                try {
                    JSONObject obj = new JSONObject(callbackInfo);
                    produceId = obj.getString("productId");
                    gamepoint = obj.getInt("gamepoint");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                buyItem( produceId, gamepoint,customOrderId );
            }
        });
    }

    // 延伸函式
    public static void sdkExtend(int type, String data) {
        // Type 13 switches accounts through changeAcc, type 14 shows the exit dialog, and any
        // other type does nothing.
        if (type == 13)
        {
            AppActivity.m_Context.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    unityGame.setContext( _gameActivity );
                    unityGame.changeAcc( new plugin() );
                }
            });
        }
        else if( type == 14 )
        {
            AppActivity.m_Context.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AppActivity.exitGameDialog();
                }
            });
        }
    }

    public static void onKeyDown(){
    }
    static void onLoginCallback(final String openuid, final String token, final String account, final String mobile ) {
        // Native callbacks are posted to the GL thread, where the game's native code runs, instead
        // of being called from the UI thread that produced the result.
        AppActivity.m_Context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "callback login notification to C++");
                nativeOnAccountSDKLogin(openuid, token, account, mobile);
            }
        });
    }
    static void onLogoutCallback() {
        AppActivity.m_Context.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A Throwable from the native logout is logged rather than allowed to escape on
                // the GL thread; the login callback has no such guard.
                try {
                    Log.d(TAG, "callback logout notification to C++");
                    nativeOnAccountSDKLogout();
                }  catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }
    /**
     * Builds a new GameInfo from the stored ids (this local shadows the static field) and a new
     * UnityGame wired to the shared payment object, the activity and the Base64 public key. The
     * product's type decides what startGoogleBilling does, and googleBillingPlugin receives the
     * result.
     */
    public static void setUnityGame(GoogleProduct googleProduct ){
        GameInfo gameInfo = new GameInfo();
        gameInfo.setRoleId( String.valueOf( _roleId ) );
        gameInfo.setServerId( String.valueOf( _serverId) );

        unityGame = new UnityGame();
        unityGame.setGoogleBillingPayment( googleBillingPayment );
        unityGame.setContext( _gameActivity );
        unityGame.setActivity( _gameActivity );
        unityGame.setBase64EncodedPublicKey( MgoConfig.getBase64Key() );
        unityGame.setGoogleProduct( googleProduct );
        unityGame.setGameInfo( gameInfo );
        unityGame.startGoogleBilling(new googleBillingPlugin());
        Log.d("DEBUG_MSG","Set unity game ");
    }
    /**
     * Requests the local price of the fixed test product; getInventory then reads the price back
     * for that same sku.
     */
    public static void getIapPricePlugin(){
        GoogleProduct googleProduct = new GoogleProduct();
        googleProduct.setId( new String[] {"test_unmanaged_product11"} );
        googleProduct.setType( "getLocalPrice" );
        setUnityGame(googleProduct);
    }
    public static void buyItem(String produceId,int gamepoint ,String customOrderId){
        // Wraps the single product id, its game points and the caller's order id as a "purchase"
        // request.
        GoogleProduct googleProduct = new GoogleProduct();
        googleProduct.setId( new String[]{produceId} );
        googleProduct.setGamepoint( gamepoint );
        googleProduct.setTransactionNumber( customOrderId );
        googleProduct.setType( "purchase" );

        Log.d("DEBUG_MSG","buy item");
        setUnityGame(googleProduct);
    }
    /**
     * Queues one batch step per promo code held by the GameSDK payment object. Each step builds a
     * "promo" product with 0 points, that code's id and product type, and a trade number from
     * Encrypt.getTradeNo, then starts billing through setUnityGame.
     */
    public static  void startPromo(){
        final LinkedList<Promo> promosCodes = gameSDK.getGoogleBillingPayment().getPromosCode();
        final BatchProcess batchProcess = BatchProcess.getInstance();

        for ( int i = 0; i < promosCodes.size(); i++ ) {
            // A final copy of the loop index so the anonymous callback can capture it.
            final int j = i;
            batchProcess.addProcess( new BatchProcess.CallBack() {
                @Override
                public void execute() {
                    GoogleProduct googleProduct = new GoogleProduct();
                    googleProduct.setId(new String[]{promosCodes.get(j).getId()});
                    googleProduct.setGamepoint(0);
                    googleProduct.setTransactionNumber(new Encrypt().getTradeNo("STCGP", 20));
                    googleProduct.setType("promo");
                    googleProduct.setProductType(promosCodes.get(j).getType());
                    AccountSdk.setUnityGame(googleProduct);
                }

                @Override
                public void finish() {
                    Log.d("DEBUG_MSG","finish in promo");
                    try {
                        // Calls the batch again when a step finishes so it moves to the next
                        // queued step; any exception thrown here is swallowed.
                        batchProcess.execute();
                    } catch ( Exception e ) {
                    }
                }

            } );

        }
        // Starts the batch only after every promo code has been queued.
        batchProcess.execute();

    }
    public static void getProductList(){
        unityGame.startGoogleBilling( new googleBillingPlugin() );
    }
    public static void onReq( BaseReq req ) {
        Log.d( "DEBUG_MSG", req.toString() );

    }
    public static void onResp( BaseResp resp ) {
        Log.d( "DEBUG_MSG", "GameActivity : " + resp.toString() );
    }
    protected static boolean onActivityResult(int requestCode, int resultCode, Intent data){
        // Facebook gets the first chance at the result, then the IAB helper; true tells the
        // activity that the result was consumed.
        Log.d( "DEBUG_MSG" , "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        //if facebook result
        if ( unityGame.onFacebookActivityResult( requestCode, resultCode, data, _gameActivity ) ) {
            Log.i( "DEBUG_MSG","Handle by fb");
            return true;
        }else if ( unityGame.getGoogleBillingPayment().getIabHelper().handleActivityResult( requestCode, resultCode, data ) ){
            Log.i( "DEBUG_MSG" , "onActivityResult handled by IABUtil.");
            return true;
        }else
            return false;
    }

    /**
     * Login callback passed to UnityGame. The variant with ids forwards mgoUid as the native
     * openuid along with the token and empty account and mobile strings; the back button and
     * settings variants only log.
     */
    public static class plugin implements IPlugin {
        public plugin() {
        }
        @Override
        public void onResult( String mgoUid, String openuid, String mobile,String token ,Context context ) {
            // mgoUid 等同原有openuid
            Log.d("DEBUG_MSG","MgoUid:"+mgoUid );
            onLoginCallback( mgoUid, token , "" , "" );
        }

        @Override
        public void onResult() {
            //點擊back button會執行的動作
            Log.d("DEBUG_MSG","onBackPressed in OnResult");
        }

        @Override
        public void onSetting(String inputCMD){
            Log.d("DEBUG_MSG","onSetting");
        }
    }
    /*
        for google billing
    */
    public static class googleBillingPlugin implements GoogleBillingPlugin {
        @Override
        public void getInventory( Inventory inventory ) {
            // Reads the same fixed test sku that getIapPricePlugin asked about, so the price
            // logged here is for that request.
            SkuDetails skuDetails =  inventory.getSkuDetails( "test_unmanaged_product11" );
            Log.d( "GP_getPrice", "local price : " + skuDetails.getPrice());
        }

        @Override
        public String buyItem( int status, String message, String platform, GameSDK gameSDK ) {
            Log.d( "ReturnBuyItem", "status: " + status + "message : " + message + " platform : " + platform );
            return null;

        }
        @Override
        public String buyItem( int status, String message, String platform, Purchase purchase, GameSDK gameSDK ) {

            Log.d( "GPProductList", "status: " + status + "message : " + message + " platform : " + platform );
            Log.d( "GProductList", "ProductId : " + gameSDK.getProductId());
            Log.d( "GPProductList", "gamepoint" + gameSDK.getGamepoint());
            // Only results from the "Mgo" platform reach the status switch; every path returns
            // null.
            if ( platform.equals( "Mgo" ) ) {
                switch ( status ) {
                    default:
                        break;
                }
            }
            return null;
        }
    }
    /**
     * JNI entry points into the native game library, called only from the GL-thread runnables
     * above.
     */
    private native static void nativeOnAccountSDKLogin(String openuid,String token,String account,String mobile);
    private native static void nativeOnAccountSDKLogout();
}
