/*
 * Shows the form for upgrading a visitor account, as one tab of the register pager. newInstance
 * returns one shared instance. Building the view binds the fields and points GameSDK at this
 * fragment and its button. It then makes GameSDK the button's click handler and calls getAcc with
 * an empty map. GameSDK reads the form back through the getters.
 */
package com.syvinia.loginsdk.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import generalClass.GameSDK;
import generalClass.MResource;

import java.util.HashMap;

public class LoginWithUpgradeVistor extends Fragment {

	Button upgradeInGame;
	EditText upgradeAcc;
	EditText upgradePassword;
	EditText repeatPassword;
	TextView popUpAgreementWebView;

	private GameSDK gameSDK = GameSDK.getInstance();

	/**
	 * Lazy-holder singleton: the instance is created on the first newInstance call, and every
	 * later call returns that same fragment.
	 */
	private static class Holder {
		static final LoginWithUpgradeVistor INSTANCE = new LoginWithUpgradeVistor();
	}

	public static LoginWithUpgradeVistor newInstance() {
		return Holder.INSTANCE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(MResource.getIdByName(getActivity().getApplicationContext(), "layout", "reg_upgradevistoracc_new"), container, false);

		// get button object
		upgradeInGame = (Button) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "upgradeInGame"));

		// get register view object
		upgradeAcc = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "upgradeAcc"));
		upgradePassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "upgradePassword"));
		repeatPassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "repeatPassword"));
		popUpAgreementWebView = (TextView) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "popUpAgreementWebView"));

		// Both calls must come after the views are bound, because setGameSDK hands upgradeInGame
		// to GameSDK and the listener is attached to it. Each call repeats setGameSDK.
		sendOnClickRegisterData();
		sendAccData();

		popUpAgreementWebView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the agreement page through GameSDK's layout, passing key names rather than
				// a literal URL or title.
				gameSDK.getLayout().addWebView("agreementUrl", "agreementTopic");
			}
		});


		gameSDK.setFragment(this);

		return view;
	}

	public Button getButton() {
		return upgradeInGame;
	}

	public String getNormalAcc() {
		return upgradeAcc.getText().toString();
	}

	public String getPassword() {
		return upgradePassword.getText().toString();
	}

	public String getRepeatPassword() {
		return repeatPassword.getText().toString();
	}

	public void setAcc(String acc) {
		upgradeAcc.setText(acc);
	}


	/**
	 * Sets context, fragment, redirect and button together so that all of GameSDK's state refers
	 * to this tab. It needs getActivity() to be non-null and upgradeInGame to be bound.
	 */
	public void setGameSDK() {
		gameSDK.setContext(getActivity());
		gameSDK.setFragment(this);
		gameSDK.setRedirect(gameSDK);

		gameSDK.setButton(upgradeInGame);
	}

	public void sendAccData() {
		HashMap<String, String> postParam = new HashMap<String, String>();
		setGameSDK();
		gameSDK.getAcc(postParam);
	}

	public void sendOnClickRegisterData() {
		setGameSDK();
		upgradeInGame.setOnClickListener(gameSDK);
	}

}
