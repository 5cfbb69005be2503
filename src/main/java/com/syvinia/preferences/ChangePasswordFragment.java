/*
 * Shows a password-change form and passes clicks on its submit button to the shared GameSDK
 * singleton, which is set as that button's click listener. Before the listener is attached, the
 * fragment registers its activity and itself with GameSDK. The public getters return the current
 * text of each field, and isSuccess turns a JSON reply holding "status" and "msg" into a toast. A
 * text link opens an agreement web view through GameSDK's layout, and the soft keyboard is hidden
 * once the new view is posted to run.
 */
package com.syvinia.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import generalClass.GameSDK;
import generalClass.MResource;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    /**
     * Captured once when the fragment is constructed, so every call here goes to the same
     * process-wide instance.
     */
    private GameSDK gameSDK = GameSDK.getInstance();

    EditText changeNormalAcc;
    EditText oldPassword;
    EditText newPassword;
    EditText repeatNewPassword;
    Button changePassword;
    TextView popUpAgreementWebView;

    public static Fragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on resume rather than at view creation reapplies it each time the
        // fragment comes back to the foreground.
        getActivity().setTitle("更改密碼");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs an attached activity for getSystemService; the keyboard is closed for whatever window
     * the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are resolved by resource name at runtime through MResource instead
        // of generated R constants.
        View view = inflater.inflate(MResource.getIdByName(getActivity().getApplicationContext(),"layout","pref_change_password_new"), container, false);
        changeNormalAcc = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "changeNormalAcc"));
        oldPassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "oldPassword"));
        newPassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "newPassword"));
        repeatNewPassword = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "repeatNewPassword"));
        changePassword = (Button) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "changePassword"));
        popUpAgreementWebView = (TextView) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(),"id", "popUpAgreementWebView"));
        popUpAgreementWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gameSDK.getLayout().addWebView("agreementUrl", "agreementTopic");
            }
        });
        // Must run after changePassword has been assigned above, otherwise setting its listener
        // would fail on a null reference.
        sendOnClickChangePassword();
        // Posted so hiding runs after the view is attached; before attachment getWindowToken
        // returns null and there is no window to hide the keyboard from.
        view.post(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(view);
            }
        });
        return view;
    }

    public void setGameSDK() {
        gameSDK.setContext(this.getActivity());
        gameSDK.setFragment(this);
    }

    public String getNormalAcc() {
        return changeNormalAcc.getText().toString();
    }

    public String getOldPassword() {
        return oldPassword.getText().toString();
    }

    public String getNewPassword() {
        return newPassword.getText().toString();
    }

    public String getRepeatNewPassword() {
        return repeatNewPassword.getText().toString();
    }

    /**
     * "status" is read as a string and parsed, so a non-numeric value throws
     * NumberFormatException; for example status "1" with msg "ok" shows the message plus the
     * entered account, while any other number omits the account.
     */
    public void isSuccess(JSONObject jsonObj) throws JSONException {
        int status = Integer.parseInt(jsonObj.getString("status"));
        String message = jsonObj.getString("msg");
        if (status == 1) {
            Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message + " 帳號:" + getNormalAcc(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message, Toast.LENGTH_SHORT).show();
        }
    }

    public void sendOnClickChangePassword() {
        setGameSDK();
        changePassword.setOnClickListener(gameSDK);
    }
}
