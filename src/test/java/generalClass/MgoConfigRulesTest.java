/*
 * Feeds edited copies of the start-up settings into MgoConfig through setSettings followed by
 * renderSetting, then checks the effects. These are the visibility of the login screen's Facebook
 * and Google rows, the single onSetting call to the game plugin, and the promo codes stored for
 * billing. serverSettings copies the settings the game start-up received, so each test edits its
 * own JSON. The private isReturnSetting flag is reset by reflection before each render that must
 * reach the plugin, since the earlier start-up already used it.
 */
package generalClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dorvalia.hts.R;
import com.syvinia.loginsdk.LoginActivity;

import SDKList.Promo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Harness;
import valtavia.IPlugin;

/** Rules of MgoConfig's settings parsing (the start-up settings, as the login screen and the game use them). */
@RunWith(RobolectricTestRunner.class)
public class MgoConfigRulesTest {

    // the Facebook and Google rows of the login screen start hidden; the settings' force*Hidden flags decide
    @Test
    public void loginRowsFollowTheForceHiddenFlags() throws Exception {
        Harness.startGame();
        MgoConfig config = GameSDK.getInstance().getMgoConfig();
        JSONObject settings = serverSettings();
        // The hiding flags are rendered before the login screen exists, with both set to true.
        render(config, settings, true, true);
        LoginActivity login;
        Harness.SERVER.setAvailable(false); // the screen's own settings request must not answer
        try {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // With the server down, the screen ends up showing an AlertDialog; waiting for it
            // means its failed request has finished before the server comes back.
            Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            Harness.SERVER.setAvailable(true);
        }
        assertRows(login, View.GONE, View.GONE);

        // Clearing only the Facebook flag shows the Facebook row on the screen that is already
        // open.
        render(config, settings, false, true);
        assertRows(login, View.VISIBLE, View.GONE);

        render(config, settings, false, false);
        assertRows(login, View.VISIBLE, View.VISIBLE);
    }

    // inGame goes to IPlugin.onSetting once, hidden unless the preference list has the in-game row (id "1"); promos stored
    @Test
    public void inGameSettingGoesToThePluginOnceAndPromosAreStored() throws Exception {
        Harness.startGame();
        MgoConfig config = GameSDK.getInstance().getMgoConfig();
        List<String> sent = new ArrayList<>();
        GameSDK.getInstance().setIPlugin(recorder(sent));
        JSONObject settings = serverSettings();
        // Adds one promo with id hts_test_promo and type consume to the inGame section.
        settings.getJSONObject("inGame").put("promo", new JSONArray("[{\"\":\"hts_test_promo\",\"type\":\"consume\"}]"));

        // With the flag cleared, the first renderSetting sends the in-game setting. The second
        // call must not send it again, so exactly one entry is recorded.
        settingNotYetReturned(config);
        config.setSettings(settings);
        config.renderSetting();
        config.renderSetting();
        assertEquals(1, sent.size());
        assertFalse(new JSONObject(sent.get(0)).getJSONObject("").getBoolean("hidden"));
        // The same render hands the promo from the settings to billing, giving one stored entry.
        LinkedList<Promo> promos = GameSDK.getInstance().getGoogleBillingPayment().getPromosCode();
        assertEquals(1, promos.size());
        assertEquals("hts_test_promo", promos.get(0).getId());
        assertEquals("consume", promos.get(0).getType());

        settingNotYetReturned(config);
        // After the flag is cleared again and pref row 1 is removed, the next render sends the
        // in-game setting marked hidden.
        settings.getJSONArray("pref").remove(1); // the in-game settings row
        config.setSettings(settings);
        config.renderSetting();
        assertEquals(2, sent.size());
        assertTrue(new JSONObject(sent.get(1)).getJSONObject("").getBoolean("hidden"));
    }

    private static void render(MgoConfig config, JSONObject settings, boolean facebookHidden, boolean googleHidden) throws Exception {
        // Both flags are written into the shared settings object, so each call overrides the
        // values set by the previous one.
        settings.put("forceFacebookHidden", facebookHidden).put("forceGGHidden", googleHidden);
        config.setSettings(settings);
        config.renderSetting();
    }

    private static void assertRows(LoginActivity login, int facebook, int google) {
        assertEquals(facebook, login.findViewById(R.id.facebookLogin).getVisibility());
        assertEquals(google, login.findViewById(R.id.googleLogin).getVisibility());
    }

    /** The "once" flag lives as long as the process; the game start-up already used it. */
    private static void settingNotYetReturned(MgoConfig config) throws Exception {
        // Sets the private field isReturnSetting to false by reflection.
        Field returned = MgoConfig.class.getDeclaredField("isReturnSetting");
        returned.setAccessible(true);
        returned.set(config, false);
    }

    private static IPlugin recorder(List<String> settings) {
        // Only onSetting records anything; both onResult callbacks are ignored.
        return new IPlugin() {
            @Override
            public void onResult() {
            }

            @Override
            public void onResult(String id, String des, String code, String data, Context context) {
            }

            @Override
            public void onSetting(String setting) {
                settings.add(setting);
            }
        };
    }

    /** A copy of the settings the game start-up got from the server. */
    private static JSONObject serverSettings() throws Exception {
        // Round-tripping through toString gives a separate JSONObject, so edits do not change the
        // config's own settings object.
        return new JSONObject(GameSDK.getInstance().getMgoConfig().getSettings().toString());
    }
}
