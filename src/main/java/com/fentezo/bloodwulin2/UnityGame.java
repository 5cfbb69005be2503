package com.fentezo.bloodwulin2;

import SDKList.GoogleProduct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syvinia.loginsdk.LoginActivity;

import galdeBex.GoogleBillingPayment;

import generalClass.GameInfo;
import generalClass.GameSDK;
import generalClass.MResource;

import java.util.HashMap;

import org.json.JSONException;

import valtavia.GoogleBillingPlugin;
import valtavia.IPlugin;

/**
 * The game's way into the account SDK: settings, statistics, Facebook, login and Google billing.
 */
public class UnityGame {
	private GameSDK gameSDK = GameSDK.getInstance();
	private String base64EncodedPublicKey;
	private GoogleProduct googleProduct;
	private GameInfo gameInfo = new GameInfo();

	public void setContext(Context context) {
		gameSDK.setContext(context);
	}

	/**
	 * The activity the purchase flow starts from.
	 */
	public void setActivity(Activity activity) {
		gameSDK.setContext(activity);
	}

	public void getSetting(IPlugin plugin) {
		gameSDK.setIPlugin(plugin);
		gameSDK.isSettingEnable(new HashMap<String, String>());
	}

	public void startStatistic(Intent intent, String from, IPlugin plugin) {
		Log.d("DEBUG_MSG", "startStatistic " + from);
		gameSDK.setIPlugin(plugin);
		gameSDK.getStatistic().parseQueryString(intent);
	}

	public void initFBSDK() {
		gameSDK.getMGOFacebook().initFBSdk(gameSDK.getActivity());
	}

	/**
	 * With a saved token the server checks it (interface 6) and the player goes straight back to
	 * the game; otherwise the login screen opens.
	 */
	public void start(IPlugin plugin) {
		gameSDK.setIPlugin(plugin);
		if (gameSDK.isExistsToken()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("interface", "6");
			params.put("uid", gameSDK.getMgoUid());
			params.put("token", gameSDK.getMgoToken());
			gameSDK.sendToAsync(params);
		} else {
			gameSDK.getRedirect().redirectToNormalActivity(LoginActivity.class);
		}
	}

	public void changeAcc(IPlugin plugin) {
		gameSDK.setIPlugin(plugin);
		gameSDK.getRedirect().redirectToNormalActivity(LoginActivity.class);
	}

	public void setGoogleBillingPayment(GoogleBillingPayment googleBillingPayment) {
		gameSDK.setGoogleBillingPayment(googleBillingPayment);
	}

	public GoogleBillingPayment getGoogleBillingPayment() {
		return gameSDK.getGoogleBillingPayment();
	}

	public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
		this.base64EncodedPublicKey = base64EncodedPublicKey;
	}

	public void setGoogleProduct(GoogleProduct googleProduct) {
		this.googleProduct = googleProduct;
	}

	public void setGameInfo(GameInfo gameInfo) {
		this.gameInfo = gameInfo;
	}

	/**
	 * Hands product, key and plug-in to the payment and starts it; the product is handed on once.
	 * Without a product (the product list) it asks for the local prices of googlePlayProduct.
	 */
	public void startGoogleBilling(GoogleBillingPlugin plugin) {
		if (googleProduct == null) {
			Context context = gameSDK.getContext();
			googleProduct = new GoogleProduct();
			googleProduct.setId(context.getResources().getStringArray(MResource.getIdByName(context, "array", "googlePlayProduct")));
			googleProduct.setType("getLocalPrice");
		}
		gameSDK.setGameInfo(gameInfo);
		GoogleBillingPayment payment = getGoogleBillingPayment();
		payment.setGoogleProduct(googleProduct);
		googleProduct = null;
		payment.setBase64EncodedPublicKey(base64EncodedPublicKey);
		payment.setGoogleBillingPlugin(plugin);
		try {
			payment.setPayment();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean onFacebookActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		return gameSDK.getMGOFacebook().onShareActivityResult(requestCode, resultCode, data, activity);
	}
}
