/*
 * Checks the login screen's settings pop-up and where its rows lead: the change-password fragment,
 * the change-password request itself, and the platform web page with an encrypted login payload.
 * Sessions are created directly on the test server with interface 3 and written into shared
 * preferences by save, so a freshly built LoginActivity sees a token. A new login screen is used
 * only after its settings answer has shown the news dialog, which openLoginScreen waits for.
 * decrypt reverses the platform payload with the matching private key so the JSON can be read
 * back.
 */
package com.syvinia.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvalia.hts.R;
import com.syvinia.loginsdk.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.Harness;

/** The preferences pop-up of the login screen, change password, platform page. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /** The platform's private key, matching the public key that icf.rsa ships with (PKCS#8). */
    private static final String PLATFORM_PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgLQFwRFGDSLCqURPbFgojIq5fu5Gyi4iCpJO9x+fed72O4CqWavWXN7eA4cScA8JiMGhdrS282XRZ1UuvMNCBr4FYl2VUOvhmCJ9f5fbCtAohxADX8XiIw3M8Qy42fb1Q4/QGnr3vtz2+oK8qaH7m7j14/YR0CHj/pZYDnxBcwiV2jlMjH/HrPRAQRNaBFVsw3o4f2O0QIy73tPePCkH4S3MNSvauDjYZfGXKFR9UDjIUKthCfmXPdsNJIHRxqEVSYFXGal8OmeRD/waHzQfGne+iDTaQkvyVad7OramXeY5ycBJqq/MGqE/AkWAXueCIxy9NlSmhDiMejwIeALslvCKsGldXvrp+hb2/k9ZPFPTWA0YlNnt1D1Tjk2/R4IfMpF7R+s1vz+XluHiyNnwuG5DHyCG9W0mA4kDguu/SUqrX4N1558+lOJA3curiIIwdOVJkYXq89l4de1jfIIsoSyApXipPlbCBFNUnZnghs20GcczYfc6aT6BEaXCI6lKdC21UHAdU2J29/M/0gpbii5bXzHtAYTJUNZ8hAxaEPxdbGaFUfE98p8oBweCT+jihA6H+0fUZTt3lmy9Nqi+rtmGIG+LKszepqYKSUJ41EM53h0dkVLXqiXNR6Z5hPxn8XKApJ4cO55saLWfh7lJnZI1VQo54Shtv43qImFMGXyq/iaeA3FUyxrgt6Hkfly/uNC+0I/8MMEwDwSSLSaxV8/XWN3kSAxgrEpmHs1q9psAiT1dK0EmIZyCSIr74Lw4c4Iemzxylntw0djQpdy6OtEOaT373NvVgCaLnf=";

    // "設定" lists the settings' rows (the change-password row only with a saved token); item "0" -> change password
    @Test
    public void preferencesPopUpListsRowsAndOpensChangePassword() throws Exception {
        Harness.startGame();
        LoginActivity noToken = openLoginScreen();
        // Without a saved token the pop-up has two rows. After a registered session is saved it
        // has three, with the change-password row first.
        assertEquals(2, popUp(noToken).getCount());

        JSONObject session = register("pref");
        save(session);
        LoginActivity login = openLoginScreen();
        ListView rows = popUp(login);
        assertEquals(3, rows.getCount());
        assertEquals("更改密碼", ((SDKList.PrefList) rows.getItemAtPosition(0)).getText());

        // Clicking row 0 uses a row view built by the adapter, so the list's click handling runs
        // as it would for a tap. The fragment swap finishes later, hence waitFor.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Harness.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChangePasswordFragment);
    }

    // change password, opened from the game (from=game); DataFormat stops a mismatched repeat, then interface 8
    @Test
    public void changePasswordSendsInterface8AndShowsTheAnswer() throws Exception {
        Harness.startGame();
        String account = register("chpw").getString("gameacc");
        // Started with from=game, the login screen opens directly on the change-password fragment,
        // as the next assertion checks.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("from", "game")).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChangePasswordFragment);
        int before = Harness.SERVER.requests().size();

        // First attempt: the new password and its repeat differ, so the mismatch toast appears and
        // no request is sent.
        fill(screen, account, "secret12", "newpass34", "newpass99");
        assertEquals("兩次輸入的密碼不一致", ShadowToast.getTextOfLatestToast());

        fill(screen, account, "secret12", "newpass34", "newpass34");
        // The second attempt waits for the server's answer toast, which ends with 帳號: followed by
        // the account name.
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("帳號:"));
        assertEquals("狀態:1  訊息:  密碼修改成功 帳號:" + account, ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> sent = Harness.SERVER.requests();
        sent = sent.subList(before, sent.size());
        // Only interface 8 requests after the mark are kept, which proves exactly one change
        // request was made.
        sent.removeIf(r -> !"8".equals(r.get("interface")));
        assertEquals(1, sent.size()); // the mismatched repeat sent nothing
        Map<String, String> change = sent.get(0);
        assertEquals(account, change.get("account"));
        assertEquals("secret12", change.get("oldPassword"));
        assertEquals("newpass34", change.get("newPassword"));
        // Logging in through interface 1 with the new password returns status 1, so the server
        // stored the change.
        assertEquals("1", Harness.api("interface=1&account=" + account + "&password=newpass34").getString("status"));
    }

    // the pop-up's platform row (type "2") opens PlatformActivity with v = RSA(JSON login)
    @Test
    public void platformPageLoadsItsUrlWithTheEncryptedLogin() throws Exception {
        Harness.startGame();
        JSONObject session = register("plat");
        save(session);
        LoginActivity login = openLoginScreen();
        ListView rows = popUp(login);
        // Row position 2 is the platform row.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);

        PlatformActivity platform = Harness.next(login, PlatformActivity.class).get();
        Uri loaded = Uri.parse(shadowOf((WebView) platform.findViewById(R.id.webview)).getLastLoadedUrl());
        // With its query removed, the loaded URL must be the server's /platform page; the query
        // parameter v carries the encrypted login.
        assertEquals(Harness.SERVER.baseUrl() + "/platform", loaded.buildUpon().clearQuery().build().toString());
        JSONObject v = new JSONObject(decrypt(loaded.getQueryParameter("v")));
        assertEquals(session.getString("uid"), v.getString("mgoUid"));
        assertEquals(session.getString("token"), v.getString("token"));
        assertEquals("hts", v.getString("gameId"));
        // time is in seconds and must be within 60 seconds of the test's own clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - v.getLong("time")) < 60);
    }

    private static LoginActivity openLoginScreen() {
        // The dialog shown before the build is remembered, so the wait can tell the new news
        // pop-up apart from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // its settings answer shows a new news pop-up
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.webView1) != null);
        return login;
    }

    private static ListView popUp(LoginActivity login) {
        // Menu item 2 opens the settings pop-up, and clickMenuItem must report that the item was
        // handled.
        assertTrue(shadowOf(login).clickMenuItem(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getListView();
    }

    private static void fill(LoginActivity screen, String account, String old, String pw, String repeat) {
        ((EditText) screen.findViewById(R.id.changeNormalAcc)).setText(account);
        ((EditText) screen.findViewById(R.id.oldPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.newPassword)).setText(pw);
        ((EditText) screen.findViewById(R.id.repeatNewPassword)).setText(repeat);
        // Fills all four fields and then presses the change-password button; used for both the
        // failing and the passing attempt.
        screen.findViewById(R.id.changePassword).performClick();
    }

    private static void save(JSONObject session) throws Exception {
        // Only uid and token are saved, and commit writes synchronously, so the next login screen
        // reads them.
        Harness.saved().edit().putString("uid", session.getString("uid")).putString("token", session.getString("token")).commit();
    }

    private static JSONObject register(String prefix) throws Exception {
        // Registers a fresh account named prefix plus the first 8 characters of a random UUID (for
        // example pref3f2a9c1b) with password secret12, which the change-password test uses as the
        // old password.
        return Harness.api("interface=3&account=" + prefix + UUID.randomUUID().toString().substring(0, 8) + "&password=secret12");
    }

    private static String decrypt(String v) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PLATFORM_PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getDecoder().decode(v);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ciphertext is split into 128-byte blocks, each decrypted on its own with PKCS#1
        // padding, and the plain parts are joined in order. For example, 256 bytes give two
        // blocks.
        for (int i = 0; i < data.length; i += 128) {
            out.write(cipher.doFinal(data, i, 128));
        }
        // The joined bytes are read as UTF-8 JSON text.
        return out.toString("UTF-8");
    }
}
