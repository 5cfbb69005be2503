/*
 * Checks the AppsFlyer events the SDK sends: two login events plus one conversion-data upload per
 * install, and a share, invite or purchase event named by platform and result code. Events are
 * read back from AppsFlyerLib's own debug log through ShadowLog, and conversion answers from the
 * SDK's DEBUG_MSG log.
 */
package statistic;

import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;
import com.fentezo.bloodwulin2.AccountSdk;
import com.fentezo.bloodwulin2.AppActivity;

import generalClass.GameSDK;

import java.io.OutputStream;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class AppsflyerTest {

    @Test
    public void loginSendsEventsAndTheConversionDataOncePerInstall() throws Exception {
        JSONObject account = register("af" + System.nanoTime(), "pass1234"); // (Harness first: it sets the SDK's URL)
        GameSDK sdk = GameSDK.getInstance();
        sdk.getLayout().setDirectToGameSetting(false); // no auto-login left over from an earlier test
        Harness.startGame();
        AppsFlyerLib.getInstance().setDebugLog(true);
        // The registered account's uid and token are saved on the client so that sdkAutoLogin has
        // a saved account to log in with.
        sdk.setSaveInClient("uid", account.getString("uid"));
        sdk.setSaveInClient("token", account.getString("token"));
        // events() and conversionsAnswered() read everything logged under their tags, so clearing
        // here keeps startup logging out of the counts.
        ShadowLog.clear();

        AccountSdk.sdkAutoLogin();
        Harness.waitFor(() -> conversionsAnswered() == 1 && events().containsAll(Arrays.asList("go_login", "af_login")));
        // After the first conversion answer, the SDK saves this flag.
        assertEquals("true", sdk.getSaveData("isConversionStart"));

        // The second login only gets as far as logging that conversion has already started. The
        // count staying at one is what shows the data goes once per install.
        AccountSdk.sdkAutoLogin();
        Harness.waitFor(() -> Harness.logged("DEBUG_MSG", "Start callConversionAPI : true"));
        assertEquals(1, conversionsAnswered());
    }

    @Test
    public void shareInviteAndPurchaseEventsCarryTheirTags() {
        AppActivity game = Harness.startGame().get();
        AppsFlyerLib.getInstance().setDebugLog(true);
        ShadowLog.clear();
        // A result of "1" expects the platform's event (fb_share, line_invite), while "-1" or "0"
        // expects shareFail or inviteFail.
        Appsflyer.getInstance().share(game, "facebook", "分享", "1", "");
        Appsflyer.getInstance().share(game, "line", "分享", "-1", "請先安裝Line");
        Appsflyer.getInstance().invite(game, "line", "邀請", "1", "");
        Appsflyer.getInstance().invite(game, "facebook", "邀請", "0", "cancel");
        Appsflyer.getInstance().purchase(game, "google", "hts_gem_60", "TWD", 30);
        Harness.waitFor(() -> events().containsAll(Arrays.asList("fb_share", "shareFail", "line_invite", "inviteFail", "gg_purchase")));
        // A failed share or invite must not also send the platform's own event.
        assertFalse(events().contains("line_share") || events().contains("fb_invite"));
    }

    /** The events AppsFlyerLib got, from its own debug log (written from its threads, so in any order). */
    private static List<String> events() {
        // 31 is the length of the "******* sendTrackingWithEvent: " prefix, so only the event name
        // is left.
        return ShadowLog.getLogsForTag("AppsFlyer_4.8.13").stream().filter(l -> l.msg.startsWith("******* sendTrackingWithEvent: "))
                .map(l -> l.msg.substring(31)).collect(Collectors.toList());
    }

    private static long conversionsAnswered() {
        return ShadowLog.getLogsForTag("DEBUG_MSG").stream().filter(l -> l.msg.contains("already conversion message data to server 2")).count();
    }

    /** A new account on the stand-in server (interface 3), as the register screen makes it. */
    private static JSONObject register(String account, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Harness.SERVER.baseUrl() + "/api").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("interface=3&account=" + account + "&password=" + password).getBytes("UTF-8"));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8"));
    }
}
