/*
 * Exercises AccountSdk's login paths inside a Robolectric-started game against Harness.SERVER.
 * Accounts are made with a direct interface=3 call, and a saved uid and token are planted in
 * Harness.saved() when a test needs them; then sdkLogin, sdkAutoLogin or sdkExtend is called. Each
 * test checks which activity comes up next, the server requests recorded since a noted count, the
 * saved values, toast text and log lines. Server answers arrive asynchronously, so assertions wait
 * on Harness.waitFor until the expected activity or toast appears.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dorvalia.hts.R;
import com.syvinia.loginsdk.LoginActivity;

import generalClass.GameSDK;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.Harness;

/** The game asks AccountSdk for a login and gets the result back. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @After
    public void leaveAutoLoginMode() {
        // a valid auto-login leaves Layout set to go straight back to the game when settings come
        GameSDK.getInstance().getLayout().setDirectToGameSetting(false);
    }

    // login with account and password (wrong password first, then the right one)
    @Test
    public void loginWithAccountAndPasswordSavesItAndCallsNativeLogin() throws Exception {
        // A random eight-character suffix gives each run a new account name on the shared server.
        String account = "acc" + UUID.randomUUID().toString().substring(0, 8);
        // The uid the server assigns is kept to compare with what the login saves.
        String uid = Harness.api("interface=3&account=" + account + "&password=secret12").getString("uid");
        AppActivity game = startGame();

        AccountSdk.sdkLogin();
        LoginActivity login = Harness.next(game, LoginActivity.class).get();
        type(login, account, "wrong123");
        // The login answer comes back after the click, so the test waits for a toast instead of
        // checking straight away.
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("帳號或密碼錯誤"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // A failed login must leave no token behind; saved returns null for a missing key.
        assertNull(saved("token"));

        type(login, account, "secret12");
        // peek leaves the intent queued so the next line can take it with getNextStartedActivity.
        Harness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(AppActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Map<String, String> sent = last("1");
        assertEquals(account, sent.get("account"));
        assertEquals("secret12", sent.get("password"));
        assertEquals(uid, saved("uid"));
        assertEquals(account, saved("gameacc"));
        // Proves the saved token is one the server accepts, not just any stored value.
        assertEquals("1", Harness.api("interface=6&uid=" + uid + "&token=" + saved("token")).getString("status"));
        assertTrue(Harness.logged("DEBUG_MSG", "MgoUid:" + uid));
        assertTrue(Harness.logged("GameAccoundSdk", "callback login notification to C++"));
    }

    // auto-login: valid saved token -> interface 6 -> settings -> straight back to the game
    @Test
    public void autoLoginWithSavedTokenGoesStraightBackToTheGame() throws Exception {
        JSONObject session = Harness.api("interface=3&account=auto" + UUID.randomUUID().toString().substring(0, 8) + "&password=secret12");
        AppActivity game = startGame();
        save(session.getString("uid"), session.getString("token"));
        // Requests made before this point are skipped, so sent below holds only what sdkAutoLogin
        // caused, in order.
        int before = Harness.SERVER.requests().size();

        AccountSdk.sdkAutoLogin();
        Harness.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);

        assertEquals(AppActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        List<Map<String, String>> sent = Harness.SERVER.requests().subList(before, Harness.SERVER.requests().size());
        assertEquals("6", sent.get(0).get("interface"));
        assertEquals(session.getString("token"), sent.get(0).get("token"));
        assertEquals("7", sent.get(1).get("interface"));
        assertTrue(Harness.logged("DEBUG_MSG", "MgoUid:" + session.getString("uid")));
        assertTrue(Harness.logged("GameAccoundSdk", "callback login notification to C++"));
    }

    // auto-login: a bad token gives the server's message and the login screen; no token goes there at once
    @Test
    public void autoLoginWithBadOrNoTokenOpensTheLoginScreen() throws Exception {
        AppActivity game = startGame();
        // A token the server does not know, so the check fails with the server's message.
        save("100001", "not-a-token");
        AccountSdk.sdkAutoLogin();
        Harness.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("登入逾時"));

        // With no uid or token saved, sdkAutoLogin opens the login screen at once; that is why
        // there is no wait before the next assertion and no new request.
        Harness.saved().edit().clear().commit();
        int before = Harness.SERVER.requests().size();
        AccountSdk.sdkAutoLogin();
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, Harness.SERVER.requests().size());
        assertFalse(Harness.logged("GameAccoundSdk", "callback login notification to C++"));
    }

    // change account opens the login screen even with a valid saved token
    @Test
    public void changeAccountOpensTheLoginScreen() throws Exception {
        JSONObject session = Harness.api("interface=3&account=chg" + UUID.randomUUID().toString().substring(0, 8) + "&password=secret12");
        AppActivity game = startGame();
        save(session.getString("uid"), session.getString("token"));
        int before = Harness.SERVER.requests().size();

        // Extend code 13 opens the login screen even though the saved token is valid.
        AccountSdk.sdkExtend(13, "");

        Harness.next(game, LoginActivity.class);
        // The first request after the count is interface 7, so no token check ran before it.
        assertEquals("7", Harness.SERVER.requests().get(before).get("interface"));
    }

    // back on the login screen returns to the game without a login
    @Test
    public void backOnTheLoginScreenReturnsToTheGame() {
        AppActivity game = startGame();
        AccountSdk.sdkLogin();
        LoginActivity login = Harness.next(game, LoginActivity.class).get();

        login.onBackPressed();

        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP makes the return land on the existing game activity.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(Harness.logged("DEBUG_MSG", "onBackPressed in OnResult"));
        assertFalse(Harness.logged("GameAccoundSdk", "callback login notification to C++"));
    }

    /**
     * Draining the launch intent leaves only the login flow's intents for later assertions.
     */
    private static AppActivity startGame() {
        AppActivity game = Harness.startGame().get();
        while (shadowOf(game).getNextStartedActivity() != null) {
            // the app-install page opened on launch
        }
        return game;
    }

    /**
     * Fills the account and password fields and clicks the normal login button, the same steps a
     * player takes; the answer arrives asynchronously.
     */
    private static void type(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.loginAcc)).setText(account);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.normalLogin).performClick();
    }

    private static String saved(String key) {
        return Harness.saved().getString(key, null);
    }

    /**
     * commit writes synchronously, so the SDK call that follows already reads the new uid and
     * token.
     */
    private static void save(String uid, String token) {
        Harness.saved().edit().putString("uid", uid).putString("token", token).commit();
    }

    /**
     * Returns the last recorded request with the given interface value; with none recorded,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private static Map<String, String> last(String face) {
        List<Map<String, String>> all = Harness.SERVER.requests();
        all.removeIf(r -> !face.equals(r.get("interface")));
        return all.get(all.size() - 1);
    }

    /** A form POST straight to the stand-in server (to make accounts and check tokens). */
}
