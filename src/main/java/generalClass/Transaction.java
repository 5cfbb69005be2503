/*
 * Sends transaction requests for the SDK: getTransNo posts the request built by SdkApi straight to
 * the API. finish either posts the finish request in test mode or saves it through Recharge,
 * reports the purchase to the tracker and queues it in GameSDK. GoogleBillingPayment calls it with
 * "finish" once consumption ends.
 */
package generalClass;

import SDKList.GoogleProduct;

import android.content.Context;

import backprocess.Recharge;

import com.syvinia.api.Api;
import com.syvinia.api.SdkApi;

import java.util.HashMap;

import statistic.Appsflyer;

/**
 * this class is handling startTransaction and finish Transaction
 */
public class Transaction {

    private HashMap<String,String> getTransNoRequestInfo(Context context){
        return SdkApi.getTransInfo(context);
    }
    private HashMap<String,String> getFinishTransInfo(Context context,String status,String transNo){
        return SdkApi.getFinishTransInfo(context,status);

    }

    public void callApi(String url,String method,HashMap<String,String> info,Api.CallBack callback ){
        new Api().call(url,info,callback);
    }
    public void callApi(Context context,String type,String status,String transNo,Api.CallBack callback){
        Api api=new Api();
        // An unknown type does nothing and never invokes the callback.
        switch (type) {
            case "getTransNo":
                HashMap<String,String> postInfoTrans=getTransNoRequestInfo(context);
                api.call(context,postInfoTrans,callback);
                break;
            case "finish":
                // Only the test-mode branch hands the callback to the API; the other branch never
                // calls it.
                if (LogCatDebug.isTestMode()){
                    HashMap<String,String   > postInfoFinishTrans=getFinishTransInfo(context,status,transNo);
                    new Api().call(context,postInfoFinishTrans,callback);
                }else {
                    HashMap<String,String>postInfoFinishTrans=getFinishTransInfo(context,status,transNo);
                    new Recharge().saveTransaction(postInfoFinishTrans);
                    // Relies on the current product's SKU details having been set from the
                    // inventory query, since the currency and micro price come from them.
                    GoogleProduct googleProduct = GameSDK.getInstance().getGoogleProduct();
                    String loginFrom = GameSDK.getInstance().getLoginFrom();
                    Appsflyer.getInstance().purchase(context, loginFrom,
                            postInfoFinishTrans.get("productId"), googleProduct.getSkuDetails().getCurrency(),
                            googleProduct.getSkuDetails().getPriceMirco());
                    GameSDK.getInstance().sendToAsync(postInfoFinishTrans);
                }
                break;
            default:
        }
    }

    public String getSign(String key){
        return GameSDK.getInstance().getSign(key);
    }
    public String getExtra(String k,String v){
        return GameSDK.getInstance().getExtra(k,v);
    }
    public String getExtra(){
        return getExtra("","");
    }
}
