/*
 * Runs the login screen for account and password plus Facebook and Google sign-in, hosted by a
 * LoginActivity. The constructor takes the Facebook and Google helpers from the GameSDK singleton,
 * and onCreate starts the Facebook SDK. onCreateView inflates the layout by resource name and
 * hands the sign-in buttons to those helpers. Each onResume swaps in the host's GameSDK and
 * Layout, registers this fragment and its login button, and makes GameSDK the button's click
 * handler. onActivityResult sends sign-in results to the matching helper.
 */
package com.syvinia.loginsdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import channel.MGOFacebook;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import generalClass.GameSDK;
import generalClass.Layout;
import generalClass.MResource;

import google.Google;

import java.util.HashMap;

public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    
    Button login;
    Button upgradeAccFromLogin;
    EditText normalAcc;
    EditText password;
    
    LinearLayout thirdPartyIcon;
    LinearLayout googleLogin;
    LinearLayout facebookLogin;
    TextView thirdPartyText;
    
    /**
     * Starts as the shared GameSDK instance, but setParameter replaces it with the one the host
     * LoginActivity holds on every resume.
     */
    GameSDK gameSDK = GameSDK.getInstance();
    Layout layout = new Layout();
    HashMap<String, String> postParam = new HashMap<String, String>();
    
    private String requestId;
    
    private MGOFacebook mgoFacebook;
    private Google google;
    LoginButton loginButton;
    LinearLayout cornersId;
    ImageView gameoneImage;
    
    GoogleApiClient mGoogleApiClient;
    
    public static Fragment newInstance() {
        return new LoginFragment();
    }
    
    /**
     * Runs before any activity is attached, so it only fetches the helpers; work that needs the
     * activity waits for onCreate or later.
     */
    public LoginFragment() {
        
        mgoFacebook = gameSDK.getMGOFacebook();
        google = gameSDK.getGoogle();
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
        //Google
        if ( mGoogleApiClient != null ) {
            // This connect pairs with the disconnect in onStop, so the client stays connected only
            // while the fragment is started; with no client set, both steps are skipped.
            mGoogleApiClient.connect();
        }
        
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mgoFacebook.initFBSdk( getActivity() );
    }
    
    @Override
    public void onStop() {
        if ( ( mGoogleApiClient != null ) && ( mGoogleApiClient.isConnected() ) ) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
    
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
    }
    
    /**
     * Runs after onCreateView, so the login button exists. setParameter must come first because
     * the listener set next is the gameSDK field that setParameter replaces.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Get Game SDK and layout object
        setParameter();
        
        //ButtonClick event
        sendOnClickRegisterData();
        
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate( MResource.getIdByName( getActivity().getApplicationContext(), "layout", "loginsdk_login_newfragment" ), container, false );
        
        //get button object
        login = (Button) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "normalLogin" ) );
        
        //get register view object
        normalAcc = (EditText) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "loginAcc" ) );
        password = (EditText) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "loginPassword" ) );
        thirdPartyText = (TextView) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "thirdPartyText" ) );
        
        //Facebook
        loginButton = (LoginButton) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "facebookAuthLogin" ) );
        
        // Facebook results later come back through onActivityResult below, which forwards them to
        // mgoFacebook.
        mgoFacebook.setLoginButton( loginButton, this );
        mgoFacebook.showView( facebookLogin, view );
        
        //Google
        SignInButton signInButton = (SignInButton) view.findViewById( MResource.getIdByName( getActivity().getApplicationContext(), "id", "googleLogin" ) );
        google.initSignIn( getActivity(), this, signInButton );
        
        return view;
    }
    
    public void setParameter() {
        // The casts require the host to be a LoginActivity; any other host throws
        // ClassCastException on resume.
        gameSDK = ( (LoginActivity) getActivity() ).getGameSDK();
        layout = ( (LoginActivity) getActivity() ).getLayout();
        gameSDK.setFragment( this );
        // Register tabs also call setFragment on GameSDK, so re-registering on every resume points
        // it back at this screen.
        gameSDK.setButton( login );
        mgoFacebook.setGameSDK( gameSDK );
    }
    
    /**
     * Returns the field's current text; valid only after onCreateView has bound normalAcc,
     * otherwise it is null.
     */
    public String getNormalAcc() {
        return normalAcc.getText().toString();
    }
    
    public String getPassword() {
        return password.getText().toString();
    }
    
    public void sendOnClickRegisterData() {
        login.setOnClickListener( gameSDK );
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Request codes split two ways: Google.RC_SIGN_IN goes to the Google helper, and every
        // other code goes to mgoFacebook.
        if ( requestCode == Google.RC_SIGN_IN ) {
            google.handleSignInResult( data );
        }
        else
            // Login with FB
        {
            Log.d( "DEBUG_MSG", "onActivityResult Request code : " + requestCode );
            mgoFacebook.onActivityResult( requestCode, resultCode, data );
        }
    }
    
    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {
        Log.d( "DEBUG_MSG", "connectionResult : " + connectionResult.toString() );
    }
    
}
