/*
 * Connects a Google sign-in button to the Google Play services sign-in flow and passes a
 * successful account to the SDK's async send. initSignIn has to run first: it builds the API
 * client, sets the click handler that starts the sign-in intent from the fragment, and stores the
 * button that refreshView can show. handleSignInResult is then given the Intent that comes back.
 */
package google;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import generalClass.GameSDK;
import generalClass.MgoConfig;

import java.util.HashMap;

/**
 * Google sign-in on the login screen: the button starts Google's sign-in (request 9001, answered
 * in LoginFragment.onActivityResult) and a signed-in account is sent to the server (interface 15).
 */
public class Google {
    public static final int RC_SIGN_IN = 9001;

    /**
     * Starts hidden; setHiddenLogin(false) followed by refreshView, or by a later initSignIn,
     * makes the button visible.
     */
    private boolean isHiddenLogin = true;
    private SignInButton signInButton;

    public void setHiddenLogin(boolean isHidden) {
        this.isHiddenLogin = isHidden;
    }

    /**
     * Shows the Google button once the settings allow it; nothing here hides it again.
     */
    public void refreshView() {
        if (signInButton != null && !isHiddenLogin) {
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    public void initSignIn(Activity activity, final Fragment fragment, SignInButton button) {
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
        // An ID token is requested only when an OAuth client id is configured; without one
        // getIdToken() returns null and an empty idToken is sent.
        if (!MgoConfig.ggOauthId.isEmpty()) {
            options.requestIdToken(MgoConfig.ggOauthId);
        }
        // The cast requires the fragment to implement OnConnectionFailedListener; otherwise this
        // line throws ClassCastException.
        final GoogleApiClient client = new GoogleApiClient.Builder(activity)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) fragment)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options.build())
                .build();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(client), RC_SIGN_IN);
            }
        });
        signInButton = button;
        // Covers a setHiddenLogin(false) call that arrived before the button existed.
        refreshView();
    }

    public void handleSignInResult(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // A cancelled or failed sign-in is only logged, and nothing is sent to the server.
        if (result == null || !result.isSuccess()) {
            Log.d("DEBUG_MSG", "google sign in fail : " + (result == null ? "no result" : result.getStatus().toString()));
            return;
        }
        GoogleSignInAccount account = result.getSignInAccount();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("interface", "15");
        params.put("ggId", account.getId());
        params.put("idToken", account.getIdToken() == null ? "" : account.getIdToken());
        GameSDK.getInstance().sendToAsync(params);
    }
}
