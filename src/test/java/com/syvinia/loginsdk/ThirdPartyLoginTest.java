/*
 * Robolectric tests of Facebook and Google sign-in from the login screen. login() starts the game,
 * asks for a login, and waits until LoginActivity has sent at least one new server request and the
 * main looper is idle. Each test clicks a provider button, takes the intent started for a result,
 * builds a success answer in the provider library's own form, and delivers it with receiveResult.
 * Once the C++ login callback is logged, last() finds the newest request for the provider's
 * interface ("14" for Facebook, "15" for Google), and assertLoggedIn checks the saved session and
 * the restart of the game.
 */
package com.syvinia.loginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalia.hts.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.fentezo.bloodwulin2.AccountSdk;
import com.fentezo.bloodwulin2.AppActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import generalClass.GameSDK;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    @Test
    public void facebookLoginButtonResultLogsInWithTheFacebookId() throws Exception {
        LoginActivity login = login();
        View row = login.findViewById(R.id.facebookLogin);
        assertEquals(View.VISIBLE, row.getVisibility());
        AccessToken.setCurrentAccessToken(null); // nobody signed in to Facebook yet
        row.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        GameSDK.getInstance().getMGOFacebook().inviteFriends(login, new java.util.HashMap<String, String>()); // meanwhile the game invites

        // Facebook's activity answers with a token for the request it was given.
        Bundle extras = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        // The bundle holds a Parcelable class from the Facebook library, so it needs that
        // library's class loader before getParcelable can unmarshal it.
        extras.setClassLoader(AccessToken.class.getClassLoader());
        Parcelable request = extras.getParcelable("request");
        // The token uses the app's own facebook_app_id and expires one hour after now (3600_000
        // ms).
        AccessToken token = new AccessToken("fb-token-1", login.getString(R.string.facebook_app_id), "fb-user-1",
                Arrays.asList("public_profile"), Collections.<String>emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date());
        // createTokenResult is not public, so it is found by reflection with the request's runtime
        // class as its parameter type and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        // The count is taken before the result is delivered, so last() searches only requests
        // caused by it.
        int before = Harness.SERVER.requests().size();
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, answer);
        Harness.waitFor(() -> Harness.logged("GameAccoundSdk", "callback login notification to C++"));

        Map<String, String> sent = last("14", before);
        assertEquals("fb-user-1", sent.get("fbId"));
        assertEquals("fb-token-1", sent.get("accessToken"));
        assertLoggedIn(login, "facebook");
        // The current token is static, so it is cleared again to keep it from reaching other
        // tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void googleSignInResultLogsInWithTheGoogleAccount() throws Exception {
        LoginActivity login = login();
        ViewGroup button = login.findViewById(R.id.googleLogin);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because request codes started from a fragment carry
        // extra bits above them; 9001 is the sign-in request.
        assertEquals(9001, started.requestCode & 0xffff);

        // Google's sign-in activity answers with the account (the library's own JSON form of it).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(
                "{\"id\":\"gg-user-1\",\"obfuscatedIdentifier\":\"gg-obf-1\",\"tokenId\":\"gg-id-token\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[]}");
        int before = Harness.SERVER.requests().size();
        // The account travels under the "googleSignInAccount" extra that the sign-in result is
        // read from.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Harness.waitFor(() -> Harness.logged("GameAccoundSdk", "callback login notification to C++"));

        Map<String, String> sent = last("15", before);
        assertEquals("gg-user-1", sent.get("ggId"));
        assertEquals("gg-id-token", sent.get("idToken"));
        assertLoggedIn(login, "google");
    }

    /**
     * A login counts as complete when loginFrom names the provider, a non-empty token is saved,
     * the uid is logged, and AppActivity is started next.
     */
    private static void assertLoggedIn(Activity login, String from) {
        android.content.SharedPreferences saved = Harness.saved();
        assertEquals(from, saved.getString("loginFrom", null));
        // The "" default makes a missing token fail the length check.
        assertTrue(saved.getString("token", "").length() > 0);
        // If no uid is saved, the search is for "MgoUid:?".
        assertTrue(Harness.logged("DEBUG_MSG", "MgoUid:" + saved.getString("uid", "?")));
        assertEquals(AppActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Scans from the newest request down to index from inclusive and returns the first match, so
     * with from 3 and six requests it checks 5, 4 and 3; with no match it fails, listing those
     * requests.
     */
    private static Map<String, String> last(String iface, int from) {
        List<Map<String, String>> all = Harness.SERVER.requests();
        for (int i = all.size() - 1; i >= from; i--) {
            if (iface.equals(all.get(i).get("interface"))) return all.get(i);
        }
        throw new AssertionError("no interface " + iface + " in " + all.subList(from, all.size()));
    }

    /** The game asks for a login; with no saved token the login screen opens and loads the settings. */
    private static LoginActivity login() {
        Activity game = Harness.startGame().get();
        AccountSdk.sdkLogin();
        // Idling runs the work posted by sdkLogin, which opens LoginActivity since no token is
        // saved.
        shadowOf(Looper.getMainLooper()).idle();
        int before = Harness.SERVER.requests().size();
        LoginActivity login = Harness.next(game, LoginActivity.class).get();
        // Waiting for a request beyond before and an idle looper means the settings load has been
        // sent and its result handled.
        Harness.waitFor(() -> Harness.SERVER.requests().size() > before && shadowOf(Looper.getMainLooper()).isIdle());
        return login;
    }
}
