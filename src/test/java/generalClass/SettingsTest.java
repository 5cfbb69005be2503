/*
 * Covers the start-up settings request and the reconnect flow when the server is down. The first
 * test resets the once-per-process flags so the game start-up runs as on a first launch. It then
 * checks that the values reached Facebook sharing, MgoConfig, billing promos and the plugin log.
 * The second test makes the server unavailable, checks for the progress dialog and reconnect box,
 * and proves the box's button resends the failed request. This is shown first for the start-up's
 * interface 7 request, then for a conversion call whose callback finally gets status 1.
 */
package generalClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fentezo.bloodwulin2.AppActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import statistic.Statistic;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // the start-up settings reach every part that reads them
    @Test
    public void startupFetchesTheGameSettings() throws Exception {
        String base = Harness.SERVER.baseUrl();
        GameSDK sdk = GameSDK.getInstance();
        // once-per-process flags that earlier tests in this sandbox may have used
        Field once = MgoConfig.class.getDeclaredField("isReturnSetting");
        once.setAccessible(true);
        once.set(sdk.getMgoConfig(), false);
        // Statistic's private firstRun field is reset the same way before the start-up.
        Field firstRun = Statistic.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(sdk.getStatistic(), false);
        Harness.startGame();

        assertEquals(base + "/news", sdk.getMGOFacebook().getShareUrl());
        // The test server's settings give three pref rows and at least two promos, the second
        // being hts_monthly_card.
        assertEquals(3, sdk.getMgoConfig().getPrefArray().size());
        assertEquals(base + "/conversion", sdk.getMgoConfig().getConversionUrl());
        assertEquals("hts_monthly_card", sdk.getGoogleBillingPayment().getPromosCode().get(1).getId());
        assertTrue(Harness.logged("DEBUG_MSG", "onSetting"));
        // first launch: the app-install page opens
        assertEquals(base + "/install",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    // server unreachable -> progress dialog, one reconnect box, its button resends the request (URL, callback)
    @Test
    public void reconnectBoxResendsTheRequest() {
        // The running game goes through pause, stop and destroy, so a fresh AppActivity sends its
        // own settings request.
        Harness.startGame().pause().stop().destroy();
        Harness.SERVER.setAvailable(false);
        int before = Harness.SERVER.requests().size();
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            Harness.SERVER.setAvailable(true);
        }
        boolean progress = false;
        // Any of the shown dialogs may be the progress dialog, so the loop ORs a flag over all of
        // them.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progress |= d instanceof ProgressDialog;
        }
        assertTrue(progress);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> Harness.SERVER.requests().size() > before);
        // The first request after the mark, sent by the retry button, is interface 7.
        assertEquals("7", Harness.SERVER.requests().get(before).get("interface"));

        List<String> answers = new ArrayList<>();
        Harness.SERVER.setAvailable(false);
        try {
            // A conversion call made while the server is down opens a second reconnect box. Only
            // the status passed to the three-argument next is recorded.
            GameSDK.getInstance().conversion("100001", new HashMap<String, String>(), new AsyncNetworking.CallBack() {
                public void next(String status, String message, JSONArray data) {
                    answers.add(status);
                }

                public void next(JSONObject json) {
                }
            });
            Harness.waitFor(() -> ShadowDialog.getLatestDialog() != box && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            Harness.SERVER.setAvailable(true);
        }
        // Two AlertDialogs were shown in total: the start-up box and the one for the conversion
        // call.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the retry, with the server back, the callback gets status 1 exactly once.
        Harness.waitFor(() -> answers.equals(Arrays.asList("1")));
    }
}
