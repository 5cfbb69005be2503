/*
 * Drives the register screen end to end under Robolectric. Each test starts the game, asks the SDK
 * to log in and opens the register tabs from the login menu. It then clicks a tab's button and
 * checks the request the test server recorded, the values saved in shared preferences, the log
 * lines and the next activity. The tests share process-wide state through Harness (recording
 * server, saved preferences, log) and the SDK singletons, so each one counts requests before
 * acting and reads only requests after that mark. openRegister must run before a tab is used,
 * because the tab names come from the server.
 */
package com.syvinia.loginsdk.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.fentezo.bloodwulin2.AccountSdk;
import com.fentezo.bloodwulin2.AppActivity;
import com.syvinia.loginsdk.LoginActivity;

import generalClass.GameSDK;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registerNormalAccountFillsTheFreeNameAndLogsIn() {
        RegisterActivity register = openRegister(login(), 0);
        RegisterNormalAcc tab = RegisterNormalAcc.newInstance();
        // newInstance() must return the very fragment the SDK reports as shown, so the fields
        // filled below belong to the visible page.
        assertSame(tab, GameSDK.getInstance().getFragment()); // the page shown
        String name = tab.getNormalAcc();
        // The free name is the prefix hts followed by exactly six digits, for example hts012345.
        assertTrue(name, name.matches("hts\\d{6}"));

        // The request count is taken before the click; last() searches only from this index, so
        // requests from earlier tests cannot match.
        int before = Harness.SERVER.requests().size();
        tab.password.setText("secret12");
        tab.repeatPassword.setText("secret12");
        tab.getButton().performClick();
        // The click's work finishes asynchronously; the C++ login notification log line is the
        // last step of register-and-login, so waiting for it means everything below is settled.
        Harness.waitFor(() -> Harness.logged("GameAccoundSdk", "callback login notification to C++"));

        // Interface 3 is the register request; it must carry the generated name and the typed
        // password.
        Map<String, String> sent = last("3", before);
        assertEquals(name, sent.get("account"));
        assertEquals("secret12", sent.get("password"));
        SharedPreferences saved = Harness.saved();
        assertEquals(name, saved.getString("gameacc", null));
        assertTrue(saved.getString("token", "").length() > 0);
        // The expected log line is built from the uid saved after login, so the logged MgoUid must
        // be the same uid the server returned.
        assertTrue(Harness.logged("DEBUG_MSG", "MgoUid:" + saved.getString("uid", "?")));
        assertEquals(AppActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void visitorLoginAsksBeforeEnteringTheGame() {
        RegisterActivity register = openRegister(login(), 0);
        ((ViewPager) register.findViewById(com.dorvalia.hts.R.id.vpPager)).setCurrentItem(1); // the visitor tab
        // Page index 1 of the pager is the visitor tab, whose button needs no input.
        int before = Harness.SERVER.requests().size();
        RegisterVistorAcc.newInstance().getButton().performClick();
        // A visitor login does not go straight into the game; the test waits for an AlertDialog
        // prompt instead.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        String vistorId = last("4", before).get("vistorId");
        // The visitor id sent with interface 4 is 40 characters long and is also kept locally
        // under vistorId.
        assertEquals(40, vistorId.length());
        assertEquals(vistorId, Harness.saved().getString("vistorId", null));
        assertEquals("vistor", Harness.saved().getString("loginFrom", null));
        // Until the prompt is answered, no login is reported to the game.
        assertFalse(Harness.logged("GameAccoundSdk", "callback login notification to C++"));

        // The negative button of the prompt is the one that enters the game.
        Button enter = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("進入遊戲", enter.getText().toString());
        enter.performClick();
        // Idling the main looper runs the work queued by the click before the logs and the started
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Harness.logged("DEBUG_MSG", "MgoUid:" + Harness.saved().getString("uid", "?")));
        assertTrue(Harness.logged("GameAccoundSdk", "callback login notification to C++"));
        assertEquals(AppActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeVisitorSendsItsSessionAndLogsInAsNormalAccount() throws Exception {
        LoginActivity login = login();
        // A visitor session is created directly through interface 4 with a unique id from
        // System.nanoTime(). Its uid, token and loginFrom=vistor are then saved as if that visitor
        // were logged in.
        JSONObject visitor = Harness.api("interface=4&vistorId=visitor" + System.nanoTime());
        Harness.saved().edit().putString("uid", visitor.getString("uid")).putString("token", visitor.getString("token"))
                .putString("loginFrom", "vistor").commit();
        // With a visitor session saved, menu item 1 lands on pager page 2, the upgrade tab.
        RegisterActivity register = openRegister(login, 1);
        ViewPager pager = register.findViewById(com.dorvalia.hts.R.id.vpPager);
        assertEquals(2, pager.getCurrentItem());

        LoginWithUpgradeVistor tab = LoginWithUpgradeVistor.newInstance();
        String name = tab.getNormalAcc();
        int before = Harness.SERVER.requests().size();
        tab.upgradePassword.setText("secret34");
        tab.repeatPassword.setText("secret34");
        tab.getButton().performClick();
        Harness.waitFor(() -> Harness.logged("GameAccoundSdk", "callback login notification to C++"));

        // Interface 5 upgrades the visitor: it sends the saved uid and token together with the new
        // name and password.
        Map<String, String> sent = last("5", before);
        assertEquals(visitor.getString("uid"), sent.get("uid"));
        assertEquals(visitor.getString("token"), sent.get("token"));
        assertEquals(name, sent.get("account"));
        assertEquals("secret34", sent.get("password"));
        // After the upgrade the uid stays the same, the account name is saved and loginFrom
        // becomes empty, so the session no longer counts as a visitor.
        assertEquals(visitor.getString("uid"), Harness.saved().getString("uid", null));
        assertEquals(name, Harness.saved().getString("gameacc", null));
        assertEquals("", Harness.saved().getString("loginFrom", null));
        assertEquals(AppActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the last request for the given interface among those recorded at index from or
     * later. A later match overwrites an earlier one, so a repeated request yields the newest. If
     * none matches, it throws an AssertionError listing the requests it searched.
     */
    private static Map<String, String> last(String iface, int from) {
        List<Map<String, String>> all = Harness.SERVER.requests();
        Map<String, String> found = null;
        for (Map<String, String> r : all.subList(from, all.size())) {
            if (iface.equals(r.get("interface"))) found = r;
        }
        if (found == null) throw new AssertionError("no interface " + iface + " in " + all.subList(from, all.size()));
        return found;
    }

    /** The game asks for a login; with no saved token the login screen opens. */
    private static LoginActivity login() {
        // startGame().get() gives the running game activity. sdkLogin queues work on the main
        // looper, and idle() runs it so the login activity gets started.
        Activity game = Harness.startGame().get();
        AccountSdk.sdkLogin();
        shadowOf(Looper.getMainLooper()).idle();
        return Harness.next(game, LoginActivity.class).get();
    }

    /** The login screen's menu item opens the register tabs, which ask the server for a free name. */
    private static RegisterActivity openRegister(LoginActivity login, int menuItem) {
        shadowOf(login).clickMenuItem(menuItem);
        RegisterActivity register = Harness.next(login, RegisterActivity.class).get();
        // The normal tab and the upgrade tab both get a name from the server. Waiting for both
        // names and an idle main looper means the screen is fully set up.
        Harness.waitFor(() -> RegisterNormalAcc.newInstance().getNormalAcc().length() > 0
                && LoginWithUpgradeVistor.newInstance().getNormalAcc().length() > 0
                && shadowOf(Looper.getMainLooper()).isIdle());
        return register;
    }
}
