/*
 * Reacts to the Google Play billing inventory query by branching on the product's request type. A
 * local-price lookup hands the inventory back to the billing plugin. A purchase consumes an owned
 * copy of the product if there is one; otherwise it fetches a transaction number from the server
 * and then launches the purchase flow. A promo stores the inventory and then either reports the
 * owned purchase through the payment object or consumes it. Every accessor delegates to the
 * GoogleBillingPayment given to setGoogleBillingPayment, which must be set before the query
 * completes.
 */
package galdeBex;

import SDKList.GoogleProduct;

import android.app.Activity;
import android.util.Log;

import backprocess.BatchProcess;

import com.syvinia.api.Api;

import generalClass.GameSDK;
import generalClass.Transaction;

import googlePlayBilling.IabHelper;
import googlePlayBilling.IabResult;
import googlePlayBilling.Inventory;

import junit.framework.Assert;

public class QueryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
	/**
	 * Holds all billing state; every getter below dereferences it without a null check.
	 */
	private GoogleBillingPayment googleBillingPayment;

	public void setGoogleBillingPayment(
			GoogleBillingPayment googleBillingPayment) {
		this.googleBillingPayment = googleBillingPayment;
	}

	public GoogleBillingPayment getGoogleBillingPayment() {
		return this.googleBillingPayment;
	}

	public void callBackInventory(Inventory inventory)
	{
		getGoogleBillingPayment().getGoogleBillingPlugin()
				.getInventory(inventory);
	}

	public GameSDK getGameSDK() {
		return getGoogleBillingPayment().getGameSDK();
	}

	public IabHelper getIabHelper() {
		return getGoogleBillingPayment().getIabHelper();
	}

	public Activity getActivity() {
		return getGoogleBillingPayment().getActivity();
	}

	public GoogleProduct getGoogleProduct() {
		return getGoogleBillingPayment().getGoogleProduct();
	}

	public String getProductId() {
		// Only the first id of the product (index 0) is used for the ownership check, consumption
		// and the purchase flow.
		return getGoogleProduct().getId(0);
	}

	public String getType() {
		return getGoogleProduct().getType();
	}

	public String getProductType() {
		return getGoogleProduct().getProductType();
	}
	public IabHelper.OnIabPurchaseFinishedListener getMPurchaseFinishedListener()
	{
		return getGoogleBillingPayment().mPurchaseFinishedListener;
	}

	public String getTransactionNumber()
	{
		return getGoogleBillingPayment().getTransactionNumber();
	}
	

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		getGameSDK().debug("GoogleProductDebug","onQueryInventoryFinished");
				if (result.isFailure()) {
					// Handle failure
					BatchProcess.getInstance().finish();

				} else {
					try {
						Log.d("DEBUG_MSG", "inventory");
						// The "getLocalPrice" type only passes the inventory to the plugin and
						// shows no loading screen.
						if ("getLocalPrice".equals(getType())) {
							callBackInventory(inventory);
						} else {
							if("purchase".equals(getType())){
								GameSDK.getInstance().getLayout().setLoadingScreen();
								// A true result means the product was owned and an async consume
								// was started with a null listener, so no new purchase is launched
								// and the loading screen is dismissed. When the product is not
								// owned, consume has already called BatchProcess.finish before the
								// purchase flow starts.
								if (!consume(inventory, null)) {
									Log.d("DEBUG_MSG", "Launch Purchase Flow");
									launchPurchaseFlow(inventory);
								} else
									GameSDK.getInstance().getLayout().dismissLoadingDialog();
								Log.d("DEBUG_MSG", "escape if Purchase Flow");
							}else if ("promo".equals(getType())) {
								// A productType other than "purchase" or "consume" does nothing
								// more. A null productType throws NullPointerException in the
								// switch, which the catch below handles.
								getGoogleBillingPayment().setGoogleProductLinkedList(inventory);
								switch(getProductType())
								{
									case "purchase":
										Log.d("DEBUG_MSG","purchase product type");
										getGoogleBillingPayment().callApi(result, inventory.getPurchase(getProductId()));
										break;
									case "consume":
										Log.d("DEBUG_MSG","consume product type");
										consume(inventory,getGoogleBillingPayment().mConsumeFinishedListener);
										break;
								}
				
							} 
							Log.d("DEBUG_MSG", "end purchase");
							if ("sub".equals(getType())) {

							}
						}
					} catch (NullPointerException e) {
						// A NullPointerException from the delegated getters or inventory lookups
						// lands here, where the batch is finished and the loading dialog dismissed
						// so the screen is not left blocked.
						Log.d("DEBUG_MSG", "purchase error");
						BatchProcess.getInstance().finish();
						GameSDK.getInstance().getLayout().dismissLoadingDialog();
						getGameSDK().debug("GooglePayment","不能獲取ProductList");
					}

				}
	}
	
	/**
	 * Returns true only when the inventory holds a purchase for the product id, after starting an
	 * asynchronous consume with the given listener; the consume outcome arrives later through that
	 * listener. Otherwise it finishes the batch process and returns false.
	 */
	private boolean consume(Inventory inventory,IabHelper.OnConsumeFinishedListener mConsumeFinishedListener){
		boolean consume = false;
		if (inventory.hasPurchase(getProductId()) == true) {
			Log.d("DEBUG_MSG", "query finish consume");
			// If we own the product on the device, consume it and handle the rest with
			// mConsumeFinishedListener					
			getIabHelper().consumeAsync(inventory.getPurchase(getProductId()),mConsumeFinishedListener);			
			consume = true;
		} else {
			BatchProcess.getInstance().finish();
		}
		
		
		return consume;
	}
	private void launchPurchaseFlow(Inventory inventory)
	{
		getGameSDK().debug("GoogleProductDebug","SuccessToGetProductList");
		getGoogleBillingPayment().setGoogleProductLinkedList(inventory);
		// The purchase itself starts only after the server returns a transaction number, through
		// requestOrderToGoogle in the success callback.
		getTransNo(getTransactionNumber());
	}

	/**
	 * Saves the server's transaction number as the platform order id, then launches the flow with
	 * request code 10001 and getTransactionNumber() as the extra data argument.
	 */
	private void requestOrderToGoogle(String platformOrderId){
		GameSDK.getInstance().getGoogleBillingPayment().setPlatformOrderId(platformOrderId);
		getIabHelper().launchPurchaseFlow(getActivity(),getProductId(), 10001,getMPurchaseFinishedListener(), getTransactionNumber());
	}

	private void getTransNo(String thirdPartyOrderid){
		Transaction transaction = new Transaction();
		transaction.callApi(GameSDK.getInstance().getContext(),"getTransNo", "",thirdPartyOrderid, new Api.CallBack() {
			@Override
			public void onSuccess(String status, String message, String transactionIn)
			{
				System.out.println("onSuccess in rest api in get transaction number");
				requestOrderToGoogle(transactionIn);
			}
			@Override
			public void onFail(String statusCode, String message) {
				System.out.println("onFail in rest api in on fail");
				try{
					// A non-numeric status code throws NumberFormatException, which is only
					// logged, so the fail callback is skipped in that case.
					int statusCodeIn = Integer.parseInt(statusCode);
					getGoogleBillingPayment().buyItemRequestOrderFailCallback(statusCodeIn,message);
				}catch (Exception e) {
					Log.d("DEBUG_MSG", "onFail in rest api in on fail");
				}
			}

			@Override
			public void onResponse(String rtn) {
				System.out.println(rtn);
				Assert.assertTrue(rtn instanceof String);
			}

		});
	}

}
