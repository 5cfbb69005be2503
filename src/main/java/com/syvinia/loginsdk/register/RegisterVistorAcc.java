/*
 * Shows the one-button visitor registration tab of the register pager. newInstance returns one
 * shared instance. Building the view binds the button, points GameSDK at this fragment and button,
 * and makes GameSDK its click handler. isSuccess handles the JSON reply. Unlike the other register
 * tabs, this one binds no input fields and requests no account data when its view is built.
 */
package com.syvinia.loginsdk.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import generalClass.GameSDK;
import generalClass.MResource;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVistorAcc extends Fragment {
    Button registerVistor;
    private String vistorAcc;
    
    private GameSDK gameSDK = GameSDK.getInstance();
    
    private static class Holder {
        static final RegisterVistorAcc INSTANCE = new RegisterVistorAcc();
    }
    
    public static RegisterVistorAcc newInstance() {
        return Holder.INSTANCE;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    public Button getButton() {
        return registerVistor;
    }
    
    /**
     * Needs the activity attached and registerVistor bound; onCreateView calls it only after the
     * button lookup.
     */
    public void setGameSDK() {
        gameSDK.setContext(getActivity());
        gameSDK.setFragment(this);
        gameSDK.setRedirect(gameSDK);
        gameSDK.setButton(registerVistor);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(MResource.getIdByName(getActivity().getApplicationContext(), "layout", "reg_registerwithvistor_new"), container, false);
        
        //get button object
        registerVistor = (Button) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "inGameVistor"));
        
        //ButtonClick event
        sendOnClickRegisterData();

        gameSDK.setFragment(this);
        
        return view;
    }
    
    public void isSuccess(JSONObject jsonObj) throws JSONException {
        
        // status is parsed from a string, so a missing key throws JSONException and a non-numeric
        // value throws NumberFormatException.
        int status = Integer.parseInt(jsonObj.getString("status"));
        String message = jsonObj.getString("msg");
        
        // In this tab status 0 is the success case. A reply with status "0" and uid "7" is saved
        // through setSaveInClient and toasted with the uid; any other status only toasts status
        // and message.
        if (status == 0) {

            gameSDK.setSaveInClient(jsonObj);
            
            Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message + "  Mgouid: " + jsonObj.getString("uid"), Toast.LENGTH_SHORT).show();
        } else

        {
            Toast.makeText(getActivity(), "狀態:" + status + "  訊息:  " + message, Toast.LENGTH_SHORT).show();
            
        }
    }
    
    /**
     * This tab binds no account view, so the given account is kept in vistorAcc instead of being
     * shown.
     */
    public void setAcc(String acc) {
        vistorAcc = acc;
    }
    
    public void sendOnClickRegisterData() {
        setGameSDK();
        registerVistor.setOnClickListener(gameSDK);
    }
    
}
