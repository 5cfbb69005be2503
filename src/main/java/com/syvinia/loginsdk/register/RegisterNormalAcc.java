/*
 * Shows the form for registering a regular game account, as one tab of the register pager.
 * newInstance returns one shared instance. Building the view binds the account, password and
 * repeat fields and points GameSDK at this fragment and its register button. It then makes GameSDK
 * the click handler, calls getAcc and wires the agreement link. GameSDK reads the form through the
 * getters. isSuccess turns a JSON reply into a saved result or a toast.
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
import android.widget.Toast;

import generalClass.GameSDK;
import generalClass.MResource;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNormalAcc extends Fragment {

	Button register;
	Button login;
	EditText normalAcc;
	EditText password;
	EditText repeatPassword;
	
	TextView popUpAgreementWebView;
	TextView accountText;

	private GameSDK gameSDK = GameSDK.getInstance();

	/**
	 * Every newInstance call returns the same fragment, created on the first call.
	 */
	private static class Holder {
		static final RegisterNormalAcc INSTANCE = new RegisterNormalAcc();
	}

	public static RegisterNormalAcc newInstance() {
		return Holder.INSTANCE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(MResource.getIdByName(getActivity().getApplicationContext(), "layout", "reg_registerwithnormal_new"), container, false);

		//get button object
		register = (Button) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "inGame"));

		//get register view object
		normalAcc = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "normalAcc"));
		password = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "password"));
		repeatPassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "repeatPassword"));

		popUpAgreementWebView = (TextView) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "popUpAgreementWebView"));
		accountText = (TextView) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "accountText"));
		
		// Must run after the views are bound, because setGameSDK passes the register button and
		// the listener is attached to it.
		sendOnClickRegisterData();
		sendAccData();

		popUpAgreementWebView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				gameSDK.getLayout().addWebView("agreementUrl", "agreementTopic");
			}
		});

		gameSDK.setFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void setGameSDK() {
		gameSDK.setContext(getActivity());
		gameSDK.setRedirect(gameSDK);
		gameSDK.setFragment(this);
		gameSDK.setButton(register);
	}

	public String getNormalAcc() {
		return normalAcc.getText().toString();
	}

	public String getPassword() {
		return password.getText().toString();
	}
	
	public String getRepeatPassword() {
		return repeatPassword.getText().toString();
	}

	public Button getButton() {
		return register;
	}
	public void setAcc(String acc) {
		normalAcc.setText(acc);
	}
	public void isSuccess(JSONObject jsonObj) throws JSONException {

		// status is read as a string and then parsed, so a missing key throws JSONException and a
		// non-numeric value throws NumberFormatException.
		int status = Integer.parseInt(jsonObj.getString("status"));
		String message = jsonObj.getString("msg");

		// Only status 1 counts as success here. For example, a reply with status "1", uid "7" and
		// gameacc "abc" is saved through setSaveInClient and toasted with uid and account, while
		// "0" or "2" only toasts status and message.
		if (status == 1) {

			gameSDK.setSaveInClient(jsonObj);
			
			// uid and gameacc are read only in the success branch, so a failed reply may leave
			// them out without throwing.
			Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message + "  Mgouid: " + jsonObj.getString("uid") + "  帳號:" + jsonObj.getString("gameacc"), Toast.LENGTH_SHORT).show();
		} else

		{
			Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message, Toast.LENGTH_SHORT).show();

		}
	}

	public void sendAccData() {
		HashMap<String, String> postParam = new HashMap<String, String>();
		setGameSDK();
		gameSDK.getAcc(postParam);
	}

	public void sendOnClickRegisterData() {
		setGameSDK();
		register.setOnClickListener(gameSDK);
	}

}
